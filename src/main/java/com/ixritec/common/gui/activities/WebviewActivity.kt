/*
 * Shows one web page in a full-screen WebView, taking the URL from the launching intent's
 * WEBVIEW_EXTRA_URL extra. onCreate inflates the layout, configures the WebView through
 * initWebview and only then loads the URL, so every setting applies to the first request.
 */
package com.ixritec.common.gui.activities

import android.os.Build
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.ixritec.common.R
import com.ixritec.common.gui.base.BaseActivity

class WebviewActivity: BaseActivity() {
    companion object {
        const val WEBVIEW_EXTRA_URL = "WEBVIEW_EXTRA_URL"
    }

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_webview)

        webView = findViewById(R.id.root_wv)
        initWebview()

        // A missing or empty extra leaves the WebView blank instead of loading anything.
        val url = intent.getStringExtra(WEBVIEW_EXTRA_URL)
        if (!url.isNullOrEmpty()) {
            webView.loadUrl(url)
        }

    }

    /**
     * Back closes the activity at once, so pages the user opened inside the WebView are not
     * stepped back through.
     */
    override fun onBackPressed() {
        finish()
    }


    private fun initWebview() {
        webView.settings.apply {
            javaScriptEnabled = true
            setJavaScriptCanOpenWindowsAutomatically(false)
            pluginState = WebSettings.PluginState.ON
            setSupportMultipleWindows(false)
            setSupportZoom(false)
            defaultTextEncodingName = "utf-8"
            setDomStorageEnabled(true)
        }
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.settings.pluginState = WebSettings.PluginState.ON

        webView.settings.apply {
            allowFileAccess = false

            setAppCacheMaxSize(8192)
            setAppCacheEnabled(true)
            useWideViewPort = false
        }

        // With a plain WebViewClient set, tapped links load inside this WebView instead of going
        // to an external browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()


        webView.settings.apply {
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            cacheMode = WebSettings.LOAD_NO_CACHE
            // mixedContentMode exists only from Lollipop (API 21), so older devices keep their
            // default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }
    }
}
