/*
 * A title-less share popup built from the share_dialog layout. Callers set the title text and
 * attach click handlers to two action views and a cancel view, each looked up by id in that
 * layout. The dialog only holds the title view; the owner decides what each click does, including
 * dismissing.
 */
package web;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.webapp.appmovie.R;

// 分享弹窗
public class ShareDialog extends Dialog {
    private final TextView titleView;

    public ShareDialog(Context context) {
        super(context);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_dialog);
        titleView = findViewById(R.id.shareTitle);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setFuncClickListener1(View.OnClickListener lis) {
        findViewById(R.id.shareFunc1).setOnClickListener(lis);
    }

    public void setFuncClickListener2(View.OnClickListener lis) {
        findViewById(R.id.shareFunc2).setOnClickListener(lis);
    }

    public void setCancelClickListener(View.OnClickListener lis) {
        findViewById(R.id.shareCancel).setOnClickListener(lis);
    }
}
