/*
 * Shared base for the intro step pages: a cached root view and a pendingStep flag that limits the
 * screen event.
 */
package app.article;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity2;

public abstract class IntroBaseFragment extends Fragment {
    protected TextView titleView;
    protected View rootView;
    protected boolean pendingStep = true;
    protected boolean hintSent;


    protected void loadSettings() {
        BaseActivity2.getLanguageIndex();
    }
}
