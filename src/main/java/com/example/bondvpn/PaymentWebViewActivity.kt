/*
 * Shows a payment page from the EXTRA_URL intent extra in a full-screen WebView and closes itself
 * once navigation reaches a return or success path. onCreate builds the view and its settings,
 * then the WebViewClient decides for each navigation whether to finish, hand off to another app or
 * load in place. Back presses walk the WebView history before leaving. webView is assigned only
 * after a non-blank URL is found, so the back and destroy callbacks check that it is initialized
 * first.
 */
package com.example.bondvpn

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity

class PaymentWebViewActivity : ComponentActivity() {

    companion object {
        const val EXTRA_URL = "extra_url"
    }

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing or whitespace-only extra becomes empty, and the activity closes without ever
        // creating the WebView.
        val url = intent.getStringExtra(EXTRA_URL)?.trim().orEmpty()
        if (url.isBlank()) {
            finish()
            return
        }

        webView = WebView(this)
        val container = FrameLayout(this)
        // -1 is MATCH_PARENT for both width and height.
        container.addView(webView, FrameLayout.LayoutParams(-1, -1))
        setContentView(container)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true

        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                title = "Оплата"
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                return handleExternalOrFinish(request?.url?.toString().orEmpty())
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The deprecated string overload is routed to the same decision as the
                // request-based one.
                return handleExternalOrFinish(url.orEmpty())
            }

            private fun handleExternalOrFinish(target: String): Boolean {
                if (target.isBlank()) return false
                val uri = runCatching { Uri.parse(target) }.getOrNull() ?: return false
                val scheme = uri.scheme.orEmpty().lowercase()

                // The return check runs before the scheme check, so a matching URL finishes the
                // activity whatever its scheme. "/pay/return" is matched case-sensitively, while
                // the other two ignore case.
                if (target.contains("/pay/return") || target.contains("payment/success", ignoreCase = true)
                    || target.contains("payment/return", ignoreCase = true)) {
                    finish()
                    return true
                }

                // Для глубоких ссылок/схем, отличных от http(s),
                // пытаемся открыть внешним приложением.
                if (!listOf("http", "https").contains(scheme)) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: ActivityNotFoundException) {
                        // Если не удалось, остаемся на той же странице.
                    }
                    return true
                }

                return false
            }
        }

        webView.loadUrl(url)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When onCreate returned early because of a blank URL, default back handling runs.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is stopped before it is destroyed. Both steps are skipped when onCreate
        // finished before creating it.
        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.destroy()
        }
        super.onDestroy()
    }
}
