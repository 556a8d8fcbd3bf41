/*
 * Wraps the app's HTTP calls to its account, favorites, subscription, payment, voucher and
 * push-registration endpoints, each built by appending a path to
 * TEBApplication.getStoredUserKey(), and returns the parsed JSONObject or null. Most endpoint
 * methods go through executeRequest, which uses one lazily built OkHttpClient kept in the static
 * httpClient field. executeWithBody and getAccountInfo open an HttpURLConnection directly, and
 * executeWithBody reports failures as ErrorCodeException instead of null. Tokens live in
 * AppPreferences: a 401 in executeRequest, getAccountInfo or getSubscriptions triggers
 * requestTokenRefresh and writes the new auth_token and refresh_token back, while logout clears
 * them with the rest of the user state. The calls that reach the network run synchronously and
 * block the calling thread, so callers must stay off Android's main thread.
 */
package api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.model.xml.paywall.SubscriptionProducts;
import com.priraro.hummingbird.services.CheckAdvertsUpdatedService;
import com.priraro.hummingbird.services.UpdatingIssueService;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;
import com.priraro.hummingbird.utils.ErrorCodeException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.UserActions;
import network.api.AppConfigRepository;
import network.api.HttpUtils;
import app.config.SubscriptionConfig;

import timber.log.Timber;

/**
 * Holds no instance state. Only registerDevice and buildTopics are instance methods, so
 * registering a device needs an ApiClient object while every other call is static.
 */
public class ApiClient {

    /**
     * Request-type and content-type strings used by the helpers below. executeRequest compares the
     * type ignoring case, while executeWithBody uses equals, so there only the exact string POST
     * writes a body.
     */
    private static String GET_METHOD = "GET";
    private static String POST_METHOD = "POST";
    private static String JSON_CONTENT_TYPE = "application/json";
    private static String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
    /**
     * Callers pass one of these labels as the action argument of executeRequest or
     * executeWithBody.
     */
    public static String REGISTER_ACTION = "register";
    public static String ADD_SUBSCRIPTION_ACTION = "add_subscription";
    public static String ADD_WECHAT_SUBSCRIPTION_ACTION = "add_wechat_subscription";
    public static String SEND_WECHAT_USERINFO_ACTION = "send_extra_wechat_userinfo";
    public static String VOUCHER_CODE_ACTION = "voucher_code";
    public static String UNKNOWN_ACTION = "unknown";
    /**
     * Shared client built by client() on first use. Because client() only builds one when this is
     * null, a client assigned here before the first request is used instead of the default one.
     */
    public static OkHttpClient httpClient;

