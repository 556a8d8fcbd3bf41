/*
 * First intro step page; it inflates its layout once and logs a "step_5" notebook screen event
 * when it becomes visible while pendingStep is set.
 */
package app.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;

import app.analytics.AnalyticsTracker;

public class IntroStepOneFragment extends IntroBaseFragment {

    public static IntroStepOneFragment newInstance() {
        return new IntroStepOneFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_intro_1, container, false);
            pendingStep = true;
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // pendingStep is set again only when the root is first inflated, so a reused cached view
        // does not log the event a second time.
        if (isVisibleToUser && pendingStep) {
            AnalyticsTracker.getInstance().trackNotebookScreen(TEBApplication.getInstance().getApplicationContext(), "step_5");
            pendingStep = false;
        }
    }
}
