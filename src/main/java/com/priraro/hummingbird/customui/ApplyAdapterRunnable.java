/*
 * Runs on the main thread after a section load: hides the progress view, builds the pager adapter
 * from the loader's manager and context, and attaches it.
 */
package com.priraro.hummingbird.customui;

import android.view.View;

class ApplyAdapterRunnable implements Runnable {

	final LoadSectionsRunnable loader;

	ApplyAdapterRunnable(LoadSectionsRunnable loader) {
		this.loader = loader;
	}

	@Override
	public void run() {

		loader.view.progressLayout.setVisibility(View.GONE);
		loader.view.pagerAdapter = loader.view.new TocPagerAdapter(loader.manager, loader.context);
		loader.view.sectionPager.setAdapter(loader.view.pagerAdapter);
	}
}
