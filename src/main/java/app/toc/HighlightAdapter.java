/*
 * Lists saved highlights in a RecyclerView. Binding a row loads the highlight's article from
 * ContentStore by article id. It then shows that article's title or titles for the highlight's
 * language, the highlight date, the highlighted text and a color swatch. Tapping a row passes the
 * loaded article and the highlight's language to the HighlightActionListener. Only one view type
 * exists, so onCreateViewHolder always builds a HighlightViewHolder.
 */
package app.toc;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppUtils;
import com.priraro.hummingbird.utils.Highlight;

import java.util.List;

import app.base.BaseActivity2;
import app.database.ContentStore;
import app.model.Article;

public class HighlightAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is used by reference, so any change to it needs an adapter notify call before the
     * rows show it.
     */
    List<Highlight> items;
    final String yellowKey = "yellow";
    final String cyanKey = "cyan";

    private final HighlightActionListener listener;


    public HighlightAdapter(List<Highlight> highlights, HighlightActionListener listener) {
        this.items = highlights;
        this.listener = listener;
    }

    /**
     * Receives the article and language of a tapped row, for example to open that article.
     */
    public interface HighlightActionListener {
        void onActionSelected(Article article, int language);
    }

    /**
     * Runs for every bind on the calling thread, so each scroll that binds a row repeats this
     * lookup.
     */
    private Article loadArticle(String articleId) {
        return ContentStore.getInstance().getArticleByFolder(TEBApplication.getInstance().getContentResolver(), articleId);
    }

    private String headlineOf(Highlight item) {
        return item.getHighlightedText();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof HighlightViewHolder) {
            final Highlight highLight = items.get(position);
            HighlightViewHolder highlightViewHolder = (HighlightViewHolder) holder;
            final Article article = loadArticle(highLight.getArticleId());
            // Languages 3 and 4 show two titles: index 0 in the main view, plus index 1 for
            // language 3 or index 2 for language 4 in the extra view. Any other language is used
            // directly as the title index, e.g. language 1 gives decodeTitle(titles, 1) with the
            // extra view hidden. Visibility is set in every branch because recycled rows keep
            // their last state.
            if(highLight.getLanguage()==3) {
                highlightViewHolder.extraTitleView.setVisibility(View.VISIBLE);
                highlightViewHolder.titleView.setText(Article.decodeTitle(article.getFTitles(), 0));
                highlightViewHolder.extraTitleView.setText(Article.decodeTitle(article.getFTitles(), 1));
            } else if(highLight.getLanguage()==4){
                highlightViewHolder.extraTitleView.setVisibility(View.VISIBLE);
                highlightViewHolder.titleView.setText(Article.decodeTitle(article.getFTitles(), 0));
                highlightViewHolder.extraTitleView.setText(Article.decodeTitle(article.getFTitles(), 2));
            }
            else {
                highlightViewHolder.extraTitleView.setVisibility(View.GONE);
                highlightViewHolder.titleView.setText(Article.decodeTitle(article.getFTitles(), highLight.getLanguage()));
            }
            // The stored date string is parsed as ISO and then reformatted for display.
            highlightViewHolder.dateView.setText(AppUtils.formatCalendarAsDate(AppUtils.parseIsoDate(highLight.getHighlightDate())));

            highlightViewHolder.nameView.setText(headlineOf(highLight));
            // Only "yellow" and "cyan" get their own swatch; any other value falls through to the
            // blue rgb(94, 139, 255).
            if(highLight.getColor().equals(yellowKey)) {
                highlightViewHolder.colorIndicator.setBackgroundColor(Color.rgb(249, 194, 31));
            } else if(highLight.getColor().equals(cyanKey)) {
                highlightViewHolder.colorIndicator.setBackgroundColor(Color.rgb(54, 226, 189));
            } else {
                highlightViewHolder.colorIndicator.setBackgroundColor(Color.rgb(94, 139, 255));
            }
            // Fonts and colors are reapplied on every bind, so a change in the English setting
            // shows on the next bind.
            highlightViewHolder.applyStyle();
            // A new listener replaces the old one on each bind, capturing this row's article and
            // language rather than reading the position later.
            highlightViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onActionSelected(article, highLight.getLanguage());
                }
            });

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.myhighlight_item, parent, false);
        return new HighlightViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // Always 1, and onCreateViewHolder ignores viewType, so the instanceof check in
        // onBindViewHolder passes for every holder this adapter creates.
        return 1;
    }


    class HighlightViewHolder extends RecyclerView.ViewHolder {

        TextView titleView, extraTitleView, nameView, dateView;
        View colorIndicator, dividerView;
        LinearLayout container;

        public HighlightViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.txtName);
            extraTitleView = (TextView) itemView.findViewById(R.id.txtFlyTitleExtraForDualLang);
            titleView = (TextView) itemView.findViewById(R.id.txtFlyTitle);
            dateView = (TextView) itemView.findViewById(R.id.txtHighlightDate);
            colorIndicator = itemView.findViewById(R.id.imgHighlightColorIndicator);
            dividerView = itemView.findViewById(R.id.myHighlightDivider);
            container = (LinearLayout) itemView.findViewById(R.id.linHighLightItem);
        }

        /**
         * Uses the secondary font when BaseActivity2.isEnglish() is true and the regular font
         * otherwise; the title, extra title and text are black, the date is grey 89 and the
         * divider is grey 81.
         */
        public void applyStyle() {
            //apply the style
            titleView.setTypeface(BaseActivity2.isEnglish() ? TEBApplication.getInstance().getEconSansRegularSecondary() : TEBApplication.getInstance().getEconSansRegular());
            titleView.setTextColor(Color.rgb(0, 0, 0));

            extraTitleView.setTypeface(BaseActivity2.isEnglish() ? TEBApplication.getInstance().getEconSansRegularSecondary() : TEBApplication.getInstance().getEconSansRegular());
            extraTitleView.setTextColor(Color.rgb(0, 0, 0));

            nameView.setTypeface(BaseActivity2.isEnglish() ? TEBApplication.getInstance().getEconSansRegularSecondary() : TEBApplication.getInstance().getEconSansRegular());
            nameView.setTextColor(Color.rgb(0, 0, 0));

            dateView.setTypeface(BaseActivity2.isEnglish() ? TEBApplication.getInstance().getEconSansRegularSecondary() : TEBApplication.getInstance().getEconSansRegular());
            dateView.setTextColor(Color.rgb(89, 89, 89));

            dividerView.setBackgroundColor(Color.rgb(81, 81, 81));
        }
    }
}
