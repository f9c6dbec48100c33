/*
 * Turns on script and DOM storage for a WebView and appends a space plus the given suffix to its
 * default user agent, which tests match with endsWith.
 */
package web;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewHelper {

    // 统计页面用的 WebView
    @SuppressLint("SetJavaScriptEnabled")
    public static void setup(WebView webView, String userAgentEndFix) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Appends rather than replaces, so calling setup twice on one WebView adds the suffix
        // twice.
        settings.setUserAgentString(settings.getUserAgentString()+" "+userAgentEndFix);
    }
}
