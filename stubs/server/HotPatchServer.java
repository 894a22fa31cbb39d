/*
 * Stand-in for the hot-patch server: a FileServer that also answers a packed hot-patch request
 * (POST to url(), packed by JceProtocol) from the patch it holds and the SDK version in the
 * request's head: rollback (ret 1, with that version) when it rolls that version back, has patch
 * (ret 0: the patch's url, MD5, size, SDK version, build number and netType) when it holds a patch
 * of another version, else no patch (ret 2). requests counts the answered requests.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.tencent.tmassistantbase.common.JceProtocol;
import com.tencent.tmassistantbase.jce.GetHotSdkUpdateResponse;
import com.tencent.tmassistantbase.jce.Request;
import com.tencent.tmassistantbase.jce.Response;
import com.tencent.tmassistantbase.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HotPatchServer extends FileServer {
    public final AtomicInteger requests = new AtomicInteger();
    private final Set<String> rolledBack = ConcurrentHashMap.newKeySet();
    private volatile GetHotSdkUpdateResponse patch;

    public HotPatchServer() throws IOException {
        http.createContext("/hotsdk", this::answer);
    }

    public String url() {
        return base() + "/hotsdk";
    }

    /** netType: the networks besides wifi the patch may be downloaded on (0 wifi only). */
    public void hold(File file, int sdkVersion, int buildNo, long netType) {
        GetHotSdkUpdateResponse held = new GetHotSdkUpdateResponse();
        held.patchUrl = publish(file);
        held.patchSdkVersion = sdkVersion;
        held.patchBuilderNum = buildNo;
        held.patchSize = file.length();
        held.netType = netType;
        held.patchMD5 = FileUtil.getFileMd5(file.getPath());
        patch = held;
    }

    public void rollBack(int sdkVersion, int buildNo) {
        rolledBack.add(sdkVersion + "-" + buildNo);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Object request = JceProtocol.unpack(exchange.getRequestBody().readAllBytes());
        if (!(request instanceof Request)) {
            reply(exchange, 400, null);
            return;
        }
        requests.incrementAndGet();
        Request.SdkInfo sdk = ((Request) request).head.sdkInfo;
        String version = sdk.versionCode + "-" + sdk.builderNum;
        GetHotSdkUpdateResponse held = patch;
        GetHotSdkUpdateResponse answer = new GetHotSdkUpdateResponse();
        if (rolledBack.contains(version)) {
            answer.ret = 1;
            answer.patchSdkVersion = sdk.versionCode;
            answer.patchBuilderNum = Integer.parseInt(sdk.builderNum);
        } else if (held != null && !version.equals(held.patchSdkVersion + "-" + held.patchBuilderNum)) {
            answer = held;
        } else {
            answer.ret = 2;
        }
        Response response = new Response();
        response.body = JceProtocol.pack(answer);
        reply(exchange, 200, JceProtocol.pack(response));
    }
}
