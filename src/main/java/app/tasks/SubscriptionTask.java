/*
 * Sends a subscription request on a background thread, retrying up to three times, and reports
 * success or failure, with the stored Context, to a listener. args[0] chooses the call:
 * "subscription" sends args[1] to args[4] to subscribeAlipay, and any other value sends args[1]
 * and args[2] to subscribeAlipayExisting. On an error response, auth_state (or an empty string) is
 * saved as the pending deep link before the failure callback. On success, the "parameter" object
 * becomes the remote config after the success callback.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.priraro.hummingbird.TEBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import api.ApiClient;

public class SubscriptionTask extends AsyncTask<String, Void, JSONObject> {
    public interface Listener {
        void onSubscriptionSucceeded(Context context, JSONObject json);

        void onSubscriptionFailed(Context context, JSONObject json);
    }

    private Listener listener;
    private Context context;

    public SubscriptionTask(Context context) {
        this.context = context;
    }

    public JSONObject request(String... args) {

        try {
            if (args[0].equals("subscription")) {
                return ApiClient.subscribeAlipay(args[1], args[2], args[3], args[4]);
            }
            return ApiClient.subscribeAlipayExisting(args[1], args[2]);
        } catch (Exception e) {
            try {
                // Each failed attempt pauses one second, so three failures take about three
                // seconds before null is returned.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
                Timber.e("Error retrying connection");
            }
        }

        return null;
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        JSONObject result = null;

        int tryCount = 3;
        while ((result == null) && (tryCount > 0)) {
            result = request(args);
            tryCount--;
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        if (result != null) {
            try {
                // A missing or non-boolean "error" key throws, and the failure callback then gets
                // null instead of the response.
                if (result.getBoolean("error")) {
                    String authState = "";
                    try {
                        authState = result.getString("auth_state");
                    } catch (JSONException ignored) {
                    }
                    TEBApplication.getInstance().setPendingDeepLink(authState);
                    // The listener is called without a null check, so setListener must come before
                    // the task completes.
                    listener.onSubscriptionFailed(context, result); // Error
                } else {
                    listener.onSubscriptionSucceeded(context, result); // Success

                    // Store the returned parameters at app level
                    try {
                        // getJSONObject throws when the key is absent, so the catch below covers a
                        // missing "parameter" and the remote config stays unchanged.
                        JSONObject paramResponse = result.getJSONObject("parameter");
                        if (paramResponse != null) {
                            TEBApplication.getInstance().setRemoteConfig(paramResponse);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException ex) {
                listener.onSubscriptionFailed(context, null);
            }
        } else {
            listener.onSubscriptionFailed(context, null); // Invalid response
        }
    }

    public void setListener(Listener l) {
        listener = l;
    }
}
