/*
 * Fills table-of-contents list rows from an article cursor: titles, publication date, cover image,
 * lock and video markers, and a per-row audio control. newView inflates a row and caches its child
 * views in a TocViewHolder stored as the view tag, and bindView turns the cursor row into an
 * Article and fills that holder. A tap on the audio control goes through handleAudioClick, which
 * branches on the article's audio download status (0 not downloaded, 1 downloading, 2 downloaded)
 * to start a download, cancel it, or play the audio. Running downloads are registered on the
 * application under the article folder so a later tap can find and cancel them. AudioDownloadTask
 * reports back through onDownloadFinished, which redraws the rows.
 */
package app.toc;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

import app.analytics.AnalyticsTracker;
import app.article.AdTocFragment;
import app.article.MyArticlesFragment;
import app.article.SearchFragment;
import app.base.BaseActivity2;
import app.callback.ArticleCallback;
import app.database.ContentStore;
import app.model.Article;
import app.playback.AudioDownloadTask;
import app.playback.MediaTrackHelper;

public class TocAdapter2 extends CursorAdapter implements ArticleCallback
{
	private Animation animation = null;

	/**
	 * Built once in the constructor from the asset base URL preference, and cover URLs are
	 * appended to it. A later change to the preference only takes effect in a new adapter.
	 */
	private String imageDirectory;

	private Context context;

	private LayoutInflater inflater;

	/**
	 * The task most recently started from this adapter; the same task is also registered on the
	 * application under the article folder.
	 */
	private AsyncTask audioTask;

	/**
	 * When false, the unread dot is hidden on every row, read or not.
	 */
	private boolean audioEnabled;

	/**
	 * Switches rows to a plain dot, a red fly title and a coloured section tag, and labels
	 * analytics events "latest" instead of the section.
	 */
	private boolean latestOnly;

