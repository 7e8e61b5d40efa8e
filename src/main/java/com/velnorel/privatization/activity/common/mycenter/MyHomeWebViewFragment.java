/*
 * Shows a user's analysis page from the server inside a tab, using a WebView with JavaScript
 * enabled. The URL carries the shown user's id, the company name and the logged-in user's id. Link
 * clicks load inside the same view. Each touch tells the DragTopLayout whether it may intercept.
 */
package com.velnorel.privatization.activity.common.mycenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.ScrollUtil;
import com.velnorel.privatization.widget.DragTopLayout;

public class MyHomeWebViewFragment  extends Fragment implements View.OnTouchListener {
    private DragTopLayout dragTopLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String userId = getArguments().getString("userId");

        WebView wView = new WebView(getActivity());
        wView.getSettings().setJavaScriptEnabled(true);
        // Placeholders are filled in order: userId is the shown user, oId is the company name, and
        // caller is the logged-in user.
        String address = HttpUtils
                .buildUrl("userHomePage/mobileHomeAnalysis?userId=%s&oId=%s&caller=%s");
        wView.loadUrl(String.format(address, userId, WiseApplication.getCompanyName(),
                WiseApplication.getUserId()));
        wView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });
        wView.setOnTouchListener(this);
        return wView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Stays null unless setDragTopLayout was called.
        if (dragTopLayout != null) {
            boolean canIntercept = ScrollUtil.canIntercept((WebView) view);
            dragTopLayout.setIntercept(canIntercept);
        }
        // Returning false lets the WebView still handle the touch for its own scrolling.
        return false;
    }

    public void setDragTopLayout(DragTopLayout dragTopLayout) {
        this.dragTopLayout = dragTopLayout;
    }

}
