/*
 * Static helpers shared across the app for dates, JSON, preferences, URL building, toasts,
 * sharing, files and hashing. Most helpers stand alone and read the application singleton from
 * TEBApplication.getInstance() instead of taking a Context. State lives in the preference stores
 * behind AppPreferences: the save methods write JSON arrays there, and buildSubscriptionUrl,
 * buildSubscriptionQuery, fillQueryTemplate, getSubscriptionStatus and buildContentUrl read flags
 * and IDs back from it. Several helpers log or swallow errors and return null, an empty value or
 * the current time, so callers must check results.
 */
package com.priraro.hummingbird.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;

import app.base.BaseActivity2;
import app.model.Article;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AppUtils {
    /**
     * Computed once, when the class is first loaded, from the application's internal files
     * directory, so the application instance must already exist before any AppUtils member is
     * touched.
     */
    public static final String filesDir = "" + TEBApplication.getInstance().getFilesDir();

    /**
     * Calendar.add clamps the day of month, so the 31st plus three months lands on the 30th when
     * the target month is shorter; the result stays in epoch milliseconds.
     */
    public static long addThreeMonths(long date) {
        Calendar newDate = Calendar.getInstance();
        newDate.setTimeInMillis(date);
        newDate.add(Calendar.MONTH, 3);
        return newDate.getTimeInMillis();
    }

    /**
     * A leap-day input lands on the 28th of February of the next year, because Calendar.add clamps
     * the day.
     */
    public static long addOneYear(long date) {
        Calendar newDate = Calendar.getInstance();
        newDate.setTimeInMillis(date);
        newDate.add(Calendar.YEAR, 1);
        return newDate.getTimeInMillis();
    }

    /**
     * Returns the package name as reported back by the package manager for this app, or null if
     * the lookup throws NameNotFoundException.
     */
    public static String getPackageName2() {
        try {
            return TEBApplication.getInstance().getPackageManager().getPackageInfo(TEBApplication.getInstance().getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e("Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Joins entries in the map's own iteration order, adding "&" after every entry but the last;
     * keys and values are not URL-encoded. For {a=1, b=2} the result is "a=1&b=2"; an empty map
     * gives "".
     */
    public static String toQueryString(Map<String, String> params) {
        String queryString = "";
        Set keys = params.entrySet();
        int count = 0;
        for (Object key : keys) {
            Map.Entry pair = (Map.Entry) key;
            if (count < params.size() - 1 && params.size() > 1) {
                queryString = queryString + pair.getKey() + "=" + pair.getValue() + "&";
            } else {
                queryString = queryString + pair.getKey() + "=" + pair.getValue();
            }
            count++;
        }
        return queryString;
    }

    /**
     * Each map entry becomes one form field; the builder is returned unbuilt so the caller can add
     * more fields before calling build().
     */
    public static FormBody.Builder buildFormBody(Map<String, String> params) {
        FormBody.Builder formBody = new FormBody.Builder();
        Set keys = params.entrySet();
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> e = (Map.Entry<String, String>) iterator.next();
            formBody.add(e.getKey(), e.getValue());
        }

        return formBody;
    }

    /**
     * Matches are case-insensitive; a null key gives the transparent black colour, and any other
     * unmatched key falls through to the editorial colour. The result is a colour resource ID, not
     * a colour value.
     */
    public static int getCategoryColor(String coverImageKey) {
        if (coverImageKey != null) {
            if (coverImageKey.equalsIgnoreCase("business")) {
                return R.color.business_colour;
            } else if (coverImageKey.equalsIgnoreCase("finance")
                    || coverImageKey.equalsIgnoreCase("finance")) {
                return R.color.finance_colour;
            } else if (coverImageKey.equalsIgnoreCase("technology")) {
                return R.color.technology_colour;
            } else {
                return R.color.editorial_colour;
            }
        } else {
            return R.color.eco_toc_black_transparent;
        }
    }

    /**
     * Reads 1 KB at a time until read() returns -1 and decodes the bytes with the platform default
     * charset; the stream is left open for the caller to close.
     */
    public static String readStreamToString(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) != -1) {
            byteArrayOutputStream.write(buf, 0, len);
        }
        return byteArrayOutputStream.toString();
    }

    public static void hideKeyboard(Activity context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = context.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(context);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String formatIsoDateTime(Calendar date) {
        // Formats in the device's default time zone and locale; the trailing Z is written as a
        // literal character.
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        return isoDateFormat.format(date.getTime());
    }

    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
        Matcher mat = pattern.matcher(email);
        return mat.find();
    }

    /**
     * Walks every installed package and compares names exactly; a NameNotFoundException from the
     * per-package lookup ends the search and returns false.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager pm) {
        try {
            List<PackageInfo> packInfos = pm.getInstalledPackages(0);
            Iterator<PackageInfo> ito = packInfos.iterator();
            while (ito.hasNext()) {
                PackageInfo kk = ito.next();
                PackageInfo info = pm.getPackageInfo(kk.packageName, PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);

                if (info != null || info.providers != null) {
                    String ll = kk.packageName;
                    if (ll.equals(packagename)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * Only the length is checked: six or more characters of any kind are accepted, and a null
     * password throws.
     */
    public static boolean isValidPassword(String password) {
        return password.length() >= 6;
    }

    /**
     * Integer division truncates, so 1999 ms gives "1".
     */
    public static String millisToSecondsString(long millis) {
        return "" + (int) (millis / 1000);
    }

    /**
     * Despite the parameter name the input is treated as milliseconds. For 3725000: hours = 1,
     * remainder 125000 gives minutes = 2 and seconds = 5, so the result is "1:2:05". Minutes are
     * never zero-padded, and the hour part is omitted when zero, so 65000 gives "1:05".
     */
    public static String formatDuration(long totalSeconds) {
        int hours = (int) (totalSeconds / 3600000);
        int minutes = (int) (totalSeconds % 3600000) / 60000;
        int seconds = (int) ((totalSeconds % 3600000) % 60000 / 1000);
        String timeString = "";
        if (hours > 0) {
            timeString = hours + ":";
        }
        timeString += minutes + ":";
        if (seconds < 10) {
            timeString += "0" + seconds;
        } else {
            timeString += "" + seconds;
        }
        return timeString;
    }

    /**
     * First targets the fixed payment app package; if no activity in it resolves the URI, it falls
     * back to any app that can view it. Both intents need FLAG_ACTIVITY_NEW_TASK because the
     * context may not be an activity.
     */
    public static void openAlipayUrl(String url, Context context) {

        try {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setPackage("com.eg.android.AlipayGphone");
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(it, 0);
            if (list.size() > 0) {
                context.startActivity(it);
            } else {
                it = new Intent(Intent.ACTION_VIEW, uri);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
            }
        } catch (Exception e) {
            // The inner catch only runs if printing the trace itself fails; otherwise a launch
            // failure is printed and execution still goes on to store the preferences below.
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                Timber.e("runAlipayApplication: " + e1.getMessage());
                return;
            }
        }
        // Stores three values from the calling screen for later use; if the context is not a
        // BaseActivity2, the cast throws and the error is only logged.
        try {
            AppPreferences.getPreferences().edit().putString("SubscriptionType", ((BaseActivity2) context).getServerName()).apply();
            AppPreferences.getPreferences().edit().putString("SubscriptionPrice", ((BaseActivity2) context).getCacheKey()).apply();
            AppPreferences.getPreferences().edit().putString("SubscriptionCurrency", ((BaseActivity2) context).getProductSku()).apply();
        } catch (Exception e) {
            Timber.e("runAlipayApplication: " + e.getMessage());
        }
    }

    /**
     * The image view must hold a BitmapDrawable, or the cast throws. The bitmap is written as PNG
     * into the named public external-storage directory, and nothing is written when external
     * storage is not mounted.
     */
    public static void saveQrCode(ImageView imageView, String fileName, String directory) {
        Bitmap Qrcode = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        File file = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File qrFile = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(qrFile);
                Qrcode.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                // file is set only after the write, flush and close all succeed, so the toast
                // below reports success only in that case.
                file = qrFile;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing again after a successful close has no further effect; this path matters
                // when compress or flush threw before the first close.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // Success shows a long toast and failure a short one, because showToast uses the short
        // duration for errors.
        if ((file != null) && (!TextUtils.isEmpty(file.getPath()))) {
            showToast(TEBApplication.getInstance().getResources().getString(R.string.save_qr_code_text), false);
        } else {
            showToast(TEBApplication.getInstance().getResources().getString(R.string.error_message_failure), true);
        }
    }

    /**
     * With objectToString true a decimal price becomes an integer count of hundredths, truncating
     * the rest: "12.34" gives "1234" and "12.345" gives "1234". With false the value is divided by
     * 100: "1234" gives "12.34". Both build types take the same path, and a non-numeric price
     * throws NumberFormatException.
     */
    public static String formatPrice(boolean objectToString, String price) {
        if (objectToString) {
            String money;

            money = TEBApplication.getInstance().getResources().getString(R.string.BUILD_TYPE).equals("debug") ? "" + BigDecimal.valueOf(Double.parseDouble(price)).movePointRight(2).intValue() : "" + BigDecimal.valueOf(Double.parseDouble(price)).movePointRight(2).intValue();
            return new String(money);
        } else {
            String money;

            money = (TEBApplication.getInstance().getResources().getString(R.string.BUILD_TYPE).equals("debug") ? Double.parseDouble(price) : (Double.parseDouble(price))) / 100.0 + "";

            return new String(money);
        }
    }

    public static void showErrorToast() {
        AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.error_message_failure), true);
    }

    /**
     * Error toasts use the short duration and all others the long one; the application context is
     * used so no activity is needed.
     */
    public static void showToast(String text, boolean error) {
        if (error) {
            Toast.makeText(TEBApplication.getInstance().getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(TEBApplication.getInstance().getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On any parse failure the exception is ignored and the returned Calendar holds the current
     * time, so callers cannot tell a bad string from "now". The parsed time is read in the default
     * time zone because Z is a literal.
     */
    public static Calendar parseIsoDate(String dateString) {
        Calendar date = Calendar.getInstance();
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        try {
            date.setTime(isoDateFormat.parse(dateString));
        } catch (Exception ignored) {
        }

        return date;
    }

    /**
     * Returns null for malformed JSON instead of throwing.
     */
    public static JSONObject parseJsonObject(String json) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException ignored) {
        }

        return jsonObject;
    }

    /**
     * Every value must be a JSON string; a number, boolean or nested object makes the cast throw
     * ClassCastException rather than JSONException.
     */
    public static Map<String, String> jsonToMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();

        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String name = (String) json.get(key);
            map.put(key, name);
        }

        return map;
    }

    /**
     * applyDimension multiplies by the display density and the cast truncates, so 3 dp at density
     * 1.5 gives 4 px.
     */
    public static int dpToPx(int dp, DisplayMetrics displayMetrics) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Stored as one JSON array string under "bookmarks"; parseJsonStringArray turns such a string
     * back into a list.
     */
    public static void saveBookmarks(ArrayList<String> bookmarks) {
        JSONArray json = new JSONArray(bookmarks);
        AppPreferences.getService().putString("bookmarks", json.toString());
    }

    /**
     * The query is always product_type, then region, then either campaign or store, then an
     * optional voucher_code. For the Google Play flavor, network country "hk", no campaign and no
     * voucher, the base gets "?product_type=google-play&region=hk&store=" plus the channel ID.
     */
    public static String buildSubscriptionUrl(String url) {
        String countryCode = TEBApplication.getInstance().getNetworkCountry().toLowerCase();
        url = url + "?";

        if (TEBApplication.getInstance().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.GOOGLE_PLAY_FLAVOR)) {
            url = url + "product_type=" + "google-play" + "&";
        } else {
            url = url + "product_type=" + "alipay" + "&";
        }

        // Only five country codes get their own region; every other code, including an empty one,
        // maps to "row".
        if (countryCode.equals("cn")) {
            url = url + "region=cn";
        } else if (countryCode.equals("hk")) {
            url = url + "region=hk";
        } else if (countryCode.equals("my")) {
            url = url + "region=my";
        } else if (countryCode.equals("sg")) {
            url = url + "region=sg";
        } else if (countryCode.equals("tw")) {
            url = url + "region=tw";
        } else {
            url = url + "region=row";
        }
        // A stored but empty campaign ID counts as absent, so the store channel is sent instead.
        if (AppPreferences.getService().contains("campaign_id") && !AppPreferences.getService().getString("campaign_id").equals("")) {
            url = url + "&campaign=" + AppPreferences.getService().getString("campaign_id");
        } else {
            url = url + "&store=" + TEBApplication.getInstance().getTdChannelId();
        }

        if (AppPreferences.getService().contains("SUBSCRIPTION_VOUCHER_ID")) {
            url = url + "&voucher_code=" + AppPreferences.getService().getString("SUBSCRIPTION_VOUCHER_ID");
        }

        return url;
    }

    /**
     * Same storage scheme as saveBookmarks, under the key "likes".
     */
    public static void saveLikes(ArrayList<String> likes) {
        JSONArray json = new JSONArray(likes);
        AppPreferences.getService().putString("likes", json.toString());
    }

    /**
     * Each byte becomes two lowercase hex characters, high nibble first; masking with 0xFF stops
     * negative bytes from sign-extending, so byte -1 gives "ff".
     */
    private static String toHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Same scheme as saveBookmarks, under the key "unbookmarks".
     */
    public static void saveUnbookmarks(ArrayList<String> unlikes) {
        JSONArray json = new JSONArray(unlikes);
        AppPreferences.getService().putString("unbookmarks", json.toString());
    }

    /**
     * Looks for the package among apps that accept a plain-text ACTION_SEND; the package name
     * comparison ignores case.
     */
    public static boolean hasShareTarget(final String target) {
        final Intent prototype = new Intent(Intent.ACTION_SEND);
        prototype.setType("text/plain");
        // get list of all the apps that can handle this type of an intent
        final List<ResolveInfo> matches = TEBApplication.getInstance().getPackageManager().queryIntentActivities(prototype, 0);
        for (final ResolveInfo resolveInfo : matches) {
            // check if there's a target app in the list of apps that can handle the intent
            if (resolveInfo.activityInfo.packageName.equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scheme as saveBookmarks, under the key "unlikes".
     */
    public static void saveUnlikes(ArrayList<String> unlikes) {
        JSONArray json = new JSONArray(unlikes);
        AppPreferences.getService().putString("unlikes", json.toString());
    }

    /**
     * Builds a yyyyMMdd key: Calendar months start at 0, hence the + 1. For month field 2 and day
     * 7 the key ends in "0307"; with day false it ends in "0301".
     */
    public static String formatDateKey(Calendar calendar, boolean day) {
        int month = calendar.get(Calendar.MONTH) + 1;
        String sDay = "01";
        if (day) {
            sDay = "" + calendar.get(Calendar.DAY_OF_MONTH);
            if (sDay.length() == 1) {
                sDay = "0" + sDay;
            }
        }

        String sMonth;
        if (month < 10) {
            sMonth = "0" + month;
        } else {
            sMonth = "" + month;
        }

        return calendar.get(Calendar.YEAR) + sMonth + sDay;
    }

    /**
     * Expects HTTP header dates such as "Sun, 06 Nov 1994 08:49:37 GMT"; English locale keeps day
     * and month names parseable on any device. Returns null when parsing fails.
     */
    public static Date parseHttpDate(String httpDate) {
        Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zz", Locale.ENGLISH);

        try {
            date = dateFormat.parse(httpDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Unlike parseIsoDate this pattern reads a real time-zone offset and uses the device locale;
     * on failure the current time is returned.
     */
    public static Calendar parseDateTime(String dateString) {
        Calendar date = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
        try {
            date.setTime(dateFormat.parse(dateString));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Returns an explicit intent aimed at the first matching text/plain share activity of the
     * package, or null if none is installed; callers still need to add the text extra.
     */
    public static Intent createShareIntent(String target) {
        final Intent prototype = new Intent(Intent.ACTION_SEND);
        prototype.setType("text/plain");
        // get list of all the apps that can handle this type of an intent
        final List<ResolveInfo> matches = TEBApplication.getInstance().getPackageManager().queryIntentActivities(prototype, 0);
        for (final ResolveInfo resolveInfo : matches) {
            // check if there's a target app in the list of apps that can handle the intent
            if (resolveInfo.activityInfo.packageName.equalsIgnoreCase(target)) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                // hardcode the particular activity ("full.package.name/activity.name") that expects an intent of a text/plain type
                shareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                return shareIntent;
            }
        }
        return null;
    }


    public static String getCurrentYear() {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }

    /**
     * Formats in the device's default time zone, so the same instant can give different dates on
     * different devices.
     */
    public static String formatMillisAsDate(long millis) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        return formatCalendarAsDate(date);
    }

    public static String formatCalendarAsDate(Calendar calendar) {
        String dateFormat = "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        return format.format(calendar.getTime());
    }

    /**
     * Children are deleted before their directory because a non-empty directory cannot be removed;
     * an empty directory, or one whose listing returns null, is deleted directly.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            boolean success = true;

            if (children != null && children.length > 0) {
                // stops deleting further children after the first failure
                for (File child : children) {
                    // Because && short-circuits, once one child fails the rest are not even
                    // visited, and the directory itself is kept.
                    success = success && deleteRecursively(child);
                }

                success = success && fileOrDirectory.delete();
            } else {
                success = fileOrDirectory.delete();
            }

            return success;
        } else {
            return fileOrDirectory.delete();
        }
    }

    /**
     * Uses form encoding, so spaces become "+" rather than "%20": "a b&c" gives "a+b%26c".
     */
    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            ignored.printStackTrace();
            return "";
        }
    }

    /**
     * Returns null for null or empty input. API 24 and above need the flags overload; older
     * versions only have the single-argument form.
     */
    public static Spanned htmlToSpanned(String htmlString) {
        if (TextUtils.isEmpty(htmlString)) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlString);
        }
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters; DigestUtils hashes the string's UTF-8
     * bytes.
     */
    public static String md5Hex(String text) {
        return new String(Hex.encodeHex(DigestUtils.md5(text)));
    }

    /**
     * The value's bytes are taken with the platform default charset; the 20-byte HMAC-SHA1 result
     * is returned as 40 lowercase hex characters via toHex.
     */
    public static String hmacSha1(String value)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException {
        String type = "HmacSHA1";
        String key = "YOUR_HMAC_KEY";
        SecretKeySpec sk = new SecretKeySpec(key.getBytes(), type);
        Mac mac = Mac.getInstance(type);
        mac.init(sk);
        byte[] result = mac.doFinal(value.getBytes());
        return toHex(result);
    }

    /**
     * Each keyword is replaced everywhere it appears, including inside text already inserted, so
     * the order of these calls matters. Commas and braces are then stripped, so "{date,access}"
     * becomes "date=current&access=...&".
     */
    public static String fillQueryTemplate(String queryTemplate, boolean isCn) {
        String query = queryTemplate.replace("date", "date=" + "current" + "&");
        query = query.replace("access", "access=" + (AppPreferences.getPreferences().getBoolean("user_subscribed", false) ? TEBApplication.ACCESS_SUBSCRIBED : TEBApplication.ACCESS_UNSUBSCRIBED) + "&");
        query = query.replace("product", "product=" + "gbr" + "&");
        query = query.replace("form-factor", "form-factor=" + (TEBApplication.getInstance().isTablet() ? "tablet" : "phone") + "&");
        query = query.replace("os", "os=android");
        query = query.replace(",", "");
        query = query.replace("{", "");
        query = query.replace("}", "");

        // The region is "cn" when requested or when the network country is empty; otherwise it is
        // the lowercase network country.
        if (isCn) {
            query = query.replace("region", "region=" + "cn" + "&");
        } else {
            if (TextUtils.isEmpty(TEBApplication.getInstance().getNetworkCountry().toLowerCase())) {
                query = query.replace("region", "region=" + "cn" + "&");
            } else {
                query = query.replace("region", "region=" + TEBApplication.getInstance().getNetworkCountry().toLowerCase() + "&");
            }
        }

        return query;
    }

    /**
     * Merges the URI's query parameters with the remote config; config entries go in last, so they
     * override a URI parameter with the same name. If the config is missing or cannot be
     * converted, only the URI parameters are returned.
     */
    public static Map<String, String> getUriParameters(Uri uri) {
        JSONObject config = TEBApplication.getInstance().getRemoteConfig();
        Map<String, String> params = new HashMap<>();

        Map<String, String> source = null;
        if (config != null) {
            try {
                source = jsonToMap(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Set<String> queryParameterNames = uri.getQueryParameterNames();
        Map<String, String> parameter = new HashMap<>();

        for (String name : queryParameterNames) {
            Timber.i("QueryParameter name : " + name + " QueryParameter value : " + uri.getQueryParameter(name) + "\n");
            parameter.put(name, uri.getQueryParameter(name));
        }

        params.putAll(parameter);

        if (source != null) {
            params.putAll(source);
        }

        return params;
    }

    /**
     * The stored value is a JSON object of topic to ARN. Topics in the list are removed from this
     * parsed copy, and whatever remains is sent as ARNs to unsubscribe. Stored {a:A1, b:B1} with
     * topics [a] gives "subscriptionTopics[]=a&topicUnsubscriptionArns[]=B1". Removal only changes
     * the parsed copy, not the stored preference.
     */
    public static String buildSubscriptionQuery(ArrayList<String> topics) {
        JSONObject obj = null;
        if (AppPreferences.getPreferences().contains("subscriptionArn")) {
            try {
                obj = new JSONObject(AppPreferences.getPreferences().getString("subscriptionArn", null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String topicsSending = "";
        int count = 0;
        for (String topic : topics) {
            count++;
            if (obj != null && obj.has(topic)) {
                obj.remove(topic);
            }
            if (count < topics.size()) {
                topicsSending += "subscriptionTopics[]=" + topic + "&";
            } else {
                topicsSending += "subscriptionTopics[]=" + topic;
            }
        }

        String unsubscribe = "";
        if (obj != null && obj.keys().hasNext()) {
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value;
                try {
                    value = obj.getString(key);
                    if (iterator.hasNext()) {
                        unsubscribe += "topicUnsubscriptionArns[]=" + value + "&";
                    } else {
                        unsubscribe += "topicUnsubscriptionArns[]=" + value;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // When the topic list is empty this leaves a leading "&" before the unsubscribe part.
            topicsSending += "&" + unsubscribe;
        }
        Timber.i("String Araay is::::" + topicsSending);

        return topicsSending;
    }

    /**
     * The path is base/section/folder for language index 0, with a zh-CN or zh-TW segment for 1 or
     * 2; any other index leaves only the base and a trailing slash.
     */
    public static String buildContentUrl(Article article, String token) {
        int index = BaseActivity2.getLanguageIndex();

        String url = AppPreferences.getPreferences().getString(AppPreferences.shareArticleBaseUrlKey, "") + "/";

        switch (index) {
            case 0:
                url = url + article.getSectionId() + "/" + article.getFolder();
                break;
            case 1:
                url = url + "zh-CN" + "/" + article.getSectionId() + "/" + article.getFolder();
                break;
            case 2:
                url = url + "zh-TW" + "/" + article.getSectionId() + "/" + article.getFolder();
                break;
        }

        if (token != null) {
            url += "?token=" + token;
        }

        return url;
    }

    /**
     * Falls back to 15 days both when the key is absent and as the default of getInt.
     */
    public static String getAudioDeleteDays() {
        if (AppPreferences.getPreferences().contains("AudioDelete")) {
            return String.valueOf(AppPreferences.getPreferences().getInt("AudioDelete", 15));
        }

        return "15";
    }

    /**
     * Any language index other than 0 or 1 maps to zh_TW; with keepCase false the code is
     * lowercased, for example "en_gb".
     */
    public static String getLocaleCode(boolean keepCase) {
        String localCode = null;
        if (BaseActivity2.getLanguageIndex() == 0) {
            localCode = "en_GB";
            if (!keepCase) {
                localCode = localCode.toLowerCase();
            }
        } else if (BaseActivity2.getLanguageIndex() == 1) {
            localCode = "zh_CN";
            if (!keepCase) {
                localCode = localCode.toLowerCase();
            }
        } else {
            localCode = "zh_TW";
            if (!keepCase) {
                localCode = localCode.toLowerCase();
            }
        }

        return localCode;
    }

    /**
     * A subscribed user with the special stored status gets that status; otherwise lite mode picks
     * "paid" or "free", and full mode picks "sub" or "anonymous".
     */
    public static synchronized String getSubscriptionStatus(boolean isLiteMode) {
        if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
            if ((AppPreferences.getService().contains("SUBSCRIPTION_STATUS") && AppPreferences.getService().getString("SUBSCRIPTION_STATUS").equals(TEBApplication.SPECIAL_SUBSCRIPTION_STATUS))) {
                return TEBApplication.SPECIAL_SUBSCRIPTION_STATUS;
            }
            if (isLiteMode) {
                return "paid";
            }
            return "sub";
        } else {
            if (isLiteMode) {
                return "free";
            }
            return "anonymous";
        }
    }

    /**
     * The timestamp is in seconds and is scaled to milliseconds before formatting.
     */
    public static String formatUnixDate(long timestamp) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timestamp * 1000);
        return formatCalendarAsDate(date);
    }

    /**
     * hasVideo is checked only when the section id is non-null, and it beats every section match.
     */
    public static int getPlaceholderDrawable(Article article) {
        // Without a section ID the fallback icon is used even for articles that have video.
        if (article.getSectionId() != null) {
            if (article.hasVideo()) {
                return R.drawable.video_place_holder;
            } else if (article.getSectionId().equalsIgnoreCase("business")) {
                return R.drawable.gbr_default_business;
            } else if (article.getSectionId().equalsIgnoreCase("finance") || article.getSectionId().equalsIgnoreCase("finance")) {
                return R.drawable.gbr_default_finance;
            } else if (article.getSectionId().equalsIgnoreCase("technology")) {
                return R.drawable.gbr_default_technology;
            } else {
                return R.drawable.ic_assets_fallback_icon_lm;
            }
        } else {
            return R.drawable.ic_assets_fallback_icon_lm;
        }
    }

    /**
     * Wraps the text in a single-key object {"message": ...}; a JSONException is logged and gives
     * null.
     */
    public static JSONObject jsonMessage(String message) {
        try {
            return new JSONObject().put("message", message);
        } catch (JSONException e) {
            Timber.e("Get Json Message error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Null or empty input, or input that fails to parse, gives an empty list, so callers never
     * receive null.
     */
    public static ArrayList<String> parseJsonStringArray(String json) {
        ArrayList<String> list = new ArrayList<>();

        try {
            if (!TextUtils.isEmpty(json)) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            }
        } catch (JSONException e) {
            Timber.e(e.getMessage());
        }

        return list;
    }

    /**
     * Types 0 to 2 have their own colours; any other value, including negatives, gets the last
     * colour.
     */
    public static String getHexColor(int type) {
        String hex = "";
        if (type == 0) {
            hex = "#DE1B1B";
        } else if (type == 1) {
            hex = "#01526D";
        } else if (type == 2) {
            hex = "#448ECC";
        } else {
            hex = "#20B8D1";
        }

        return hex;
    }

    /**
     * Types outside 0 to 3 return an empty string.
     */
    public static String getSectionName(int type) {
        String sectionName = "";

        switch (type) {
            case 0:
                sectionName = "Latest";
                break;
            case 1:
                sectionName = "Business";
                break;
            case 2:
                sectionName = "Finance";
                break;
            case 3:
                sectionName = "Technology";
        }

        return sectionName;
    }
}
