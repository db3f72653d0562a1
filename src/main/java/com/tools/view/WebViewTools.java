/*
 * Shows at most one WebView at a time over the game layout of AppActivity.instance, held in a
 * static field. showWebView replaces any existing view, scales the position and size from design
 * units to screen pixels, and loads the page; load errors are only logged. setWebViewVisible
 * toggles the view without removing it, and hideWebView removes and destroys it.
 */
package com.tools.view;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zaltalin.stormofwar.AppActivity;
import com.tools.routine.DeviceInfo;
import com.tools.routine.LogTools;

public class WebViewTools {
    private static WebView webView = null;

    /**
     * The url argument is the address of the page to load. Design coordinates
     * are scaled per axis and truncated to int, e.g. width 200 at scale 1.333 gives 266.
     */
    public static void showWebView(final String url, int left, int top, int width, int height) {
        // The old view is taken out of the layout before it is destroyed, so the layout never
        // holds a destroyed view.
        if (webView != null) {
            AppActivity.instance.getGameLayout().removeView(webView);
            webView.destroy();
            webView = null;
        }
        webView = new WebView(AppActivity.instance);

        // Width and left use the width scale, while height and top use the height scale, so each
        // axis is scaled independently.
        width *= DeviceInfo.getWidthScale();
        height *= DeviceInfo.getHeightScale();
        left *= DeviceInfo.getWidthScale();
        top *= DeviceInfo.getHeightScale();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        // A fully transparent background lets the game show through where the page paints nothing.
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        webView.setHorizontalScrollBarEnabled(false);//水平滚动条不显示

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogTools.logInfo("WebViewTools", String.format("WebView onReceivedError, errorCode: %d, description: %s, failingUrl: %s", errorCode,description,failingUrl));
            }
        });

        AppActivity.instance.getGameLayout().addView(webView, params);
        webView.loadUrl(url);
    }

    public static void setWebViewVisible(boolean visible) {
        if (webView != null) {
            if (visible) {
                webView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the view, its space and its loaded page, unlike hideWebView,
                // which destroys it.
                webView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static void hideWebView() {
        if (webView != null) {
            AppActivity.instance.getGameLayout().removeView(webView);
            webView.destroy();
            webView = null;
        }
    }
}
