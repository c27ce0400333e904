/*
 * Fetches a URL with a plain GET and returns the response body as one string, through a lazily
 * created shared instance. requestHttpConnect opens the connection with 5-second connect and read
 * timeouts, logs the status code, reads the body as UTF-8 line by line, and returns "" when the
 * URL is malformed or any I/O step fails.
 */
package kr.co.vp.vcoupon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import kr.co.vp.vcoupon.utils.Logger;

/**
 * http 관련 처리를 담당하는 객체입니다.
 *
 */
public class HttpConnect {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static HttpConnect httpConnect = null;

    public static HttpConnect getInstance() {
        if (null == httpConnect) {
            httpConnect = new HttpConnect();
        }

        return httpConnect;
    }

    public String requestHttpConnect(String targetUrl) {

        StringBuilder builder = new StringBuilder();
        InputStream inputStream = null;

        try {
            URL url = new URL(targetUrl);

            HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
            httpUrlConnection.setReadTimeout(5000);
            httpUrlConnection.setConnectTimeout(5000);
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.connect();

            // The code is only logged. For an error status, getInputStream throws an IOException,
            // which ends in the empty-string return.
            int responseCode = httpUrlConnection.getResponseCode();
            Logger.i("HttpConnect", "HttpURLConnection responseCode: " + responseCode);

            inputStream = httpUrlConnection.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);


            String bufferedStr = "";
            // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
            while ((bufferedStr = bufferedReader.readLine()) != null) {
                builder.append(bufferedStr);
            }

            String resultStr = builder.toString();

            return resultStr;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }

        return "";
    }
}
