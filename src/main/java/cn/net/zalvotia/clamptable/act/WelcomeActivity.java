/*
 * Shows a full-screen splash image for 3000 ms, then starts MainActivity and finishes itself.
 * Glide loads the image with both memory and disk caching turned off. The delayed start is a
 * single shared runnable, so a back press or destruction can cancel it before it fires.
 */
package cn.net.zalvotia.clamptable.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.act.base.BaseActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * 欢迎界面
 */

public class WelcomeActivity extends BaseActivity {


    private Handler handler = new Handler();
	private static final int SPLASH_DURATION = 3000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //让app全屏運行
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        ImageView imageView = findViewById(R.id.iv_content);
        Glide.with(this)
                .load(R.mipmap.start)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);

        // The Handler was created on the main thread while the activity was constructed, so toMain
        // runs on the UI thread.
        handler.postDelayed(toMainRunnable, SPLASH_DURATION);
	}

    private void toMain (){
		Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
        // Finishing takes the splash off the back stack, so pressing back in MainActivity does not
        // return here.
        finish();
    }

    private Runnable toMainRunnable = new Runnable() {
        @Override
        public void run() {
			toMain();
        }
    };

    @Override
    public void onBackPressed() {
        // Cancelling first keeps MainActivity from opening after the user has already left the
        // splash.
        handler.removeCallbacks(toMainRunnable);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A splash destroyed before its 3000 ms, e.g. recreated on rotation, opens nothing itself.
        handler.removeCallbacks(toMainRunnable);
        super.onDestroy();
    }
}
