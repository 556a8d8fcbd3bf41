/*
 * Runs on a worker thread: performs the view's section load, then posts an ApplyAdapterRunnable to
 * the main looper so the adapter is built only after the cursors and sections exist.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

class LoadSectionsRunnable implements Runnable {

	final TocBodyView view;
	final FragmentManager manager;
	final Context context;

	LoadSectionsRunnable(TocBodyView view, FragmentManager manager, Context context) {
		this.view = view;
		this.manager = manager;
		this.context = context;
	}

	@Override
	public void run(){

			view.loadSections();

			Handler UI_HANDLER = new Handler(Looper.getMainLooper());
			UI_HANDLER.post(new ApplyAdapterRunnable(this));

	}
}
