/*
 * Exchanges an authorization code for an access-token response through ApiClient.authorizeWechat
 * on a background thread and hands the response to a listener. doInBackground keeps calling until
 * a response arrives whose error flag is false, for at most five calls, with no pause between
 * them. onPostExecute passes the response only when its error flag is false and passes null
 * otherwise, then clears the listener.
 */
package app.tasks;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import api.ApiClient;

public class WechatAccessTokenTask extends AsyncTask<Object, Void, JSONObject>
{
    public interface AccessTokenListener
    {
        void onAccessToken(JSONObject response);
    }

    private AccessTokenListener listener;
    private String code;

    public JSONObject fetchAccessToken()
    {
        try
        {
            // Any exception becomes null, which keeps the loop in doInBackground running.
            return ApiClient.authorizeWechat(code);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    protected JSONObject doInBackground(Object... args)
    {
        JSONObject response = null;

        // execute takes the code String and then the listener, in that order.
        code = (String) args[0];
        listener = (AccessTokenListener) args[1];

        try
        {
            int tryCount = 1;
            // A response without a boolean "error" key throws here, which ends the loop early and
            // returns that response. onPostExecute then throws in the same way and passes null.
            while ((response == null || response.getBoolean("error")) && tryCount <= 5)
            {
                response = fetchAccessToken();
                tryCount++;
            }
        }
        catch (JSONException ex)
        {
            Timber.e("getWechatAccessToken doInBackground: " + ex.getMessage());
        }
        return response;
    }

    @Override
    protected void onPostExecute(JSONObject response)
    {
        super.onPostExecute(response);
        Timber.i("WECHAT SDK -> getWechatAccessToken onPostExecute");

        if (listener != null)
        {
            try
            {
                if (response != null && !response.getBoolean("error"))
                {
                    Timber.i("WECHAT SDK -> getWechatAccessToken no error : FALSE");
                    (listener).onAccessToken(response);
                }
                else
                {
                    Timber.i("WECHAT SDK -> getWechatAccessToken error : TRUE");
                    (listener).onAccessToken(null);
                }
            }
            catch (JSONException ex)
            {
                Timber.e("getWechatAccessToken onPostExecuted: " + ex.getMessage());
                (listener).onAccessToken(null);
            }
            finally
            {
                // Runs on every path, so a listener receives at most one call.
                listener = null;
            }
        }
    }
}