    /**
     * Sends one request with the shared client and returns the parsed body only on a 2xx response;
     * every other outcome gives null, and errors are logged rather than thrown. GET sends no body,
     * so formParams may be null there. POST and any other type build a FormBody from formParams,
     * and a type that is neither GET nor POST is sent as PUT.
     */
    private static JSONObject executeRequest(String type, String url, String contentType, Map<String, String> formParams, String action) {

        OkHttpClient client = client();

        try {

            Response response = null;
            if (type.equalsIgnoreCase(GET_METHOD)) {
                response = HttpUtils.getWithHeader(client, url, contentType);
            } else {
                FormBody requestBody = AppUtils.buildFormBody(formParams).build();
                if (type.equalsIgnoreCase(POST_METHOD)) {
                    response = HttpUtils.postWithBody(client, url, requestBody, contentType);
                } else {
                    response = HttpUtils.putWithBody(client, url, requestBody, contentType);
                }
            }

            if (response != null) {
                // The body is read before the status check, so it is consumed on every path.
                // ResponseBody.string() reads it fully and closes it, which releases the
                // connection even when the result is discarded.
                String responseBody = response.body().string();
                if (response.isSuccessful()) {
                    return new JSONObject(responseBody);
                } else {
                    // On a 401 the stored refresh token is exchanged and the new pair is written
                    // to AppPreferences, but this call still returns null, so the caller has to
                    // repeat the request to use the new token. If requestTokenRefresh returns
                    // null, getString on it throws a NullPointerException, which the outer catch
                    // logs before returning null.
                    if (response.code() == 401) {
                        JSONObject refreshResponse = requestTokenRefresh(AppPreferences.getService().getString("client_id"), AppPreferences.getService().getString("refresh_token"));
                        try {
                            String authToken = refreshResponse.getString("access_token");
                            String refreshTokenParam = refreshResponse.getString("refresh_token");
                            AppPreferences.getService().putString("auth_token", authToken);
                            AppPreferences.getService().putString("refresh_token", refreshTokenParam);
                            return null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                return null;
            }

        } catch (JSONException e) {
            Timber.e("JsonException: Error with json parsing");
        } catch (Exception e) {
            Timber.e("Web method call failed " + e.toString());
        }
        return null;
    }

    /**
     * Builds the client once with a one-minute connect timeout, a one-minute write timeout and a
     * two-minute read timeout, then returns the same instance to every caller. As a result, every
     * OkHttp call in this class shares its connection pool.
     */
    private static OkHttpClient client() {
        if (httpClient == null) {
            TimeUnit unit = TimeUnit.MINUTES;
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(1L, unit)
                    .writeTimeout(1L, unit)
                    .readTimeout(2L, unit)
                    .build();
        }
        return httpClient;
    }

    /**
     * Sends the request over a fresh HttpURLConnection and, unlike executeRequest, reports
     * failures by throwing ErrorCodeException. Only an exact 200 is parsed, and any other status
     * returns null. The finally block disconnects the connection on every path, including the null
     * return.
     */
    private static JSONObject executeWithBody(String type, String url, String contentType, Map<String, String> formParams, String action, String data) throws ErrorCodeException, IOException {
        JSONObject jsonResponse = null;
        HttpURLConnection urlConnection = null;

        try {

            urlConnection = (HttpURLConnection) new URL(url).openConnection();

            urlConnection.setRequestMethod(type);
            urlConnection.setRequestProperty("Content-type", contentType);
            String queryString;

            // Only POST writes a body, so for other methods formParams and data are ignored. The
            // extra data string is appended after an ampersand: if toQueryString gives token=abc
            // and data is t=x, the body is token=abc&t=x.
            if (type.equals(POST_METHOD)) {
                urlConnection.setDoOutput(true);
                queryString = AppUtils.toQueryString(formParams);
                if (!TextUtils.isEmpty(data)) {
                    queryString = queryString + "&" + data;
                }
                // The fixed length is the byte count in the platform default charset, which is
                // also the charset PrintWriter uses to encode. The declared length therefore
                // matches the bytes written even for non-ASCII text, and a mismatch would make the
                // connection fail the write.
                urlConnection.setFixedLengthStreamingMode(queryString.getBytes().length);
                PrintWriter printWriter = new PrintWriter(urlConnection.getOutputStream());
                printWriter.print(queryString);
                printWriter.close();
            }

            // getResponseCode sends the request and waits for the status line. A 201 or 204 counts
            // as failure here and yields null.
            if (urlConnection.getResponseCode() == 200) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                jsonResponse = new JSONObject(AppUtils.readStreamToString(in));
            } else {
                return null;
            }

        } catch (JSONException e) {
            Timber.e("JsonException: Error with json parsing");
            // Both handlers query getResponseCode again to attach the status to the exception.
            // When the failure happened before any response arrived, that call can throw
            // IOException itself, which then propagates as declared instead of ErrorCodeException.
            if (urlConnection != null && urlConnection.getResponseCode() != 200) {
                throw new ErrorCodeException(e.getMessage(), urlConnection.getResponseCode());
            } else {
                throw new ErrorCodeException(e.getMessage());
            }

        } catch (Exception e) {
            Timber.e("Web method call failed " + e.toString());
            if (urlConnection != null && urlConnection.getResponseCode() != 200) {
                throw new ErrorCodeException(e.getMessage(), urlConnection.getResponseCode());
            } else {
                throw new ErrorCodeException(e.getMessage());
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return jsonResponse;
    }

    /**
     * Public shortcut that POSTs formParams as a form body with no extra data. Errors surface as
     * ErrorCodeException, and a non-200 status as null.
     */
    public static JSONObject executeWithBody(String url, Map<String, String> postData) throws ErrorCodeException, IOException {
        return executeWithBody(POST_METHOD, url, FORM_CONTENT_TYPE, postData, UNKNOWN_ACTION, null);
    }

    /**
     * Appends AppUtils.toQueryString(data) to urlpath after a question mark, which is added even
     * when the query string is empty, and sends a GET through executeRequest.
     */
    public static JSONObject getWithParams(String urlpath, Map<String, String> data) {

        String queryString = AppUtils.toQueryString(data);
        String url = urlpath + "?" + queryString;

        return executeRequest(GET_METHOD, url, JSON_CONTENT_TYPE, null, ADD_SUBSCRIPTION_ACTION);

    }


    /**
     * Downloads an image with the shared client, decodes it into a Bitmap and re-encodes it as
     * JPEG at quality 100 into dest, so the file is JPEG whatever format the server sent. Returns
     * false when the status is not 2xx, when BitmapFactory cannot decode the bytes, or on any
     * exception. The response is closed in finally on every path.
     */
    public static boolean saveImage(String url, File dest) {
        OkHttpClient client = client();
        Response response = null;

        try {
            response = client.newCall(
                    new Request.Builder()
                            .url(url)
                            .build()
            ).execute();
            if (response != null && response.isSuccessful()) {
                InputStream is = response.body().byteStream();
                Bitmap adBitmap = BitmapFactory.decodeStream(is);

                if (adBitmap == null) {
                    return false;
                }
                FileOutputStream out = new FileOutputStream(dest);
                // The inner finally closes the file stream even if compress throws, before the
                // outer catch turns that failure into false.
                try {
                    adBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } finally {
                    out.close();
                }
                is.close();
                return true;
            }
        } catch (Exception e) {
            Timber.d("Web method call failed " + e.toString());
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return false;
    }

    /**
     * Like saveImage, but writes PNG into filesDir/te/sponsor and returns the file path. Returns
     * null on a non-2xx status or an undecodable image, and rethrows any exception as
     * ErrorCodeException carrying only its message.
     */
    public static String downloadSponsorImage(String url) throws ErrorCodeException {
        OkHttpClient client = client();
        Response response = null;

        try {
            response = client.newCall(
                    new Request.Builder()
                            .url(url)
                            .build()
            ).execute();
            if (response != null && response.isSuccessful()) {
                InputStream is = response.body().byteStream();
                Bitmap adBitmap = BitmapFactory.decodeStream(is);

                if (adBitmap == null) {
                    return null;
                }

                // An existing sponsor directory is handed to AppUtils.deleteRecursively before
                // mkdirs recreates it. mkdirs also creates the te parent when it is missing.
                File feedsDir = new File(TEBApplication.getInstance().getApplicationContext().getFilesDir() + File.separator + "te" + File.separator + "sponsor");
                if (feedsDir.exists() && feedsDir.isDirectory()) {
                    AppUtils.deleteRecursively(feedsDir);
                }
                feedsDir.mkdirs();

                // The file name is the URL's last segment including its leading slash.
                // java.io.File collapses the doubled separator, so a URL ending in /logo.png
                // becomes .../te/sponsor/logo.png.
                File dest = new File(TEBApplication.getInstance().getApplicationContext().getFilesDir()+ File.separator + "te" + File.separator + "sponsor" + File.separator + url.substring(url.lastIndexOf("/"), url.length()));

                FileOutputStream out = new FileOutputStream(dest);
                adBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                is.close();
                return dest.getPath();
            }
        } catch (Exception e) {
            Timber.d("Web method call failed " + e.toString());
            throw new ErrorCodeException(e.getMessage());
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return null;
    }

    /**
     * Returns an unexecuted Call on the shared client. The caller decides whether to execute or
     * enqueue it and must close the resulting Response.
     */
    public static Call openUrl(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        return client().newCall(request);
    }

    /**
     * GETs the pricing endpoint with the two SKUs concatenated into the query as given, so they
     * must already be valid in a URL. Returns the parsed body, or null on a non-2xx status or any
     * exception.
     */
    public static JSONObject getAlipayPricing(String monthlySku, String annualSku) {

        String pricingURL = TEBApplication.getStoredUserKey() + "/alipay/pricing?prod1=" + monthlySku + "&prod2=" + annualSku;
        OkHttpClient client = client();
        Response response;
        JSONObject jsonResponse = null;

        try {

            response = client.newCall(
                    new Request.Builder()
                            .url(pricingURL)
                            .build()
            ).execute();

            if (response != null && response.isSuccessful()) {
                jsonResponse = new JSONObject(response.body().string());
            } else {
                Timber.e("Ad content URL Failed to download file");
            }

        } catch (Exception e) {
            Timber.e("Web method call failed " + e.toString());
        }
        return jsonResponse;
    }

    /**
     * First step of obtainAccessToken: asks /oauth2/authorize for a code with a GET whose
     * parameters, including a redirect_uri under the same base, all go in the query string.
     */
    public static JSONObject requestAuthorizationCode(String client_id) {
        Map<String, String> formParams = new HashMap<>();
        formParams.put("type", "web_server");
        formParams.put("response_type", "code");
        formParams.put("client_id", client_id);
        formParams.put("redirect_uri", TEBApplication.getStoredUserKey() + "/oauth2/echoer");

        return executeRequest(GET_METHOD, TEBApplication.getStoredUserKey() + "/oauth2/authorize?" + AppUtils.toQueryString(formParams), JSON_CONTENT_TYPE, null, UNKNOWN_ACTION);
    }

    /**
     * Exchanges the authorization code at /oauth2/token. The client secret is not sent as given
     * but passed through AppUtils.hmacSha1 first, and an exception from that call is logged and
     * turns into null.
     */
    public static JSONObject requestAccessToken(String client_id, String client_secret, String authCode) {

        try {
            Map<String, String> formParams = new HashMap<>();
            formParams.put("type", "web_server");
            formParams.put("grant_type", "authorization_code");
            formParams.put("code", authCode);
            formParams.put("client_id", client_id);
            formParams.put("client_secret", AppUtils.hmacSha1(client_secret));
            formParams.put("redirect_uri", TEBApplication.getStoredUserKey() + "/oauth2/echoer");
            return executeRequest(POST_METHOD, TEBApplication.getStoredUserKey() + "/oauth2/token", FORM_CONTENT_TYPE, formParams, UNKNOWN_ACTION);
        } catch (Exception e) {
            Timber.e("Error creating SHA1 format password");

        }
        return null;

    }

    /**
     * POSTs the email to /account/request_reset; the result is whatever executeRequest gives, and
     * null on any failure.
     */
    public static JSONObject requestPasswordReset(String email) {
        Map<String, String> formParams = new HashMap<>();
        formParams.put("email", email);
        return executeRequest(POST_METHOD, TEBApplication.getStoredUserKey() + "/account/request_reset", JSON_CONTENT_TYPE, formParams, UNKNOWN_ACTION);
    }


    /**
     * Runs the two-step code flow: it fetches a code, then trades it for a token response using
     * the client_secret from AppPreferences. That response is returned as is, error field
     * included. Returns null when the code request fails, when its error flag is true, or when
     * that flag or the code is missing, since getBoolean or getString then throws a JSONException
     * that is caught here.
     */
    public static JSONObject obtainAccessToken(String client_id) {

        JSONObject authResponse = requestAuthorizationCode(client_id);
        JSONObject atResponse = null;
        String error;

        try {
            if (authResponse != null && !authResponse.getBoolean("error")) {
                String authCode = authResponse.getString("code");
                atResponse = requestAccessToken(client_id, AppPreferences.getService().getString("client_secret"), authCode);

                if (atResponse != null) {
                    // A missing or JSON-null error field counts as no error, and the resulting
                    // empty string never matches expired_token.
                    error = atResponse.isNull("error") ? "" : atResponse.getString("error");

                    if (error.equalsIgnoreCase("expired_token")) {
                        // Retries the token request and uses the retry's result
                        atResponse = obtainAccessToken(client_id);
                    }

                }
            }
        } catch (JSONException e) {
            Timber.e("Error with JSON format");

        }

        return atResponse;

    }

    /**
     * Trades a refresh token for a new token pair at /oauth2/token. Each caller in this class
     * reads both access_token and refresh_token from the result and stores both in AppPreferences.
     */
    public static JSONObject requestTokenRefresh(String client_id, String refresh_token) {

        Map<String, String> formParams = new HashMap<>();
        formParams.put("grant_type", "refresh_token");
        formParams.put("refresh_token", refresh_token);
        formParams.put("client_id", client_id);
        return executeRequest(POST_METHOD, TEBApplication.getStoredUserKey() + "/oauth2/token", FORM_CONTENT_TYPE, formParams, UNKNOWN_ACTION);

    }

    /**
     * Fetches /account/me with HttpURLConnection, passing client_id and the token in the query
     * string. On a 401 it refreshes once, stores the new tokens and opens a second connection with
     * the new token. Only a final 200 is parsed; any other status gives null, and exceptions are
     * logged and give null.
     */
    public static JSONObject getAccountInfo(String client_id, String oauth_token, String refresh_token) {

        HttpURLConnection urlConnection = null;
        JSONObject jsonResponse = null;

        try {

            Map<String, String> formParams = new HashMap<>();
            formParams.put("client_id", client_id);
            formParams.put("oauth_token", oauth_token);
            urlConnection = (HttpURLConnection) new URL(TEBApplication.getStoredUserKey() + "/account/me?" + AppUtils.toQueryString(formParams)).openConnection();
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setInstanceFollowRedirects(true);

            // No request method is set, so getResponseCode performs the default GET here.
            if (urlConnection.getResponseCode() == 401) {
                JSONObject rfResponse = requestTokenRefresh(client_id, refresh_token);

                // If the refresh returns null, the status check below reads the same cached 401
                // and the method returns null.
                if (rfResponse != null) {

                    try {
                        // The first connection is dropped before its replacement is opened,
                        // because the finally block only disconnects whichever connection the
                        // variable holds at the end.
                        urlConnection.disconnect();

                        String authToken = rfResponse.getString("access_token");
                        String refreshTokenParam = rfResponse.getString("refresh_token");
                        AppPreferences.getService().putString("auth_token", authToken);
                        AppPreferences.getService().putString("refresh_token", refreshTokenParam);
                        formParams.clear();
                        formParams.put("client_id", client_id);
                        formParams.put("oauth_token", authToken);


                        urlConnection = (HttpURLConnection) new URL(TEBApplication.getStoredUserKey() + "/account/me?" + AppUtils.toQueryString(formParams)).openConnection();
                        urlConnection.setRequestProperty("Content-type", "application/json");
                        urlConnection.setInstanceFollowRedirects(true);


                    } catch (JSONException e) {
                        Timber.e("JSON format error");
                    }
                }

            }

            if (urlConnection.getResponseCode() == 200) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                jsonResponse = new JSONObject(AppUtils.readStreamToString(in));
            } else {
                return null;
            }

        } catch (Exception e) {
            Timber.e("Web method call failed " + e.toString());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return jsonResponse;
    }

    /**
     * Formats client_id and the token into the query string. The base URL is concatenated into the
     * format pattern itself, so a percent sign in it would be read as a format specifier.
     */
    public static JSONObject getFavorites(String client_id, String oauth_token) {

        String getArticlesUrl = String.format(TEBApplication.getStoredUserKey() + "/favorites/get_all?client_id=%s&oauth_token=%s", client_id, oauth_token);
        return executeRequest(GET_METHOD, getArticlesUrl, JSON_CONTENT_TYPE, null, UNKNOWN_ACTION);
    }

    /**
     * Puts the article id into the URL path rather than the query.
     */
    public static JSONObject countLikes(String article_id) {

        String countLikesUrl = String.format(TEBApplication.getStoredUserKey() + "/favorites/count_likes_for_article/%s", article_id);
        return executeRequest(GET_METHOD, countLikesUrl, JSON_CONTENT_TYPE, null, UNKNOWN_ACTION);

    }

    /**
     * secure chooses whether client_id and the token are added to the URL. With secure false, the
     * request carries only article_id in the body.
     */
    public static JSONObject likeArticle(String client_id, String oauth_token, String article_id, boolean secure) {
        Map<String, String> formParams = new HashMap<>();
        formParams.put("article_id", article_id);
        String likeArticleUrl = secure
                ? String.format(TEBApplication.getStoredUserKey() + "/favorites/like?client_id=%s&oauth_token=%s", client_id, oauth_token)
                : TEBApplication.getStoredUserKey() + "/favorites/like";
        return executeRequest(POST_METHOD, likeArticleUrl, JSON_CONTENT_TYPE, formParams, UNKNOWN_ACTION);

    }

    /**
     * Same as likeArticle but against /favorites/unlike, with the same secure switch.
     */
    public static JSONObject unlikeArticle(String client_id, String oauth_token, String article_id, boolean secure) {
        Map<String, String> formParams = new HashMap<>();
        formParams.put("article_id", article_id);
        String unlikeArticleUrl = secure
                ? String.format(TEBApplication.getStoredUserKey() + "/favorites/unlike?client_id=%s&oauth_token=%s", client_id, oauth_token)
                : TEBApplication.getStoredUserKey() + "/favorites/unlike";
        return executeRequest(POST_METHOD, unlikeArticleUrl, JSON_CONTENT_TYPE, formParams, UNKNOWN_ACTION);
    }

    /**
     * Sends the caller's map unchanged as the form body, for callers that build their own bookmark
     * fields.
     */
    public static JSONObject addBookmark(String client_id, String oauth_token, Map<String, String> formParams) {

        String addArticlesUrl = String.format(TEBApplication.getStoredUserKey() + "/favorites/bookmark?client_id=%s&oauth_token=%s", client_id, oauth_token);
        return executeRequest(POST_METHOD, addArticlesUrl, JSON_CONTENT_TYPE, formParams, UNKNOWN_ACTION);
    }

    /**
     * Adds one bookmark. The id goes under the array-style key bookmarked_article_ids[], and
     * because a HashMap holds one value per key, each call carries a single id.
     */
    public static JSONObject addBookmarks(String client_id, String oauth_token, String article_id) {
        Map<String, String> formParams = new HashMap<>();
        formParams.put("bookmarked_article_ids[]", article_id);

        String addArticlesUrl = String.format(TEBApplication.getStoredUserKey() + "/favorites/bookmark?client_id=%s&oauth_token=%s", client_id, oauth_token);
        return executeRequest(POST_METHOD, addArticlesUrl, JSON_CONTENT_TYPE, formParams, UNKNOWN_ACTION);
    }

    /**
     * Uses the same /favorites/bookmark endpoint as addBookmarks; only the key
     * unbookmarked_article_ids[] marks the id for removal.
     */
    public static JSONObject removeBookmark(String client_id, String oauth_token, String article_id) {
        Map<String, String> formParams = new HashMap<>();
        formParams.put("unbookmarked_article_ids[]", article_id);

        String addArticlesUrl = String.format(TEBApplication.getStoredUserKey() + "/favorites/bookmark?client_id=%s&oauth_token=%s", client_id, oauth_token);
        return executeRequest(POST_METHOD, addArticlesUrl, JSON_CONTENT_TYPE, formParams, UNKNOWN_ACTION);
    }

    /**
     * Fetches /subscriptions/get_all and recovers from a 401 in two tiers. It first tries
     * requestTokenRefresh; if that returns null, it runs the full obtainAccessToken flow when a
     * non-empty client_secret is stored. Each successful recovery stores the new tokens and
     * repeats the GET once, and the repeated response decides the result. With no stored
     * client_secret, it returns the object {error: true, message: forced_logout} and does not call
     * logout itself.
     */
    public static JSONObject getSubscriptions(String client_id, String oauth_token, String refresh_token) {
        String query;
        String url;
        Response response;

        Map<String, String> formParams = new HashMap<>();
        formParams.put("client_id", client_id);
        formParams.put("oauth_token", oauth_token);
        query = AppUtils.toQueryString(formParams);

        url = TEBApplication.getStoredUserKey() + "/subscriptions/get_all?" + query;
        OkHttpClient client = client();

        try {

            response = client.newCall(new Request.Builder()
                    .header("Content-type", JSON_CONTENT_TYPE)
                    .url(url)
                    .build()
            ).execute();

            // The 401 response is closed before any retry so its connection is released. Recovery
            // paths that do not reassign response leave this closed 401 in place, and the final
            // success check then returns null.
            if (response.code() == 401) {
                response.close();
                JSONObject rfResponse = requestTokenRefresh(client_id, refresh_token);

                if (rfResponse != null) {

                    try {

                        String authToken = rfResponse.getString("access_token");
                        String refreshTokenParam = rfResponse.getString("refresh_token");
                        AppPreferences.getService().putString("auth_token", authToken);
                        AppPreferences.getService().putString("refresh_token", refreshTokenParam);
                        formParams.clear();
                        formParams.put("client_id", client_id);
                        formParams.put("oauth_token", authToken);
                        query = AppUtils.toQueryString(formParams);
                        url = TEBApplication.getStoredUserKey() + "/subscriptions/get_all?" + query;

                        response = client.newCall(new Request.Builder()
                                .header("Content-type", JSON_CONTENT_TYPE)
                                .url(url)
                                .build()
                        ).execute();

                    } catch (JSONException e) {
                        Timber.e("JSON format error");
                    }
                } else {
                    // Requires a non-empty client_secret because obtainAccessToken reads the
                    // secret from the same store to request a new token.
                    if (AppPreferences.getService().contains("client_secret") && !TextUtils.isEmpty(AppPreferences.getService().getString("client_secret"))) {
                        JSONObject atResponse = obtainAccessToken(client_id);

                        // A null result calls logout(), which clears the stored session; the
                        // method still returns null because the response is the closed 401.
                        if (atResponse != null) {
                            String error = atResponse.isNull("error") ? "" : atResponse.getString("error");

                            // A non-empty error leaves the 401 response in place, so the method
                            // returns null without logging out.
                            if (TextUtils.isEmpty(error)) {
                                //Success on access token request process
                                String authToken = atResponse.getString("access_token");
                                String refreshTokenParam = atResponse.getString("refresh_token");
                                AppPreferences.getService().putString("auth_token", authToken);
                                AppPreferences.getService().putString("refresh_token", refreshTokenParam);
                                formParams.clear();
                                formParams.put("client_id", client_id);
                                formParams.put("oauth_token", authToken);
                                query = AppUtils.toQueryString(formParams);
                                url = TEBApplication.getStoredUserKey() + "/subscriptions/get_all?" + query;

                                response = client.newCall(new Request.Builder()
                                        .header("Content-type", JSON_CONTENT_TYPE)
                                        .url(url)
                                        .build()
                                ).execute();

                            }
                        } else {
                            logout();
                        }

                    } else {
                        JSONObject subscSponseResponse = new JSONObject();
                        subscSponseResponse.put("error", true);
                        subscSponseResponse.put("message", "forced_logout");
                        return subscSponseResponse;
                    }
                }

            }

            // Reached either with the first response, when it was not a 401, or with the retried
            // one; only a 2xx is parsed.
            if (response != null && response.isSuccessful()) {
                return new JSONObject(response.body().string());
            }

        } catch (Exception e) {
            Timber.e("Web method call failed " + e.toString());
        }
        return null;

    }

    /**
     * POSTs code as a form field to /wechat/authorize; any exception is logged and gives null.
     */
    public static JSONObject authorizeWechat(String code) {

        try {
            Map<String, String> formParams = new HashMap<>();
            formParams.put("code", code);
            String url = TEBApplication.getStoredUserKey() + "/wechat/authorize";
            return executeRequest(POST_METHOD, url, FORM_CONTENT_TYPE, formParams, UNKNOWN_ACTION);
        } catch (Exception e) {
            Timber.e("Error : " + e.getMessage());
        }
        return null;

    }

    /**
     * Sends body, fee_type, total_fee and user_id in the query string of a GET to
     * /wechat/unified_order rather than in a request body.
     */
    public static JSONObject createWechatOrder(String body, String feeType, String totalFee, String userId) {

        Map<String, String> formParams = new HashMap<>();
        formParams.put("body", body);
        formParams.put("fee_type", feeType);
        formParams.put("total_fee", totalFee);
        formParams.put("user_id", userId);
        return executeRequest(GET_METHOD, TEBApplication.getStoredUserKey() + "/wechat/unified_order?" + AppUtils.toQueryString(formParams), JSON_CONTENT_TYPE, null, UNKNOWN_ACTION);

    }

    /**
     * Reports a purchase to /subscriptions/add with a form POST. Purchase fields are read only
     * when the PRODUCT_FLAVORS resource equals google_billing; in other flavors the product id,
     * purchase JSON and signature stay empty and the purchase time stays 0. A 200 is parsed, a 401
     * becomes {error: true, message: User unAuthorized}, and any other status or exception returns
     * null.
     */
    public static JSONObject addSubscription(String user_id, String token, Purchase purchase) {
        String url;
        OkHttpClient client = client();

        Map<String, String> formParams = new HashMap<>();
        try {


            String productId = "";
            String originalJson = "";
            String signature = "";
            long date = 0;

            boolean isGplayBilling = TEBApplication.getInstance().getResources().getString(R.string.PRODUCT_FLAVORS).equals("google_billing");

            if (isGplayBilling) {
                // The first SKU becomes the product id; an empty or null SKU list leaves it empty.
                productId = (purchase.getSkus() != null && purchase.getSkus().size() > 0) ? purchase.getSkus().get(0) : "";
                date = purchase.getPurchaseTime();
                originalJson = purchase.getOriginalJson();
                signature = purchase.getSignature();
            }

            formParams.put("account_id", user_id);
            formParams.put("oauth_token", token);
            formParams.put("platform", "android");
            formParams.put("store_product_id", productId);
            formParams.put("purchase_date", AppUtils.formatMillisAsDate(date));

            // Expiration is derived from the purchase time. When the product id equals the id
            // returned for the monthly period, AppUtils.addThreeMonths is applied; otherwise
            // AppUtils.addOneYear is used, and a null purchase takes that branch.
            if (purchase != null && productId.equals(TEBApplication.getInstance().getProductIdForPeriod("monthly"))) {
                formParams.put("expiration_date", AppUtils.formatMillisAsDate(AppUtils.addThreeMonths(date)));
            } else {
                formParams.put("expiration_date", AppUtils.formatMillisAsDate(AppUtils.addOneYear(date)));
            }

            formParams.put("active", "true");
            // The raw purchase JSON and its signature are wrapped in one JSON object and sent as
            // the string value of a single form field, subscription_data.
            JSONObject subscriptionData = new JSONObject();
            subscriptionData.put("original_json", originalJson);
            subscriptionData.put("signature", signature);
            formParams.put("subscription_data", subscriptionData.toString());

            // tracking_id is sent only when a subscription config has been loaded, for instance by
            // fetchPaywallConfig.
            if (TEBApplication.getInstance().getSubscriptionConfig() != null) {
                formParams.put("tracking_id", TEBApplication.getInstance().getSubscriptionConfig().getTrackingId());
            }

            FormBody body = AppUtils.buildFormBody(formParams).build();
            url = TEBApplication.getStoredUserKey() + "/subscriptions/add";
            Response response = client.newCall(new Request.Builder()
                    .header("Content-type", FORM_CONTENT_TYPE)
                    .post(body)
                    .url(url)
                    .build()
            ).execute();

            switch (response.code()) {
                case 200:
                    return new JSONObject(response.body().string());
                case 401:
                    JSONObject errorResponse = new JSONObject();
                    errorResponse.put("error", true);
                    errorResponse.put("message", "User unAuthorized");
                    return errorResponse;
                default:
                    return null;
            }

        } catch (Exception e) {
            Timber.e("Web method call failed " + e.toString());
        }
        return null;

    }

    /**
     * Creates an account and subscription in one POST. The password goes through
     * AppUtils.hmacSha1, auth_state carries the pending deep link, and tracking_id is added when a
     * subscription config exists. Any exception, not only one from hashing, is logged with the
     * hashing message and gives null.
     */
    public static JSONObject subscribeAlipay(String email, String password, String marketing, String billingCycle) {

        try {
            Map<String, String> formParams = new HashMap<>();
            formParams.put("email", email);
            formParams.put("password", AppUtils.hmacSha1(password));
            formParams.put("marketing_opt_in", marketing);
            formParams.put("alipay_billing_cycle", billingCycle);
            formParams.put("auth_state", TEBApplication.getInstance().getPendingDeepLink());

            if (TEBApplication.getInstance().getSubscriptionConfig() != null) {
                formParams.put("tracking_id", TEBApplication.getInstance().getSubscriptionConfig().getTrackingId());
            }

            return executeRequest(POST_METHOD, TEBApplication.getStoredUserKey() + "/alipay/subscribe_new", FORM_CONTENT_TYPE, formParams, ADD_SUBSCRIPTION_ACTION);

        } catch (Exception e) {
            Timber.e("Error creating SHA1 format password");
        }
        return null;
    }

    /**
     * Variant for an existing account: it sends only the email, the billing cycle and the pending
     * deep link, with no password or tracking_id.
     */
    public static JSONObject subscribeAlipayExisting(String email, String billingCycle) {

        try {
            Map<String, String> formParams = new HashMap<>();
            formParams.put("email", email);
            formParams.put("alipay_billing_cycle", billingCycle);
            formParams.put("auth_state", TEBApplication.getInstance().getPendingDeepLink());

            return executeRequest(POST_METHOD, TEBApplication.getStoredUserKey() + "/alipay/subscribe_existing_new", FORM_CONTENT_TYPE, formParams, ADD_SUBSCRIPTION_ACTION);

        } catch (Exception e) {
            Timber.e("Error creating SHA1 format password");
        }
        return null;

    }

    /**
     * POSTs both ids to /alipay/unsign_cancel and returns the parsed reply, or null.
     */
    public static JSONObject unsignAlipay(String alipayUserId, String accountId) {

        Map<String, String> formParams = new HashMap<>();
        formParams.put("alipay_user_id", alipayUserId);
        formParams.put("account_id", accountId);

        return executeRequest(POST_METHOD, TEBApplication.getStoredUserKey() + "/alipay/unsign_cancel", JSON_CONTENT_TYPE, formParams, UNKNOWN_ACTION);

    }

    /**
     * marketingOpt is sent as the text true or false, and the password passes through
     * AppUtils.hmacSha1 like the other password fields here.
     */
    public static JSONObject register(String email, String password, boolean marketingOpt) {

        try {
            Map<String, String> formParams = new HashMap<>();
            formParams.put("email", email);
            formParams.put("password", AppUtils.hmacSha1(password));
            formParams.put("marketing_opt_in", String.valueOf(marketingOpt));
            return executeRequest(POST_METHOD, TEBApplication.getStoredUserKey() + "/account/register", JSON_CONTENT_TYPE, formParams, REGISTER_ACTION);

        } catch (Exception e) {
            Timber.e("Error creating SHA1 format password");
        }
        return null;
    }

    /**
     * Goes through executeWithBody, so server or parse failures arrive as ErrorCodeException. That
     * exception is rethrown as a new one built from the message only, while an IOException is
     * logged and gives null.
     */
    public static JSONObject sendWechatContactInfo(String email, String accountId, String oauthToken, boolean marketingOpt) throws ErrorCodeException {

        try {
            Map<String, String> formParams = new HashMap<>();
            formParams.put("email", email);
            formParams.put("account_id", accountId);
            formParams.put("marketing_opt_in", String.valueOf(marketingOpt));
            formParams.put("oauth_token", oauthToken);
            return executeWithBody(POST_METHOD, TEBApplication.getStoredUserKey() + "/wechat/addUserContactInformation", FORM_CONTENT_TYPE, formParams, SEND_WECHAT_USERINFO_ACTION, null);
        } catch (IOException e) {
            Timber.e("Error Wechat Send ContactInformation : " + e.getMessage());
        } catch (ErrorCodeException ex) {
            throw new ErrorCodeException(ex.getMessage());
        }

        return null;
    }

    /**
     * The payment fields sign, nonce_str, prepay_id and out_trade_no are read from the default
     * preferences and sent empty when absent, so they must be stored before this is called. Errors
     * are handled as in sendWechatContactInfo.
     */
    public static JSONObject subscribeWechat(String email, String billingCycle, String oauthToken) throws ErrorCodeException {

        try {
            Map<String, String> formParams = new HashMap<>();
            formParams.put("email", email);
            formParams.put("wechat_billing_cycle", billingCycle);
            formParams.put("platform", "wechat");
            formParams.put("oauth_token", oauthToken);
            formParams.put("sign", AppPreferences.getPreferences().getString("sign", ""));
            formParams.put("nonce_str", AppPreferences.getPreferences().getString("nonce_str", ""));
            formParams.put("prepay_id", AppPreferences.getPreferences().getString("prepay_id", ""));
            formParams.put("out_trade_no", AppPreferences.getPreferences().getString("out_trade_no", ""));

            return executeWithBody(POST_METHOD, TEBApplication.getStoredUserKey() + "/wechat/subscribe", FORM_CONTENT_TYPE, formParams, ADD_WECHAT_SUBSCRIPTION_ACTION, null);

        } catch (IOException e) {
            Timber.e("Error Wechat subscription : " + e.getMessage());
        } catch (ErrorCodeException ex) {
            throw new ErrorCodeException(ex.getMessage());
        }

        return null;
    }

    /**
     * Looks up an account id by email with a POST, returning null when the lookup fails at any
     * step.
     */
    public static JSONObject getUserIdByEmail(String email) {

        Map<String, String> formParams = new HashMap<>();
        formParams.put("email", email);
        return executeRequest(POST_METHOD, TEBApplication.getStoredUserKey() + "/account/get_id_by_email", JSON_CONTENT_TYPE, formParams, UNKNOWN_ACTION);

    }

    /**
     * marketing_opt_in is sent only when marketingOpt is non-null, so a null value omits the field
     * instead of sending an empty one. tracking_id follows the same config rule as the other
     * subscribe calls.
     */
    public static JSONObject subscribeVoucher(String email, String password, String voucherCode, String marketingOpt) {

        try {
            Map<String, String> formParams = new HashMap<>();
            formParams.put("email", email);
            formParams.put("password", AppUtils.hmacSha1(password));
            if (marketingOpt != null) {
                formParams.put("marketing_opt_in", marketingOpt);
            }
            formParams.put("voucher_code", voucherCode);
            if (TEBApplication.getInstance().getSubscriptionConfig() != null) {
                formParams.put("tracking_id", TEBApplication.getInstance().getSubscriptionConfig().getTrackingId());
            }
            return executeRequest(POST_METHOD, TEBApplication.getStoredUserKey() + "/voucher/subscribe", FORM_CONTENT_TYPE, formParams, VOUCHER_CODE_ACTION);

        } catch (Exception e) {
            Timber.e("Error creating SHA1 format password");
        }
        return null;

    }

    /**
     * The voucher code becomes the last path segment, inserted as given.
     */
    public static JSONObject getVoucherInfo(String vc) {

        String vpUrl = TEBApplication.getStoredUserKey() + "/voucher/get_info/" + vc;
        return executeRequest(GET_METHOD, vpUrl, JSON_CONTENT_TYPE, null, UNKNOWN_ACTION);

    }

    /**
     * Clears the local session and makes no HTTP request itself. When the network is up it starts
     * the ad and issue refresh services, and in the google_billing flavor it resets the billing
     * account id. It then blanks or removes the login, token, subscription, voucher, tracking and
     * payment keys. The offline manager is replaced by UserActions.empty() when absent; otherwise
     * its client id and token are blanked.
     */
    public static void logout() {

        // apply updates the in-memory preferences at once, so the removal is visible to
        // CheckAdvertsUpdatedService.startCheck, which is called after it.
        if (AppPreferences.getPreferences().contains("AdLastModifiedDate")) {
            AppPreferences.getPreferences().edit().remove("AdLastModifiedDate").apply();
        }
        if (NetworkBootReceiver.isNetworkAvailable()) {
            CheckAdvertsUpdatedService.startCheck(TEBApplication.getInstance().getApplicationContext(), false);
            UpdatingIssueService.startIssueUpdate(TEBApplication.getInstance(), false, "", "");
        }

        if (TEBApplication.getInstance().getApplicationContext().getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_BILLING_FLAVOR)) {
            if (TEBApplication.getInstance().getBillingDataSource() != null) {
                TEBApplication.getInstance().getBillingDataSource().setAccountId("");
            }
        }

        // commit writes synchronously and returns only after each separate edit is saved, while
        // the apply calls write to disk in the background.
        AppPreferences.getPreferences().edit().putBoolean("user_logged", false).commit();
        AppPreferences.getPreferences().edit().putBoolean("user_subscribed", false).commit();
        AppPreferences.getService().putString("auth_token", "");
        AppPreferences.getService().putString("refresh_token", "");
        AppPreferences.getService().putString("email", "");
        AppPreferences.getService().putString("client_id", "");
        AppPreferences.getService().putString("client_secret", "");
        AppPreferences.getPreferences().edit().putString("user_product_purchased", "").commit();
        AppPreferences.getService().putString("SUBSCRIPTION_STATUS", "");
        AppPreferences.getService().putString("user_subscription_source", "");
        AppPreferences.getService().putString("user_payment_frequency", "");
        AppPreferences.getService().putString("user_subscription_type", "none");
        AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER", "");
        AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER_BATCH", "");
        AppPreferences.getPreferences().edit().putString("SUBSCRIPTION_TRACKING_ID", "").commit();
        //reset wechat preferences
        AppPreferences.getPreferences().edit().putBoolean("isWechatUser", false).commit();
        AppPreferences.getService().putString("nickname", null);
        AppPreferences.getService().remove("wechat_union_id");

        if (AppPreferences.getPreferences().contains("SEND_INFO_SUBSCRIPTION")) {
            AppPreferences.getPreferences().edit().remove("SEND_INFO_SUBSCRIPTION").apply();
        }
        if (AppPreferences.getPreferences().contains("wx_subs_conf_retry")) {
            AppPreferences.getPreferences().edit().remove("wx_subs_conf_retry").apply();
        }
        if (AppPreferences.getPreferences().contains("expiration_date")) {
            AppPreferences.getPreferences().edit().remove("expiration_date").apply();
        }
        if (AppPreferences.getPreferences().contains("imageUrlWechat")) {
            AppPreferences.getPreferences().edit().remove("imageUrlWechat").apply();
        }

        if (AppPreferences.getPreferences().contains("AlipaySubscriptionActive")) {
            AppPreferences.getPreferences().edit().remove("AlipaySubscriptionActive").apply();
        }

        if (AppPreferences.getService().contains("alipay_user_id")) {
            AppPreferences.getService().remove("alipay_user_id");
        }

        if (AppPreferences.getPreferences().contains("alipay_signed")) {
            AppPreferences.getPreferences().edit().remove("alipay_signed").apply();
        }

        if (TEBApplication.getInstance().getOfflineManager() == null) {
            TEBApplication.getInstance().setOfflineManager(UserActions.empty());//Set offline manager as default
        } else {
            TEBApplication.getInstance().getOfflineManager().setClientId("");
            TEBApplication.getInstance().getOfflineManager().setAuthToken("");
        }

        if (AppPreferences.getPreferences().contains("billing_cycle_temporary")) {
            AppPreferences.getPreferences().edit().remove("billing_cycle_temporary").apply();
        }
        if (AppPreferences.getPreferences().contains("user_forced_logout")) {
            AppPreferences.getPreferences().edit().remove("user_forced_logout").apply();
        }


    }

    /**
     * Fetches the subscription products for tid synchronously, turns them into a
     * SubscriptionConfig and installs it on TEBApplication. A null body leaves the current config
     * as is and an IOException clears it to null. Any other exception, such as one thrown when a
     * nested subscription object is null, reaches the caller.
     */
    public static void fetchPaywallConfig(String tid) {

        SubscriptionConfig config;
        AppConfigRepository appConfigRepository = new AppConfigRepository();

        try {
            SubscriptionProducts subscriptionProduct = (SubscriptionProducts) appConfigRepository.fetchSubscriptionProducts(tid).execute().body();

            if (subscriptionProduct != null) {
                config = new SubscriptionConfig(null,
                        subscriptionProduct.getWelcomeSubscription().getOldWelcomeSubscription(),
                        subscriptionProduct.getArticleSubscription().getOldArticlesSubscription(),
                        subscriptionProduct.getSettingSubscription().getOldSettingSubscription(),
                        subscriptionProduct.getStart_date(),
                        subscriptionProduct.getEnd_date(), subscriptionProduct.getLast_modified(),
                        subscriptionProduct.getTracking_id(),
                        subscriptionProduct.getDisplay());

                // The stored last-modified value only moves forward: it is replaced when absent or
                // when older than the config date. For example, a stored value one hour older than
                // the fetched one is replaced, while a newer stored value is kept, yet the fetched
                // config is installed in both cases.
                if (AppPreferences.getPreferences().contains(AppPreferences.paywallConfigLastModifiedKey)) {

                    if (AppUtils.parseDateTime(AppPreferences.getPreferences().getString(AppPreferences.paywallConfigLastModifiedKey, "?")).getTimeInMillis() < AppUtils.parseDateTime(config.getConfigDate()).getTimeInMillis()) {
                        AppPreferences.getPreferences().edit().putString(AppPreferences.paywallConfigLastModifiedKey, config.getConfigDate()).commit();
                    }
                } else {
                    AppPreferences.getPreferences().edit().putString(AppPreferences.paywallConfigLastModifiedKey, config.getConfigDate()).commit();
                }
                TEBApplication.getInstance().setSubscriptionConfig(config);
            }

        } catch (IOException e) {
            TEBApplication.getInstance().setSubscriptionConfig(null);
            Timber.e("Issue updating - getAndStorePaywallConfiguration error : " + e.getMessage());
        }


    }

    /**
     * syncData is sent unchanged as the form body, and the credentials go in the query string as
     * in getFavorites.
     */
    public static JSONObject synchronizeLikes(String client_id, String oauth_token, Map<String, String> syncData) {
        String syncLikesUrl = String.format(TEBApplication.getStoredUserKey() + "/favorites/synchronize_likes?client_id=%s&oauth_token=%s", client_id, oauth_token);
        return executeRequest(POST_METHOD, syncLikesUrl, JSON_CONTENT_TYPE, syncData, UNKNOWN_ACTION);
    }

    /**
     * Registers the push token at /gcm/register, appending the topic list from buildTopics as
     * extra body data through AppUtils.buildSubscriptionQuery. An ErrorCodeException is rethrown
     * with its message only, and an IOException is printed and gives null.
     */
    public JSONObject registerDevice(String token) throws ErrorCodeException {

        try {
            Map<String, String> formParams = new HashMap<>();
            formParams.put("token", token);
            String url = TEBApplication.getStoredUserKey() + "/gcm/register";
            return executeWithBody(POST_METHOD, url, FORM_CONTENT_TYPE, formParams, UNKNOWN_ACTION, AppUtils.buildSubscriptionQuery(buildTopics()));
        } catch (ErrorCodeException ex) {
            throw new ErrorCodeException(ex.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Chooses push topics from the current preferences: one language topic, a subscriber topic
     * when user_subscribed is true, and one login-state topic. The language setting defaults to 1
     * when unset, so only an explicit 0 selects English. Example: google_billing flavor, language
     * 0, subscribed and logged in without isWechatUser gives GCM_TOPIC_ARN_LANGUAGE_ENGLISH,
     * GBR_TOPIC_ARN_SUBSCRIBER_USER_PLAY and GBR_TOPIC_ARN_LOGGEDIN_YES.
     */
    private ArrayList<String> buildTopics() {

        ArrayList<String> topicsRequested = new ArrayList<>();

        if (TEBApplication.getInstance().getResources().getString(R.string.PRODUCT_FLAVORS).equals("google_billing")) {
            //if product flavor is google play
            if (AppPreferences.getPreferences().getInt(AppPreferences.langKey, 1) == 0) {
                topicsRequested.add("GCM_TOPIC_ARN_LANGUAGE_ENGLISH");
            } else {
                topicsRequested.add("GCM_TOPIC_ARN_LANGUAGE_CHINESE");
            }
            if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                topicsRequested.add("GBR_TOPIC_ARN_SUBSCRIBER_USER_PLAY");
            }
        } else {
            //If product flavor is baidu
            if (AppPreferences.getPreferences().getInt(AppPreferences.langKey, 1) == 0) {
                topicsRequested.add("BAIDU_TOPIC_ARN_LANGUAGE_ENGLISH");
            } else {
                topicsRequested.add("BAIDU_TOPIC_ARN_LANGUAGE_CHINESE");
            }

            if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                // Only the presence of AlipaySubscriptionActive is tested, not its value, so a
                // subscribed user without that key gets the wechat subscriber topic.
                if (AppPreferences.getPreferences().contains("AlipaySubscriptionActive")) {
                    topicsRequested.add("GBR_TOPIC_ARN_SUBSCRIBER_USER_ALIPAY");
                } else {
                    topicsRequested.add("GBR_TOPIC_ARN_SUBSCRIBER_USER_WECHAT");
                }
            }
        }

        // A logged-out user gets GBR_TOPIC_ARN_LOGGEDIN_NO whatever isWechatUser holds.
        if (!AppPreferences.getPreferences().getBoolean("user_logged", false)) {
            topicsRequested.add("GBR_TOPIC_ARN_LOGGEDIN_NO");
        } else {
            if (AppPreferences.getPreferences().getBoolean("isWechatUser", false)) {
                topicsRequested.add("GBR_TOPIC_ARN_LOGGEDIN_WECHAT");
            } else {
                topicsRequested.add("GBR_TOPIC_ARN_LOGGEDIN_YES");
            }
        }

        //Debug topics subscribed
        if (TEBApplication.getInstance().getString(R.string.BUILD_TYPE).equals("debug")) {
            for (String topic : topicsRequested) {
                Timber.d("Topics Subscribed ::" + topic);
            }
        }
        //End : Only Debug
        return topicsRequested;
    }
}
