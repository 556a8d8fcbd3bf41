/*
 * Downloads a sponsor logo on a background thread and gives the saved path to a listener. It can
 * also check whether a logo is already cached on disk. fetchLogo stores an ErrorCodeException in
 * lastError and returns null, and other failures return null after a one-second pause. The
 * listener is called only when a path came back, so failures produce no callback.
 */
package app.tasks;

import android.os.AsyncTask;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.ErrorCodeException;

import java.io.File;

import timber.log.Timber;

import api.ApiClient;

public class SponsorLogoTask extends AsyncTask<Object, Void, String>
{
    public interface LogoListener
    {
        void onLogoLoaded(String logoPath);
    }

    private static final String TAG = SponsorLogoTask.class.getSimpleName();
    private LogoListener listener = null;
    private ErrorCodeException lastError = null;

    public static boolean hasCachedLogo(String logoUrl)
    {
        boolean bCached = false;
        if ((logoUrl != null) && (logoUrl.length() > 0))
        {
            // The substring starts at the last slash, so the slash is kept. For a URL ending in
            // /logo.png, the path becomes te/sponsor//logo.png, which File normalises to
            // te/sponsor/logo.png under the files directory.
            File imageFile = new File(TEBApplication.getInstance().getApplicationContext().getFilesDir(), "te" + File.separator + "sponsor" + File.separator + logoUrl.substring(logoUrl.lastIndexOf("/", logoUrl.length()), logoUrl.length()));
            bCached = imageFile.exists();
        }
        return bCached;
    }

    public SponsorLogoTask(LogoListener l)
    {
        listener = l;
    }

    public String fetchLogo(String logoUrl)
    {
        try
        {
            // Clears the error left by an earlier call so lastError reflects only this attempt.
            if(lastError != null)
            {
                lastError = null;
            }
            return ApiClient.downloadSponsorImage(logoUrl);
        }
        catch (ErrorCodeException ex)
        {
            lastError = ex;
            return null;
        }
        catch (Exception e)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ignored)
            {
                Timber.e("Error retrying connection while fetching Sponser logo");
            }
            return null;
        }
    }

    @Override
    protected String doInBackground(Object... args)
    {
        String logoUrl = (String) args[0];
        return fetchLogo(logoUrl);
    }

    @Override
    protected void onPostExecute(String logoPath)
    {
        super.onPostExecute(logoPath);
        if (null != listener && logoPath != null)
        {
            listener.onLogoLoaded(logoPath);
        }
    }
}
