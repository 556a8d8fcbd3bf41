/*
 * Lets the user pick a Chinese script and a font size, showing a check mark on the current choice
 * in each group, and saves the choices only when the back button is tapped. bindViews loads the
 * stored values into languageMode and fontSizeMode and marks them. Row taps change those two
 * fields and the marks. saveSettings compares the fields with the stored values, writes only what
 * changed, and asks the host activity to refresh its fragments. The language toggle button leaves
 * the switch to the activity, then reloads this screen's labels and toggle icon.
 */
package app.article;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity2;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;

/**
 * The host activity must be a BaseActivity, because back, toggle and save all cast getActivity()
 * to it.
 */
public class LanguageSettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in bindViews and read again in saveSettings, so saveSettings only works after
     * onCreateView has run.
     */
    private SharedPreferences preferences;
    // 1 = simplified, otherwise traditional
    int languageMode;
    /**
     * Holds the pending font-size choice. A row tap sets it to one of the TEBApplication font
     * constants, and saveSettings compares it with the stored value.
     */
    int fontSizeMode;

    /**
     * Tappable rows. Each one routes to onClick, which sets a pending mode and moves the check
     * mark.
     */
    private RelativeLayout simplifiedLayout;
    private RelativeLayout traditionalLayout;
    private RelativeLayout smallLayout;
    private RelativeLayout mediumLayout;
    private RelativeLayout largeLayout;

    /**
     * Check marks. In each group only the selected one is left VISIBLE and the others are set to
     * GONE.
     */
    private ImageView simplifiedCheck;
    private ImageView traditionalCheck;
    private ImageView smallCheck;
    private ImageView mediumCheck;
    private ImageView largeCheck;

    private TextView languageText;
    private TextView languageText02;
    private TextView fontSizeText;
    private TextView traditionalText;
    private TextView simplifiedText;
    private TextView smallText;
    private TextView mediumText;
    private TextView largeText;

    private ImageView backButton;
    private ImageView languageButton;

    /**
     * Finds every view and makes this fragment the click listener for the five rows and two
     * buttons. It then reads the stored modes and marks them. The stored script defaults to 0,
     * which setLanguageChecked shows as traditional, and the font size defaults to
     * FONT_SIZE_DEFAULT.
     */
    private void bindViews(View view) {
        simplifiedLayout = view.findViewById(R.id.languageSetting_rl_simplified);
        traditionalLayout = view.findViewById(R.id.languageSetting_rl_traditional);
        smallLayout = view.findViewById(R.id.languageSetting_rl_small);
        mediumLayout = view.findViewById(R.id.languageSetting_rl_medium);
        largeLayout = view.findViewById(R.id.languageSetting_rl_large);

        simplifiedCheck = view.findViewById(R.id.languageSetting_iv_simplified);
        traditionalCheck = view.findViewById(R.id.languageSetting_iv_traditional);
        smallCheck = view.findViewById(R.id.languageSetting_iv_small);
        mediumCheck = view.findViewById(R.id.languageSetting_iv_medium);
        largeCheck = view.findViewById(R.id.languageSetting_iv_large);

        languageText = view.findViewById(R.id.languageSetting_tv_language);
        languageText02 = view.findViewById(R.id.languageSetting_tv_language_02);
        fontSizeText = view.findViewById(R.id.languageSetting_tv_font_size);
        traditionalText = view.findViewById(R.id.languageSetting_tv_traditional);
        simplifiedText = view.findViewById(R.id.languageSetting_tv_simplified);
        smallText = view.findViewById(R.id.languageSetting_tv_small);
        mediumText = view.findViewById(R.id.languageSetting_tv_medium);
        largeText = view.findViewById(R.id.languageSetting_tv_large);

        backButton = view.findViewById(R.id.languageSetting_iv_back);
        languageButton = view.findViewById(R.id.languageSetting_iv_language);


        simplifiedLayout.setOnClickListener(this);
        traditionalLayout.setOnClickListener(this);
        smallLayout.setOnClickListener(this);
        mediumLayout.setOnClickListener(this);
        largeLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        languageButton.setOnClickListener(this);
        backButton.setOnClickListener(this);


        preferences = AppPreferences.getPreferences();
        languageMode = preferences.getInt(AppPreferences.chineseTypeKey, 0);
        fontSizeMode = preferences.getInt(AppPreferences.fontSizeKey, TEBApplication.FONT_SIZE_DEFAULT);

        setLanguageChecked(languageMode);
        setFontSizeChecked(fontSizeMode);

        // The toggle icon follows the current UI language index: 0 gets the cn selector and any
        // other index gets the en one.
        if(BaseActivity2.getLanguageIndex() == 0) {
            languageButton.setImageResource(R.drawable.toogle_cn_selector);
        } else {
            languageButton.setImageResource(R.drawable.toogle_en_selector);
        }
    }

    /**
     * Re-reads each label from resources so it follows the resources in effect after a language
     * switch. Both language labels take the same string.
     */
    private void refreshTexts() {
        languageText.setText(getResources().getString(R.string.lss_language));
        languageText02.setText(getResources().getString(R.string.lss_language));
        fontSizeText.setText(getResources().getString(R.string.lss_fontsize));
        traditionalText.setText(getResources().getString(R.string.lss_traditional));
        simplifiedText.setText(getResources().getString(R.string.lss_simplified));
        smallText.setText(getResources().getString(R.string.lss_small));
        mediumText.setText(getResources().getString(R.string.lss_medium));
        largeText.setText(getResources().getString(R.string.lss_large));
    }

    public void showCheck(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public void hideCheck(View hideCheck) {
        hideCheck.setVisibility(View.GONE);
    }


    /**
     * Writes each pending mode only when it differs from the stored value. It uses commit, so the
     * write finishes before the activity is told to refresh.
     */
    public void saveSettings() {
        // With UI language index 0, or with an unchanged script, a changed script is saved and
        // fragments are refreshed. With any other index and a changed script, it is saved and
        // notifyFragmentsVisible(true) is called instead. Example: stored value 0, simplified
        // tapped (1), index 0: the first branch runs, 1 != 0, so 1 is written and
        // notifyFragmentsRefreshed is called.
        if (BaseActivity2.getLanguageIndex() == 0 || languageMode == preferences.getInt(AppPreferences.chineseTypeKey, 0)) {
            if (languageMode != preferences.getInt(AppPreferences.chineseTypeKey, 0)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(AppPreferences.chineseTypeKey, languageMode);
                editor.commit();
                ((BaseActivity) getActivity()).notifyFragmentsRefreshed();
            }
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(AppPreferences.chineseTypeKey, languageMode);
            editor.commit();
            ((BaseActivity) getActivity()).notifyFragmentsVisible(true);
        }
        // Font size is checked separately, so changing both script and size fires both activity
        // calls.
        if (fontSizeMode != preferences.getInt(AppPreferences.fontSizeKey, TEBApplication.FONT_SIZE_DEFAULT)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(AppPreferences.fontSizeKey, fontSizeMode);
            editor.commit();
            ((BaseActivity) getActivity()).refreshAllFragments();
        }
    }

    // type 0: language checkmarks, otherwise font size checkmarks; hides all but the selected one
    public void updateCheckmarks(int type, String selected) {
        // This method only hides marks; callers show the chosen mark first. "default" names the
        // small size. Example: type 1 with "medium" hides smallCheck and largeCheck and leaves
        // mediumCheck as the caller set it.
        String medium = "medium";
        String small = "default";
        String large = "large";
        String simplified = "simplified";
        String traditional = "traditional";
        // Type 0 returns early, so the font marks are untouched. Any other type means font size.
        if (type == 0) {
            if (!simplified.equals(selected)) {
                hideCheck(simplifiedCheck);
            }
            if (!traditional.equals(selected)) {
                hideCheck(traditionalCheck);
            }
            return;
        }
        if (!small.equals(selected)) {
            hideCheck(smallCheck);
        }
        if (!medium.equals(selected)) {
            hideCheck(mediumCheck);
        }
        if (!large.equals(selected)) {
            hideCheck(largeCheck);
        }
    }

    public void setLanguageChecked(int languageMode) {
        // Only 1 means simplified. The stored default 0, the tapped value 2, or any other value
        // shows traditional.
        if (languageMode == 1) {
            showCheck(simplifiedCheck);
            updateCheckmarks(0, "simplified");
            return;
        }
        showCheck(traditionalCheck);
        updateCheckmarks(0, "traditional");
    }

    public void setFontSizeChecked(int fontSizeMode) {
        // SMALL and MEDIUM are matched exactly. Any other value, including an unknown stored one,
        // marks large.
        if (fontSizeMode == TEBApplication.SMALL_FONT_SIZE) {
            showCheck(smallCheck);
            updateCheckmarks(1, "default");
        } else if (fontSizeMode == TEBApplication.MEDIUM_FONT_SIZE) {
            showCheck(mediumCheck);
            updateCheckmarks(1, "medium");
        } else {
            showCheck(largeCheck);
            updateCheckmarks(1, "large");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        // Row taps only change the pending fields and the marks. Nothing is stored until back is
        // tapped.
        switch (view.getId()) {
            case R.id.languageSetting_iv_back:
                // Saving runs before back navigation, so the activity calls made in saveSettings
                // happen first.
                saveSettings();
                ((BaseActivity) getActivity()).handleBackNavigation();
                break;
            case R.id.languageSetting_iv_language:
                ((BaseActivity) getActivity()).notifyFragmentsVisible(false);
                refreshTexts();

                if (BaseActivity2.getLanguageIndex() == 0) {
                    languageButton.setImageResource(R.drawable.toogle_cn_selector);
                } else {
                    languageButton.setImageResource(R.drawable.toogle_en_selector);
                }
                break;
            case R.id.languageSetting_rl_large:
                showCheck(largeCheck);
                updateCheckmarks(1, "large");
                fontSizeMode = TEBApplication.LARGE_FONT_SIZE;
                break;
            case R.id.languageSetting_rl_medium:
                showCheck(mediumCheck);
                updateCheckmarks(1, "medium");
                fontSizeMode = TEBApplication.MEDIUM_FONT_SIZE;
                break;
            case R.id.languageSetting_rl_simplified:
                showCheck(simplifiedCheck);
                updateCheckmarks(0, "simplified");
                languageMode = 1;
                break;
            case R.id.languageSetting_rl_small:
                showCheck(smallCheck);
                updateCheckmarks(1, "default");
                fontSizeMode = TEBApplication.SMALL_FONT_SIZE;
                break;
            case R.id.languageSetting_rl_traditional:
                showCheck(traditionalCheck);
                updateCheckmarks(0, "traditional");
                // Traditional is kept as 2 and simplified as 1. saveSettings writes these values
                // under chineseTypeKey.
                languageMode = 2;
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without attaching; the container attaches the returned view.
        final View inflate = layoutInflater.inflate(R.layout.activity_language_setting, viewGroup, false);
        bindViews(inflate);
        return inflate;
    }
}
