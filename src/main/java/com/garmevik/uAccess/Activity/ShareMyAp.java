/*
 * Shows a server account-management page in a WebView with JavaScript on. A fresh start builds the
 * URL from the base URL, the URL extra and the stored auth id; a recreated activity restores the
 * saved WebView state instead. Progress and links go to ShareChromeClient and ShareWebViewClient,
 * and ShareMyApHolder is exposed to page script as uAccess.
 */
package com.garmevik.uAccess.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.WebView;

import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.R;
import com.garmevik.util.Logger;

public class ShareMyAp extends Activity
{
    private final String logTag = "ShareMyAp";

    private Handler handler        = new Handler();

    final Activity   activity      = this;
    
    WebView          webView;
    AppPreferences   userSession;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        
        setContentView(R.layout.share_my_ap);

        webView = (WebView) this.findViewById(R.id.webview);
        
        if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
        {
            Bundle extras = getIntent().getExtras();
            
            // userSession is set only on this path, so it stays null after a restore.
            userSession = new AppPreferences(this.getBaseContext());
            
            // An extra URL of Share gives base + /m/ManageAccount/Share.aspx?UserId= followed by
            // the auth id.
            String url = AppPreferences.getBaseUrl() + "/m/ManageAccount/" + extras.getString("URL") + ".aspx?UserId=" + userSession.getAuthId();
            
            Logger.info(logTag, "URL: ", url);
            
            webView.loadUrl(url);
        }
        
        webView.setWebChromeClient(new ShareChromeClient(this));         
        webView.setWebViewClient(new ShareWebViewClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new ShareMyApHolder(this), "uAccess");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }
}
