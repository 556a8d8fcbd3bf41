/*
 * Static helpers for synchronous OkHttp requests, plus the client factory that the Retrofit setups
 * in this package use. The get, post and put helpers each build one request with a Content-type
 * header and run it on the calling thread. They return the open Response for the caller to close.
 * createClient returns a new client on each call, with short timeouts and an interceptor that
 * retries a request until a response is successful.
 */
package network.api;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

public class HttpUtils {

    /**
     * execute() blocks until the response headers arrive, so on Android these helpers must run off
     * the main thread.
     */
    public static Response getWithHeader(OkHttpClient client, String requestUrl, String contentType) throws IOException {

        Request request = new Request.Builder()
                .header("Content-type", contentType)
                .url(requestUrl)
                .build();

        return client.newCall(request).execute();
    }

    /**
     * When requestBody carries its own media type, OkHttp sends that as Content-Type instead of
     * contentType.
     */
    public static Response postWithBody(OkHttpClient client, String requestUrl, RequestBody requestBody, String contentType) throws IOException {

        Request request = new Request.Builder()
                .url(requestUrl)
                .header("Content-type", contentType)
                .post(requestBody)
                .build();

        return client.newCall(request).execute();
    }

    public static Response putWithBody(OkHttpClient client, String requestUrl, RequestBody requestBody, String contentType) throws IOException {

        Request request = new Request.Builder()
                .url(requestUrl)
                .header("Content-type", contentType)
                .put(requestBody)
                .build();

        return client.newCall(request).execute();
    }

    /**
     * Timeouts are 5 s to connect, 10 s to write and 5 s to read. A server that answers 500 every
     * time gives three calls, and the third 500 response is returned to the caller, not an
     * exception.
     */
    public static OkHttpClient createClient() {

        return new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    // Tries the request up to three times until a response is successful.
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response response = null;
                        Request request = chain.request();
                        boolean responseOK = false;
                        int tryCount = 0;
                        // For example: attempt one throws (tryCount 1), attempt two returns 503
                        // (tryCount 2), and attempt three returns 200, which ends the loop and is
                        // returned.
                        while (!responseOK && tryCount < 3) {
                            try {
                                // OkHttp makes no new request while the previous response is
                                // open, so a failed attempt's response is closed first.
                                if (response != null) {
                                    response.close();
                                    response = null;
                                }
                                response = chain.proceed(request);
                                // A true result from isSuccessful() stops the loop early and returns
                                // this response.
                                responseOK = response.isSuccessful();
                            } catch (Exception e) {
                                // Any exception, a timeout included, is logged and swallowed so
                                // that the loop tries again.
                                Timber.e("Retrofit2 Request is not successful - " + e.getMessage());
                            } finally {
                                tryCount++;
                            }
                        }
                        // Taken when the last attempt threw: a fourth call is made, and its
                        // exception reaches the caller.
                        return response == null ? chain.proceed(request) : response;
                    }
                }).
                build();
    }

}
