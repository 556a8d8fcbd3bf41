/*
 * Shows one article header in the table of contents. The header is an image that can be tapped,
 * and its state is reported to a listener. newInstance stores a position in the arguments.
 * onCreateView asks the listener for the article at that position, and the image then comes from
 * the article's folder and path under the asset base URL, loaded with Picasso. Clicks, resume and
 * visibility events are passed to the listener with the article, together with the current
 * language index. The listener must be set before onCreateView, or no article or image is loaded
 * and a tap only shows an error toast.
 */
package app.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

import app.model.Article;

public class TocHeaderFragment extends Fragment {

    private Article article;
    private ImageView articleImage;
    private TocHeaderListener listener;

    /**
     * The position is read back in onCreateView and given to TocHeaderListener.getArticle.
     */
    public static TocHeaderFragment newInstance(final int index) {
        final TocHeaderFragment fragment = new TocHeaderFragment();
        final Bundle args = new Bundle();
        args.putInt("position", index);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadArticleImage() {
        // With no path, only the article's placeholder drawable is loaded. It is fitted to the
        // view and uses the 16:9 fallback drawable on error.
        if (article.getPath() != null) {
            final String assetsUrl = AppPreferences.getPreferences().getString(
                    AppPreferences.assetBaseUrlKey, null);
            // The URL is built from the stored asset base URL. For base B, folder F and path P it
            // becomes "B/article_images/F/P", because File.separator is "/" on Android.
            final String url = assetsUrl + "/" + "article_images" + File.separator
                    + article.getFolder() + File.separator + article.getPath();

            Picasso.get()
                    .load(url)
                    .error(R.drawable.ic_assets_fallback_image_16_9_lm)
                    .placeholder(AppUtils.getPlaceholderDrawable(article))
                    .into(articleImage);

        } else {
            Picasso.get()
                    .load(AppUtils.getPlaceholderDrawable(article))
                    .fit()
                    .error(R.drawable.ic_assets_fallback_image_16_9_lm)
                    .into(articleImage);
        }
    }

    public void setListener(final TocHeaderListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.toc_header_fragment, container, false);
        articleImage = (ImageView) view.findViewById(R.id.tocHeaderFragment_iv_image);

        final int position = getArguments().getInt("position");
        // Without a listener, the article stays null. The pause, resume and visibility checks
        // below then skip every listener call.
        if (listener != null) {
            article = listener.getArticle(position);
            loadArticleImage();
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onArticleClicked(article);
                } else {
                    AppUtils.showToast(TEBApplication.getInstance().getResources()
                                    .getString(R.string.error_message_failure),
                            true);
                }
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pause is reported only for the page that is visible, and only once an article is
        // loaded. Pages kept off screen by the pager send nothing.
        if (getUserVisibleHint() && listener != null && article != null) {
            listener.onFragmentPaused();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The visible page reports its resume and then the article, together with the language
        // index.
        if (getUserVisibleHint() && listener != null && article != null) {
            listener.onFragmentResumed();
            listener.onArticleShown(article,
                    app.base.BaseActivity2.getLanguageIndex());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible reports the article again, so swiping to a page already resumed still
        // counts it as shown. Losing visibility reports nothing here.
        if (isVisibleToUser && listener != null && article != null) {
            listener.onArticleShown(article,
                    app.base.BaseActivity2.getLanguageIndex());
        }
    }

    public interface TocHeaderListener {
        Article getArticle(int position);

        void onArticleShown(Article article, int languageIndex);

        void onArticleClicked(Article article);

        void onFragmentPaused();

        void onFragmentResumed();
    }

}
