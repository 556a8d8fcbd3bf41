/*
 * Shows one intro page by inflating a fixed layout and reporting "step_3" to analytics once it has
 * been seen. The inherited rootView and pendingStep fields link the calls: onCreateView inflates
 * once and arms the pending step, and onCreateView and setUserVisibleHint both call
 * trackStepIfPending. The event is sent only when the view exists and the page is visible to the
 * user. It therefore fires from whichever of those two calls comes last, and then stops. Instances
 * come from newInstance, which goes through a factory with a private constructor.
 */
package app.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;

import app.analytics.AnalyticsTracker;

import java.util.LinkedHashMap;
import java.util.Map;

public final class IntroDualLanguageFragment extends IntroBaseFragment {

    public Map<Integer, View> viewCache = new LinkedHashMap();
    public static final IntroFactory factory = new IntroFactory();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained rootView is returned as is, so the page is inflated and the step armed only
        // once per rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_intro_fragment_dual_language, container, false);
            pendingStep = true;
            trackStepIfPending();
        }

        return rootView;
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        trackStepIfPending();

    }

    private void trackStepIfPending() {
        // All three conditions must hold: a visibility hint before inflation does nothing, and an
        // inflation while the page is hidden waits. Clearing pendingStep keeps the event from
        // being sent again.
        if (rootView != null && pendingStep && getUserVisibleHint()) {
            AnalyticsTracker.getInstance().trackNotebookScreen(
                    TEBApplication.getInstance().getApplicationContext(),
                    "step_3");
            pendingStep = false;
        }
    }

    public static final IntroDualLanguageFragment newInstance() {
        return factory.create();
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public static final class IntroFactory {

        public final IntroDualLanguageFragment create() {
            return new IntroDualLanguageFragment();
        }

        private IntroFactory() {
        }
    }

}
