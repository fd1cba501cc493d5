package com.quanevo.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanevo.app.Interfaces.InstaAuthListener;

/**
 * Instagram sign-in in a WebView. When Instagram redirects to REDIRECT_URI, the access_token of
 * that URL (null if there is none, e.g. the user refused) goes to the listener and the dialog
 * closes.
 */
public class InstaAuthDialog extends Dialog {
    private static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    private static final String REDIRECT_URI = "http://203.0.113.10:8000/instagram/redirect";
    private static final String AUTH_URL = "https://api.instagram.com/oauth/authorize?client_id=" + CLIENT_ID
            + "&redirect_uri=" + REDIRECT_URI + "&scope=user_profile&response_type=token";

    private final InstaAuthListener listener;

    public InstaAuthDialog(Context context, InstaAuthListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URI)) {
                    return false;
                }
                listener.onInstaTokenReceived(tokenOf(url));
                dismiss();
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(AUTH_URL);
    }

    /**
     * The access_token value of a redirect URL (in its fragment or query), or null.
     */
    private static String tokenOf(String url) {
        int start = url.indexOf("access_token=");
        if (start == -1) {
            return null;
        }
        start += "access_token=".length();
        int end = url.indexOf('&', start);
        return end == -1 ? url.substring(start) : url.substring(start, end);
    }
}
