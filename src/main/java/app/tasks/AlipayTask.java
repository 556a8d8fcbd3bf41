/*
 * Posts a form to a URL on a background thread and gives the parsed JSON response to a listener on
 * the main thread. doInBackground stores the listener, then calls requestSignIn up to three times
 * and stops at the first non-null response. onPostExecute hands over that response, or null after
 * three failures, once and then clears the listener.
 */
package app.tasks;

import android.os.AsyncTask;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import api.ApiClient;

public class AlipayTask extends AsyncTask<Object, Void, JSONObject>
{
    public interface SignInListener
    {
        void onSignInResult(JSONObject jsonObject);
    }

    private SignInListener listener;

    private void setListener(SignInListener l)
    {
        listener = l;
    }

    public JSONObject requestSignIn(String url, Map<String, String> postData)
    {
        try
        {
            // Any exception from the client becomes null, which the loop in doInBackground treats
            // as a failed attempt.
            return ApiClient.executeWithBody(url, postData);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    protected JSONObject doInBackground(Object... args)
    {
        // args[0] must be the listener, args[1] the URL String and args[2] the post-data map.
        setListener((SignInListener) args[0]);
        JSONObject result = null;

        int tryCount = 1;
        // tryCount runs 1, 2, 3, so there are at most three calls, with no pause between them.
        while (result == null && tryCount <= 3)
        {
            Timber.i("signInReturn alipay API");
            result = requestSignIn((String) args[1], (Map<String, String>) args[2]);
            tryCount++;
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result)
    {
        super.onPostExecute(result);
        if (null != listener)
        {
            try
            {
                // Both branches hand over the same result, including null. A response lacking a
                // boolean "error" key throws, and then the catch hands the result over.
                if (result != null && !result.getBoolean("error"))
                {
                    listener.onSignInResult(result);
                }
                else
                {
                    listener.onSignInResult(result);
                }
            }
            catch (JSONException ex)
            {
                Timber.e("sendAlipaySubscriptionConfirmation onPostExecuted: " + ex.getMessage());
                listener.onSignInResult(result);
            }
            // Drops the reference so the finished task no longer holds the listener.
            setListener(null);
        }
    }
}
