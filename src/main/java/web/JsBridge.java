/*
 * Lets page scripts show a native alert. Calls from script do not arrive on the UI thread, so the
 * method posts the dialog to the activity's UI thread, with one confirm button and no click
 * handler.
 */
package web;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.JavascriptInterface;

// 页面通过 H5Plus 调用的接口
public class JsBridge {
    private final Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void androidAlert(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("确定", null).show();
            }
        });
    }
}
