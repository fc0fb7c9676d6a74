/*
 * Posts a JSON body to a URL and returns the response as a UTF-8 string, throwing IOException
 * unless the status is 200; each call opens and disconnects its own connection, sharing no state.
 */
package com.netease.ai.authentictool;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class SdkLoginClient {

    /**
     * 向验证服务器 POST JSON 请求体，返回响应内容；请求失败时抛出异常
     */
    static String request(Context context, String url, String body, AuthenticTask.AuthenticCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Ten-second connect and read limits turn a stalled server into an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Only 200 passes, so a 201 or 204 reply is also rejected.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("sdkLogin HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // A 2500-byte reply is read as 1024, 1024 and 452 bytes.
            while ((n = in.read(buffer)) != -1) {
                response.write(buffer, 0, n);
            }
            in.close();
            return response.toString("UTF-8");
        } finally {
            // Runs after success and after any thrown exception.
            connection.disconnect();
        }
    }
}
