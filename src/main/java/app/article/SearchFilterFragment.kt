/*
 * Shows the articles that match a filter list passed in through the arguments, fetching them over
 * the network and displaying them through a TocAdapter. Lifecycle order matters: onAttach stores
 * the context, onCreate builds the adapter from it, onCreateView binds the views, and
 * onActivityCreated wires the list and starts the request. The articles field is filled only by a
 * successful response, and it is shared by the fetch logic and the click handling. Failures and
 * unsuccessful bodies show the no-results layout with a message instead of the list.
 */
package app.article

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.base.BaseActivity2
import app.database.ContentStore
import app.toc.TocAdapter
import com.priraro.hummingbird.BaseActivity
import com.priraro.hummingbird.NetworkBootReceiver
import com.priraro.hummingbird.R
import com.priraro.hummingbird.TEBApplication
import com.priraro.hummingbird.customui.CustomTextView
import com.priraro.hummingbird.model.json.ArticleJson
import com.priraro.hummingbird.model.json.SearchResultJson
import network.api.ArticleRepository
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class SearchFilterFragment : Fragment(), TocAdapter.OnItemClickListener {
    private lateinit var mFilterAdapter: TocAdapter
    private lateinit var mContext: Context
    private lateinit var mFilterRecyclerView: RecyclerView
    private lateinit var mFilterProgressBar: ProgressBar
    private lateinit var mNoResultsLayout: RelativeLayout
    private lateinit var mNoResultTv: CustomTextView
    /**
     * Null until a successful response arrives. onActivityCreated checks it to decide whether to
     * fetch, and showRelatedArticle indexes into it by the adapter position.
     */
    private var articles: List<ArticleJson>? = null

    companion object Factory {
        @JvmStatic
        fun newInstance(yearMonthList: ArrayList<String>): SearchFilterFragment {
            val fragment = SearchFilterFragment()
            val bundle = Bundle()
            bundle.putStringArrayList(
                "yearMonthList", yearMonthList
            )
            bundle.putBoolean("filterFlow", true)
            // The keyword is the first entry, so yearMonthList must be non-empty.
            bundle.putString("filterKeyword", yearMonthList[0])
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Shows the progress bar and enqueues an asynchronous call; every callback path hides the bar
     * again. On success the list is cached and passed to the adapter, and analytics records the
     * first filter entry together with the result count.
     */
    private fun searchArticles(yearMonthList: ArrayList<String>) {
        mFilterProgressBar.visibility = View.VISIBLE
        val searchQuery = ArticleRepository()
        searchQuery.filterSearch(yearMonthList).enqueue(object : Callback<SearchResultJson> {
            override fun onFailure(call: Call<SearchResultJson>, t: Throwable) {
                mFilterProgressBar.visibility = View.GONE
                setNoResultsVisible(true, TEBApplication.getInstance().resources.getString(R.string.error_message_failure))
            }

            override fun onResponse(call: Call<SearchResultJson>, response: Response<SearchResultJson>) {
                mFilterProgressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // Assumes a successful HTTP response always has a body. A false success flag
                    // shows the server's message, chosen by the current language index.
                    if (response.body()!!.success) {
                        articles = response.body()!!.articleList
                        mFilterAdapter.setArticles(articles)
                        // A null list counts as 0, so analytics receives the string "0".
                        val count = if (articles != null) articles!!.size else 0
                        AnalyticsTracker.getInstance().trackFilterResultSelect(
                            TEBApplication.getInstance().applicationContext, yearMonthList[0],
                            count.toString()
                        )
                    } else {
                        setNoResultsVisible(true, response.body()!!.getMessageBasedOnLang(BaseActivity2.getLanguageIndex()))
                    }
                } else {
                    // The same generic message as a transport failure when response.isSuccessful is false.
                    setNoResultsVisible(true, TEBApplication.getInstance().resources.getString(R.string.error_message_failure))
                }
            }
        })
    }

    /**
     * Records the close event, then defers to the host's back handling. mContext must be a
     * BaseActivity, or the cast throws.
     */
    private fun onBackClick(view: View?) {
        AnalyticsTracker.getInstance().trackFilterResultClose(TEBApplication.getInstance().applicationContext)
        (mContext as BaseActivity).onBackPressed()
    }

    /**
     * The message is applied only when showing the layout; hiding leaves the previous text in
     * place.
     */
    private fun setNoResultsVisible(visibility: Boolean, message: String?) {
        if (visibility) {
            mNoResultsLayout.visibility = View.VISIBLE
            mNoResultsLayout.visibility = View.VISIBLE

            mNoResultTv.text = message
        } else {
            mNoResultsLayout.visibility = View.GONE
            mNoResultsLayout.visibility = View.GONE
        }
    }

    private fun showRelatedArticle(position: Int) {
        // A null lookup means the article is not stored yet, so it is saved. A stored record whose
        // sectionId equals the empty string is instead updated with ads disabled and visibility
        // off.
        val contentValues = mFilterAdapter.findArticle(articles!![position].articleId)
        val article = articles!![position].oldArticle
        if (contentValues == null) {
            mFilterAdapter.saveArticle(article)
        } else {
            if (contentValues.sectionId.equals("")) {
                val store = ContentStore.getInstance()
                article.isAdsDisabled = true
                article.isVisible = false
                store.updateArticle(article)
                // Commits the queued update. Any exception is only logged, and navigation below
                // still proceeds.
                try {
                    store.applyPendingOperations(TEBApplication.getInstance().contentResolver)
                } catch (e: Exception) {
                    Timber.e("Error applying changes: $e")
                }
            }
        }
        val args = Bundle()
        val mId = articles?.get(position)?.articleId
        args.putString("id_article", mId)
        args.putBoolean("filterFlow", true)
        // The cast throws if the arguments lack the list.
        val yearMonthList = arguments?.get(
            "yearMonthList"
        ) as ArrayList<String>
        // Swap the two dash-separated parts of the first entry
        val yearMonth = yearMonthList[0].split("-")
        val swapKeyword = yearMonth[0]
        // For a first entry "ab-cd" the keyword becomes "cd-ab". An entry without a dash makes
        // yearMonth[1] throw, and parts after a second dash are dropped.
        args.putString("filterKeyword", yearMonth[1] + "-" + swapKeyword)
        (mContext as BaseActivity).showRelatedArticle(args)
    }

    override fun onItemClick(position: Int) {
        showRelatedArticle(position)
    }

    /**
     * When articles is already non-null, for example when the view is rebuilt on the same fragment
     * instance, no request is made and the adapter keeps its data. Without a connection the
     * no-internet message is shown instead.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val topicsLayoutManager = LinearLayoutManager(mContext)
        topicsLayoutManager.orientation = LinearLayoutManager.VERTICAL
        mFilterRecyclerView.layoutManager = topicsLayoutManager
        mFilterRecyclerView.adapter = mFilterAdapter
        mFilterAdapter.setDotsVisible(true)
        if(articles == null)
        {
            //check internet connection
            if(NetworkBootReceiver.isConnected())
            {
                setNoResultsVisible(false, "")
                searchArticles(arguments?.get("yearMonthList") as ArrayList<String>)
            }
            else {
                setNoResultsVisible(true, this@SearchFilterFragment.getString(R.string.dialog_no_internet_msg))
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Must run before onCreate, which builds the adapter from this context.
        this.mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created once per fragment instance rather than per view, so fetched results outlive view
        // recreation.
        mFilterAdapter = TocAdapter(mContext, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_search, container, false)
        // The !! makes inflation fail immediately if the layout lacks any of these ids.
        mFilterRecyclerView = rootView.findViewById<RecyclerView>(R.id.searchview_rv)!!
        mFilterProgressBar = rootView.findViewById<ProgressBar>(R.id.pBar)!!
        val ivBack = rootView.findViewById<ImageView>(R.id.search_back)!!
        ivBack.setImageDrawable( ContextCompat.getDrawable(TEBApplication.getInstance(),R.drawable.popup_close))
        mNoResultsLayout = rootView.findViewById<RelativeLayout>(R.id.no_results_parent_layout)!!
        mNoResultTv = rootView.findViewById<CustomTextView>(R.id.no_results_textview)!!
        // Reuses the search layout by hiding its search field and showing the filter header.
        rootView.findViewById<SearchView>(R.id.search_view)!!.visibility = View.GONE
        rootView.findViewById<TextView>(R.id.tv_filter_header)!!.visibility = View.VISIBLE
        ivBack.setOnClickListener { onBackClick(it) }
        AnalyticsTracker.getInstance().trackHomeScreen(TEBApplication.getInstance().applicationContext)
        return rootView
    }

    override fun onPause() {
        super.onPause()
        // Clearing the listener here and restoring it in onResume means row clicks reach
        // onItemClick only while the fragment is resumed.
        mFilterAdapter.setListener(null)
    }

    override fun onResume() {
        super.onResume()
        mFilterAdapter.setListener(this@SearchFilterFragment)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
