/*
 * Performs a plain HTTP GET and returns the whole response body as a string, or null when the
 * request or read fails; failures are logged, not thrown.
 */
package com.umeng.vt.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    public static String httpGet(String strURL) {
        String result = null;
        HttpURLConnection httpConnection = null;
        InputStream in = null;

        try {
            URL url = new URL(strURL);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("GET");
            // Don't use cache.
            httpConnection.setUseCaches(false);

            in = httpConnection.getInputStream();

            // readBytes either returns an array or throws, so the null check only guards against
            // that contract changing.
            byte[] info = readBytes(in);
            if (info != null) {
                // Decoded with the platform default charset; no encoding is taken from the
                // response headers.
                result = new String(info);
            }
            // The stream is closed here only on success; on an exception the finally block only
            // disconnects the connection.
            in.close();
            in = null;

        } catch (Exception ex) {
            LogUtil.e("NetUtil", "Get", "Result", ex.getMessage());
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
                httpConnection = null;
            }
        }

        return result;
    }

    /**
     * Drains the stream in 8 KB chunks until read returns -1, so the whole body is held in memory
     * at once.
     */
    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, n);
        }
        baos.flush();
        return baos.toByteArray();
    }

}
