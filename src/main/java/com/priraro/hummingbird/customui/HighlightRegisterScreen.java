/*
 * LinearLayout that inflates a register pop-up with a title, body text, a confirm button and a
 * close button. It takes their strings and typefaces from the application instance and forwards
 * taps to a HighlightRegisterListener: confirm calls onConfirm, close calls onDismiss(false), and
 * other ids only update local fields or do nothing. The top view's background can be switched
 * between two colour resources to show or hide an overlay.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;

/**
 * Inflate Highlighted article pop-up
 */

public class HighlightRegisterScreen extends LinearLayout implements View.OnClickListener {
	/**
	 * The callbacks are optional: when no listener is set, confirm and close taps are ignored.
	 */
	public static interface HighlightRegisterListener{
		public void onDismiss(boolean completePopUp);
		public void onConfirm();
	}

	private View topView;

	private CustomTextView titleView;
	private CustomTextView restrictedView;
	private Button confirmButton;

	private HighlightRegisterListener listener;

	private Context context;

	private ImageView closeButton;

	/**
	 * These hold the last choice recorded by the font-size and Chinese-variant cases in onClick.
	 */
	int fontSizeSetting;
	int chineseVariant;

	private SharedPreferences preferences;

	public HighlightRegisterScreen(Context context, AttributeSet attrs) {

		super(context, attrs);
		initView(context);
	}

	/**
	 * The views must be found before applyTypefaces and updateTexts run, since both dereference
	 * them.
	 */
	private void initView(Context context) {

		this.context = context;
		LinearLayout.inflate(context, R.layout.highlight_register_screen, this);
		topView = findViewById(R.id.tocLanguageScreen_v_top);
		titleView = (CustomTextView) findViewById(R.id.tvRegisterTitle);
		titleView = (CustomTextView) findViewById(R.id.tvRegisterTitle);
		restrictedView = (CustomTextView) findViewById(R.id.tvRestrictedForRegister);
		confirmButton = (Button) findViewById(R.id.btnConfirm);
		confirmButton.setBackgroundColor(Color.rgb(46, 69, 184));

		applyTypefaces();
		topView.setOnClickListener(this);
		updateTexts();
		closeButton = (ImageView)findViewById(R.id.close_fontsize_button);
		closeButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		preferences = AppPreferences.getPreferences();
	}

	/**
	 * The strings come from the application instance's resources rather than this view's context.
	 * The method is public, so it can be called again to reload them.
	 */
	public void updateTexts() {
		confirmButton.setText(TEBApplication.getInstance().getResources().getString(R.string.highlight_register_button));
		titleView.setText(TEBApplication.getInstance().getResources().getString(R.string.highlight_register_title));
		restrictedView.setText(TEBApplication.getInstance().getResources().getString(R.string.highlight_register_content));
	}

	/**
	 * Besides the typefaces, this sets the confirm button's text to white, against the blue
	 * background set in initView.
	 */
	public void applyTypefaces() {

		titleView.setTypeface(TEBApplication.getInstance().getMiloBold());
		restrictedView.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
		confirmButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
		confirmButton.setTextColor(Color.rgb(255, 255, 255));
	}

	/**
	 * Swaps the top view's background to the eco_toc_black_alpha colour; hideTopOverlay sets the
	 * transparent one.
	 */
	public void showTopOverlay() {
		topView.setBackgroundColor(getResources().getColor(R.color.eco_toc_black_alpha));
	}

	public void hideTopOverlay() {

		topView.setBackgroundColor(getResources().getColor(R.color.eco_toc_black_transparent));
	}

	@Override
	public void onClick(View v) {

		// A tap on the top view also lands here but matches no case, so it falls through to
		// default.
		switch(v.getId()) {

			case R.id.btnConfirm:

				if(listener != null){
					listener.onConfirm();
				}
				break;
			case R.id.close_fontsize_button:
				if(listener != null){
					listener.onDismiss(false);
				}
				break;
			case R.id.tocLanguageScreen_tv_default:
				fontSizeSetting = TEBApplication.FONT_SIZE_DEFAULT;
				break;

			case R.id.tocLanguageScreen_tv_medium:
				fontSizeSetting = TEBApplication.FONT_SIZE_MEDIUM;
				break;

			case R.id.tocLanguageScreen_tv_large:
				fontSizeSetting = TEBApplication.FONT_SIZE_LARGE;
				break;

			case R.id.tocLanguageScreen_tv_simplified:
				chineseVariant = 1;
				break;

			case R.id.tocLanguageScreen_tv_traditional:
				chineseVariant = 2;
				break;

			default:
				break;
		}
	}

	public void setHighlightRegisterScreenListener(HighlightRegisterListener listener) {
		this.listener=listener;
	}

}
