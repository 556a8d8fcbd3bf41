// Stand-in for the Tealium library (com.tealium:library), which no registry serves.
package com.tealium.internal.listeners;

import android.webkit.WebView;

/**
 * Called for each WebView the library creates. The stand-in creates none, so it never calls it.
 */
public interface WebViewCreatedListener {
    void onWebViewCreated(WebView webView);
}
