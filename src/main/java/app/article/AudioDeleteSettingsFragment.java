/*
 * Lets the user pick an audio deletion period from an integer array resource and saves the choice
 * in shared preferences under AudioDelete. onCreateView binds the views and builds the list
 * adapter from the array, using the context captured in onAttach. Tapping a row stores its value,
 * refreshes the list and reports the change. The language button notifies the host activity, then
 * re-reads the title, header and options so they follow the current language.
 */
package app.article;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity2;
import app.toc.AudioDeleteAdapter;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.utils.AppPreferences;

import app.analytics.AnalyticsTracker;

public class AudioDeleteSettingsFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private Context context;
    private ImageView backButton;
    private ImageView languageToggle;
    private ListView optionsList;
    AudioDeleteAdapter optionsAdapter;
    private CustomTextView titleText;
    private CustomTextView headerText;

    private void bindViews(View v) {
        backButton = (ImageView) v.findViewById(R.id.languageSetting_iv_back);
        languageToggle = (ImageView) v.findViewById(R.id.languageSetting_iv_language);
        optionsList = (ListView) v.findViewById(R.id.audio_delete_options_listview);
        titleText = (CustomTextView) v.findViewById(R.id.tv_audio_delete_title_text);
        headerText = (CustomTextView) v.findViewById(R.id.header_text);
        optionsList.setOnItemClickListener(this);
        backButton.setOnClickListener(this);
        languageToggle.setOnClickListener(this);

        if (BaseActivity2.getLanguageIndex() == 0) {
            languageToggle.setImageResource(R.drawable.toogle_cn_selector);
        } else {
            languageToggle.setImageResource(R.drawable.toogle_en_selector);
        }
    }

    /**
     * The labels are re-read through the application instance, and loadOptions builds a new
     * adapter that replaces the one on the list, so the text and rows are read again after a
     * language change.
     */
    private void reloadLabels() {
        if (optionsAdapter != null) {
            optionsAdapter = null;
        }

        titleText.setText(TEBApplication.getInstance().getString(R.string.audio_delete_settings_text));
        headerText.setText(TEBApplication.getInstance().getString(R.string.audio_delete_header_text));

        loadOptions();
    }

    public void loadOptions() {
        // The int array is copied into an Integer array because the adapter constructor takes
        // boxed values. Both reads of the resource give the same length, so the index stays within
        // the array.
        Integer[] options = new Integer[TEBApplication.getInstance().getResources().getIntArray(R.array.audio_delete_options).length];
        int[] val = TEBApplication.getInstance().getResources().getIntArray(R.array.audio_delete_options);
        int i = 0;
        for (int item : val) {
            options[i++] = item;
        }

        optionsAdapter = new AudioDeleteAdapter(this.context, options);
        optionsList.setAdapter(optionsAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.languageSetting_iv_back:
                ((BaseActivity) getActivity()).handleBackNavigation();
                break;
            case R.id.languageSetting_iv_language:
                (((BaseActivity) getActivity())).notifyFragmentsVisible(false);
                reloadLabels();
                if (BaseActivity2.getLanguageIndex() == 0) {
                    languageToggle.setImageResource(R.drawable.toogle_cn_selector);
                } else {
                    languageToggle.setImageResource(R.drawable.toogle_en_selector);
                }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.audio_delete_layout, container, false);
        bindViews(v);
        loadOptions();
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // commit writes the preference synchronously before the list is redrawn. The stored value
        // is the boxed Integer from the chosen row; for example, position 2 stores the third entry
        // of the array.
        AppPreferences.getPreferences().edit().putInt("AudioDelete", (Integer) adapterView.getItemAtPosition(i)).commit();
        optionsAdapter.notifyDataSetChanged();
        AnalyticsTracker.getInstance().trackAudioDeletionPeriodChange(TEBApplication.getInstance().getApplicationContext());
    }
}
