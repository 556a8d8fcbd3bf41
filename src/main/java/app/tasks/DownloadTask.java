/*
 * Saves one image through ApiClient.saveImage into a given File on a background thread and reports
 * success, together with the caller's index, to a listener. The index is kept in a field so that
 * onPostExecute can echo it back, which lets the listener match each result to its request.
 */
package app.tasks;

import android.os.AsyncTask;

import com.priraro.hummingbird.TEBApplication;

import java.io.File;

import api.ApiClient;

public class DownloadTask extends AsyncTask<Object, Void, Boolean>
{
    public interface DownloadListener
    {
        void onDownloadComplete(int index, boolean success);
    }

    private static final String TAG = DownloadTask.class.getSimpleName();
    private DownloadListener listener = null;
    private int index;

    public DownloadTask(DownloadListener l)
    {
        listener = l;
    }

    public boolean downloadFile(String filename, File path)
    {
        try
        {
			boolean isTaskDownloaded = ApiClient.saveImage(filename, path);
			// The pending-task entry for this filename is removed whether saveImage returned true
			// or false. If saveImage throws, the entry stays and false is returned.
			if(TEBApplication.getInstance().getPendingTask(filename) != null)
			{
				TEBApplication.getInstance().removePendingTask(filename);
			}
			return isTaskDownloaded;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(Object... args)
    {
        // execute takes the index Integer, the filename String and the destination File, in that
        // order.
        index = (Integer) args[0];
        String filename = (String) args[1];
        File path = (File) args[2];
        return downloadFile(filename, path);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        if (null != listener)
        {
            listener.onDownloadComplete(index, result);
        }
    }
}
