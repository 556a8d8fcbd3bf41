/*
 * Names a set of app stores and binds each constant to one fixed address string, which getUrl
 * hands back unchanged. 11 of the 24 constants are bound to an empty string, so callers get ""
 * rather than null for those. The GOOGLE_PLAY string uses the market: scheme, while every other
 * non-empty string starts with http or https.
 */
package app.model;

public enum AppStore {
    TEGBR(""),
    GOOGLE_PLAY("market://details?id=com.example.newsreader"),
    CHINA_BUILD(""),
    BAIDU("https://shouji.baidu.com/software/APP_ID.html"),
    HIMMARKET(""),
    MOBILE_ASSISTANT_91(""),
    TENCENT("http://sj.qq.com/myapp/detail.htm?apkName=com.example.newsreader"),
    MOBILE_ASSISTANT_360("http://zhushou.360.cn/detail/index/soft_id/APP_ID"),
    ANZHI("http://www.anzhi.com/pkg/APP_ID_com.example.newsreader.html"),
    APPCHINA("http://www.appchina.com/app/com.example.newsreader"),
    MIUI("http://app.mi.com/details?id=com.example.newsreader"),
    CHINA_UNICOM(""),
    SOGOU("http://zhushou.sogou.com/apps/detail/APP_ID.html"),
    LENEVO(""),
    MEIZU("http://app.meizu.com/apps/public/detail?package_name=com.example.newsreader"),
    VIVO(""),
    OPPO(""),
    ANZHUO_APK("http://www.anzhuoapk.com/apps-37-1/APP_ID/"),
    APP_STORE_163(""),
    MUMAYI(""),
    EOE_MARKET("http://www.eoemarket.com/soft/APP_ID.html"),
    TAOBAO("http://www.25pp.com/android/detail_APP_ID/"),
    SOCIALMEDIA(""),
    HUAWEI("http://app.hicloud.com/app/APP_ID");;

    /**
     * Only the constructor sets this and there is no setter, so each constant's string stays the
     * same for the life of the process.
     */
    private String url;

    AppStore(String url){
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }
}
