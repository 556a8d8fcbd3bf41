/*
 * Runs account sign-in, profile loading and subscription syncing against ApiClient as a chain of
 * AsyncTasks. Each task retries its request up to five times in doInBackground and reacts in
 * onPostExecute on the main thread. The email sign-in path goes ClientIdByEmailTask, AuthCodeTask,
 * AccessTokenTask, UserProfileTask, SubscriptionStatusTask, each starting the next on success and
 * otherwise reporting to whichever static listeners are set. Results go into AppPreferences and
 * ContentStore, and later steps read them back, so tokens must be stored before the profile and
 * status steps run. The shared currentTask field exposes the latest running task so a caller can
 * cancel it.
 */
package api;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import app.analytics.Analytics;
import app.analytics.AnalyticsTracker;
import app.database.ContentStore;
import app.model.ApiResponse;
import app.model.Article;
import app.model.Article2;
import app.model.User;
import app.tasks.VoucherTask;

import com.android.billingclient.api.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;
import com.priraro.hummingbird.utils.ErrorCodeException;
import com.priraro.hummingbird.utils.Highlight;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import network.api.ArticleRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Most listener fields are static, so a setter called on any instance replaces the listener that
 * every task sees. Only recoveryListener and emptyListener belong to a single instance.
 */
public class SubscriptionManager {
    /**
     * Every task that calls this listener sets it to null right after the call, so it must be set
     * again before each new sign-in attempt.
     */
    private static WechatListener wechatListener;
    /**
     * Set once in the static initializer and shared by every task that writes users.
     */
    private static ContentStore database;
    /**
     * Error paths mostly clear this after onLoginError. The success callbacks onTokenSaved and
     * onSubscriptionResult leave it set, so later steps of the same chain still reach it.
     */
    private static SubscriptionCallback subscriptionListener;
    /**
     * Cleared after onProfileLoaded or onProfileError but kept after onProfileUpdated, which
     * RegisterUserTask calls.
     */
    private static ProfileListener profileListener;
    /**
     * Read only by AddSubscriptionTask and never cleared in this class, so it keeps receiving
     * results until it is replaced.
     */
    private static AddSubscriptionListener addSubscriptionListener;
    /**
     * Read only by ResultTask, which clears it after one response.
     */
    private static ResponseListener tokenListener;
    /**
     * Never set to null in this class. Each sign-in stage that finds it registered calls it, so it
     * hears every later outcome until it is replaced.
     */
    private static AuthListener authListener;
    /**
     * Read only by WechatSubscriptionTask and never cleared here.
     */
    private static PaymentListener paymentListener;

    private EmptyListener emptyListener;
    /**
     * Per-instance listener read by the anonymous task that recoverPassword starts. Set it on the
     * same instance whose recoverPassword is called.
     */
    private RecoveryListener recoveryListener;
    /**
     * Most tasks store themselves here when doInBackground starts and clear it in onPostExecute.
     * Because the field is shared, a task started later overwrites it, and the cancel checks in
     * the retry loops read whatever task was stored last.
     */
    private static AsyncTask currentTask = null;

