/*
 * Shows the splash layout, then after a delay opens MainActivity and finishes itself so Back does
 * not return here. The timer is armed in onResume and cancelled in onPause, so a splash
 * interrupted by leaving the app restarts its full delay on return.
 */
package com.webapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.webapp.appmovie.R;

import util.ConfigUtils;

// 启动页
public class LauncherActivity extends Activity {
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 延迟时间
        long time = 800;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(LauncherActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        };

        // With show_launcher enabled the delay is 800 + 600 = 1400 ms; otherwise post still runs
        // the jump asynchronously, after onResume returns.
        if(ConfigUtils.isEnabled(getResources().getString(R.string.show_launcher))) {
            time += 600;
            handler.postDelayed(runnable, time);
        }else {
            handler.post(runnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 离开启动页时取消跳转，回来时 onResume 重新计时
        handler.removeCallbacksAndMessages(null);
    }
}
