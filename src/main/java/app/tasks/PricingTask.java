/*
 * Fetches the monthly and annual prices and the currency for two SKUs on a background thread and
 * delivers them to a listener as strings. doInBackground calls fetchPricing up to three times, and
 * each failed call pauses one second, so a full failure takes about three seconds. onPostExecute
 * reads both prices from the pricing object and the currency from the top level. A null response
 * or any missing key yields three empty strings instead.
 */
package app.tasks;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import api.ApiClient;

public class PricingTask extends AsyncTask<String, Void, JSONObject>
{
    public interface PricingListener
    {
        void onPricingLoaded(String monthlyPrice, String annualPrice, String currency);
    }

    /**
     * The monthly price is read under key "3" and the annual price under key "12", both inside the
     * "pricing_per_cycle" object.
     */
    private static String MONTHLY_PRICE_KEY = "3";
    private static String ANNUAL_PRICE_KEY = "12";
    private static String PRICING_KEY = "pricing_per_cycle";
    private static String CURRENCY_KEY = "pricing_currency";
    private PricingListener listener;

    public JSONObject fetchPricing(String monthlySku, String annualSku)
    {
        try
        {
            // Any exception leads to a one-second pause and a null return, which the loop treats
            // as a signal to retry. An interrupt during the pause is swallowed.
            return ApiClient.getAlipayPricing(monthlySku, annualSku);
        }
        catch (Exception e)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ignored)
            {

            }
        }
        return null;
    }

    @Override
    protected JSONObject doInBackground(String... params)
    {
        JSONObject pricingData = null;

        // At most three attempts. params[0] is the monthly SKU and params[1] is the annual SKU.
        int tryCount = 3;
        while ((pricingData == null) && (tryCount > 0))
        {
            pricingData = fetchPricing(params[0], params[1]);
            tryCount--;
        }
        return pricingData;
    }

    protected void onPostExecute(JSONObject result)
    {
        super.onPostExecute(result);

        try
        {
            if (result != null)
            {
                if (null != listener)
                {
                    (listener).onPricingLoaded(result.getJSONObject(PRICING_KEY).getString(MONTHLY_PRICE_KEY),
                            result.getJSONObject(PRICING_KEY).getString(ANNUAL_PRICE_KEY),
                            result.getString(CURRENCY_KEY));
                }
            }
            else
            {
                // When a listener is set it gets exactly one call on every path, and empty strings
                // mean no pricing was available.
                if (listener != null)
                {
                    (listener).onPricingLoaded("", "", "");
                }
            }
        }
        catch (JSONException ex)
        {
            Timber.e(ex.getMessage());
            if (listener != null)
            {
                (listener).onPricingLoaded("", "", "");
            }
        }
    }

    /**
     * The listener is read only at completion, so it must be set before the task finishes or the
     * result is lost.
     */
    public void setListener(PricingListener l)
    {
        listener = l;
    }
}
