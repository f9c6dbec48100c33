/*
 * Hosts the app's main WebView, which loads index_url, together with an optional navigation bar
 * and a statistics WebView, all configured from string resources. onCreate picks which WebView to
 * use by whether the bar is shown, fills referHooks, then calls initWebSettings, which configures
 * the view and starts the first load; the hooks must exist before that load because
 * shouldInterceptRequest reads them. Requests pass through MainWebViewClient, which may fetch
 * hooked GETs itself and sends non-web links to other apps. MainChromeClient moves fullscreen
 * video into fullVideoContainer, and onBackPressed leaves fullscreen first, then page history,
 * then asks to quit.
 */
package com.webapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.webapp.appmovie.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import util.ConfigUtils;

import web.JsBridge;
import web.ShareDialog;
import web.WebViewHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends Activity {
    private WebView webView;
    private ProgressBar progressBar;
    private ShareDialog shareDialog;
    private FrameLayout fullVideoContainer;
    /**
     * Non-null exactly while a fullscreen video view from onShowCustomView is attached;
     * onBackPressed and onHideCustomView both test it.
     */
    private View customView = null;
    /**
     * Set together with customView; calling its onCustomViewHidden asks the WebView to exit
     * fullscreen.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Shared by the network-error alert, the H5Plus wrapper on the main WebView and the statistics
     * WebView.
     */
    private final JsBridge jsBridge = new JsBridge(this);
    /**
     * Maps a URL substring to the referer sent for matching GET requests; an empty value means no
     * referer header is added. Filled once in onCreate.
     */
    private final Map<String,String> referHooks = new HashMap<>();

    /**
     * Hands the URL to any app that can browse it; if none exists the request is dropped silently.
     * Every download the WebView starts comes through here.
     */
    private void openExternalUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        try{
            startActivity(intent);
        }catch (ActivityNotFoundException ignored){}
    }

    /**
     * Builds the dialog once and reuses it on later calls; the listeners read webView when
     * clicked, so copy and reload act on the page showing at that moment.
     */
    private void showShareDialog() {
        if(shareDialog == null) {
            shareDialog = new ShareDialog(this);
            shareDialog.setTitleText("分享到");
            shareDialog.setFuncClickListener1(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("share","setFuncClickListener1");
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(MainActivity.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Label", webView.getUrl());
                    clipboard.setPrimaryClip(clip);
                    shareDialog.hide();
                    new AlertDialog.Builder(MainActivity.this).setTitle("复制成功").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();
                }
            });
            shareDialog.setFuncClickListener2(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("share","setFuncClickListener2");
                    webView.reload();
                    shareDialog.hide();
                }
            });
            shareDialog.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("share","setCancelClickListener");
                    shareDialog.hide();
                }
            });
        }
        shareDialog.show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings()  {
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        // The app cache is turned on only when the flag is set and external cache storage is
        // available, since getExternalCacheDir returns null when it is not.
        if(ConfigUtils.isEnabled(getResources().getString(R.string.enable_app_cache))) {
            File file =getExternalCacheDir();
            if (file != null) {
                settings.setAppCacheEnabled(true);
                settings.setAppCachePath(file.toString());
            }
        }

        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        // The configured suffix is appended after one space, leaving the stock agent text intact
        // at the front.
        settings.setUserAgentString(settings.getUserAgentString()+" "+getResources().getString(R.string.user_agent_end_fix));

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                openExternalUrl(url);
            }
        });
        // H5Plus 只响应 index_url 所在站点的页面
        webView.addJavascriptInterface(new JsBridge(this) {
            @Override
            @JavascriptInterface
            public void androidAlert(final String message) {
                // Bridge calls arrive off the UI thread and WebView.getUrl must be read on it, so
                // the host check runs inside runOnUiThread. Before any page loads getUrl is null;
                // String.valueOf turns that into "null", which has no host, so the alert is
                // dropped.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.equals(Uri.parse(String.valueOf(webView.getUrl())).getHost(), Uri.parse(getResources().getString(R.string.index_url)).getHost())) {
                            jsBridge.androidAlert(message);
                        }
                    }
                });
            }
        },"H5Plus");
        // The first load starts here, so every WebView setting and referHooks must be in place
        // before this call.
        webView.loadUrl(getResources().getString(R.string.index_url));
    }

    @Override
    public void onBackPressed() {
        // Fullscreen video is left first, then page history is walked back, and only on the first
        // page does the quit dialog appear.
        if (customView != null) {
            // Asks the WebView to leave fullscreen; it then calls
            // MainChromeClient.onHideCustomView, which removes the view and clears customView.
            customViewCallback.onCustomViewHidden();
        } else if (webView.canGoBack()) {
            webView.goBack();
        }else {
            new AlertDialog.Builder(this).setTitle("确认退出吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The full-height WebView is used unless the navigation bar is shown, in which case
        // R.id.webView is used instead.
        int webViewId = R.id.webViewFull;
        if(ConfigUtils.isEnabled(getResources().getString(R.string.show_nav_bar))) {
            webViewId = R.id.webView;
            NavigationBar navigationBar = findViewById(R.id.navigation);
            navigationBar.setTitleText(getResources().getString(R.string.nav_bar_title));
            navigationBar.setLeftImageClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webView.loadUrl(getResources().getString(R.string.index_url));
                }
            });
            navigationBar.setRightImageClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showShareDialog();
                }
            });
        }
        webView = findViewById(webViewId);
        webView.setVisibility(View.VISIBLE);
        fullVideoContainer = findViewById(R.id.full_video);
        progressBar = findViewById(R.id.progress);
        webView.setWebChromeClient(new MainChromeClient());
        webView.setWebViewClient(new MainWebViewClient());
        // refer_hook 格式: "关键字|referer,关键字,..."
        if(!TextUtils.isEmpty(getResources().getString(R.string.refer_hook))){
            String[] items = getResources().getString(R.string.refer_hook).split(",");
            if(items.length>0) {
                for (String item : items) {
                    if(!TextUtils.isEmpty(item)) {
                        if (item.contains("|")) {
                            // split with limit -1 keeps trailing empty parts, so "a|" gives ["a",
                            // ""] and index 1 exists, mapping a to no referer. For "a|r|x" only
                            // the first two parts count, mapping a to r; the whole setting "a|r,b"
                            // yields {a to r, b to ""}.
                            referHooks.put(item.split("\\|", -1)[0].trim(),item.split("\\|", -1)[1].trim());
                        }else{
                            referHooks.put(item.trim(),"");
                        }
                    }
                }
            }
        }
        // Must follow the WebView lookup and the hook parsing, because it uses webView and begins
        // loading index_url.
        initWebSettings();

        // Set up only when a statistics URL is configured; this WebView gets the plain jsBridge
        // under the same H5Plus name, without the host check applied on the main WebView.
        if(!TextUtils.isEmpty(getResources().getString(R.string.statistics_web_url))){
            WebView statisticsWebView = findViewById(R.id.statistics_web);
            WebViewHelper.setup(statisticsWebView,getResources().getString(R.string.user_agent_end_fix));
            statisticsWebView.addJavascriptInterface(jsBridge,"H5Plus");
            statisticsWebView.loadUrl(getResources().getString(R.string.statistics_web_url));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Releases the main WebView once the activity is gone; onCreate may not have reached
            // the assignment, hence the null test.
            webView.destroy();
        }
    }

    private class MainWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the progress bar that onPageStarted showed, so it is visible only while a page
            // is loading.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // Only a failure of exactly index_url raises the alert; errors on other pages or
            // sub-resources are left to the WebView.
            if (request.getUrl().toString().equals(getResources().getString(R.string.index_url))) {
                jsBridge.androidAlert("无法连接网络，请授予App联网权限");
            }
        }

        // 匹配 refer_hook 的 GET 请求由应用自行加载，并带上指定的 referer
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Picks the first hook whose key occurs anywhere in the URL; HashMap iteration order
            // is unspecified, so with overlapping keys either may win. With key "ads", a URL
            // ending in /ads/1.js matches.
            String matchedKey = "";
            String referValue = "";
            for (Map.Entry<String, String> entry : referHooks.entrySet()) {
                if (request.getUrl().toString().contains(entry.getKey())) {
                    matchedKey = entry.getKey();
                    referValue = entry.getValue();
                    break;
                }
            }
            // Only matched GET requests are fetched here; returning null anywhere lets the WebView
            // load the request itself. This callback runs off the UI thread, so the blocking
            // execute call is allowed.
            if(!TextUtils.isEmpty(matchedKey) && request.getMethod().equals("GET")) {
                String ua = "Mozilla/5.0 (Linux; Android 10; V1838T; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/87.0.4280.141 Mobile Safari/537.36";
                Request.Builder builder = new Request.Builder();
                builder.url(request.getUrl().toString());
                builder.get();
                // Every hooked request is sent with this fixed agent rather than the WebView's
                // own.
                builder.header("user-agent",ua);
                if(!TextUtils.isEmpty(referValue)) {
                    builder.header("referer",referValue);
                }
                try {
                    Response response = new OkHttpClient().newCall(builder.build()).execute();
                    // Only a 200 with a body is passed on; any other status, or an exception, ends
                    // in null and a normal WebView load. Without a content type the MIME type
                    // stays null and the encoding defaults to utf-8.
                    if(response.code()==200 && response.body() != null) {
                        String mime = null;
                        String encoding = "utf-8";

                        if(response.body().contentType() != null) {
                            mime = response.body().contentType().type()+"/"+response.body().contentType().subtype();
                        }
                        if(response.body().contentType() != null && response.body().contentType().charset()!=null){
                            encoding = response.body().contentType().charset().displayName();
                        }
                        if(response.body().byteStream()!= null) {
                            return new WebResourceResponse(mime,encoding, response.body().byteStream());
                        }
                    }
                } catch (Exception ignored) {}
            }
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the URL; URLs with this prefix are
            // handed to an external app instead, and a missing handler is ignored.
            if (url.startsWith("https://qr.alipay.com")) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }catch (Exception ignored){}
                return true;
            }

            if (url.startsWith("h5app://")) {
                String realurl = url.replace("h5app://", "");
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(realurl));
                    startActivity(intent);
                }catch (Exception ignored){}
                return true;
            }

            // Web URLs load in the WebView; any other scheme returns true with nothing opened.
            if(url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            }
            return true;
        }
    }

    private class MainChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The video view is moved into the fullscreen container, which is raised above the
            // page, and the screen is set to landscape with the status bar hidden.
            customView = view;
            customViewCallback = callback;
            fullVideoContainer.setVisibility(View.VISIBLE);
            fullVideoContainer.addView(customView);
            fullVideoContainer.bringToFront();
            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MainActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        @Override
        public void onHideCustomView() {
            // Returns early on repeat calls once the view has already been removed.
            if (customView == null) return;

            fullVideoContainer.removeView(customView);
            customView = null;
            fullVideoContainer.setVisibility(View.GONE);
            // Always switches to portrait, whatever orientation was requested before fullscreen.
            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
