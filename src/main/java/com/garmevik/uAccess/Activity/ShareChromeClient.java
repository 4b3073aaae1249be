/*
 * Mirrors page-load progress in the window's progress bar and title.
 */
package com.garmevik.uAccess.Activity;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garmevik.uAccess.R;

class ShareChromeClient extends WebChromeClient
{
    final ShareMyAp shareActivity;

    ShareChromeClient(ShareMyAp shareActivity)
    {
        this.shareActivity = shareActivity;
    }

    @Override
    public void onProgressChanged(WebView view,int newProgress) 
    {
        shareActivity.activity.setTitle("Loading...");
        // WebView reports 0 to 100 while the window bar runs 0 to 10000, so 45 becomes 4500.
        shareActivity.activity.setProgress(newProgress * 100);
        if(newProgress == 100) 
        {
            // At 100 the Loading title set just above is replaced by the app name.
            shareActivity.activity.setTitle(R.string.app_name);
        }
    }
}
