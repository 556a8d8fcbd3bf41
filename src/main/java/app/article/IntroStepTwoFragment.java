/*
 * Second intro step page; it caches its layout and logs a "step_6" notebook screen event when it
 * becomes visible while pendingStep is set.
 */
package app.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;

import app.analytics.AnalyticsTracker;

public class IntroStepTwoFragment extends IntroBaseFragment {

    public static IntroStepTwoFragment newInstance() {
        return new IntroStepTwoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_intro_2, container, false);
        }
        // pendingStep is reset on every view creation, even for the cached view, so each recreated
        // view can log the event again.
        pendingStep = true;
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && pendingStep) {
            AnalyticsTracker.getInstance().trackNotebookScreen(TEBApplication.getInstance().getApplicationContext(), "step_6");
            pendingStep = false;
        }
    }
}
