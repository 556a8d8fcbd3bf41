/*
 * Shows a contact page with phone and email entries for several regions. Tapping a phone number
 * opens the dialer. Tapping an email opens a mail chooser with a pre-filled feedback message that
 * carries the app version, SDK level, device and subscription status. A language toggle swaps its
 * icon and reloads every label from resources. A long press on the QR image saves it once storage
 * permission is granted. Scroll callbacks hide the host's audio fragment at the bottom of the page
 * and bring it back on the next scroll, but only while the host page state is 1.
 */
package app.article;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.customui.ObservableScrollView;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

import app.base.BaseActivity2;

public class ContactUsFragment extends Fragment implements View.OnClickListener, ObservableScrollView.ScrollViewListener {

    /**
     * The ten tappable contact entries. onClick reads the phone number or address straight from
     * their displayed text.
     */
    private TextView naPhone, naEmail, ukPhone, ukEmail, europePhone, europeEmail,
            latinPhone, latinEmail, asiaPhone, apChinaEmail;
    private ImageView languageIcon, wechatQrCode, backIcon;
    /**
     * Static labels, refreshed together by setLabels after a language switch.
     */
    private CustomTextView languageLabel, headingText, deviceTypeText, subscriptionStatusText,
            specifyProblemText, chinaDirectText, digitalServiceText, asiaPacificText, wechatInfoText,
            northAmericaText, unitedKingdomText, europeText, latinAmericaText;
    /**
     * The host activity, kept from onAttach; the QR long-press casts it to BaseActivity2 to ask
     * for storage permission.
     */
    private Context context;
    private ObservableScrollView scrollView;
    /**
     * Armed when reaching the bottom hides the audio fragment, and cleared by the first scroll
     * after that, which shows it again.
     */
    private boolean awaitingScroll = false;


    // ****************************************************
    // Callbacks
    // ****************************************************

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    // ****************************************************
    // Private Methods
    // ****************************************************

