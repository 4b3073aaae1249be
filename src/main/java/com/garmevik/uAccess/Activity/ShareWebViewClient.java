/*
 * Routes links: pages on the base URL's host over http or https stay in this WebView, anything
 * else goes to the system as a view intent, and returning true stops WebView loading it itself.
 */
package com.garmevik.uAccess.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garmevik.uAccess.AppPreferences;

class ShareWebViewClient extends WebViewClient
{
    final ShareMyAp shareActivity;

    ShareWebViewClient(ShareMyAp shareActivity)
    {
        this.shareActivity = shareActivity;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, 
            String description, String failingUrl) 
    {

    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (isAppPage(url))
        {
            view.loadUrl(url);
        }
        else
        {
            try
            {
                // If no installed app can open the link, the exception is caught and the tap does
                // nothing.
                shareActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            catch (ActivityNotFoundException e)
            {
            }
        }
        return true;
    }

    private static boolean isAppPage(String url)
    {
        if (url == null)
            return false;

        String baseHost = Uri.parse(AppPreferences.getBaseUrl()).getHost();
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();

        // An ftp link on the base host, or an https link on another host, fails this test and
        // leaves the app.
        return baseHost != null
                && baseHost.equalsIgnoreCase(target.getHost())
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }
}
