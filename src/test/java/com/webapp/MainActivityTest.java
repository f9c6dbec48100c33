/*
 * Drives MainActivity under Robolectric and checks its WebView wiring from the outside. Each test
 * gets a fresh, resumed activity from start(), and reads the WebViewClient, WebChromeClient,
 * download listener and script bridge back through Robolectric shadows, calling their callbacks
 * directly instead of loading real pages. Dialog results are read with alertText(), and intents
 * the activity fires are pulled one at a time with getNextStartedActivity(). The two request-hook
 * tests use a MockWebServer whose queued responses are consumed in order, one per outgoing
 * request.
 */
package com.webapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.webapp.appmovie.R;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import web.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() {
        // setup() runs create, start and resume, so the client read below is the one MainActivity
        // installed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Builds a minimal request where only the URL and method matter; headers are null and it never
     * claims to be the main frame or a redirect.
     */
    private static WebResourceRequest request(final String url, final String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static String alertText() {
        // The shadow's latest alert is reset between tests, so a null here means this test opened
        // none.
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Joins title and message with a bar so one assertion checks both; a title-only alert
        // reads as "text|", a message-only one as "|text".
        return alert.getTitle() + "|" + alert.getMessage();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void mainPageLoadsIndexUrl() {
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(activity.getString(R.string.index_url), shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        // Script, DOM storage and pinch zoom must be on, while the on-screen zoom buttons and file
        // access stay off.
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls() || settings.getAllowFileAccess());
        assertTrue(settings.getUserAgentString().endsWith(" " + activity.getString(R.string.user_agent_end_fix)));
        // The cast is needed because the app cache path is only readable on Robolectric's fake
        // settings.
        assertEquals(activity.getExternalCacheDir().toString(), ((RoboWebSettings) settings).getAppCachePath());
    }

    @Test
    public void navigationBarTitleAndHome() {
        assertEquals(activity.getString(R.string.nav_bar_title), ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        // Navigates away first so the home button has to load the index URL again rather than
        // leave it as the last URL.
        webView.loadUrl("https://m.example.com/a");
        click(R.id.leftImage);
        assertEquals(activity.getString(R.string.index_url), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void shareDialogCopiesReloadsAndCancels() {
        click(R.id.rightImage);
        // The later rounds keep clicking views on this captured instance.
        web.ShareDialog dialog = (web.ShareDialog) ShadowDialog.getLatestDialog();
        assertEquals("分享到", ((TextView) dialog.findViewById(R.id.shareTitle)).getText().toString());
        dialog.findViewById(R.id.shareFunc1).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The first action copies the WebView's current URL to the clipboard, closes the dialog
        // and shows a title-only confirmation.
        assertEquals(webView.getUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(dialog.isShowing());
        assertEquals("复制成功|", alertText());

        click(R.id.rightImage);
        dialog.findViewById(R.id.shareFunc2).performClick();
        // The second action reloads the page exactly once and also closes the dialog.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertFalse(dialog.isShowing());

        click(R.id.rightImage);
        dialog.findViewById(R.id.shareCancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backKeyGoesBackOrAsksToQuit() {
        // With history available, back must step the WebView back and show no quit prompt.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("确认退出吗？|", alertText());
        // The negative button only dismisses; idling runs the posted click so finishing can be
        // checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        // Asking again opens a new prompt, and its positive button finishes the activity.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksStayOpenOutsideOrAreSwallowed() {
        // Plain http links return false so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://m.example.com/a"));
        // This link is consumed and handed to the system as a view intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://qr.alipay.com/x"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://qr.alipay.com/x", intent.getAction() + " " + intent.getData());
        // The custom prefix is stripped and the remaining URI is launched outside the app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "h5app://weixin://pay"));
        assertEquals("weixin://pay", shadowOf(activity).getNextStartedActivity().getDataString());
        // Phone links are consumed but start nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadOpensOutside() {
        // Downloads are handed to a browsable view intent rather than fetched in the app.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://m.example.com/a.apk", "", "", "", 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://m.example.com/a.apk", intent.getAction() + " " + intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // From here Robolectric throws when no activity can take an intent, so the magnet download
        // passes only if the activity absorbs that failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart("magnet:?xt=urn:btih:0", "", "", "", 1);
    }

    @Test
    public void loadingBarFollowsPage() {
        // The loading bar shows on page start and is gone, not just invisible, after page finish.
        client.onPageStarted(webView, "https://m.example.com/", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        client.onPageFinished(webView, "https://m.example.com/");
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void noNetworkAlertOnlyForIndexUrl() {
        // A failed sub-resource must not raise the network alert; only a failure of the index URL
        // does.
        client.onReceivedError(webView, request("https://m.example.com/x.png", "GET"), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(webView, request(activity.getString(R.string.index_url), "GET"), null);
        // The alert carries a message and no title.
        assertEquals("|无法连接网络，请授予App联网权限", alertText());
    }

    @Test
    public void pageAlertShowsMessage() {
        // The bridge is registered under the name H5Plus, which the page scripts use.
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("H5Plus");
        bridge.androidAlert("hello");
        assertEquals("|hello", alertText());
        webView.loadUrl("https://other.example.org/");
        bridge.androidAlert("other site");
        assertEquals("|hello", alertText());
    }

    @Test
    public void referHookFetchesWithReferer() throws Exception {
        MockWebServer server = new MockWebServer();
        // Two queued responses: the first with an explicit charset, the second with none.
        server.enqueue(new MockResponse().setBody("img").setHeader("Content-Type", "image/png; charset=ISO-8859-1"));
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html"));
        WebResourceResponse response = client.shouldInterceptRequest(webView, request(server.url("/img.example.com/a").toString(), "GET"));
        // Mime type and encoding come from splitting the upstream Content-Type header, and the
        // body is passed through unchanged.
        assertEquals("image/png ISO-8859-1 img", response.getMimeType() + " " + response.getEncoding() + " " + new String(response.getData().readAllBytes()));
        RecordedRequest recorded = server.takeRequest();
        // The hooked fetch sends a mobile browser user agent and a fixed referer.
        assertTrue(recorded.getHeader("user-agent").contains("Mobile Safari"));
        assertEquals("https://m.example.com/", recorded.getHeader("referer"));

        response = client.shouldInterceptRequest(webView, request(server.url("/video.example.com/").toString(), "GET"));
        // Without a charset the encoding falls back to utf-8, and the video-host path is fetched
        // with no referer.
        assertEquals("text/html utf-8", response.getMimeType() + " " + response.getEncoding());
        assertNull(server.takeRequest().getHeader("referer"));
        server.shutdown();
    }

    @Test
    public void referHookFallsThroughToWebView() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(404));
        String hooked = server.url("/img.example.com/a").toString();
        // A path outside the hooked hosts and a hooked path sent with POST both return null
        // without any request reaching the server.
        assertNull(client.shouldInterceptRequest(webView, request(server.url("/a").toString(), "GET")));
        assertNull(client.shouldInterceptRequest(webView, request(hooked, "POST")));
        assertEquals(0, server.getRequestCount());
        // A 404 from upstream also returns null, leaving the load to the WebView.
        assertNull(client.shouldInterceptRequest(webView, request(hooked, "GET")));
        server.shutdown();
        // With the server shut down, the connection failure still returns null rather than
        // throwing.
        assertNull(client.shouldInterceptRequest(webView, request(hooked, "GET")));
    }

    @Test
    public void fullScreenVideoShowsAndHides() {
        View video = new View(activity);
        // Showing custom view content moves it into the full_video container, locks landscape and
        // sets the full-screen window flag.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, null);
        assertEquals(R.id.full_video, ((View) video.getParent()).getId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Hiding reverses all three: the view is detached, portrait is restored and the flag is
        // cleared.
        shadowOf(webView).getWebChromeClient().onHideCustomView();
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void statisticsPageLoadsHidden() {
        // A second, hidden WebView loads the statistics URL with the same user agent suffix and
        // the H5Plus bridge.
        WebView statistics = activity.findViewById(R.id.statistics_web);
        assertEquals(activity.getString(R.string.statistics_web_url), shadowOf(statistics).getLastLoadedUrl());
        assertTrue(statistics.getSettings().getUserAgentString().endsWith(" " + activity.getString(R.string.user_agent_end_fix)));
        assertTrue(shadowOf(statistics).getJavascriptInterface("H5Plus") instanceof JsBridge);
        assertEquals(View.GONE, statistics.getVisibility());
    }

    @Test
    public void shutdownDestroysWebView() {
        // Destroying the activity must destroy the main WebView.
        controller.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