    private void bindViews(View view) {
        // These casts need the layout to supply CustomTextView for every contact entry, or a
        // ClassCastException is thrown.
        naPhone = (CustomTextView) view.findViewById(R.id.contactus_tv_na_phone);
        naEmail = (CustomTextView) view.findViewById(R.id.contactus_tv_na_email);
        ukPhone = (CustomTextView) view.findViewById(R.id.contactus_tv_uk_phone);
        ukEmail = (CustomTextView) view.findViewById(R.id.contactus_tv_uk_email);
        europePhone = (CustomTextView) view.findViewById(R.id.contactus_tv_eame_phone);
        europeEmail = (CustomTextView) view.findViewById(R.id.contactus_tv_eame_email);
        latinPhone = (CustomTextView) view.findViewById(R.id.contactus_tv_lam_phone);
        latinEmail = (CustomTextView) view.findViewById(R.id.contactus_tv_lam_email);
        asiaPhone = (CustomTextView) view.findViewById(R.id.contactus_tv_ap_phone);
        apChinaEmail = (CustomTextView) view.findViewById(R.id.contactus_tv_ap_china_email);
        languageLabel = view.findViewById(R.id.languageSetting_tv_language);
        languageIcon = view.findViewById(R.id.languageSetting_iv_language);
        wechatQrCode = view.findViewById(R.id.qr_code_wechat);
        backIcon = view.findViewById(R.id.languageSetting_iv_back);
        headingText = view.findViewById(R.id.header_heading);
        deviceTypeText = view.findViewById(R.id.device_type_text);
        subscriptionStatusText = view.findViewById(R.id.subscription_status_text);
        specifyProblemText = view.findViewById(R.id.specify_problem_text);
        chinaDirectText = view.findViewById(R.id.china_direct_text);
        digitalServiceText = view.findViewById(R.id.digital_service_text);
        asiaPacificText = view.findViewById(R.id.asia_pacific_text);
        wechatInfoText = view.findViewById(R.id.wechat_qrcode_info_text);
        northAmericaText = view.findViewById(R.id.north_america_text);
        unitedKingdomText = view.findViewById(R.id.united_kingdom_text);
        europeText = view.findViewById(R.id.europe_text);
        latinAmericaText = view.findViewById(R.id.latin_america_text);
        scrollView = view.findViewById(R.id.scrollview_contactus);

        // Contact entries, the language toggle and the back icon all share onClick, which tells
        // them apart by view id; the QR image uses a long click instead.
        scrollView.setScrollViewListener(this);
        naPhone.setOnClickListener(this);
        naEmail.setOnClickListener(this);
        ukPhone.setOnClickListener(this);
        ukEmail.setOnClickListener(this);
        europePhone.setOnClickListener(this);
        europeEmail.setOnClickListener(this);
        latinPhone.setOnClickListener(this);
        latinEmail.setOnClickListener(this);
        asiaPhone.setOnClickListener(this);
        apChinaEmail.setOnClickListener(this);
        languageIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        wechatQrCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (view.getId() == R.id.qr_code_wechat) {
                    // The image is saved only when requestStoragePermission returns true;
                    // otherwise this press saves nothing and the user must long-press again.
                    if (((BaseActivity2) context).requestStoragePermission(TEBApplication.getInstance().getResources().getString(R.string.save_image_write_permmission_text))) {
                        // Saved into the public Downloads directory under a fixed file name, so
                        // each new save targets the same name.
                        AppUtils.saveQrCode(wechatQrCode, "wechat_service_example_weekly.png", Environment.DIRECTORY_DOWNLOADS);
                    }
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        // Language index 0 selects the cn toggle drawable and any other index selects the en
        // drawable; onClick repeats the same choice after a toggle.
        if (BaseActivity2.getLanguageIndex() == 0) {
            languageIcon.setImageResource(R.drawable.toogle_cn_selector);
        } else {
            languageIcon.setImageResource(R.drawable.toogle_en_selector);
        }
    }

    /**
     * Re-reads each label from resources so the texts follow whatever language resources are
     * active at that moment; it runs only after a toggle, so the layout's own texts show at first.
     */
    private void setLabels() {
        languageLabel.setText(getResources().getString(R.string.contactus_title));
        headingText.setText(getResources().getString(R.string.contactus_p1));
        deviceTypeText.setText(getResources().getString(R.string.contactus_l1));
        subscriptionStatusText.setText(getResources().getString(R.string.contactus_l2));
        specifyProblemText.setText(getResources().getString(R.string.contactus_l3));
        digitalServiceText.setText(getResources().getString(R.string.contactus_p2));
        chinaDirectText.setText(getResources().getString(R.string.contactus_china_phone_title));
        asiaPacificText.setText(getResources().getString(R.string.contactus_asia_china_title));
        wechatInfoText.setText(getResources().getString(R.string.wechat_contact_info_text));
        northAmericaText.setText(getResources().getString(R.string.contactus_na_title));
        unitedKingdomText.setText(getResources().getString(R.string.contactus_uk_title));
        europeText.setText(getResources().getString(R.string.contactus_eame_title));
        latinAmericaText.setText(getResources().getString(R.string.contactus_lam_title));
    }

    // ****************************************************
    // Interface Implementations
    // ****************************************************

    @Override
    public void onClick(View v) {
        // Stays empty for the back and language cases, so neither phone nor email intent is
        // started for them.
        String type = "";
        switch (v.getId()) {
            case R.id.languageSetting_iv_back:
                ((BaseActivity) getActivity()).handleBackNavigation();
                break;
            case R.id.languageSetting_iv_language:
                ((BaseActivity) getActivity()).notifyFragmentsVisible(false);
                if (BaseActivity2.getLanguageIndex() == 0) {
                    languageIcon.setImageResource(R.drawable.toogle_cn_selector);
                } else {
                    languageIcon.setImageResource(R.drawable.toogle_en_selector);
                }
                setLabels();
                break;
            case R.id.contactus_tv_na_phone:
            case R.id.contactus_tv_uk_phone:
            case R.id.contactus_tv_eame_phone:
            case R.id.contactus_tv_lam_phone:
            case R.id.contactus_tv_ap_phone:
                type = "phone";
                break;
            case R.id.contactus_tv_na_email:
            case R.id.contactus_tv_uk_email:
            case R.id.contactus_tv_eame_email:
            case R.id.contactus_tv_lam_email:
            case R.id.contactus_tv_ap_china_email:
                type = "email";
                break;
        }
        if (type.equals("phone")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // Uses the displayed text, trimmed, as the number, e.g. " 0123 4567 " becomes
            // "tel:0123 4567"; ACTION_DIAL only pre-fills the dialer and does not place the call.
            intent.setData(Uri.parse("tel:" + ((TextView) v).getText().toString().trim()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (type.equals("email")) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The recipient is the displayed address as shown, without trimming.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                    ((TextView) v).getText().toString()});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback: Example Weekly");
            // The body is built line by line, e.g. "<version label> 4.0.0", "<OS label> 33",
            // "<device label> Maker Model", "<status label> not subscribed"; the version number is
            // a literal, not read from the package.
            String emailBody = getString(R.string.contactus_app_version) + " 4.0.0\n";
            emailBody += getString(R.string.contactus_os) + " " + android.os.Build.VERSION.SDK_INT + "\n";
            emailBody += getString(R.string.contactus_device) + " " + Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n";

            // Falls back to false when the preference has never been written, giving "not
            // subscribed".
            boolean isSubscribed = AppPreferences.getPreferences().getBoolean("user_subscribed", false);
            String subscriptionStatus = (isSubscribed) ? "subscribed" : "not subscribed";
            emailBody += getString(R.string.contactus_subscription_status) + " " + subscriptionStatus;

            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            // The message/rfc822 MIME type steers the chooser toward mail apps.
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contactUsView = inflater.inflate(R.layout.activity_contact_us, container, false);
        bindViews(contactUsView);
        // Page state 1 is the only state in which this fragment shows or hides the audio fragment,
        // here and in the scroll callbacks.
        if (((BaseActivity) getActivity()).getPageState() == 1) {
            ((BaseActivity) getActivity()).showAudioFragment();
        }
        return contactUsView;
    }

    @Override
    public void onScrolled(View who, int left, int top, int oldLeft, int oldTop) {
        // Bring the audio fragment back once the user scrolls again after it was hidden
        if (awaitingScroll && ((BaseActivity) getActivity()).getPageState() == 1) {
            ((BaseActivity) getActivity()).showAudioFragment();
            // Disarmed so the show call happens once per bottom-reach, not on every later scroll
            // event.
            awaitingScroll = false;
        }
    }

    @Override
    public void onScrollSettled(int direction) {

    }

    @Override
    public void onBottomReached() {
        // At the bottom the audio fragment is hidden and awaitingScroll is armed, so the next
        // scroll restores it.
        if (((BaseActivity) getActivity()).getPageState() == 1) {
            awaitingScroll = true;
            ((BaseActivity) getActivity()).hideAudioFragment();
        }

    }


    // ****************************************************
    // Custom Listener Implementations
    // ****************************************************

    @Override
    public void onItemHighlight(View v) {

    }

    @Override
    public void onItemSelected(View v) {

    }
}
