/*
 * Supplies a ViewPager with six intro fragments that are built once in the constructor and
 * returned as the same instances by position. The adapter registers itself as the callback of the
 * search fragment and the free-issue fragment. It forwards their "intro ready" and login events to
 * a single PagerListener, which the caller must set through setListener.
 */
package app.toc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.article.IntroDualLanguageFragment;
import app.article.IntroFragment;
import app.article.IntroFreeIssueFragment;
import app.article.IntroSearchFragment;
import app.article.IntroStepOneFragment;
import app.article.IntroStepTwoFragment;

public class TabPagerAdapter extends FragmentPagerAdapter implements IntroSearchFragment.IntroListener, IntroFreeIssueFragment.WechatCallback
{
	/**
	 * Receives onRefresh and onReset; it stays null until setListener is called.
	 */
	private PagerListener listener;

	private Fragment[] fragments;

	/**
	 * Kept as a field so the constructor can set its callback and login-dialog state before it
	 * goes into the last array slot.
	 */
	private IntroFreeIssueFragment audioFragment;

	private int count;

	public TabPagerAdapter(FragmentManager fm, boolean isLoginDialogVisible)
	{
		super(fm);
		IntroSearchFragment searchFragment = IntroSearchFragment.newInstance();
		searchFragment.setIntroListener(this);

		audioFragment = IntroFreeIssueFragment.newInstance();
		audioFragment.setCallback(this);
		audioFragment.onLoginDialogVisible(isLoginDialogVisible);

		fragments = new Fragment[] { searchFragment, IntroDualLanguageFragment.newInstance(), IntroFragment.newInstance(),
				IntroStepOneFragment.newInstance(), IntroStepTwoFragment.newInstance(), audioFragment };

		// Fixed at the array length, six here, so getItem is only asked for positions 0 to 5.
		this.count = fragments.length;
	}

	@Override
	public void onIntroReady()
	{
		listener.onRefresh();
	}

	@Override
	public void onWechatLogin()
	{
		// A login event that arrives before a listener is set is dropped.
		if (listener != null)
		{
			listener.onReset();
		}
	}

	@Override
	public Fragment getItem(int position)
	{
		// The free-issue fragment gets this adapter as its callback again whenever its callback
		// reads null, so its login event still reaches onWechatLogin and the listener.
		if (fragments[position] instanceof IntroFreeIssueFragment && ((IntroFreeIssueFragment) fragments[position]).getCallback() == null)
		{
			((IntroFreeIssueFragment) fragments[position]).setCallback(this);
		}
		return fragments[position];
	}

	@Override
	public int getCount()
	{
		return count;
	}

	public void setListener(PagerListener listener)
	{
		this.listener = listener;

	}

	public interface PagerListener
	{
		void onReset();

		void onRefresh();

	}

}
