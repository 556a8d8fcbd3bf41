/*
 * Shows the heading text for a related-articles section. The constructor inflates the layout and
 * applies the language-dependent typeface through refresh. Callers then set the text and colour
 * with setTagText and setTopTextColor. Call refresh again after the language changes.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseActivity2;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;

public class RelatedArticlesHeaderView extends RelativeLayout {
    private Context context;

    private TextView topText;

    public RelatedArticlesHeaderView(Context context) {
        super(context);
        this.context = context;
        initViews();
        refresh();
    }

    private void initViews() {
        // Passing this as the parent attaches the layout here, so findViewById below can reach
        // ratt_top_text.
        View rootView = inflate(context, R.layout.related_articles_top_text, this);
        rootView.isInEditMode();
        topText = (TextView) findViewById(R.id.ratt_top_text);
    }

    private void applyTypeface() {
        topText.setTypeface(BaseActivity2.isEnglish() ?
                TEBApplication.getInstance().getEconSansRegularSecondary() :
                TEBApplication.getInstance().getEconSansRegular());
    }

    public void refresh() {
        applyTypeface();
    }

    public void setTagText(String tag) {
        topText.setText(tag);
    }

    public void setTopTextColor(int color) {
        topText.setTextColor(color);
    }
}
