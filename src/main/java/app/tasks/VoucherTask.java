/*
 * Runs one of two voucher requests on a background thread, retrying up to three times, and routes
 * the outcome to a listener. With action "VoucherCode", args[1] to args[4] go to subscribeVoucher,
 * and the listener gets onUserVoucher with the "user" object or onVoucherError. With any other
 * action, args[1] goes to getVoucherInfo; on success the code, batch and id are saved to
 * AppPreferences, and onVoucherCode then reports the code or "none". The listener is used without
 * a null check, so it must be set before the task completes.
 */
package app.tasks;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import api.ApiClient;
import com.priraro.hummingbird.utils.AppPreferences;

/**
 * Task for requesting voucher codes
 */
public class VoucherTask extends AsyncTask<String, Void, JSONObject> {
    public interface VoucherListener {
        void onUserVoucher(JSONObject voucherJson);

        void onVoucherError(JSONObject errorJson);

        void onVoucherCode(String code);
    }

    /**
     * A voucher of this type stores the lowercase form of this constant as its batch; other types
     * store their batch_label.
     */
    private static String MULTIPLE_USE_TYPE = "MULTIPLE_USE";
    /**
     * Saved to preferences and passed to onVoucherCode whenever the info path finds no usable
     * voucher.
     */
    public static String NO_VOUCHER = "none";

    private VoucherListener listener;
    private String action;

    public JSONObject requestVoucher(String... args) {
        try {
            // action is set before the request, so it stays set even when the call throws, and
            // onPostExecute can still choose the right failure path.
            action = args[0];
            if (action.equals("VoucherCode")) {
                return ApiClient.subscribeVoucher(args[1], args[2], args[3], args[4]);
            }
            return ApiClient.getVoucherInfo(args[1]);
        } catch (Exception e) {
            try {
                // Each failed attempt pauses one second before null is returned, and the loop in
                // doInBackground then retries.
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
            result = requestVoucher(args);
            tryCount--;
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        if (result != null) {
            try {
                if (action.equals("VoucherCode")) {
                    if (!result.getBoolean("error")) {
                        listener.onUserVoucher(result.getJSONObject("user"));
                    } else {
                        listener.onVoucherError(result);
                    }
                } else {
                    String voucherCode = NO_VOUCHER;
                    if (!result.getBoolean("error")) {

                        // Preferences are written one key at a time. A missing key later on throws
                        // after earlier keys are saved; the catch below then resets them.
                        AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER", result.getJSONObject("voucher").getString("voucher"));
                        // voucherCode moves away from "none" only after the first preference write
                        // has succeeded.
                        voucherCode = result.getJSONObject("voucher").getString("voucher");

                        if (result.getJSONObject("voucher").getString("type").equals(MULTIPLE_USE_TYPE)) {
                            AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER_BATCH", MULTIPLE_USE_TYPE.toLowerCase());
                        } else {
                            String label = result.getJSONObject("voucher").getString("batch_label");
                            AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER_BATCH", label);
                        }

                        // The voucher's "code" field is saved as the id, separate from its
                        // "voucher" field, which was saved as the code.
                        AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER_ID", result.getJSONObject("voucher").getString("code"));
                    } else {
                        // An error response resets voucher and batch but leaves any saved
                        // SUBSCRIPTION_VOUCHER_ID unchanged.
                        AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER", NO_VOUCHER);
                        AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER_BATCH", NO_VOUCHER);
                    }

                    listener.onVoucherCode(voucherCode);
                }

            } catch (JSONException ex) {
                Timber.e("VoucherCodesAsyncTask error: " + ex.getMessage());
                // On the voucher-info path a parse error resets voucher and batch and reports "none".
                if (action.equals("VoucherCode")) {
                    listener.onVoucherError(null);
                } else {
                    AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER", NO_VOUCHER);
                    AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER_BATCH", NO_VOUCHER);
                    listener.onVoucherCode(NO_VOUCHER);
                }
            }
        } else {
            // A null result after three attempts is handled the same way as a parse error on each
            // path.
            if (action.equals("VoucherCode")) {
                listener.onVoucherError(null);
            } else {
                AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER", NO_VOUCHER);
                AppPreferences.getService().putString("SUBSCRIPTION_VOUCHER_BATCH", NO_VOUCHER);
                listener.onVoucherCode(NO_VOUCHER);
            }
        }
    }

    public void setListener(VoucherListener l) {
        listener = l;
    }
}
