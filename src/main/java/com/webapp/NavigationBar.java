/*
 * Compound title bar that inflates its own layout and shows a title plus left and right image
 * buttons. The buttons' click handlers are wired once in initViews and forward to whatever
 * listener was last set, so listeners may be set, replaced or left null at any time after
 * construction.
 */
package com.webapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.webapp.appmovie.R;

public class NavigationBar extends LinearLayout {
    private View rootView;
    private ImageView leftImage;
    private ImageView rightImage;
    private TextView titleView;
    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflating with attachToRoot true adds the children to this bar and returns the bar
        // itself, so rootView refers to this view.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.navigationbar, this, true);
        titleView = rootView.findViewById(R.id.textView);
        leftImage = rootView.findViewById(R.id.leftImage);
        leftImage.setVisibility(VISIBLE);
        leftImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(leftClickListener != null) {
                    leftClickListener.onClick(v);
                }
            }
        });
        rightImage = rootView.findViewById(R.id.rightImage);
        rightImage.setVisibility(VISIBLE);
        rightImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rightClickListener != null) {
                    rightClickListener.onClick(v);
                }
            }
        });
    }

    public void setLeftImageClickListener(OnClickListener lis) {
        leftClickListener = lis;
    }

    public void setRightImageClickListener(OnClickListener lis) {
        rightClickListener = lis;
    }

    public void setShowLeftArrow(boolean flag) {
        leftImage.setVisibility(flag ? VISIBLE : GONE);
    }

    /**
     * text must be non-null; an empty string hides the title instead of showing a blank one.
     */
    public void setTitleText(String text) {
        if(!text.isEmpty()) {
            titleView.setText(text);
            titleView.setVisibility(VISIBLE);
        }else{
            titleView.setVisibility(GONE);
        }
    }


}
