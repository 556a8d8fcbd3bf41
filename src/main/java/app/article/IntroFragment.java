/*
 * First introductory page: it inflates its layout once, keeps it in rootView across view
 * recreation, and sends the "step_4" notebook screen event the first time the page becomes visible
 * after that inflation.
 */
package app.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;

import app.analytics.AnalyticsTracker;

public class IntroFragment extends IntroBaseFragment {

    public static IntroFragment newInstance() {
        IntroFragment fragment = new IntroFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // rootView is reused when set, and pendingStep is raised only on this first inflation,
            // so the analytics event is sent once per fragment instance.
            rootView = inflater.inflate(R.layout.fragment_intro_0, container, false);
            pendingStep = true;
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Clearing pendingStep after tracking stops repeat events when the user pages away and
        // back.
        if (isVisibleToUser && pendingStep) {
            AnalyticsTracker.getInstance().trackNotebookScreen(TEBApplication.getInstance().getApplicationContext(), "step_4");
            pendingStep = false;
        }
    }
}
