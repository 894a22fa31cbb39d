/*
 * Stand-in for the assistant library's JCE protocol helpers (outside code). Its packing is its
 * own: Java serialization of the stand-in structs. unpack gives null for bytes it can't read.
 */
package com.tencent.tmassistantbase.common;

import com.qq.taf.jce.JceStruct;
import com.tencent.tmassistantbase.jce.Request;
import com.tencent.tmassistantbase.jce.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class JceProtocol {
    public static Request buildRequest(JceStruct body) {
        Request request = new Request();
        request.body = pack(body);
        return request;
    }

    public static byte[] packRequest(Request request) {
        return pack(request);
    }

    public static Response unpackResponse(byte[] data) {
        Object struct = unpack(data);
        return struct instanceof Response ? (Response) struct : null;
    }

    public static JceStruct unpackBody(byte[] body, Class<? extends JceStruct> type) {
        Object struct = unpack(body);
        return type.isInstance(struct) ? (JceStruct) struct : null;
    }

    public static byte[] pack(JceStruct struct) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(struct);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static Object unpack(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                return Class.forName(desc.getName(), false, JceProtocol.class.getClassLoader());
            }
        }) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
