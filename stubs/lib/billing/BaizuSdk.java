// Stand-in for the Baizu vendor SDK (not served by any package registry): only the members the app calls; it does nothing.
package billing;

import android.content.Context;

public class BaizuSdk {

    public void init(Context context) {
    }

    public void setApiKey(String apiKey) {
    }
}
