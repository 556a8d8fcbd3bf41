/*
 * Loads the articles related to a URI from ContentStore on a background thread and passes the list
 * to a listener on the main thread. The listener is read only in onPostExecute, so it can be set
 * at any point before the task finishes; if none is set, the list is discarded.
 */
package app.tasks;

import android.os.AsyncTask;

import com.priraro.hummingbird.TEBApplication;

import java.util.ArrayList;

import app.database.ContentStore;
import app.model.Article;

public class ContentLoadTask extends AsyncTask<String, Void, ArrayList<Article>> {
    private ListListener listener;

    public interface ListListener {
        void onListLoaded(ArrayList<Article> result);
    }

    private String uri;

    @Override
    protected ArrayList<Article> doInBackground(String... params) {
        uri = params[0];
        ArrayList<Article> result = new ArrayList<>();
        // The query uses the application's ContentResolver, and the cast requires ContentStore to
        // return an ArrayList.
        result = (ArrayList<Article>) ContentStore.getInstance().getRelatedArticles(TEBApplication.getInstance().getContentResolver(), uri);
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<Article> result) {
        super.onPostExecute(result);
        if (listener != null) {
            (listener).onListLoaded(result);
        }
    }

    public void setListener(ListListener l) {
        listener = l;
    }
}
