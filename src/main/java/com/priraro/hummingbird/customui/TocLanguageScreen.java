/*
 * Settings panel for the Chinese option (simplified or traditional) and the font size. Taps change
 * pending fields and highlights, and nothing reaches the shared preferences until the close button
 * runs saveSettings. On creation it reads the saved values and highlights the matching option in
 * each group. selectOption paints the chosen option, and updateOptionStates resets the others in
 * its group. Saving commits only values that differ from those stored, asks the hosting
 * BaseActivity to refresh its fragments, and then tells the LanguageChangeListener whether the
 * font size changed.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseActivity2;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;

public class TocLanguageScreen extends LinearLayout implements View.OnClickListener{
	private Context context;
	private View topView;
	private TextView languageLabel, simplifiedOption, traditionalOption, fontSizeLabel,
			defaultSizeOption, mediumSizeOption, largeSizeOption;
	private ImageView closeButton;
	private LanguageChangeListener listener;
	private LinearLayout languageOptions, fontSizeOptions;
	private SharedPreferences prefs;
	/**
	 * Pending choices: chineseFontOption is 1 for simplified and 2 for traditional, and
	 * fontSizeOption is one of the TEBApplication FONT_SIZE constants. They can differ from the
	 * stored preferences until saveSettings runs.
	 */
	int chineseFontOption, fontSizeOption;

	public interface LanguageChangeListener {
		/**
		 * fontSizeChanged is true only when saveSettings has just committed a new font size.
		 */
		void onLanguageChanged(boolean fontSizeChanged);
	}

	public TocLanguageScreen(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.init(context);
	}

	private void init(Context context) {

		this.context = context;

		inflate(context, R.layout.toc_language_screen, this);

		this.topView = (View) findViewById(R.id.tocLanguageScreen_v_top);
		this.languageLabel = (TextView) findViewById(R.id.tocLanguageScreen_tv_language);
		this.simplifiedOption = (TextView) findViewById(R.id.tocLanguageScreen_tv_simplified);
		this.traditionalOption = (TextView) findViewById(R.id.tocLanguageScreen_tv_traditional);
		this.fontSizeLabel = (TextView) findViewById(R.id.tocLanguageScreen_tv_fontsize);
		this.defaultSizeOption = (TextView) findViewById(R.id.tocLanguageScreen_tv_default);
		this.mediumSizeOption = (TextView) findViewById(R.id.tocLanguageScreen_tv_medium);
		this.largeSizeOption = (TextView) findViewById(R.id.tocLanguageScreen_tv_large);
		this.languageOptions = (LinearLayout) findViewById(R.id.tocLanguageScreen_ll_language);
		this.fontSizeOptions = (LinearLayout) findViewById(R.id.tocLanguageScreen_ll_fontsize);
		this.closeButton = (ImageView) findViewById(R.id.close_fontsize_button);

		this.topView.setOnClickListener(this);

		this.simplifiedOption.setOnClickListener(this);
		this.traditionalOption.setOnClickListener(this);
		
		this.defaultSizeOption.setOnClickListener(this);
		this.mediumSizeOption.setOnClickListener(this);
		this.largeSizeOption.setOnClickListener(this);
		this.languageOptions.setOnClickListener(this);
		this.fontSizeOptions.setOnClickListener(this);
		this.closeButton.setOnClickListener(this);
		this.prefs = AppPreferences.getPreferences();

		/* Set saved options as default */
		this.chineseFontOption = this.prefs.getInt(AppPreferences.chineseTypeKey, 0);
		// The views must be bound before this point, because applying the saved options repaints
		// them.
		this.fontSizeOption  = this.prefs.getInt(AppPreferences.fontSizeKey, TEBApplication.FONT_SIZE_DEFAULT);

		this.setCurrentFontChineseButtonSelected(this.chineseFontOption);
		this.setCurrentFontsizeButtonSelected(this.fontSizeOption);
		
	}

	/**
	 * The view must be a TextView, since it is cast to one after its background is set.
	 */
	public void selectOption(View view) {
		view.setBackgroundColor(this.getResources().getColor(R.color.eco_red));
		((TextView) view).setTextColor(this.getResources().getColor(
				R.color.white));
	}

	public void deselectOption(View view) {
		view.setBackgroundColor(this.getResources().getColor(R.color.white));
		((TextView) view).setTextColor(this.getResources().getColor(
				R.color.grey_d));
	}

	/**
	 * Re-reads every label through getResources, so the strings follow the current resource
	 * configuration. The default size option shows lss_small.
	 */
	public void updateLabels() {
		this.languageLabel.setText(this.getResources().getString(
				R.string.lss_language));
		this.simplifiedOption.setText(this.getResources().getString(
				R.string.lss_simplified));
		this.traditionalOption.setText(this.getResources().getString(
				R.string.lss_traditional));
		this.fontSizeLabel.setText(this.getResources().getString(
				R.string.lss_fontsize));
		this.defaultSizeOption.setText(this.getResources().getString(
				R.string.lss_small));
		this.mediumSizeOption.setText(this.getResources().getString(
				R.string.lss_medium));
		this.largeSizeOption.setText(this.getResources().getString(
				R.string.lss_large));
	}

	/**
	 * Deselects every option in the group except selectedOption, which the caller has already
	 * highlighted with selectOption. Group 0 is the Chinese options and any other value is the
	 * size options; a name that matches nothing deselects the whole group.
	 */
	public void updateOptionStates(int optionGroup, String selectedOption) {
		if (optionGroup == 0) {
			if (!"simplified".equals(selectedOption)) {
				this.deselectOption(this.simplifiedOption);
			}
			if (!"traditional".equals(selectedOption)) {
				this.deselectOption(this.traditionalOption);
			}
		} else {
			if (!"default".equals(selectedOption)) {
				this.deselectOption(this.defaultSizeOption);
			}
			if (!"medium".equals(selectedOption)) {
				this.deselectOption(this.mediumSizeOption);
			}
			if (!"large".equals(selectedOption)) {
				this.deselectOption(this.largeSizeOption);
			}
		}
	}

	/**
	 * Discards any unsaved Chinese choice and repaints from the stored preference.
	 */
	public void reloadChineseOption() {
		this.chineseFontOption = this.prefs.getInt(AppPreferences.chineseTypeKey, 0);
		this.setCurrentFontChineseButtonSelected(chineseFontOption);
	}
	
	/**
	 * Discards any unsaved size choice and repaints from the stored preference.
	 */
	public void reloadFontSizeOption() {
		this.fontSizeOption = this.prefs.getInt(AppPreferences.fontSizeKey, TEBApplication.FONT_SIZE_DEFAULT);
		this.setCurrentFontsizeButtonSelected(fontSizeOption);
	}

	/**
	 * Both branches commit a changed Chinese option and differ only in the activity call:
	 * notifyFragmentsVisible(true) when the language index is not 0, and notifyFragmentsRefreshed
	 * when it is 0. The context must be a BaseActivity for these casts.
	 */
	public void saveSettings() {

		boolean fontSizeChanged = false;

		if(BaseActivity2.getLanguageIndex() != 0) {
			if (this.chineseFontOption != this.prefs.getInt(AppPreferences.chineseTypeKey, 0)) {
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putInt(AppPreferences.chineseTypeKey,	this.chineseFontOption);
				editor.commit();
				((BaseActivity) context).notifyFragmentsVisible(true);
			}
		} else {
			if (this.chineseFontOption != this.prefs.getInt(AppPreferences.chineseTypeKey, 0)) {
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putInt(AppPreferences.chineseTypeKey,	this.chineseFontOption);
				editor.commit();
				((BaseActivity) context).notifyFragmentsRefreshed();
			}
		}

		// commit writes synchronously, so refreshAllFragments below reads the new size.
		if (this.fontSizeOption != this.prefs.getInt(AppPreferences.fontSizeKey, TEBApplication.FONT_SIZE_DEFAULT)) {
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putInt(AppPreferences.fontSizeKey, this.fontSizeOption);
			editor.commit();
			fontSizeChanged = true;

			((BaseActivity) context).refreshAllFragments();

		}

		// The listener is optional; without one, saving still stores and refreshes.
		if(this.listener != null)
			this.listener.onLanguageChanged(fontSizeChanged);

	}

	public void setTopBackgroundDark() {
		this.topView.setBackgroundColor(this.getResources().getColor(
				R.color.eco_toc_black_alpha));
	}

	public void setTopBackgroundTransparent() {
		this.topView.setBackgroundColor(this.getResources().getColor(
				R.color.eco_toc_black_transparent));
	}

	/**
	 * Option taps only update the pending fields and highlights; only the close button saves. The
	 * top view and the two option containers are registered too, but they match no case here.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tocLanguageScreen_tv_simplified:
			this.selectOption(this.simplifiedOption);
			this.updateOptionStates(0, "simplified");
			this.chineseFontOption = 1;
			break;
		case R.id.tocLanguageScreen_tv_traditional:
			this.selectOption(this.traditionalOption);
			this.updateOptionStates(0, "traditional");
			this.chineseFontOption = 2;
			break;
		case R.id.tocLanguageScreen_tv_default:
			this.selectOption(this.defaultSizeOption);
			this.updateOptionStates(1, "default");
			this.fontSizeOption = TEBApplication.FONT_SIZE_DEFAULT;
			break;
		case R.id.tocLanguageScreen_tv_medium:
			this.selectOption(this.mediumSizeOption);
			this.updateOptionStates(1, "medium");
			this.fontSizeOption = TEBApplication.FONT_SIZE_MEDIUM;
			break;
		case R.id.tocLanguageScreen_tv_large:
			this.selectOption(this.largeSizeOption);
			this.updateOptionStates(1, "large");
			this.fontSizeOption = TEBApplication.FONT_SIZE_LARGE;
			break;

		case R.id.close_fontsize_button:
			this.saveSettings();
			break;
		}
	}
	
	/**
	 * Any value other than 1, including the stored default of 0, highlights traditional.
	 */
	public void setCurrentFontChineseButtonSelected(int i){
		if(i == 1) {
			this.selectOption(this.simplifiedOption);
			this.updateOptionStates(0, "simplified");
		} else {
			this.selectOption(this.traditionalOption);
			this.updateOptionStates(0, "traditional");
		}
	}
	
	/**
	 * Any value that is neither the default nor the medium constant highlights large.
	 */
	public void setCurrentFontsizeButtonSelected(int i) {
		if(i == TEBApplication.FONT_SIZE_DEFAULT){
			this.selectOption(this.defaultSizeOption);
			this.updateOptionStates(1, "default");
		} else if(i == TEBApplication.FONT_SIZE_MEDIUM){
			this.selectOption(this.mediumSizeOption);
			this.updateOptionStates(1, "medium");
		} else {
			this.selectOption(this.largeSizeOption);
			this.updateOptionStates(1, "large");
		}
	}
	
	public void setTocLanguageScreenListener(LanguageChangeListener listener) {
		this.listener = listener;
	}
}