    /**
     * Starts the email sign-in chain. The password is not sent at this step; it travels unchanged
     * through AuthCodeTask to AccessTokenTask.
     */
    public static void fetchClientIdByEmail(String email, String password) {
        new ClientIdByEmailTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), email, password);
    }

    /**
     * Runs ResultTask. Its reply is handed unparsed to tokenListener and authListener, and nothing
     * here reads or stores it.
     */
    public static void authenticateWechat(String userId, String authToken, String refreshToken, String clientSecret) {
        new ResultTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), userId, authToken, refreshToken, clientSecret);
    }

    /**
     * The isSilentSubscription flag is carried into the status request that UserProfileTask starts
     * after a successful profile load.
     */
    public static void fetchUserProfile(String userId, String authToken, String refreshToken, boolean isSilentSubscription) {
        new UserProfileTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), userId, authToken, refreshToken, isSilentSubscription);
    }

    /**
     * sessionListener is passed per call rather than stored in a static field, so only this one
     * status task reports to it. isSplashScreen makes the task start a profile refresh when it
     * finishes.
     */
    public static void fetchSubscriptionStatus(String userId, String authToken, String refreshToken, boolean isSilentSubscription, boolean isSplashScreen, SessionListener sessionListener) {
        new SubscriptionStatusTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), userId, authToken, refreshToken, isSilentSubscription, isSplashScreen, sessionListener);
    }

    /** A sign-in step that is refused, or whose reply can't be read, ends the sign-in for every waiting listener. */
    private static void notifyLoginFailure(String msg) {
        if(subscriptionListener != null) {
            subscriptionListener.onLoginError(msg, false, false);
            subscriptionListener = null;
        }

        if(wechatListener != null) {
            wechatListener.onWechatResult(false, false, msg);
            wechatListener = null;
        }

        if(profileListener != null) {
            profileListener.onProfileError(msg);
            profileListener = null;
        }

        // authListener is informed but not cleared, unlike the three listeners above.
        if(authListener != null) {
            authListener.onAuthFailure(msg);
        }
    }

     static {
         // Runs once when the class is loaded, so ContentStore.getInstance() has been called
         // before any task can write a user.
         database = ContentStore.getInstance();
         subscriptionListener = null;
         profileListener = null;
         addSubscriptionListener = null;
         tokenListener = null;
         authListener = null;
         paymentListener = null;
         currentTask = null;
     }

     /**
      * First step of the email sign-in. params[0] is the email and params[1] the password. The
      * password is kept only so it can be passed to the next step.
      */
     private static class ClientIdByEmailTask extends AsyncTask<String, Void, JSONObject>
     {
         private String _password;
         private String _email;

         @Override
         protected JSONObject doInBackground(String... params)
         {
             // Published so a caller holding getCurrentTask() can cancel this lookup.
             currentTask = this;
             _email = params[0];
             _password = params[1];


             JSONObject json = null;
             // With retryCount at 5, the request is made at counts 5, 4, 3, 2 and 1, so at most
             // five calls happen. The loop stops at the first non-null reply and returns null if
             // all five fail. If a cancel is seen before a call, null is returned at once.
             // AsyncTask then runs onCancelled instead of onPostExecute, so no listener is told
             // anything.
             int retryCount = 5;
             while((json == null) && (retryCount > 0))   {
                 if(currentTask != null && currentTask.isCancelled()) {
                     return null;
                 }

                 json = ApiClient.getUserIdByEmail(_email);
                 retryCount--;
             }

             return json;
         }

         @Override
         protected void onPostExecute(JSONObject json)
         {
             super.onPostExecute(json);
             // Cleared before dispatching, so the AuthCodeTask started below can publish itself in
             // the field.
             currentTask = null;
             if (json != null) {
                 try {
                     // getBoolean throws if the reply has no "error" key. That lands in the
                     // JSONException handler, which reports the generic failure string.
                     if(!json.getBoolean("error")) {
                         String client_id = json.getString("id");
                         // The id the server returned becomes the user id for every later step,
                         // and the password entered at sign-in goes with it.
                         fetchAuthorizationCode(client_id, _password);

                     }
                     else {
                         String msg = json.getString("message");
                         notifyLoginFailure(msg);
                     }
                 } catch (JSONException e) {
                     Timber.e("Error with JSON format");
                     notifyLoginFailure(TEBApplication.getInstance().getString(R.string.error_message_failure));
                 }

             }
             else {
                 // A null reply means the retries ran out or the task stopped early. Listeners get
                 // a network-problem message, except that wechatListener and authListener get a
                 // fixed server-response text.
                 Timber.d("ClientIdByEmail: Check your logcat to see if no connection available or there was an exception");
                 if(subscriptionListener != null) {
                     subscriptionListener.onLoginError(TEBApplication.getInstance().getApplicationContext().getString(R.string.network_connection_issue), false, false);
                 }

                 if(wechatListener != null) {
                     wechatListener.onWechatResult(false, false, "Error server response.");
                     wechatListener = null;
                 }

                 if(profileListener != null) {
                     profileListener.onProfileError(TEBApplication.getInstance().getApplicationContext().getString(R.string.network_connection_issue));
                     profileListener = null;
                  }

                  if(authListener != null) {
                     authListener.onAuthFailure("Error server response.");
                  }
             }

         }
     }

     /**
      * Second sign-in step. It is also started again from AccessTokenTask when the server answers
      * with expired_token.
      */
     private static class AuthCodeTask extends AsyncTask<String, Void, JSONObject>
     {
         private String _userId;
         private String _password;

         @Override
         protected JSONObject doInBackground(String... params)
         {
             currentTask = this;
             _userId = params[0];
             _password = params[1];

             JSONObject json = null;
             int retryCount = 5;
             while((json == null) && (retryCount > 0))   {
                 if(currentTask != null && currentTask.isCancelled()) {
                     return null;
                 }

                 // Only the user id is sent here. The password is held to pass on to
                 // AccessTokenTask together with the returned code.
                 json = ApiClient.requestAuthorizationCode(_userId);
                 retryCount--;
             }

             return json;
         }

         @Override
         protected void onPostExecute(JSONObject json)
         {
             super.onPostExecute(json);
             currentTask = null;
             if (json != null) {
                 try {
                     String msg = "";
                     if(!json.getBoolean("error")) {
                         String authCode = json.getString("code");
                         // The code from this reply is used right away by the token request. Each
                         // new AuthCodeTask run obtains its own code.
                         fetchAccessToken(_userId, _password, authCode);
                     }
                     else {
                         msg = json.getString("message");
                         notifyLoginFailure(msg);
                     }
                 } catch (JSONException e) {
                     Timber.e("Error with JSON format");
                     notifyLoginFailure(TEBApplication.getInstance().getString(R.string.error_message_failure));
                 }

             }
             else {
                 Timber.d("Authorize user: Check your logcat to see if no connection available or there was an exception");
                 if(subscriptionListener != null) {
                     subscriptionListener.onLoginError(TEBApplication.getInstance().getApplicationContext().getString(R.string.network_connection_issue), false, false);
                     subscriptionListener = null;
                 }

                 if(wechatListener != null) {
                     wechatListener.onWechatResult(false, false, null);
                     wechatListener = null;
                 }

                 if(profileListener != null) {
                     profileListener.onProfileError(TEBApplication.getInstance().getApplicationContext().getString(R.string.network_connection_issue));
                     profileListener = null;
                  }

                  if(authListener != null) {
                     authListener.onAuthFailure("Error server response.");
                  }
             }

         }
     }

     /**
      * Third sign-in step, which exchanges user id, password and authorization code for an access
      * token and a refresh token.
      */
     private static class AccessTokenTask extends AsyncTask<String, Void, JSONObject>
     {
         private String _userId;
         private String _password;
         private String _authCode;

         @Override
         protected JSONObject doInBackground(String... params)
         {
             currentTask = this;
             _userId = params[0];
             _password = params[1];
             _authCode = params[2];

             JSONObject json = null;
             int retryCount = 5;
             while((json == null) && (retryCount > 0))   {
                 if(currentTask != null && currentTask.isCancelled()) {
                     return null;
                 }

                 json = ApiClient.requestAccessToken(_userId, _password, _authCode);
                 retryCount--;
             }

             return json;
         }

         @Override
         protected void onPostExecute(JSONObject json)
         {
             super.onPostExecute(json);
             currentTask = null;
             if (json != null) {
                 try {
                     String msg = "";

                     // isNull is true both when "error" is absent and when it is JSON null. Either
                     // way msg stays empty and the token path runs. For example,
                     // {"access_token":…,"refresh_token":…} succeeds, while
                     // {"error":"expired_token"} restarts the code request.
                     if(json.isNull("error")) {
                         msg = "";
                     }
                     else {
                         msg = json.getString("error");
                     }

                     if(TextUtils.isEmpty(msg)) {
                         String accessToken = json.getString("access_token");
                         String refreshToken = json.getString("refresh_token");

                         // For subscriptionListener the tokens are only handed over through
                         // onTokenSaved. This branch neither stores them nor starts the profile
                         // step.
                         if(subscriptionListener != null) {
                             subscriptionListener.onTokenSaved(_userId, accessToken, refreshToken, _password);
                         }

                         // saveAuthCredentials must run before fetchUserProfile, because
                         // UserProfileTask reads auth_token and refresh_token back from
                         // AppPreferences when it starts the status step.
                         if(wechatListener != null || profileListener != null) {
                             saveAuthCredentials(_userId, accessToken, refreshToken, _password);
                             fetchUserProfile(_userId, accessToken, refreshToken, false);
                         }

                         // This path marks user_logged, stores the same credentials and reports
                         // success without loading the profile. If wechatListener or
                         // profileListener is also set, saveAuthCredentials runs twice with the
                         // same values.
                         if(authListener != null) {
                             AppPreferences.getPreferences().edit().putBoolean("user_logged", true).apply();
                             saveAuthCredentials(_userId, accessToken, refreshToken, _password);
                             authListener.onAuthSuccess(_userId);
                         }

                     }
                     else {
                         // The comparison ignores case. The same user id and password go back into
                         // AuthCodeTask, which fetches a fresh code and then runs a new
                         // AccessTokenTask.
                         if(msg.equalsIgnoreCase("expired_token")) {
                             fetchAuthorizationCode(_userId, _password);
                         }
                         else {
                             // Any other error string is passed on as is to subscriptionListener,
                             // profileListener and authListener. wechatListener gets a fixed text
                             // instead.
                             if(subscriptionListener != null) {
                                 subscriptionListener.onLoginError(msg, false, false);
                                 subscriptionListener = null;
                             }

                             if(wechatListener != null) {
                                 wechatListener.onWechatResult(false, false, "Error getting oauth Token.");
                                 wechatListener = null;
                             }

                             if(profileListener != null) {
                                 profileListener.onProfileError(msg);
                                 profileListener = null;
                             }

                             if(authListener != null) {
                                 authListener.onAuthFailure(msg);
                             }
                         }
                     }
                 } catch (JSONException e) {
                     Timber.e("Error with JSON format");
                     notifyLoginFailure(TEBApplication.getInstance().getString(R.string.error_message_failure));
                 }

             }
             else {
                 Timber.d("AuthToken : Check your logcat to see if no connection available or there was an exception");
                 if(subscriptionListener != null) {
                     subscriptionListener.onLoginError(TEBApplication.getInstance().getApplicationContext().getString(R.string.network_connection_issue), false, false);
                     subscriptionListener = null;
                 }

                 if(wechatListener != null) {
                     wechatListener.onWechatResult(false, false, "Error getting oauth Token.");
                     wechatListener = null;
                 }

                 if(profileListener != null) {
                     String msg = TEBApplication.getInstance().getApplicationContext().getString(R.string.network_connection_issue);
                     profileListener.onProfileError(msg);
                     profileListener = null;
                  }

                  if(authListener != null) {
                     authListener.onAuthFailure("Error server response.");
                  }
             }

         }
     }

     /**
      * Sends params userId, authToken, refreshToken and clientSecret, in that order. It never
      * publishes itself in currentTask and has no cancel check, so the loop keeps retrying until a
      * reply arrives or five attempts are used.
      */
     private static class ResultTask extends AsyncTask<String, Void, JSONObject>
     {
         private String _userId;
         private String _clientSecret;
         private String _authToken;
         private String _refreshToken;

         @Override
         protected JSONObject doInBackground(String... params)
         {
             _userId = params[0];
             _authToken = params[1];
             _refreshToken = params[2];
             _clientSecret = params[3];

             JSONObject json = null;
             int retryCount = 5;
             while((json == null) && (retryCount > 0))   {
                 json = ApiClient.createWechatOrder(_userId, _authToken, _refreshToken, _clientSecret);
                 retryCount--;
             }

             return json;
         }

         @Override
         protected void onPostExecute(JSONObject json)
         {
             super.onPostExecute(json);

             // json is null when all five attempts failed. Both listeners receive it unparsed and
             // must handle null themselves.
             if(tokenListener != null) {
                 tokenListener.onResponse(json);
                 tokenListener = null;
             }

             if(authListener != null) {
                 authListener.onResponse(json);
             }

         }
     }

     /**
      * params are email (String), password (String) and isSilentSubscription (Boolean).
      * registerUser passes a primitive boolean, which is autoboxed to match the (Boolean) cast.
      */
     private static class RegisterUserTask extends AsyncTask<Object, Void, JSONObject>
     {
         private String _email;
         private String _password;
         private boolean _isSilentSubscription;

         @Override
         protected JSONObject doInBackground(Object... params)
         {
             currentTask = this;
             _email = (String) params[0];
             _password = (String) params[1];
             _isSilentSubscription = (Boolean) params[2];

             JSONObject json = null;
             int retryCount = 5;
             while((json == null) && (retryCount > 0))   {
                 if(currentTask != null && currentTask.isCancelled()) {
                     return null;
                 }

                 json = ApiClient.register(_email, _password, _isSilentSubscription);
                 retryCount--;
             }

             return json;
         }

         @Override
         protected void onPostExecute(JSONObject json)
         {
             super.onPostExecute(json);
             currentTask = null;
             if (json != null) {
                 try {
                     if(!json.getBoolean("error")) {
                         // The server's "user" object is parsed into a User, saved, and then
                         // committed with applyPendingOperations. An exception from that pair
                         // falls into the generic catch below.
                         User user = User.fromJson(json.getJSONObject("user"));
                         database.saveUser(TEBApplication.getInstance().getApplicationContext().getContentResolver(), user);
                         database.applyPendingOperations(TEBApplication.getInstance().getApplicationContext().getContentResolver());

                         // After a successful registration, sign-in starts again from the first
                         // step with the same email and password, for subscriptionListener and for
                         // authListener. profileListener is only told the profile was updated.
                         if(subscriptionListener != null) {
                             fetchClientIdByEmail(_email, _password);
                         }

                         if(profileListener != null) {
                             profileListener.onProfileUpdated();

                         }

                         if(authListener != null) {
                             fetchClientIdByEmail(_email, _password);
                         }
                     }
                     else {
                         String msg = json.getString("message");
                         if(subscriptionListener != null) {
                             subscriptionListener.onLoginError(msg, false, false);
                             subscriptionListener = null;
                         }

                         if(profileListener != null) {
                             profileListener.onProfileError(msg);
                             profileListener = null;
                         }

                         if(authListener != null) {
                             authListener.onAuthFailure(msg);
                         }
                     }
                 } catch (JSONException e) {
                     // A malformed reply is only logged here, so no listener is called. The
                     // generic catch below reports only to subscriptionListener.
                     Timber.e("Error parsing json object");
                 } catch (Exception e) {
                     if(subscriptionListener != null) {
                         subscriptionListener.onLoginError(TEBApplication.getInstance().getString(R.string.error_message_failure), false, false);
                         subscriptionListener = null;
                     }

                     Timber.e("Error applying batch operations");
                 }

             }
             else {
                 Timber.d("Registration user: Check your logcat to see if no connection available or there was an exception");
                 if(subscriptionListener != null) {
                     subscriptionListener.onLoginError(TEBApplication.getInstance().getApplicationContext().getString(R.string.network_connection_issue), false, false);
                     subscriptionListener = null;
                 }

                 if(profileListener != null) {
                     profileListener.onProfileError(TEBApplication.getInstance().getApplicationContext().getString(R.string.network_connection_issue));
                     profileListener = null;
                  }

                  if(authListener != null) {
                    authListener.onAuthFailure("Server internal error");
                  }
             }

         }
     }

     /**
      * Fourth sign-in step. params are userId, authToken, refreshToken and isSilentSubscription.
      * The tokens are sent with the account request, and on success the task starts the status
      * step.
      */
     private static class UserProfileTask extends AsyncTask<Object, Void, JSONObject>
     {
         private String _userId;
         private String _refreshToken;
         private String _authToken;
         private boolean _isSilentSubscription;

         @Override
         protected JSONObject doInBackground(Object... params)
         {
             currentTask = this;
             _userId = (String) params[0];
             _authToken = (String) params[1];
             _refreshToken = (String) params[2];
             _isSilentSubscription = (Boolean) params[3];

             JSONObject json = null;
             int retryCount = 5;
             while((json == null) && (retryCount > 0))   {
                 if(currentTask != null && currentTask.isCancelled()) {
                     return null;
                 }

                 json = ApiClient.getAccountInfo(_userId, _authToken, _refreshToken);
                 retryCount--;
             }

             return json;
         }

         @Override
         protected void onPostExecute(JSONObject json)
         {
             super.onPostExecute(json);
             currentTask = null;
             if (json != null) {
                 try {
                     if(!json.getBoolean("error")) {
                         User user = User.fromJson(json.getJSONObject("user"));
                         ContentResolver resolver = TEBApplication.getInstance().getApplicationContext().getContentResolver();
                         database.saveUser(TEBApplication.getInstance().getApplicationContext().getContentResolver(), user);

                         try {
                             database.applyPendingOperations(resolver);

                             // The user id is written under alipay_user_id only when it is
                             // non-empty, so a stored value is never overwritten with an empty
                             // one.
                             if(!TextUtils.isEmpty(user.getAlipayUserId())) {
                                 AppPreferences.getService().putString("alipay_user_id", user.getAlipayUserId());
                             }

                             // Written only when the raw "user" object carries the key. Otherwise
                             // the flag stored from an earlier load stays as it was.
                             if(json.getJSONObject("user").has("alipay_signed")) {
                                 AppPreferences.getPreferences().edit().putBoolean("alipay_signed", user.isAlipaySigned()).commit();
                             }

                             // The tokens are read back from AppPreferences, not taken from this
                             // task's fields, so they must have been stored beforehand.
                             // isSplashScreen is false and sessionListener is null, so the status
                             // task will not start another profile load.
                             fetchSubscriptionStatus(_userId, AppPreferences.getService().getString("auth_token"), AppPreferences.getService().getString("refresh_token"), _isSilentSubscription, false, null);

                         } catch (Exception e) {
                             // Failures while committing the user or writing preferences are
                             // reported with appStop true, the same flag the later sign-in stages
                             // use.
                             Timber.e("UserProfile: Error applying batch operations");
                             String errorMsg = TEBApplication.getInstance().getString(R.string.error_message_failure);
                             if(subscriptionListener != null) {
                                 subscriptionListener.onLoginError(errorMsg, false, true);
                                 subscriptionListener = null;
                             }

                             if(wechatListener != null) {
                                 wechatListener.onWechatResult(false, false, errorMsg);
                                 wechatListener = null;
                             }

                             if(profileListener != null) {
                                 profileListener.onProfileError(errorMsg);
                                 profileListener = null;
                             }
                         }
                     }
                     else {
                         String msg = json.getString("message");
                         if(subscriptionListener != null) {
                             subscriptionListener.onLoginError(msg, false, true);
                             subscriptionListener = null;
                         }

                         if(wechatListener != null) {
                             wechatListener.onWechatResult(false, false, msg);
                             wechatListener = null;
                         }

                         if(profileListener != null) {
                             profileListener.onProfileError(msg);
                             profileListener = null;
                          }
                     }
                 } catch (JSONException e) {
                     // Parse failures in the outer block are only logged. Registered listeners
                     // stay set and get no callback.
                     Timber.e("Error with JSON format");
                 } catch (Exception e) {
                     Timber.e("UserProfile: Error applying batch operations");
                 }

             }
             else {
                 Timber.d("UserProfile: Check your logcat to see if no connection available or there was an exception");
                 if(subscriptionListener != null) {
                     subscriptionListener.onLoginError(TEBApplication.getInstance().getApplicationContext().getString(R.string.network_connection_issue), false, true);
                     subscriptionListener = null;
                 }

                 if(wechatListener != null) {
                     wechatListener.onWechatResult(false, false, TEBApplication.getInstance().getApplicationContext().getString(R.string.network_connection_issue));
                     wechatListener = null;
                 }

                 if(profileListener != null) {
                     profileListener.onProfileError(TEBApplication.getInstance().getApplicationContext().getString(R.string.network_connection_issue));
                     profileListener = null;
                  }
             }

         }
     }

     /**
      * Sends a billing purchase to the server. params are userId, authToken, Purchase and
      * isSilentSubscription. addSubscription accepts an Object, and it must be a Purchase or the
      * cast in doInBackground fails.
      */
     private static class AddSubscriptionTask extends AsyncTask<Object, Void, JSONObject>
     {
         private String _userId;
         private String _authToken;
         private Purchase _purchase;
         private boolean _isSilentSubscription;

         @Override
         protected JSONObject doInBackground(Object... params)
         {
             currentTask = this;
             _userId = (String) params[0];
             _authToken = (String) params[1];
             _purchase = (Purchase) params[2];
             _isSilentSubscription = (Boolean) params[3];

             JSONObject json = null;
             int retryCount = 5;
             while((json == null) && (retryCount > 0)) {
                 if(currentTask != null && currentTask.isCancelled()) {
                     return null;
                 }

                 json = ApiClient.addSubscription(_userId, _authToken, _purchase);
                 retryCount--;
             }

             return json;
         }

         @Override
         protected void onPostExecute(JSONObject json)
         {
             super.onPostExecute(json);
             currentTask = null;
             if (json != null) {
                 try {
                     if(!json.getBoolean("error")) {
                         // getJSONObject throws when "subscription" is missing. That falls to the
                         // handler at the end, which only logs, so no listener is called.
                         JSONObject userSubscription = json.getJSONObject("subscription");
                         // Source and payment frequency are stored only when both keys are
                         // present, so they never come from two different replies.
                         if(userSubscription.has("source") && userSubscription.has("payment_frequency")) {
                             AppPreferences.getService().putString("user_subscription_source", userSubscription.getString("source"));
                             AppPreferences.getService().putString("user_payment_frequency", userSubscription.getString("payment_frequency"));
                         }

                         if(userSubscription.has("state")) {
                             AppPreferences.getService().putString("user_subscription_type", userSubscription.getString("state"));
                         }
                         // A silent call writes the paid state without notifying anyone. A
                         // non-silent call writes it once for each registered listener, so with
                         // neither listener set nothing is marked subscribed.
                         if(!_isSilentSubscription) {
                             if(subscriptionListener != null) {
                                 AppPreferences.getPreferences().edit().putBoolean("user_subscribed", true).commit();
                                 // Only the first SKU of the purchase is stored as the purchased
                                 // product.
                                 AppPreferences.getPreferences().edit().putString("user_product_purchased", _purchase.getSkus()
                                         .get(0)).commit();

                                 AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.STATUS_PAID);
                                 subscriptionListener.onSubscriptionResult(true, true);
                             }
                             if (addSubscriptionListener != null){
                                 AppPreferences.getPreferences().edit().putBoolean("user_subscribed", true).commit();
                                 AppPreferences.getPreferences().edit().putString("user_product_purchased", _purchase.getSkus().get(0)).commit();

                                 AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.STATUS_PAID);
                                 addSubscriptionListener.onSubscriptionAdded(true, true);
                             }
                         }
                         else {
                             AppPreferences.getPreferences().edit().putBoolean("user_subscribed", true).commit();
                             AppPreferences.getPreferences().edit().putString("user_product_purchased", _purchase.getSkus().get(0)).commit();

                             AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.STATUS_PAID);
                         }
                     }
                     else if(!_isSilentSubscription) {

                         String msg = json.getString("message");
                         if(subscriptionListener != null) {
                             // The only place in this class that calls onLoginError with
                             // showDismiss set to true.
                             subscriptionListener.onLoginError(msg, true, true);
                             subscriptionListener = null;
                         }

                         if(addSubscriptionListener != null) {
                            addSubscriptionListener.onSubscriptionFailed(json);
                         }
                     }
                 } catch (JSONException e) {
                     Timber.e("JSON error format");
                 }
             }
             else {
                 Timber.d("AddSubscription: Check your logcat to see if no connection available or there was an exception");
                 // After the retries run out, addSubscriptionListener receives
                 // onSubscriptionFailed with a null argument.
                 if(!_isSilentSubscription) {
                     if(subscriptionListener != null) {
                         subscriptionListener.onLoginError(TEBApplication.getInstance().getApplicationContext().getString(R.string.server_error_message), true, true);
                         subscriptionListener = null;
                     }
                     if(addSubscriptionListener != null) {
                         addSubscriptionListener.onSubscriptionFailed(json);
                     }
                 }
             }
         }
     }

     /**
      * params are userId, planId and openId. The task checks its own isCancelled rather than
      * currentTask and does not publish itself. An ErrorCodeException is stored in lastError and
      * the loop keeps retrying.
      */
     private static class WechatSubscriptionTask extends AsyncTask<Object, Void, JSONObject>
     {
         private String _userId;
         private String _planId;
         private String _openId;
         ErrorCodeException lastError = null;

         @Override
         protected JSONObject doInBackground(Object... params)
         {
             _userId = (String) params[0];
             _planId = (String) params[1];
             _openId = (String) params[2];

             JSONObject json = null;
             int retryCount = 5;
             while((json == null) && (retryCount > 0)) {
                 if(isCancelled()) {
                     return null;
                 }

                 try {
                     json = ApiClient.subscribeWechat(_userId, _planId, _openId);
                 } catch (ErrorCodeException e) {
                     lastError = e;
                 }

                 retryCount--;
             }

             return json;
         }

         @Override
         protected void onPostExecute(JSONObject json)
         {
             super.onPostExecute(json);

             try {
                 if(json != null && !json.getBoolean("error")) {
                     Timber.e("Wechat subscription success to server");
                     // The value is committed and then removed, since the contains check right
                     // after is then true, so after a success the key is absent.
                     AppPreferences.getPreferences().edit().putString("SEND_INFO_SUBSCRIPTION", "DONE").commit();
                     if(AppPreferences.getPreferences().contains("SEND_INFO_SUBSCRIPTION")) {
                         AppPreferences.getPreferences().edit().remove("SEND_INFO_SUBSCRIPTION").apply();
                     }

                     // The failure counter is removed, so the next failure starts counting again
                     // at 1.
                     if(AppPreferences.getPreferences().contains("wx_subs_conf_retry")) {
                         AppPreferences.getPreferences().edit().remove("wx_subs_conf_retry").apply();
                     }

                     AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.STATUS_PAID);
                     // The product is recorded as a fixed prefix followed by planId, the same id
                     // handleWechatSubscriptionResult reports.
                     AppPreferences.getPreferences().edit().putString("user_product_purchased", "com.priraro.hummingbird.wechat." + _planId).apply();

                     JSONObject userSubscription = json.getJSONObject("subscription");
                     if(userSubscription.has("source") && userSubscription.has("payment_frequency")) {
                         AppPreferences.getService().putString("user_subscription_source", userSubscription.getString("source"));
                         AppPreferences.getService().putString("user_payment_frequency", userSubscription.getString("payment_frequency"));
                     }

                     if(userSubscription.has("state")) {
                         AppPreferences.getService().putString("user_subscription_type", userSubscription.getString("state"));
                     }

                     // subscription_data holds a JSON string in which each double quote appears as
                     // the HTML entity &#34;. Those are replaced so it can be parsed. Preferences
                     // written above stay written if this parse fails, and the catch below then
                     // reports a failure.
                     String userSubscriptionString = userSubscription.getString("subscription_data").replaceAll("&#34;", "\"");
                     JSONObject wechatSubscription = new JSONObject(userSubscriptionString);

                     // These four keys are removed once the server confirms the subscription.
                     if(AppPreferences.getPreferences().contains("sign")) {
                         AppPreferences.getPreferences().edit().remove("sign").apply();
                     }

                     if(AppPreferences.getPreferences().contains("nonce_str")) {
                         AppPreferences.getPreferences().edit().remove("nonce_str").apply();
                     }

                     if(AppPreferences.getPreferences().contains("prepay_id")) {
                         AppPreferences.getPreferences().edit().remove("prepay_id").apply();
                     }

                     if(AppPreferences.getPreferences().contains("out_trade_no")) {
                         AppPreferences.getPreferences().edit().remove("out_trade_no").apply();
                     }

                     // Analytics and the user_subscribed flag are updated first, then
                     // paymentListener receives total_fee and fee_type from the same parsed
                     // object.
                     handleWechatSubscriptionResult(true, _planId, wechatSubscription.getString("total_fee"),
                             wechatSubscription.getString("fee_type"), wechatSubscription.getString("transaction_id"));

                     if(paymentListener != null) {
                         paymentListener.onPaymentResult(true, _planId, wechatSubscription.getString("total_fee"),
                                 wechatSubscription.getString("fee_type"));
                     }
                 }
                 else {
                     // Reached when no reply arrived or the server returned error true.
                     AppPreferences.getPreferences().edit().putString("SEND_INFO_SUBSCRIPTION", "NOT_COMPLETED").commit();

                     // The failure counter starts at 1 when the key is absent and otherwise goes
                     // up by one. For example, a stored 2 becomes 3.
                     int retryValue = -1;
                     if(AppPreferences.getPreferences().contains("wx_subs_conf_retry")) {
                         retryValue = AppPreferences.getPreferences().getInt("wx_subs_conf_retry", -1) + 1;
                     }
                     else {
                         retryValue = 1;
                     }

                     // Written before handleWechatSubscriptionResult runs, so that method sees the
                     // count that includes this failure.
                     AppPreferences.getPreferences().edit().putInt("wx_subs_conf_retry", retryValue).apply();

                     if(lastError != null) {
                         handleWechatSubscriptionResult(false, _planId, null, null, null);

                         if(paymentListener != null) {
                             paymentListener.onPaymentResult(false, _planId, null, null);
                         }

                     }
                     else {
                         handleWechatSubscriptionResult(false, _planId, null, null, null);

                         if(paymentListener != null) {
                             paymentListener.onPaymentResult(false, _planId, null, null);
                         }
                     }
                 }
             } catch (JSONException e) {
                 TEBApplication.getInstance().getSubscriptionManager();

                 handleWechatSubscriptionResult(false, _planId, null, null, null);

                 if(paymentListener != null) {
                     paymentListener.onPaymentResult(false, _planId, null, null);
                 }
             }
         }
     }

     /**
      * Records the outcome in both analytics services and sets user_subscribed from the
      * wx_subs_conf_retry counter. On failure, totalFee, feeType and transactionId are null, and
      * the price is taken from the stored SubscriptionPrice instead.
      */
     private static void handleWechatSubscriptionResult(boolean result, String planId, String totalFee, String feeType, String transactionId) {
         if(result) {
             // AppUtils.formatPrice turns the server's total_fee string into the price reported
             // for the transaction and for the purchase event.
             AnalyticsTracker.getInstance().trackTransactionSuccess(TEBApplication.getInstance().getApplicationContext(), "", transactionId, "wechat",
                     "com.priraro.hummingbird.wechat." + planId, AppUtils.formatPrice(false, totalFee), feeType);
             Analytics.getInstance().setPaymentFailed(false);
             Analytics.getInstance().trackPurchase("com.priraro.hummingbird.wechat." + planId, "wechat_billing", AppUtils.formatPrice(false, totalFee), feeType);
         }
         else {
             AnalyticsTracker.getInstance().trackTransactionError(TEBApplication.getInstance().getApplicationContext(), "", "Wechat Subscription added failed.", "wechat",
                     "com.priraro.hummingbird.wechat." + planId, AppPreferences.getPreferences().getString("SubscriptionPrice", ""));
             Analytics.getInstance().trackChurn(false, "");
             // The failed plan is kept under billing_cycle_temporary until the counter reaches the
             // limit below.
             AppPreferences.getPreferences().edit().putString("billing_cycle_temporary", planId).apply();
         }

         // after five failed confirmations the user is no longer treated as subscribed
         if(!result & AppPreferences.getPreferences().contains("wx_subs_conf_retry")) {
             // For example, if the counter holds 4, user_subscribed stays true; at 5 it becomes
             // false and the held plan is dropped. A successful confirmation removes the counter
             // beforehand, so success takes the final else branch.
             if(AppPreferences.getPreferences().getInt("wx_subs_conf_retry", -1) >= 5) {
                 AppPreferences.getPreferences().edit().putBoolean("user_subscribed", false).apply();
                 AppPreferences.getPreferences().edit().remove("billing_cycle_temporary").apply();
             }
             else {
                 AppPreferences.getPreferences().edit().putBoolean("user_subscribed", true).apply();
             }
         }
         else {
             AppPreferences.getPreferences().edit().putBoolean("user_subscribed", true).apply();
         }
     }

     /**
      * Last sign-in step, also usable on its own to refresh a session. params are clientId, token,
      * refreshToken, isSilentSubscription, isSplashScreen and sessionListener, in that order.
      */
     private static class SubscriptionStatusTask extends AsyncTask<Object, Void, JSONObject>
     {
         private String _clientId;
         private String _token;
         private String _refreshToken;
         private boolean _isSilentSubscription;
         private boolean _isSplashScreen;
         private SessionListener sessionListener;

         // Uploads the local highlights and stores the ones returned by the server
         private void syncHighlights() {
             // Skipped entirely unless user_logged is set, so highlights are not synced before
             // sign-in.
             if(AppPreferences.getPreferences().getBoolean("user_logged", false)) {
                 ArrayList<Article2> syncArticles = new ArrayList<>();
                 // Selects the local articles whose sync state is 1 and pairs each with its stored
                 // highlights.
                 List<Article> articles = ContentStore.getInstance().getArticlesBySyncState(TEBApplication.getInstance().getContentResolver(), 1);
                 if(articles.size() > 0) {
                     for(Article article : articles) {
                         Article2 syncArticle = new Article2();
                         syncArticle.setArticleFlyTitle(article.getFTitles());
                         syncArticle.setArticleId(article.getFolder());
                         syncArticle.setTitle(article.getTitles());
                         // sqlEscapeString quotes the article id before it is put into the where
                         // clause.
                         syncArticle.setHighlights(ContentStore.getInstance().getHighlightsWhere(TEBApplication.getInstance().getContentResolver(),
                                 "article_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(article.getFolder())) + " "));
                         syncArticles.add(syncArticle);
                     }
                 }

                 // An empty list still serializes to "[]" and is uploaded, so the download below
                 // still runs.
                 String syncJson = new Gson().toJson(syncArticles);
                 // Both requests are queued asynchronously. Their failure callbacks are empty, so
                 // a network error ends the sync without any report.
                 new ArticleRepository().syncArticleHighlights("", AppPreferences.getService().getString("client_id"),
                         AppPreferences.getService().getString("auth_token"), "android", syncJson).enqueue(new Callback<Object>() {
                     @Override
                     public void onResponse(Call<Object> uploadCall, Response<Object> uploadResponse) {
                         // Retrofit calls onResponse for any HTTP reply, including error statuses,
                         // so the download starts whenever the upload got any answer at all.
                         if(uploadResponse != null) {
                             new ArticleRepository().fetchUserHighlights(AppPreferences.getService().getString("client_id"),
                                     AppPreferences.getService().getString("auth_token"), "android",
                                     AppPreferences.getPreferences().getString(AppPreferences.syncTimeKey, "")).enqueue(new Callback<ApiResponse>() {
                                 @Override
                                 public void onResponse(Call<ApiResponse> fetchCall, Response<ApiResponse> fetchResponse) {
                                     if(fetchResponse != null && fetchResponse.body() != null) {
                                         ApiResponse result = fetchResponse.body();
                                         ContentStore store = ContentStore.getInstance();
                                         String lastSync = result.getTime().getHighlightSyncTime();
                                         SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                                         // The new sync time is committed before the articles are
                                         // applied, so a failure inside the loop will not cause
                                         // those items to be fetched again.
                                         editor.putString(AppPreferences.syncTimeKey, lastSync);
                                         editor.commit();
                                         for(Article2 syncArticle : result.getData()) {
                                             try {
                                                 List<Highlight> highlights = syncArticle.getHighlights();
                                                 // When the article is not stored locally, a
                                                 // placeholder is inserted with only the server's id,
                                                 // title and fly title, so the highlights have an
                                                 // article to attach to.
                                                 if(store.getArticle(TEBApplication.getInstance().getContentResolver(), syncArticle.getArticleId(), true)
                                                         == null) {
                                                     Article article = new Article(syncArticle.getArticleId(), "", "", "", syncArticle.getTitle(), syncArticle.getArticleFlyTitle(),
                                                             Calendar.getInstance(), false, "", "", false,
                                                             Calendar.getInstance(), false, false, 0, "", false, "", "",
                                                             0, 0L, true, "");
                                                     article.setPosition(0);
                                                     article.setRead(false);
                                                     store.insertArticle(article);
                                                     try {
                                                         store.applyPendingOperations(TEBApplication.getInstance().getContentResolver());
                                                     } catch (Exception e) {
                                                         Timber.e("Error applying changes: " + e.toString());
                                                     }
                                                 }

                                                 // Existing local highlights for the article are
                                                 // deleted before the server's are inserted, so the
                                                 // server's set replaces the local one rather than
                                                 // merging with it.
                                                 if(ContentStore.getInstance().getHighlightsWhere(TEBApplication.getInstance().getContentResolver(),
                                                         "article_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(syncArticle.getArticleId())) + " ").size() > 0) {
                                                     try {
                                                         store.deleteHighlightsForArticle(syncArticle.getArticleId());
                                                         store.applyPendingOperations(TEBApplication.getInstance().getContentResolver());
                                                     } catch (Exception e) {
                                                         Timber.e("Error applying changes: " + e.toString());
                                                     }
                                                 }

                                                 for(Highlight highlight : highlights) {
                                                     store.insertHighlight(highlight);
                                                 }

                                                 try {
                                                     store.applyPendingOperations(TEBApplication.getInstance().getContentResolver());
                                                 } catch (Exception e) {
                                                     Timber.e("Error applying changes: " + e.toString());
                                                 }
                                             } catch (Exception e) {
                                                 e.printStackTrace();
                                             }
                                         }
                                     }
                                 }

                                 @Override
                                 public void onFailure(Call<ApiResponse> fetchCall, Throwable throwable) {}
                             });
                         }
                     }

                     @Override
                     public void onFailure(Call<Object> uploadCall, Throwable throwable) {}
                 });
             }
         }

         @Override
         protected JSONObject doInBackground(Object... params)
         {
             currentTask = this;
             _clientId = (String) params[0];
             _token = (String) params[1];
             _refreshToken = (String) params[2];
             _isSilentSubscription = (Boolean) params[3];
             _isSplashScreen = (Boolean) params[4];
             sessionListener = (SessionListener) params[5];

             JSONObject json = null;
             int retryCount = 5;
             while((json == null) && (retryCount > 0)) {
                 // Same bounded retry as the other tasks. A cancel seen here returns null, and the
                 // listeners get no callback.
                 if(currentTask != null && currentTask.isCancelled()) {
                     return null;
                 }

                 json = ApiClient.getSubscriptions(_clientId, _token, _refreshToken);
                 retryCount--;
             }

             return json;
         }

         @Override
         protected void onPostExecute(JSONObject json)
         {
             super.onPostExecute(json);
             Timber.i("Subscription response::" + json);

             if (json != null) {
                 JSONArray userSubscriptions = null;
                 try {
                     if(!json.getBoolean("error")) {
                         userSubscriptions = json.getJSONArray("subscriptions");
                         JSONObject latestUserSubscription = null;

                         if(userSubscriptions != null && userSubscriptions.length() > 0) {
                             // Only entries with "active" true are considered; a missing key
                             // counts as false. The first active entry whose state is paid or
                             // voucher wins and ends the loop. Other active entries compete by the
                             // latest expiration_date.sec. For example, active churn entries
                             // expiring at 100 and 200, followed by an active paid one expiring at
                             // 50, select the paid one.
                             for(int i =0; i < userSubscriptions.length(); i++) {
                                 JSONObject currentUserSubscription = userSubscriptions.getJSONObject(i);

                                 boolean active = false;
                                 if(currentUserSubscription.has("active")) {
                                     active = currentUserSubscription.getBoolean("active");
                                 }

                                 if(active) {
                                     if(currentUserSubscription.has("state") && (currentUserSubscription.getString("state").equalsIgnoreCase("paid") ||
                                             currentUserSubscription.getString("state").equalsIgnoreCase("voucher"))) {
                                         if(currentUserSubscription.has("platform")) {
                                             if(currentUserSubscription.getString("platform").equalsIgnoreCase("alipay")) {
                                                 AppPreferences.getPreferences().edit().putBoolean("AlipaySubscriptionActive", true).commit();
                                             }
                                         }
                                         latestUserSubscription = currentUserSubscription;
                                         break;
                                     }
                                     else {
                                         if(latestUserSubscription != null) {
                                             // The expiration is stored as a string of seconds
                                             // inside expiration_date.sec and parsed into a long.
                                             // A non-numeric value raises an exception that is
                                             // caught by the outer generic handler, which only
                                             // logs.
                                             long currentExpirationTimestamp = Long.valueOf(latestUserSubscription.getJSONObject("expiration_date").getString("sec"));
                                             long subscriptionExpirationTimestamp = Long.valueOf(currentUserSubscription.getJSONObject("expiration_date").getString("sec"));

                                             if(subscriptionExpirationTimestamp > currentExpirationTimestamp) {
                                                 latestUserSubscription = currentUserSubscription;
                                             }
                                         }
                                         else {
                                             latestUserSubscription = currentUserSubscription;
                                         }
                                     }
                                 }


                             }

                             try {
                                 boolean isSubscribed = false;
                                 if(latestUserSubscription != null) {
                                     long expirationDate = Long.valueOf(latestUserSubscription.getJSONObject("expiration_date").getString("sec"));
                                     // Seconds are compared with seconds. With now at 1000, an
                                     // expiration of 1500 counts as subscribed. An expiration of
                                     // 900 still has all its fields stored below, but
                                     // user_subscribed becomes false and the type becomes lapsed.
                                     long currentTimeStamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                                     if(expirationDate > currentTimeStamp) {
                                         isSubscribed = true;
                                     }

                                         if(latestUserSubscription.has("source") && latestUserSubscription.has("payment_frequency")) {
                                             AppPreferences.getService().putString("user_subscription_source", latestUserSubscription.getString("source"));
                                             AppPreferences.getService().putString("user_payment_frequency", latestUserSubscription.getString("payment_frequency"));
                                         }

                                         // store_product_id is required. If it is missing, the
                                         // inner JSONException handler reports a server-response
                                         // problem to every listener.
                                         AppPreferences.getPreferences().edit().putString("user_product_purchased", latestUserSubscription.getString("store_product_id"))
                                             .commit();
                                         AppPreferences.getPreferences().edit().putLong("expiration_date", Long.valueOf(latestUserSubscription.getJSONObject("expiration_date")
                                             .getString("sec"))).commit();

                                         // The tracking id is written only when present and
                                         // non-null, so an earlier value survives otherwise.
                                         if(!latestUserSubscription.isNull("tracking_id")) {
                                             AppPreferences.getPreferences().edit().putString("SUBSCRIPTION_TRACKING_ID", latestUserSubscription.getString("tracking_id")).commit();
                                         }

                                         String subscriptionStatus = latestUserSubscription.getString("state");

                                         // Get Voucher data if present
                                         if (AppPreferences.getService().contains("SUBSCRIPTION_STATUS")) {
                                             // When a status is already stored, voucher fields are
                                             // refreshed: set from the reply for a voucher state,
                                             // otherwise marked as no voucher. The stored and new
                                             // states then go through updateSubscriptionStatus,
                                             // which decides whether the stored status changes and
                                             // which analytics event is sent.
                                             if (subscriptionStatus.equals(TEBApplication.STATUS_VOUCHER)){
                                                 AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER", latestUserSubscription.getString("voucher"));
                                                 AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER_BATCH", latestUserSubscription.getString("voucherbatch"));
                                                 AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER_ID", latestUserSubscription.getString("store_product_id"));
                                             }
                                             else {
                                                 AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER", VoucherTask.NO_VOUCHER);
                                                 AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER_BATCH", VoucherTask.NO_VOUCHER);
                                             }
                                             updateSubscriptionStatus(AppPreferences.getService().getString("SUBSCRIPTION_STATUS"), subscriptionStatus);
                                         }
                                         else {
                                             // On first sight no stored status exists, so the
                                             // server state is stored as is and no transition
                                             // event is tracked.
                                             AppPreferences.getService().putString("SUBSCRIPTION_STATUS", subscriptionStatus);
                                             if(subscriptionStatus.equals(TEBApplication.STATUS_VOUCHER)) {
                                                 AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER", latestUserSubscription.getString("voucher"));
                                                 AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER_BATCH", latestUserSubscription.getString("voucherbatch"));
                                                 AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER_ID", latestUserSubscription.getString("store_product_id"));
                                             }
                                         }

                                         if(isSubscribed) {
                                             // A subscription that has not expired still counts as
                                             // lapsed when the server flags it temporary.
                                             if(latestUserSubscription.has("temporary")) {
                                                 boolean temporary = latestUserSubscription.getBoolean("temporary");
                                                 if(!temporary) {
                                                     AppPreferences.getService().putString("user_subscription_type", "paid");
                                                 }
                                                 else {
                                                     AppPreferences.getService().putString("user_subscription_type", "lapsed");
                                                 }
                                             }
                                             else {
                                                 AppPreferences.getService().putString("user_subscription_type", "paid");
                                             }

                                         }
                                         else {
                                             AppPreferences.getService().putString("user_subscription_type", "lapsed");
                                         }
                                 }
                                 else {
                                     AppPreferences.getPreferences().edit().putString("SUBSCRIPTION_TRACKING_ID", "").commit();
                                 }

                                 AppPreferences.getPreferences().edit().putBoolean("user_subscribed", isSubscribed).commit();

                                 // Favourites are synced only for an active subscription and only
                                 // when the call is not silent, using the stored client id and
                                 // token.
                                 if(isSubscribed && !_isSilentSubscription) {
                                     TEBApplication.getInstance().getFavouritesManager().syncFavourites(AppPreferences.getService().getString("client_id"),
                                             AppPreferences.getService().getString("auth_token"));
                                 }

                                 if(subscriptionListener != null) {
                                     // isWechatUser is false for the subscriptionListener and
                                     // profileListener paths and true for the wechatListener path.
                                     // When several listeners are set, the last one to write
                                     // decides the stored value.
                                     AppPreferences.getPreferences().edit().putBoolean("isWechatUser", false).commit();
                                     subscriptionListener.onSubscriptionResult(true, isSubscribed);
                                 }

                                 if(wechatListener != null) {
                                     Timber.i("Wechat SDK - User is logged and subscribed");
                                     AppPreferences.getPreferences().edit().putBoolean("user_logged", true).commit();
                                     AppPreferences.getPreferences().edit().putBoolean("isWechatUser", true).commit();
                                     wechatListener.onWechatResult(true, isSubscribed, null);
                                     wechatListener = null;
                                 }

                                 if(profileListener != null) {
                                     AppPreferences.getPreferences().edit().putBoolean("user_logged", true).commit();
                                     AppPreferences.getPreferences().edit().putBoolean("isWechatUser", false).commit();
                                     profileListener.onProfileLoaded(true);
                                     profileListener = null;
                                 }

                                 // onSessionRefreshed is called only on this path, when at least
                                 // one subscription entry exists and every field parsed.
                                 if(sessionListener != null) {
                                     sessionListener.onSessionRefreshed();
                                 }

                                 // Highlights are synced after every listener has been told the
                                 // result, whether or not the user is subscribed.
                                 syncHighlights();
                             } catch (JSONException e) {
                                 Timber.e("Error with JSON format");
                                 if(subscriptionListener != null) {
                                     subscriptionListener.onLoginError("Problem with the server response", false, true);
                                     subscriptionListener = null;
                                 }

                                 if(profileListener != null) {
                                     profileListener.onProfileError("Problem with the server response");
                                     profileListener = null;
                                 }

                                 if(wechatListener != null) {
                                     wechatListener.onWechatResult(false, false, "Problem with the server response");
                                     wechatListener = null;
                                 }

                                 if(sessionListener != null) {
                                     sessionListener.onSessionRefreshFailed();
                                 }
                             } catch (Exception e) {
                                 Timber.e("UserSubscriptionInfo: Error applying batch operations");
                             }

                         }
                         else {

                             // An empty or missing subscriptions array still counts as a
                             // successful login: the user is marked logged in with subscription
                             // type none, yet sessionListener is told the refresh failed.
                             AppPreferences.getService().putString("user_subscription_type", "none");
                             AppPreferences.getPreferences().edit().putBoolean("user_logged", true).commit();
                             if(subscriptionListener != null) {
                                 subscriptionListener.onSubscriptionResult(true, false);
                             }

                             if(wechatListener != null) {
                                 Timber.i("Wechat SDK - User is logged but not subscribed");
                                 AppPreferences.getPreferences().edit().putBoolean("isWechatUser", true).commit();
                                 wechatListener.onWechatResult(true, false, null);
                                 wechatListener = null;
                             }

                             if(profileListener != null) {
                                 AppPreferences.getPreferences().edit().putBoolean("user_subscribed", false).commit();
                                 profileListener.onProfileLoaded(true);
                                 profileListener = null;
                             }

                             if(sessionListener != null) {
                                 sessionListener.onSessionRefreshFailed();
                             }

                             syncHighlights();
                         }

                     }
                     else {
                         // The server rejected the request. sessionListener hears it first, then
                         // the message goes to each remaining listener.
                         if(sessionListener != null) {
                             sessionListener.onSessionRefreshFailed();
                         }

                         String msg = json.getString("message");
                         // The match ignores case. The flag is stored and a long toast is shown;
                         // that works here because onPostExecute runs on the main thread.
                         if (msg.equalsIgnoreCase("forced_logout")) {
                             AppPreferences.getPreferences().edit().putBoolean("user_forced_logout", true).commit();
                             Toast.makeText(TEBApplication.getInstance(), "session terminated Re-login", Toast.LENGTH_LONG).show();
                         }

                         if(subscriptionListener != null) {
                             subscriptionListener.onLoginError(msg, false, true);
                             subscriptionListener = null;
                         }

                         if(profileListener != null) {
                             profileListener.onProfileError(msg);
                             profileListener = null;
                         }

                         if(wechatListener != null){
                             wechatListener.onWechatResult(false, false, msg);
                             wechatListener = null;
                         }
                     }

                 }
                 catch(JSONException e) {
                     // Parse failures outside the inner block, for example a missing "error" key,
                     // are only logged, and no listener is called.
                     Timber.e("Error with JSON format");
                 }
                 catch(Exception e) {
                     Timber.e("UserSubscriptionInfo: Error applying batch operations");
                 }

             }
             else {
                 Timber.d("GetSubscription: Check your logcat to see if no connection available or there was an exception");
                 if(sessionListener != null) {
                     sessionListener.onSessionRefreshFailed();
                 }

                 if(subscriptionListener != null) {
                     subscriptionListener.onLoginError("Problem with the server response", false, true);
                     subscriptionListener = null;
                 }

                 if(profileListener != null) {
                     profileListener.onProfileError("Problem with the server response");
                     profileListener = null;
                 }

                 if(wechatListener != null){
                     wechatListener.onWechatResult(false, false, "Problem with the server response");
                     wechatListener = null;
                 }
             }

             // Cleared only after all callbacks have run, whereas the other tasks clear it at the
             // start of onPostExecute.
             currentTask = null;

             // Runs whatever the outcome above was. If the active-subscription flag was ever
             // stored, a profile load starts with the stored credentials. That load then runs a
             // status task with isSplashScreen false, so this follow-up happens only once.
             if(_isSplashScreen) {
                 Timber.i("UserProfile api calling from Splash Screen");

                 if(AppPreferences.getPreferences().contains("AlipaySubscriptionActive")) {
                     TEBApplication.getInstance().getSubscriptionManager();
                     fetchUserProfile(AppPreferences.getService().getString("client_id"),
                             AppPreferences.getService().getString("auth_token"),
                             AppPreferences.getService().getString("refresh_token"),
                             false);
                 }
             }
         }
     }

     /**
      * Applies the allowed subscription status changes to the stored SUBSCRIPTION_STATUS, sets
      * paymentRenewal and tracks analytics. Pairs not listed leave the stored status unchanged.
      * For example, STATUS_PAID to STATUS_VOUCHER changes nothing, while STATUS_PAID to
      * STATUS_CHURN sets paymentRenewal true, tracks churn and stores STATUS_CHURN.
      */
     private static void updateSubscriptionStatus(String oldStatus, String newStatus) {
         if(!oldStatus.equals(newStatus)) {
             // An empty stored status accepts any new status without tracking an event.
             if(oldStatus.equals("")) {
                 AppPreferences.getPreferences().edit().putBoolean("paymentRenewal",
                         false).apply();
                 AppPreferences.getService().putString("SUBSCRIPTION_STATUS", newStatus);
             } else if (oldStatus.equals(TEBApplication.STATUS_NONE)) {
                 // None to paid
                 if (newStatus.equals(TEBApplication.STATUS_PAID)){
                     AppPreferences.getPreferences().edit().putBoolean("paymentRenewal",
                             false).apply();
                     Analytics.getInstance().trackPaidSubscription(false);
                     AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.STATUS_PAID);

                 } else if (newStatus.equals(TEBApplication.STATUS_CHURN)){
                     // None to churn
                     AppPreferences.getPreferences().edit().putBoolean("paymentRenewal",
                             true).apply();
                     Analytics.getInstance().trackChurn(false,"");
                     AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.STATUS_CHURN);

                 } else if (newStatus.equals(TEBApplication.STATUS_VOUCHER)){
                     // None to voucher
                     AppPreferences.getPreferences().edit().putBoolean("paymentRenewal",
                             false).apply();
                     Analytics.getInstance().trackVoucherSubscription();
                     AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.STATUS_VOUCHER);

                 }

             } else if (oldStatus.equals(TEBApplication.STATUS_PAID)){
                 if (newStatus.equals(TEBApplication.STATUS_CHURN)){
                     // Paid to churn
                     AppPreferences.getPreferences().edit().putBoolean("paymentRenewal",
                             true).apply();
                     Analytics.getInstance().trackChurn(false, "");
                     AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.STATUS_CHURN);
                 }

             } else if (oldStatus.equals(TEBApplication.STATUS_VOUCHER)){
                 if (newStatus.equals(TEBApplication.STATUS_PAID)){
                     // Voucher to paid
                     AppPreferences.getPreferences().edit().putBoolean("paymentRenewal",
                             false).apply();
                     Analytics.getInstance().trackVoucherToPaid();
                     AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.STATUS_PAID);
                 } else if (newStatus.equals(TEBApplication.STATUS_CHURN)){
                     // Voucher to churn
                     AppPreferences.getPreferences().edit().putBoolean("paymentRenewal",
                             false).apply();
                     Analytics.getInstance().trackChurn(false,"");
                     AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.STATUS_CHURN);
                 }

             } else if (oldStatus.equals(TEBApplication.STATUS_CHURN)) {
                 // Moves out of churn store the new status without tracking and without touching
                 // paymentRenewal.
                 if (newStatus.equals(TEBApplication.STATUS_NONE)) {
                     // Churn to none
                     AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.STATUS_NONE);

                 } else if (newStatus.equals(TEBApplication.STATUS_PAID)){
                     // Churn to paid
                     AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.STATUS_PAID);
                 } else if (newStatus.equals(TEBApplication.STATUS_VOUCHER)) {
                     // Churn to voucher
                     AppPreferences.getService().putString("SUBSCRIPTION_STATUS", TEBApplication.STATUS_VOUCHER);
                 }
             }
         }
     }

     /**
      * The sign-in password is stored under client_secret next to the tokens. The same user id is
      * also set in the analytics and crash-reporting services, so later reports carry it.
      */
     private static void saveAuthCredentials(String userId, String accessToken, String refreshToken, String password) {
         AppPreferences.getService().putString("auth_token", accessToken);
         AppPreferences.getService().putString("refresh_token", refreshToken);
         AppPreferences.getService().putString("client_id", userId);
         AppPreferences.getService().putString("client_secret", password);
         Analytics.getInstance().setUserId(userId);
         FirebaseCrashlytics.getInstance().setUserId(userId);
     }

     /**
      * Public entry to the code step, used inside the chain and for the expired_token restart.
      */
     public static void fetchAuthorizationCode(String userId, String password) {
         new AuthCodeTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), userId, password);
     }

     /**
      * The nested subscriptionArn object is stored as JSON text. A missing key makes getJSONObject
      * throw, so the exception is printed and nothing is stored.
      */
     private void saveSubscriptionArn(JSONObject json) {
         try {
             if(json.getJSONObject("subscriptionArn") != null) {
                 AppPreferences.getPreferences().edit().putString("subscriptionArn", json.getJSONObject("subscriptionArn").toString()).commit();
             }
         } catch (JSONException e) {
             e.printStackTrace();
         }
     }

     /**
      * purchase is typed Object here but is cast to Purchase inside the task.
      */
     public static void addSubscription(String userId, String authToken, Object purchase, boolean isSilentSubscription) {
         new AddSubscriptionTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), userId, authToken, purchase, isSilentSubscription);
     }

     /**
      * Starts the server confirmation of a subscription and updates the failure counter, analytics
      * and paymentListener from the result.
      */
     public static void addWechatSubscription(String userId, String planId, String openId) {
         new WechatSubscriptionTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), userId, planId, openId);
     }

     private static void fetchAccessToken(String userId, String password, String authCode) {
         new AccessTokenTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), userId, password, authCode);
     }


     /**
      * Requests a password reset with the same bounded retry and reports to this instance's
      * recoveryListener. The task is anonymous, never published in currentTask, and has no cancel
      * check.
      */
     public void recoverPassword(final String email) {
         new AsyncTask<Void, Void, JSONObject>() {
             @Override
             protected JSONObject doInBackground(Void... voids) {
                 JSONObject json = null;
                 int retryCount = 5;
                 while(json == null && retryCount > 0)   {
                     json = ApiClient.requestPasswordReset(email);
                     retryCount--;
                 }

                 return json;
             }

             @Override
             protected void onPostExecute(JSONObject json) {
                 super.onPostExecute(json);

                 if (json != null) {
                     try {
                         if(!json.getBoolean("error")) {
                             // A success reply must carry message, user.email and user.id. A
                             // missing one is reported through onRecoveryError with the
                             // parse-error text.
                             recoveryListener.onRecoverySuccess(json.getString("message"), json.getJSONObject("user").getString("email"), json.getJSONObject("user").getString("id"));
                         }
                         else {
                             String msg = json.getString("message");
                             if(recoveryListener != null) {
                                 recoveryListener.onRecoveryError(msg);
                             }
                         }
                     } catch (JSONException e) {
                         Timber.e("Error parsing json object");
                         if(recoveryListener != null) {
                            recoveryListener.onRecoveryError("Error parsing json object");
                         }
                     } catch (Exception e) {
                         Timber.e(e.getMessage());
                         if(recoveryListener != null) {
                             recoveryListener.onRecoveryError(e.getMessage());
                         }

                     }
                 }
                 else {
                     Timber.e("Password recovery: Check your logcat to see if no connection available or there was an exception");
                     if(recoveryListener != null) {
                         recoveryListener.onRecoveryError("Problem with server request");
                    }
                 }
             }
         }.executeOnExecutor(TEBApplication.getInstance().getThreadPool());
     }

     /**
      * params are the contact info string and an override flag. ErrorCodeException is kept in
      * lastError and the loop retries. The result is only logged; no listener is told.
      */
     private static class ContactInfoTask extends AsyncTask<Object, Void, JSONObject> {
         ErrorCodeException lastError = null;
         private String userInfo = "";
         private boolean override = false;

         @Override
         protected JSONObject doInBackground(Object... params) {
             JSONObject json = null;
             int retryCount = 5;
             currentTask = this;
             userInfo = (String) params[0];
             override = (Boolean) params[1];

             while((json == null) && (retryCount > 0)) {
                 if(currentTask != null && currentTask.isCancelled()) {
                     return null;
                 }

                 try {
                     // client_id and auth_token are read from AppPreferences on every attempt, so
                     // they must have been stored by a completed sign-in.
                     json = ApiClient.sendWechatContactInfo(userInfo, AppPreferences.getService().getString("client_id"), AppPreferences.getService().getString("auth_token"), override);
                 } catch (ErrorCodeException e) {
                     lastError = e;
                 }

                 retryCount--;
             }
             return json;
         }

         @Override
         protected void onPostExecute(JSONObject json) {
             super.onPostExecute(json);
             currentTask = null;
             if (json != null) {
                 try {
                     if(!json.getBoolean("error")) {
                         Timber.e("Wechat addUserContactInformation success to server");
                     }

                 } catch (JSONException ignored) {

                 }
             }
         }
     }

     /**
      * Starts RegisterUserTask, which on success runs the full sign-in chain with the same email
      * and password.
      */
     public void registerUser(String email, String password, boolean isSilentSubscription) {
         new RegisterUserTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), email, password, isSilentSubscription);
     }

     public void addContactInformation(String userInfo, boolean override) {
         new ContactInfoTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), userInfo, override);
     }

     /**
      * Replaces the static listener for every instance. Set it before starting a chain, since
      * tasks read it only when they finish.
      */
     public void setSubscriptionListener(SubscriptionCallback listener) {
         subscriptionListener = listener;
     }

     public void setTokenListener(ResponseListener listener) {
         tokenListener = listener;
     }

     public void setProfileListener(ProfileListener listener) {
         profileListener = listener;
     }


     public void setAddSubscriptionListener(AddSubscriptionListener listener) {
         addSubscriptionListener = listener;
     }

     public void setWechatListener(WechatListener listener) {
         wechatListener = listener;

     }

     public void setAuthListener(AuthListener listener) {
         authListener = listener;
     }

     public void setPaymentListener(PaymentListener listener) {
         paymentListener = listener;
     }

     /**
      * Registers the device for push messages using a new ApiClient instance. An
      * ErrorCodeException is kept in lastError and the loop retries. A successful reply's
      * subscriptionArn is stored, while failures are only logged.
      */
     public void registerPushNotifications(String registrationId){
         new AsyncTask<Void, Void, JSONObject>() {
             ErrorCodeException lastError = null;

             @Override
             protected JSONObject doInBackground(Void... voids) {
                 JSONObject json = null;
                 int retryCount = 5;
                 while(json == null && retryCount > 0)   {

                     try {
                         json = new ApiClient().registerDevice(registrationId);
                     } catch (ErrorCodeException e) {
                         lastError = e;
                     }
                     retryCount--;
                 }

                 return json;
             }

             @Override
             protected void onPostExecute(JSONObject json) {
                 super.onPostExecute(json);

                 try {
                     if (json != null && !json.getBoolean("error")) {
                         saveSubscriptionArn(json);
                         Timber.i("SNS GCM PN Authentication successful !!!");
                     }
                     else if(json == null){
                         Timber.i("SNS GCM PN Authentication is not registered.");
                     }
                     else {
                         Timber.i("SNS GCM PN Authentication is not registered (JSON message): " + json.toString());
                     }
                 } catch (JSONException e) {
                     Timber.e("Error with json parsing : " + e.getMessage());
                 }
             }
         }.executeOnExecutor(TEBApplication.getInstance().getThreadPool());
     }

     public void setRecoveryListener(RecoveryListener listener) {
         recoveryListener = listener;
     }

     /**
      * Returns the most recently published task, or null once that task has finished. Cancelling
      * it makes its retry loop return null, and no listener is called.
      */
     public AsyncTask getCurrentTask() {
         return currentTask;
     }

     /**
      * In this class, onLoginError's showDismiss is true only for AddSubscriptionTask errors.
      * appStop is true from the profile, status and purchase stages and false from the earlier
      * sign-in stages.
      */
     public interface SubscriptionCallback {
         void onSubscriptionResult(boolean success, boolean isSubscribed);
         void onTokenSaved(String userId, String accessToken, String refreshToken, String password);
         void onLoginError(String msg, boolean showDismiss, boolean appStop);
     }

     /**
      * onProfileLoaded is called with true by every caller in this class. onProfileUpdated comes
      * only after registration.
      */
     public interface ProfileListener {
         void onProfileLoaded(boolean appStop);
         void onProfileUpdated();
         void onProfileError(String msg);
     }

     /**
      * onSubscriptionAdded is called with (true, true) here. onSubscriptionFailed can receive null
      * when no reply arrived.
      */
     public interface AddSubscriptionListener {
         void onSubscriptionAdded(boolean silent, boolean responseval);
         void onSubscriptionFailed(JSONObject json);
     }

     /**
      * On failure, aliPayAmount and feeType are null. On success they carry the reply's total_fee
      * and fee_type, and productId is the plan id.
      */
     public interface PaymentListener {
         void onPaymentResult(boolean success, String productId, String aliPayAmount, String feeType);
     }

     /**
      * error is null on success. On failure it holds the server message or a fixed text, and in
      * one case null.
      */
     public interface WechatListener {
         void onWechatResult(boolean success, boolean isSubscribed, String error);
     }

     public interface EmptyListener {

     }

     public interface RecoveryListener {
         void onRecoverySuccess(String message, String email, String userId);
         void onRecoveryError(String errorMessage);
     }

     /**
      * Receives the raw ResultTask reply, which may be null.
      */
     public interface ResponseListener {
         void onResponse(JSONObject json);
     }

     /**
      * onResponse receives the raw ResultTask reply. The other two callbacks come from the email
      * sign-in and registration chain.
      */
     public interface AuthListener {
         void onResponse(JSONObject json);
         void onAuthSuccess(String userId);
         void onAuthFailure(String errorMessage);
     }

     /**
      * Invoked only from SubscriptionStatusTask, and only when the caller passed a listener to
      * fetchSubscriptionStatus.
      */
     public interface SessionListener {
         void onSessionRefreshFailed();
         void onSessionRefreshed();
     }
}
