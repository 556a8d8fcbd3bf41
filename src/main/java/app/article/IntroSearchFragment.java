/*
 * Intro step fragment that inflates its layout once and reuses it, telling an optional listener
 * when that first view is built. The inherited rootView and pendingStep fields tie the steps
 * together: inflation sets pendingStep, and the first visible-hint call that follows reports the
 * step to analytics and clears it.
 */
package app.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;

import app.analytics.AnalyticsTracker;

import java.util.LinkedHashMap;
import java.util.Map;

public final  class IntroSearchFragment extends IntroBaseFragment {

    /**
     * A single shared factory; newInstance delegates to it.
     */
    public static final Factory factory = new Factory(null);
    private IntroListener listener;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    
    public final void setIntroListener(IntroListener introListener) {
        // Throws when given null.
        Intrinsics.checkNotNullParameter(introListener, "listener");
        this.listener = introListener;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // The view is kept across onCreateView calls, so the listener is notified and pendingStep
        // set only on the first inflation.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.fragment_intro_search, viewGroup, false);
            IntroListener introListener = listener;
            if (introListener != null) {
                introListener.onIntroReady();
            }
            pendingStep = true;
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment does not keep its former host's listener.
        listener = null;
    }

    @Override
    public void setUserVisibleHint(boolean z) {
        super.setUserVisibleHint(z);
        // Reports at most once per inflation, and only when the page becomes visible.
        if (z && pendingStep) {
            AnalyticsTracker.getInstance().trackNotebookScreen(TEBApplication.getInstance().getApplicationContext(), "step_2");
            pendingStep = false;
        }

    }

    public  static final  class Factory {
        private Factory() {
        }

        public final IntroSearchFragment create() {
            return new IntroSearchFragment();
        }

        /**
         * Public constructor that ignores its marker and calls the private one.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

    }

    public interface IntroListener {
        void onIntroReady();
    }

    public final static IntroSearchFragment newInstance() {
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
}
