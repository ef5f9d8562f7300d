/*
 * Forwards WebView settings to the matching WebSettings setters, letting callers configure
 * storage, cache and viewport through one class.
 */
package com.renreno.ezmobileutil;

import android.webkit.WebSettings;

/**
 * Thin wrappers around WebSettings setters.
 */
public class EZMaxNewClassWrapperUtil {

    public static void setWebViewDatabaseEnabled(WebSettings webView, boolean enable)
    {
        webView.setDatabaseEnabled(enable);
    }
    
    public static void setWebViewDomStorageEnabled(WebSettings webView, boolean enable)
    {
        webView.setDomStorageEnabled(enable);
    }

    public static void setWebViewDatabasePath(WebSettings webView, String dbPath)
    {
        webView.setDatabasePath(dbPath);
    }

    public static void setWebViewAppCache(WebSettings webView, long appCacheMaxSize, String appCachePath, boolean allowFileAccess, boolean setAppCacheEnabled)
    {
        webView.setAppCacheMaxSize(appCacheMaxSize);
        webView.setAppCachePath(appCachePath);
        webView.setAllowFileAccess(allowFileAccess);
        webView.setAppCacheEnabled(setAppCacheEnabled);
        // The cache mode is always reset here, whatever the other arguments are.
        webView.setCacheMode(-1);//WebSettings.LOAD_DEFAULT
    }

    public static void setLoadWithOverviewMode(WebSettings webView, boolean loadWithOverview)
    {
        webView.setLoadWithOverviewMode(loadWithOverview);
    }
    
    /**
     * The loadWithOverview argument here sets the wide-viewport option, not overview mode.
     */
    public static void setUseWideViewPort(WebSettings webView, boolean loadWithOverview)
    {
        webView.setUseWideViewPort(loadWithOverview);
    }
    
}
