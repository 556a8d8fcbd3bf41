/*
 * Walks the settings screen reached from the TOC header: each row's destination, logout, the
 * language and font choice, the contact intents, the about screen's QR save, and restoring a
 * purchase. Every test opens a fresh MainScreen and taps through click, which idles after each tap
 * so the fragment transaction has run. The outcome is then read from the top fragment,
 * preferences, started intents, toasts or files.
 */
package app.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import app.dialogs.LoginFragment;
import app.dialogs.SubscribeFragment;
import com.priraro.hummingbird.StartHost;

/** Settings from the TOC header, its rows, the language and font screen, contact and about. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartHost.JobHost.class)
public class SettingsFragmentTest {
    private MainScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = MainScreen.open();
    }

    @After
    public void tearDown() {
        screen.close();
    }

    private SettingsFragment openSettings() throws Exception {
        screen.toc().openSettings();
        // The cast holds because top() idles first, so the settings transaction has committed to
        // the main container.
        return (SettingsFragment) screen.top();
    }

    private void click(Fragment fragment, int id) throws Exception {
        fragment.getView().findViewById(id).performClick();
        MainScreen.idle();
    }

    @Test
    public void restoreWithoutAStoreSaysNoPurchaseWasFound() throws Exception {
        // The paywall sets billing up, as the first launch's subscription prompt does.
        SubscribeFragment paywall = screen.openPaywallFromSettings();
        // The paywall lives in settings' child manager, so after dismissing it, top() again
        // returns settings and its restore row.
        paywall.dismiss();
        click(screen.top(), R.id.settings_rl_restore_subscription_layout);
        // With no purchase on record, the restore ends in the not-purchased toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.restoring_subscription_mesage_product_not_purchased),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachSettingsRowOpensItsScreen() throws Exception {
        SettingsFragment settings = openSettings();
        // A LinkedHashMap keeps insertion order, so the rows are always tapped in the same
        // sequence from the same settings screen.
        Map<Integer, Class<?>> rows = new LinkedHashMap<>();
        rows.put(R.id.settings_rl_faq, WebPageFragment.class);
        rows.put(R.id.settings_rl_terms, WebPageFragment.class);
        rows.put(R.id.settings_rl_contact, ContactUsFragment.class);
        rows.put(R.id.settings_rl_about, AboutFragment.class);
        rows.put(R.id.settings_rl_fontChinese, LanguageSettingFragment.class);
        rows.put(R.id.settings_rl_audio_delete_layout, AudioDeleteSettingsFragment.class);
        rows.put(R.id.settings_rl_myarticles, MyArticlesParentFragment.class);
        rows.put(R.id.settings_rl_myhighlights, MyHighlightsFragment.class);
        for (Map.Entry<Integer, Class<?>> row : rows.entrySet()) {
            click(settings, row.getKey());
            assertEquals(row.getValue(), screen.top().getClass());
            screen.back();
            // Each back must return to the very same SettingsFragment instance before the next row
            // is tapped.
            assertEquals(settings, screen.top());
        }

        click(settings, R.id.settings_rl_playstore);
        // The store row starts an external activity. Its intent is read from the shadow
        // application and must be a VIEW of a market: URI.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());

        click(settings, R.id.settings_rl_subscription);
        // The subscription prompt is a child of settings, not of the main container. It is
        // therefore searched for from settings' child fragment manager, and it is dismissed before
        // login is tapped.
        assertNotNull(MainScreen.find(settings.getChildFragmentManager(), SubscribeFragment.class));
        ((SubscribeFragment) MainScreen.find(settings.getChildFragmentManager(), SubscribeFragment.class)).dismiss();

        click(settings, R.id.login_button);
        // The login dialog is found by its LoginDialog tag in the same child manager.
        assertTrue(settings.getChildFragmentManager().findFragmentByTag("LoginDialog") instanceof LoginFragment);
    }

    @Test
    public void logoutClearsTheSessionAndHidesTheRow() throws Exception {
        // This is set before settings opens, so the screen starts signed in with logout visible.
        AppPreferences.getPreferences().edit().putBoolean("user_logged", true).commit();
        SettingsFragment settings = openSettings();
        View logout = settings.getView().findViewById(R.id.settings_tv_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());

        logout.performClick();
        MainScreen.idle();

        assertFalse(AppPreferences.getPreferences().getBoolean("user_logged", false));
        // Logout both clears the flag and swaps the logout row for the login button on the same
        // view.
        assertEquals(View.GONE, logout.getVisibility());
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void languageAndFontChosenInSettingsAreSavedOnBack() throws Exception {
        click(openSettings(), R.id.settings_rl_fontChinese);
        LanguageSettingFragment language = (LanguageSettingFragment) screen.top();

        click(language, R.id.languageSetting_rl_simplified);
        click(language, R.id.languageSetting_rl_large);
        // The choices are checked only after back is tapped. The expected values are 1 for the
        // Chinese type key and LARGE_FONT_SIZE for the font size.
        click(language, R.id.languageSetting_iv_back);

        assertEquals(1, AppPreferences.getPreferences().getInt(AppPreferences.chineseTypeKey, 0));
        assertEquals(TEBApplication.LARGE_FONT_SIZE, AppPreferences.getPreferences().getInt(AppPreferences.fontSizeKey, 0));
        assertTrue(screen.top() instanceof SettingsFragment);
    }

    @Test
    public void contactMailsWithDeviceInfoAndAboutSavesTheQrCode() throws Exception {
        SettingsFragment settings = openSettings();
        click(settings, R.id.settings_rl_contact);
        Fragment contact = screen.top();

        click(contact, R.id.contactus_tv_uk_email);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The mail intent is wrapped in a chooser, so the send intent is taken from its
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String address = ((android.widget.TextView) contact.getView().findViewById(R.id.contactus_tv_uk_email)).getText().toString();
        assertEquals(address, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // No subscription is set in this test, so the body is expected to end with not subscribed.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("not subscribed"));

        click(contact, R.id.contactus_tv_uk_phone);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());

        screen.back();
        click(settings, R.id.settings_rl_about);
        ImageView qr = screen.top().getView().findViewById(R.id.aboutActivity_iv_wechatqrcode);
        // The QR code art of the service account.
        qr.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Mounted external storage is set before the long press so that the save can write to
        // Downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The long press must report itself handled and write the image into the public Downloads
        // directory.
        assertTrue(qr.performLongClick());

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // Downloads must then hold exactly one file, a .png.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
    }
}