	public TocAdapter2(Context context, Cursor c, boolean autoRequery)
	{
		super(context, c, autoRequery);

		this.context = context;
		imageDirectory = AppPreferences.getPreferences().getString(AppPreferences.assetBaseUrlKey, null) + "/article_images";
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Works only with a network connection. It swaps the icon to the cancel icon, runs
	 * AudioDownloadTask on the application's thread pool with the article's audio path, and
	 * registers the task under the folder so handleAudioClick can cancel it. The analytics label
	 * is "latest" in latest-only mode, otherwise the lower-cased section id, or an empty string
	 * when there is no section.
	 */
	private void startAudioDownload(TocViewHolder tocViewHolder, final Article article)
	{
		if (NetworkBootReceiver.isNetworkAvailable())
		{
			tocViewHolder.downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_loading_cancel_icon));
			audioTask = new AudioDownloadTask(TEBApplication.getInstance(), article, this).executeOnExecutor(TEBApplication.getInstance()
					.getThreadPool(), new String[] { article.getAudioFilePath() });
			TEBApplication.getInstance().putRunningTask(article.getFolder(), audioTask);
			AnalyticsTracker.getInstance().trackAudioDownloadStart(TEBApplication.getInstance().getApplicationContext(), article,
					latestOnly ? "latest" : article.getSectionId() != null ? article.getSectionId().toLowerCase() : "", true, false, false);
		}
		else
		{
			// Without a network the row and the stored status are left unchanged; only a toast is
			// shown.
			AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.network_required), true);
		}

	}

	private boolean isAudioEnabled()
	{
		return audioEnabled;
	}

	/**
	 * The subscriber test requires the "user_subscribed" key to be present and true; otherwise
	 * only a public article gets past it, and everyone else is routed to handleUnsubscribed. A
	 * status other than 0, 1 or 2 makes a tap do nothing.
	 */
	private void handleAudioClick(final Article article, final TocViewHolder tocViewHolder)
	{
		if ((AppPreferences.getPreferences().contains("user_subscribed")
				&& AppPreferences.getPreferences().getBoolean("user_subscribed", false)) || article.isPublic())
		{
			// downloading
			if (article.getAudioDownloadStatus() == 1)
			{
				tocViewHolder.audioProgress.setVisibility(View.GONE);
				// cancel the running task
				AsyncTask runningTask = TEBApplication.getInstance().getRunningTask(article.getFolder());
				// A registered task that is still RUNNING is cancelled with interruption and
				// unregistered. A status of 1 with no running task is rewritten to 0 in the store
				// so the next tap can start a fresh download.
				if (runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					runningTask.cancel(true);
					TEBApplication.getInstance().removeRunningTask(article.getFolder());
					tocViewHolder.downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_audio));
					AnalyticsTracker.getInstance().trackAudioDownloadCancel(TEBApplication.getInstance().getApplicationContext(),
							article, latestOnly ? "latest" : article.getSectionId() != null ? article.getSectionId().toLowerCase() : "", true, false,
							false);

				}
				else
				{
					// mark audio as not downloaded
					article.setAudioDownloadStatus(0);
					ContentStore.getInstance().updateAudioDownloadStatus(article);
					tocViewHolder.downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_audio));
				}

			}
			// not downloaded
			else if (article.getAudioDownloadStatus() == 0)
			{
				startAudioDownload(tocViewHolder, article);
			}
			// downloaded
			else if (article.getAudioDownloadStatus() == 2)
			{
				// The status alone is not trusted: the audio folder under the app files directory
				// must still exist. If it is missing, the user is asked whether to download again.
				File articleDirectory = new File(AppUtils.filesDir + File.separator + "te" + File.separator
						+ article.getFolder() + "/economistgbr/audio/");
				if (articleDirectory.exists())
				{
					tocViewHolder.audioProgress.setVisibility(View.GONE);
					((BaseActivity) context).showAudioPlayerFor(article);
					if (article.getAudioFilePath() != null)
					{
						// If the track can't be prepared, the status drops back to 0 so the next
						// tap downloads again. On success, the open time is stored in milliseconds
						// as audio_last_open_date.
						if (MediaTrackHelper.prepareTrack(article))
						{
							((BaseActivity) context).showAudioPlayer();
							ContentValues tempValues = new ContentValues();
							tempValues.put("audio_last_open_date", System.currentTimeMillis());
							ContentStore.getInstance().updateArticleValues(article.getFolder(), tempValues);
						}
						else
						{
							// mark as not downloaded since the track couldn't
							// be prepared
							article.setAudioDownloadStatus(0);
							ContentStore.getInstance().updateAudioDownloadStatus(article);
							AppUtils.showToast(TEBApplication.getInstance().getString(R.string.error_message_failure), true);
						}
					}
					else
					{
						AppUtils.showToast("Article Doesn't have any associated Audio", false);
					}
				}
				else
				{
					showRedownloadDialog(article, tocViewHolder);

				}
			}
		}
		else
		{
			handleUnsubscribed(article);

		}
	}

	/**
	 * "No" marks the audio as not downloaded and redraws the list so the row shows the plain audio
	 * icon. "Yes" calls startAudioDownload again, which still needs a network.
	 */
	private void showRedownloadDialog(final Article article, final TocViewHolder tocViewHolder)
	{
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("Economist GBR")
				.setMessage("Audio doesn't exists in Internal storage, Do you want to redownload it?")
				.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// mark as not downloaded
						ContentStore.getInstance().markAudioDownloaded(article, 0,
								false);
						dialogInterface.dismiss();
						TocAdapter2.this.notifyDataSetChanged();
					}
				})
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
						startAudioDownload(tocViewHolder, article);
					}
				}).create();
		dialog.show();
	}

	/**
	 * Finds the fragment on top of the back stack by the name of the last entry, used as its tag.
	 * The subscription offer is shown only when that fragment is one of the three article-list
	 * types; otherwise the tap does nothing.
	 */
	private void handleUnsubscribed(Article article)
	{
		if (context instanceof BaseActivity)
		{
			String fragmentTag = ((BaseActivity) context).getSupportFragmentManager().
					getBackStackEntryAt(((BaseActivity) context).getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
			Fragment fragment = ((BaseActivity) context).getSupportFragmentManager().findFragmentByTag(fragmentTag);
			if (fragment instanceof AdTocFragment || fragment instanceof MyArticlesFragment || fragment instanceof SearchFragment)
			{
				// offer the subscription to users without access
				((BaseActivity2) context).showSubscriptionDialog(false, fragment);
			}
		}
	}

	/**
	 * Called by the download task when it ends. It redraws every row so the icons and progress
	 * bars are rebound.
	 */
	@Override
	public void onDownloadFinished()
	{
		this.notifyDataSetChanged();
	}

	/**
	 * Rows are recycled, so every visibility and image set here must be set in each branch;
	 * otherwise a row would keep the state of the article it showed before.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		final TocViewHolder tocViewHolder = (TocViewHolder) view.getTag();

		// Both views are made visible again before binding, because lines further down may hide
		// them when their decoded text is empty.
		tocViewHolder.rubricView.setVisibility(View.VISIBLE);
		tocViewHolder.flyTitle.setVisibility(View.VISIBLE);

		final Article article = Article.fromCursor(cursor);

		String category = article.getSectionId();

		if (!latestOnly)
		{
			tocViewHolder.setSectionDot(category);
		}
		else
		{
			tocViewHolder.dotImage
					.setImageDrawable((this.context.getResources().getDrawable(R.drawable.toc_page_dot)));
		}

		if (article.hasVideo())
		{
			tocViewHolder.videoIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			tocViewHolder.videoIcon.setVisibility(View.GONE);
		}

		// The audio control appears only for articles with an audio path, and the progress bar
		// only while the status is 1.
		if (article.getAudioFilePath() != null)
		{
			tocViewHolder.audioContainer.setVisibility(View.VISIBLE);
			// downloading
			if (article.getAudioDownloadStatus() == 1)
			{
				tocViewHolder.downloadIcon.setImageDrawable(this.context.getResources().getDrawable(
						R.drawable.icon_loading_cancel_icon));
				tocViewHolder.audioProgress.setVisibility(View.VISIBLE);
			}
			// not downloaded
			else if (article.getAudioDownloadStatus() == 0)
			{
				tocViewHolder.audioProgress.setVisibility(View.GONE);
				tocViewHolder.downloadIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_audio));
			}
			// downloaded
			else if (article.getAudioDownloadStatus() == 2)
			{
				tocViewHolder.audioProgress.setVisibility(View.GONE);
				tocViewHolder.downloadIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_audio_downloaded));
			}
		}
		else
		{
			tocViewHolder.audioProgress.setVisibility(View.GONE);
			tocViewHolder.audioContainer.setVisibility(View.GONE);
		}

		// Same access rule as handleAudioClick: the lock is hidden for subscribers and for public
		// articles.
		if ((AppPreferences.getPreferences().getBoolean("user_subscribed", false) || article.isPublic()))
		{
			tocViewHolder.lockIcon.setVisibility(View.GONE);
		}
		else
		{
			tocViewHolder.lockIcon.setVisibility(View.VISIBLE);
		}
		// Titles and rubrics are stored per language and decoded with the current language index.
		tocViewHolder.flyTitle.setText(Article.decodeTitle(article.getFTitles(), BaseActivity2.getLanguageIndex()));
		tocViewHolder.titleView.setText(Article.decodeTitle(article.getTitles(), BaseActivity2.getLanguageIndex()));
		tocViewHolder.rubricView.setText(Article.decodeRubric(article.getRubrics(), BaseActivity2.getLanguageIndex()));
		tocViewHolder.publicationView.setText(AppUtils.formatCalendarAsDate(article.getPublicationDate()));
		if (tocViewHolder.rubricView.getText().toString().equals(""))
		{
			tocViewHolder.rubricView.setVisibility(View.GONE);
		}
		if (tocViewHolder.flyTitle.getText().toString().equals(""))
		{
			tocViewHolder.flyTitle.setVisibility(View.GONE);
		}

		// A read article never shows the dot. An unread one shows it only when audio is enabled.
		if (article.isRead())
		{
			tocViewHolder.dotImage.setVisibility(View.INVISIBLE);
		}
		else if (isAudioEnabled())
		{
			tocViewHolder.dotImage.setVisibility(View.VISIBLE);
		}
		else
		{
			tocViewHolder.dotImage.setVisibility(View.INVISIBLE);
		}

		// In section mode the fly title takes the section colour and the tag is hidden; in
		// latest-only mode the title is red and the tag carries the section colour.
		if (!latestOnly)
		{
			tocViewHolder.flyTitle.setTextColor(this.context.getResources().getColor(AppUtils.getCategoryColor(article.getSectionId())));
			tocViewHolder.sectionTagView.setVisibility(View.GONE);
		}
		else
		{
			tocViewHolder.flyTitle.setTextColor(this.context.getResources().getColor(R.color.eco_red));
			tocViewHolder.setSectionColor(category);
		}

		tocViewHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.eco_toc_title));
		tocViewHolder.rubricView.setTextColor(this.context.getResources().getColor(R.color.eco_toc_moscow));

		tocViewHolder.applyTypefaces();

		// For example, folder "a1" and path "c.jpg" load imageDirectory/a1/c.jpg. RGB_565 uses two
		// bytes per pixel instead of four, and rows without a path show the article's placeholder
		// instead.
		if (article.getPath() != null)
		{
			String coverImagePath = imageDirectory + File.separator + article.getFolder() + File.separator + article.getPath();
			Picasso.get().load(coverImagePath)
					.config(Bitmap.Config.RGB_565).centerCrop().fit()
					.error(R.drawable.ic_assets_fallback_icon_lm)
					.placeholder(AppUtils.getPlaceholderDrawable(article)).into(tocViewHolder.coverImage);
		}
		else
		{
			Picasso.get().load(AppUtils.getPlaceholderDrawable(article)).fit()
					.error(R.drawable.ic_assets_fallback_icon_lm)
					.into(tocViewHolder.coverImage);
		}

		// A new listener is attached on each bind so it captures this row's article and holder.
		// The context is cast to BaseActivity, so the adapter has to be created with such an
		// activity, and nothing happens until storage permission is granted.
		tocViewHolder.audioContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (((BaseActivity) TocAdapter2.this.context)
						.requestStoragePermission(TEBApplication.getInstance().getResources().getString(R.string.storage_permission_message)))
				{
					if (article != null)
					{
						handleAudioClick(article, tocViewHolder);
					}
					else
					{
						AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.error_message_failure),
								true);
					}
				}
			}
		});
	}

	/**
	 * The row is inflated without attaching it to the parent, as the list does the attaching. Its
	 * views are looked up once here and reused through the tag in bindView.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view = inflater.inflate(R.layout.toc_item, parent, false);

		TocViewHolder tocViewHolder = new TocViewHolder();
		tocViewHolder.downloadIcon = (ImageView) view.findViewById(R.id.download_status_imageview);
		tocViewHolder.dotImage = (ImageView) view.findViewById(R.id.toc_item_dot);
		tocViewHolder.coverImage = (ImageView) view.findViewById(R.id.toc_item_i_image);
		tocViewHolder.lockIcon = (ImageView) view.findViewById(R.id.toc_item_lock);
		tocViewHolder.videoIcon = (ImageView) view.findViewById(R.id.toc_item_video);

		tocViewHolder.flyTitle = (TextView) view.findViewById(R.id.toc_item_tv_flytitle);
		tocViewHolder.titleView = (TextView) view.findViewById(R.id.toc_item_tv_title);
		tocViewHolder.rubricView = (TextView) view.findViewById(R.id.toc_item_tv_rubric);
		tocViewHolder.publicationView = (TextView) view.findViewById(R.id.toc_item_tv_publication);
		tocViewHolder.sectionTagView = view.findViewById(R.id.toc_item_section_tag);
		tocViewHolder.audioContainer = (FrameLayout) view.findViewById(R.id.audio_icon_download_play);
		tocViewHolder.audioProgress = (ProgressBar) view.findViewById(R.id.progres_bar_audio_download);

		view.setTag(tocViewHolder);

		return view;
	}

	/**
	 * Takes effect the next time rows are bound; this setter does not trigger a redraw.
	 */
	public void setAudioEnabled(boolean audioEnabled)
	{
		this.audioEnabled = audioEnabled;
	}

	/**
	 * Like setAudioEnabled, this only affects rows bound after the call.
	 */
	public void setLatestOnly(boolean latestOnly)
	{
		this.latestOnly = latestOnly;
	}

	/**
	 * An inner class so its methods can read the adapter's context for drawables and colours.
	 */
	public class TocViewHolder
	{

		ImageView coverImage;

		ImageView dotImage;

		ImageView lockIcon;

		TextView flyTitle;

		TextView titleView;

		TextView rubricView;

		TextView publicationView;

		View sectionTagView;

		ImageView downloadIcon;

		FrameLayout audioContainer;

		ImageView videoIcon;

		ProgressBar audioProgress;

		/**
		 * Case-insensitive match on the section id: business, finance and technology get their own
		 * dot, and any other value or null gets the plain page dot.
		 */
		public void setSectionDot(String category)
		{
			if (category != null)
			{
				if (category.equalsIgnoreCase("business"))
				{
					this.dotImage.setImageDrawable(context.getResources().getDrawable(R.drawable.toc_business_dot));
				}
				else if (category.equalsIgnoreCase("finance") || category.equalsIgnoreCase("finance"))
				{
					this.dotImage.setImageDrawable(context.getResources().getDrawable(R.drawable.toc_finances_dot));
				}
				else if (category.equalsIgnoreCase("technology"))
				{
					this.dotImage.setImageDrawable(context.getResources().getDrawable(R.drawable.toc_tech_dot));
				}
				else
				{
					this.dotImage.setImageDrawable((TEBApplication.getInstance().getResources().getDrawable(R.drawable.toc_page_dot)));
				}
			}
			else
			{
				this.dotImage.setImageDrawable((TEBApplication.getInstance().getResources().getDrawable(R.drawable.toc_page_dot)));
			}

		}

		/**
		 * Same case-insensitive mapping as setSectionDot, with red as the fallback colour for any
		 * other or null section.
		 */
		public void setSectionColor(String category)
		{
			if (category != null)
			{
				if (category.equalsIgnoreCase("business"))
				{
					sectionTagView.setBackgroundColor(context.getResources().getColor(R.color.eco_business));
				}
				else if (category.equalsIgnoreCase("finance") || category.equalsIgnoreCase("finance"))
				{
					sectionTagView.setBackgroundColor(context.getResources().getColor(R.color.eco_finances));
				}
				else if (category.equalsIgnoreCase("technology"))
				{
					sectionTagView.setBackgroundColor(context.getResources().getColor(R.color.eco_tech));
				}
				else
				{
					sectionTagView.setBackgroundColor(context.getResources().getColor(R.color.eco_red));
				}
			}
			else
			{
				sectionTagView.setBackgroundColor(context.getResources().getColor(R.color.eco_red));
			}

		}

		/**
		 * English uses the secondary regular face and other languages the regular face. It is
		 * applied on every bind so a recycled row takes the current language's face.
		 */
		public void applyTypefaces()
		{
			this.flyTitle.setTypeface(BaseActivity2.isEnglish() ? TEBApplication.getInstance().getEconSansRegularSecondary() : TEBApplication.getInstance().getEconSansRegular());

			this.titleView.setTypeface(BaseActivity2.isEnglish() ? TEBApplication.getInstance().getEconSansRegularSecondary() : TEBApplication.getInstance().getEconSansRegular());

			this.rubricView.setTypeface(BaseActivity2.isEnglish() ? TEBApplication.getInstance().getEconSansRegularSecondary() : TEBApplication.getInstance().getEconSansRegular());

			this.publicationView.setTypeface(BaseActivity2.isEnglish() ? TEBApplication.getInstance().getEconSansRegularSecondary() : TEBApplication.getInstance().getEconSansRegular());
		}
	}
}
