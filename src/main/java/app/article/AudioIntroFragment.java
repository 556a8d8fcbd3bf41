/*
 * Plays an onboarding animation chain for the audio feature. Texts fade in, then after a 2-second
 * pause the article image zooms in, then the phone-text image slides up. The chain starts from
 * onResume when the fragment was opened from the main screen, and otherwise from
 * setUserVisibleHint when it becomes visible. The inherited pendingStep and hintSent flags decide
 * whether a visible fragment starts the chain again.
 */
package app.article;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;

public class AudioIntroFragment extends IntroBaseFragment implements View.OnClickListener{

	private RelativeLayout       textsLayout;
	private ImageView            closeButton;
	
	private ImageView phoneImage;
    private ImageView phoneTextsImage;
    private ImageView articleImage;
	
	/**
	 * Read from the "Navigation_MainScreen" argument; it decides whether the close button appears
	 * and whether onResume starts the animations.
	 */
	private boolean fromMainScreen = false;

	/**
	 * Starts the introduction Animations.
	 */
	private void startIntroAnimations() {
		// All three animations are loaded fresh on each call, so a new run never shares listeners
		// with an earlier one.
		Animation slideUpAnimation = AnimationUtils.loadAnimation(TEBApplication.getInstance().getApplicationContext(), R.anim.slide_up);
		Animation zoominAnimation = AnimationUtils.loadAnimation(TEBApplication.getInstance().getApplicationContext(), R.anim.zoom_in);
		Animation showUpAnimation = AnimationUtils.loadAnimation(TEBApplication.getInstance().getApplicationContext(), R.anim.show_up);

		showUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) { }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationEnd(Animation animation) {
                
        		// A handler created without a looper uses the calling thread's looper, which is
        		// the UI thread here since animation callbacks run there; it waits 2000 ms before
        		// the zoom step.
        		new Handler().postDelayed(new Runnable() {	
        			public void run() {
                        articleImage.setVisibility(View.VISIBLE);
                        articleImage.startAnimation(zoominAnimation);
        			}
        		}, 2000);
            }
        });

		slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { 
				// The article image is hidden again as the slide begins, so only the phone texts
				// show during the final step.
				phoneTextsImage.setVisibility(View.VISIBLE);
                articleImage.setVisibility(View.GONE);
			}
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) {
				if (textsLayout != null) {
					textsLayout.setVisibility(View.VISIBLE);
				}
				if (phoneTextsImage != null) {
					phoneTextsImage.setVisibility(View.VISIBLE);
				}
				// Marks the whole sequence as finished, so later visibility changes no longer
				// restart it.
				hintSent = true;
			}
		});

        zoominAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                articleImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                phoneTextsImage.startAnimation(slideUpAnimation);
                articleImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

		textsLayout.setVisibility(View.VISIBLE);
		textsLayout.startAnimation(showUpAnimation);
	}

	@Override
	protected void loadSettings() {
		super.loadSettings();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if(getArguments()!=null){
			fromMainScreen = getArguments().getBoolean("Navigation_MainScreen");
		}
		
		// rootView is kept across view recreation, so views are looked up and pendingStep is set
		// only on the first inflation; the arguments are still read each time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.audio_intro2, container, false);

            phoneImage = (ImageView) rootView.findViewById(R.id.fragmentIntro2_iv_phone);
            textsLayout = (RelativeLayout) rootView.findViewById(R.id.fragmentIntro2_rl_texts);
            phoneTextsImage = (ImageView) rootView.findViewById(R.id.fragmentIntro2_iv_phone_texts);
            titleView   = (TextView) rootView.findViewById(R.id.fragmentIntro2_tv_text);
            articleImage = (ImageView) rootView.findViewById(R.id.selected_article_image);

			closeButton = (ImageView) rootView.findViewById(R.id.tutorialActivity_iv_close);
			if(fromMainScreen){
				closeButton.setVisibility(View.VISIBLE);
				closeButton.setOnClickListener(this);
			}

			loadSettings();
			titleView.setText(getResources().getString(R.string.audio_onboarding_intro_text));
            // Requests one animation run for the first time the fragment becomes visible to the
            // user.
            pendingStep = true;
		}
		
		return rootView;
	}

	/**
	 * Starts the intro animations when opened from the main screen.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (fromMainScreen) {
			startIntroAnimations();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The first visible call consumes pendingStep. Later ones restart the chain only while no
		// run has finished, that is while hintSent is false.
		if (isVisibleToUser) {
            if (pendingStep) {
                startIntroAnimations();
                pendingStep = false;
             }
            else if (!hintSent) {
                startIntroAnimations();
            }
		}
	}
}
