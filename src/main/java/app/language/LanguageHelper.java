package app.language;

import app.base.BaseActivity2;

/**
 * The reading language the user chose: 0 English, 1 Simplified Chinese, 2 Traditional Chinese.
 */
public final class LanguageHelper {

    private LanguageHelper() {
    }

    public static int getCurrentLanguage() {
        return BaseActivity2.getLanguageIndex();
    }
}
