/*
 * Shows the page from the "URL" extra in a WebView and closes with a result code once navigation
 * reaches a success or cancel page. Links carrying a fixed deep-link prefix are cut down to the
 * link after the prefix and handed to another app through ACTION_VIEW. All other links load in the
 * same view and set isRedirected. The next onPageStarted checks the URL only while that flag is
 * set, then clears it. Because the first page is loaded directly in onCreate, it is never checked.
 * Back press always closes the screen with code 930.
 */
package com.quanevo.app.activities

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.quanevo.app.R

class WebViewActivity : AppCompatActivity() {

    lateinit var webView: WebView
    /**
     * Set by either shouldOverrideUrlLoading and read and cleared by onPageStarted. Only pages
     * reached through in-page navigation are matched against success and cancel.
     */
    var isRedirected = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        webView = findViewById(R.id.webView2)
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.builtInZoomControls = true
        webView.settings.setSupportZoom(true)

        // The client is installed before the first load so that all later navigations go through
        // the callbacks below.
        webView.webViewClient = AppWebClient()
        webView.loadUrl(intent.getStringExtra("URL")!!)

    }

    /**
     * For 910 or 920 it loads the matching page, returns the same code and finishes. Any other
     * code, such as 930 from back press, finishes with 930.
     */
    private fun setCallBackData(requestCode: Int) {
        when (requestCode) {
            910 -> {
                webView.loadUrl("http://203.0.113.10:8000/payment/success")
                setResult(requestCode, Intent())
                finish()
            }
            920 -> {
                webView.loadUrl("http://203.0.113.10:8000/payment/cancel")
                setResult(requestCode, Intent())
                finish()
            }
            else -> {
                setResult(930, Intent())
                finish()
            }
        }
    }

    /**
     * Back never steps back through the WebView's history; it always ends the activity with 930.
     */
    override fun onBackPressed() {
        setCallBackData(930)
    }

    /**
     * It is an inner class so that it can call the activity's setCallBackData, startActivity and
     * isRedirected.
     */
    inner class AppWebClient : WebViewClient() {
        /**
         * This is the older string overload; newer WebView versions call the request overload
         * below, which applies the same rule.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            var result = false
            // Returning true means the WebView does not load the deep link itself.
            if (url!!.contains("intent://bitpay.page.link/?link=")) {
                // drop the 32-character "intent://bitpay.page.link/?link=" prefix
                val localUrl: String = url.substring(32, url.length)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(localUrl))
                startActivity(intent)
                result = true
            } else {
                // Marks the next page start for checking.
                isRedirected = true
                view!!.loadUrl(url)
            }
            return result
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            var result = false
            if (request?.url.toString().contains("intent://bitpay.page.link/?link=")) {
                val localUrl: String =
                    request?.url.toString().substring(32, request?.url.toString().length)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(localUrl))
                startActivity(intent)
                result = true
            } else {
                isRedirected = true
                view!!.loadUrl(request?.url.toString())
            }
            return result
        }

        /**
         * The checks run in order: exact success URL, exact cancel URL, deep link, then any URL
         * containing "success" or "cancel" in any case. For example, ".../Checkout/SUCCESS?id=5"
         * gives 910, and a URL containing both words gives 910 because success is tested first.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            if (isRedirected) {
                when {
                    url!!.contains("http://203.0.113.10:8000/payment/success") -> setCallBackData(910)
                    url.contains("http://203.0.113.10:8000/payment/cancel") -> setCallBackData(920)
                    url.contains("intent://bitpay.page.link/?link=") -> {
                        val localUrl = url.substring(32, url.length)
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(localUrl))
                        startActivity(intent)
                        // This return skips the reset below, so isRedirected stays set for the
                        // next page start.
                        return
                    }
                    url.contains("success", ignoreCase = true) -> {
                        setCallBackData(910)
                    }
                    url.contains("cancel", ignoreCase = true) -> {
                        setCallBackData(920)
                    }
                    // any other page is a step of the payment on the way: it stays open
                    else -> {}
                }
            }
            // Clearing here keeps a later page start that did not come through
            // shouldOverrideUrlLoading from being matched.
            isRedirected = false
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {

            super.onPageFinished(view, url)
        }
    }
}
