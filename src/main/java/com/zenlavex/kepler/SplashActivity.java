/*
 * Full-screen splash screen that starts KeplerService and shows a decoded background image. It
 * opens MainActivity one second after a runnable posted to the image view runs, using a delayed
 * handler message. A first back press removes that pending message, so MainActivity does not open
 * after the user leaves. onDestroy recycles the bitmap.
 */
package com.zenlavex.kepler;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zenlavex.kepler.service.KeplerService;
import com.zenlavex.kepler.util.BitmapUtil;

public class SplashActivity extends Activity{

    /**
     * Delay in milliseconds, so 1000 is one second.
     */
    private final static int TIME_TO_MAIN = 1000;
    private final static int WHAT_TO_MAIN = 0;
    private Bitmap mBgBitmap;
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == WHAT_TO_MAIN) {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The service is started on every creation of this screen, through the application
        // context.
        startService(new Intent(getApplicationContext(), KeplerService.class));
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        ImageView imageView = (ImageView) findViewById(R.id.bg_iv);
        mBgBitmap = BitmapUtil.readBitMap(this, R.drawable.load);
        imageView.setImageBitmap(mBgBitmap);
        // Posting to the view defers the timer until that queued runnable runs, so the one-second
        // delay counts from then rather than from onCreate.
        imageView.post(new Runnable() {
            public void run() {
                mHandler.sendEmptyMessageDelayed(WHAT_TO_MAIN, TIME_TO_MAIN);
            }
        });
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the initial back event (repeat count 0) cancels the pending switch. Default
        // handling still runs afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            mHandler.removeMessages(WHAT_TO_MAIN);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy() {
        // Recycling frees the pixel memory, and the field is cleared so that nothing uses the
        // recycled bitmap afterwards.
        if (mBgBitmap != null) {
            mBgBitmap.recycle();
            mBgBitmap = null;
            System.gc();
        }
        super.onDestroy();
    }
}
