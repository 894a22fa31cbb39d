/*
 * Stand-in for the update server: a FileServer that also answers a check, GET /check?package=
 * &versioncode= (url() is that address), in "key=value" lines. It holds APKs (addApk) and patches
 * from an older version to the newest APK (addPatch) per package. No APK newer than the request's
 * version: updatemethod 1. Else the newest APK's version, name and size with a patch from the
 * request's version when it holds one (updatemethod 5 with its algorithm 32 or 64, else 4) or the
 * APK itself (updatemethod 2), and the file's url. overwriteChannelid goes with every answer.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer extends FileServer {
    public int overwriteChannelid = 1;
    private final Map<String, Release> newest = new ConcurrentHashMap<>();
    private final Map<String, Release> patches = new ConcurrentHashMap<>();

    private static class Release {
        int versionCode;
        String versionName;
        File file;
        String url;
        int algorithm;
    }

    public UpdateServer() throws IOException {
        http.createContext("/check", this::check);
    }

    public String url() {
        return base() + "/check";
    }

    public void addApk(String packageName, int versionCode, String versionName, File apk) {
        Release release = release(versionCode, apk);
        release.versionName = versionName;
        Release old = newest.get(packageName);
        if (old == null || old.versionCode < versionCode) {
            newest.put(packageName, release);
        }
    }

    /** A patch from fromVersionCode to the package's newest APK; algorithm 32 or 64, or 0 for the old algorithm. */
    public void addPatch(String packageName, int fromVersionCode, int algorithm, File patch) {
        Release release = release(fromVersionCode, patch);
        release.algorithm = algorithm;
        patches.put(packageName + "@" + fromVersionCode, release);
    }

    private Release release(int versionCode, File file) {
        Release release = new Release();
        release.versionCode = versionCode;
        release.file = file;
        release.url = publish(file);
        return release;
    }

    private void check(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String packageName = query.get("package");
        int versionCode;
        try {
            versionCode = Integer.parseInt(query.get("versioncode"));
        } catch (NumberFormatException e) {
            reply(exchange, 400, null);
            return;
        }
        StringBuilder answer = new StringBuilder("packageName=" + packageName + "\n");
        Release apk = packageName == null ? null : newest.get(packageName);
        if (apk == null || apk.versionCode <= versionCode) {
            answer.append("updatemethod=1\nversioncode=").append(versionCode).append('\n');
        } else {
            Release patch = patches.get(packageName + "@" + versionCode);
            Release file = patch != null ? patch : apk;
            answer.append("updatemethod=").append(patch == null ? 2 : patch.algorithm == 32 || patch.algorithm == 64 ? 5 : 4)
                    .append("\nversioncode=").append(apk.versionCode)
                    .append("\nversionname=").append(apk.versionName)
                    .append("\nnewapksize=").append(apk.file.length())
                    .append("\nurl=").append(file.url)
                    .append("\noverwriteChannelid=").append(overwriteChannelid).append('\n');
            if (patch != null) {
                answer.append("patchsize=").append(patch.file.length())
                        .append("\npatchAlgorithm=").append(patch.algorithm).append('\n');
            }
        }
        reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
