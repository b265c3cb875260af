/*
 * Measures the display frame rate and shows it in a draggable overlay window. A Choreographer
 * frame callback re-posts itself on every frame and passes each frame time to calculateFrameRate.
 * That method turns frames counted over windows a little longer than 160 ms into a rate and posts
 * the text to the overlay. The overlay is added through WindowManager only when
 * hasOverlayPermission holds, either on the show button or when the permission settings screen
 * returns. The close button is visible only while an overlay is shown, and onDestroy stops the
 * callback and removes the overlay.
 */
package com.android.fps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1234;
    private Button showFloatingWindowButton;
    private View floatingWindow;
    private TextView fpsTextView;
    private WindowManager windowManager;
    private float initialX, initialY; // 记录初始点击位置和悬浮窗位置
    private float initialTouchX, initialTouchY;
    private Button closeFloatingWindowButton; // 关闭悬浮窗的按钮

    /**
     * Zero means no measuring window is open; the next frame time passed in starts one.
     */
    private long mStartFrameTime = 0;
    private int mFrameCount = 0;
    private static final long MONITOR_INTERVAL_NANOS = 160L * 1000L * 1000L;
    /**
     * Window length in milliseconds, compared against the float interval computed from nanosecond
     * frame times.
     */
    private static final long MONITOR_INTERVAL = 160L;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Choreographer.FrameCallback frameCallback;


    /**
     * Called once per frame from doFrame. Each frame either adds to mFrameCount or, once more than
     * MONITOR_INTERVAL has passed since the window started, closes the window and reports a rate.
     */
    private void calculateFrameRate(long currentFrameTimeNanos) {

        if (mStartFrameTime == 0) {
            mStartFrameTime = currentFrameTimeNanos;
        }

        // 帧时间为纳秒，换算为毫秒
        float interval = (currentFrameTimeNanos - mStartFrameTime) / 1000000F;

        // The frame that closes a window resets the count and the start, so the next frame starts
        // the next window and is counted in it, as the first window counts its own first frame.
        if (interval > MONITOR_INTERVAL) {
            // At a steady 60 Hz, the start frame and the next nine frames are counted (10 frames).
            // The tenth frame after the start is at 166.7 ms, which exceeds 160, so fps = 10 *
            // 1000 / 166.7 = 60.0.
            double fps = (double) mFrameCount * 1000L / interval;
            mFrameCount = 0;
            mStartFrameTime = 0;

            // The value is applied through the main-looper handler. If no overlay has been shown
            // yet, it is dropped.
            updateFpsText(fps);
        } else {
            ++mFrameCount;
        }
    }

    private void showFloatingWindow() {

            // The guard keeps repeated show requests from adding a second view, because both the
            // button and the permission result call this method.
            if (floatingWindow == null) {

                // The touch listener captures these params and changes them in place on every
                // drag. Android O and later use TYPE_APPLICATION_OVERLAY, and earlier versions use
                // TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps key input going to the windows behind the
                // overlay.
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                // Top-start gravity makes params.x and params.y offsets from the top-left corner,
                // so finger movement maps directly onto the position.
                params.gravity = Gravity.TOP | Gravity.START;

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                floatingWindow = inflater.inflate(R.layout.floating_window_layout, null);
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                windowManager.addView(floatingWindow, params);

                // The view is looked up after inflation so that updateFpsText has a target.
                fpsTextView = floatingWindow.findViewById(R.id.fpsTextView);

                floatingWindow.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // DOWN records the window origin and the raw screen touch point. MOVE sets
                        // the position to that origin plus the finger's displacement. Raw
                        // coordinates are used because the view moves under the finger. For
                        // example, a window at (100,200) touched at (150,250) and dragged to
                        // (180,240) moves to (130,190). Returning true on DOWN is needed to
                        // receive the later MOVE events.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = params.x;
                                initialY = params.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                params.x = (int) (initialX + (event.getRawX() - initialTouchX));
                                params.y = (int) (initialY + (event.getRawY() - initialTouchY));
                                windowManager.updateViewLayout(floatingWindow, params);
                                return true;
                            default:
                                return false;
                        }
                    }
                });
        }


    }


    /**
     * Safe to call when nothing is shown, as onDestroy does. Nulling floatingWindow lets
     * showFloatingWindow build a fresh window next time.
     */
    private void closeFloatingWindow() {
        if (floatingWindow != null && windowManager != null) {
            windowManager.removeView(floatingWindow);
            floatingWindow = null;
        }
    }

    private void hideCloseFloatingWindowButton() {
        closeFloatingWindowButton.setVisibility(View.GONE); // 隐藏关闭悬浮窗的按钮
    }

    private void showCloseFloatingWindowButton() {
        closeFloatingWindowButton.setVisibility(View.VISIBLE); // 显示关闭悬浮窗的按钮
    }
    /**
     * The rate is formatted to two decimals with the frame suffix.
     */
    private void updateFpsText(final double fps) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fpsTextView != null) {
                    fpsTextView.setText(String.format("%.2f", fps) + "帧");
                }
            }
        });
    }


    /**
     * Below Android M no runtime check exists, so true is returned.
     */
    private boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        } else {
            // 如果版本低于 Android 6.0，则不需要特别处理悬浮窗权限
            return true;
        }
    }

    /**
     * The settings screen opened here is scoped to this package. Its result arrives in
     * onActivityResult under OVERLAY_PERMISSION_REQUEST_CODE.
     */
    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Uri uri = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The outcome is decided by querying the permission again, not by resultCode.
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            if (hasOverlayPermission()) {
                showFloatingWindow();
                showCloseFloatingWindowButton();
                // 权限已授予，继续创建悬浮窗口的逻辑
            } else {
                // 缺少权限，处理权限被拒绝的情况
                Toast.makeText(getApplication(), "缺少权限", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        showFloatingWindowButton = findViewById(R.id.showFloatingWindowButton);
        showFloatingWindowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasOverlayPermission()) {
                    showFloatingWindow();
                    showCloseFloatingWindowButton();
                } else {
                    // 悬浮窗权限未授予，请求权限
                    requestOverlayPermission();
                }
            }
        });
        Button aboutButton = findViewById(R.id.AboutButton);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("关于")
                        .setMessage("作者：example")
                        .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton("交流群", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 打开交流群链接
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://group.example/q/placeholder"));
                                startActivity(intent);
                            }
                        })
                        .create().show();
            }
        });

        closeFloatingWindowButton = findViewById(R.id.closeFloatingWindowButton); // 初始化关闭悬浮窗的按钮
        closeFloatingWindowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFloatingWindow();
                hideCloseFloatingWindowButton();
            }
        });

        // The button starts hidden and is shown only after an overlay is created.
        closeFloatingWindowButton.setVisibility(View.GONE); // 隐藏关闭悬浮窗的按钮

        // A posted frame callback fires once, so doFrame posts itself again to keep receiving
        // every frame.
        frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                calculateFrameRate(frameTimeNanos);
                Choreographer.getInstance().postFrameCallback(frameCallback);
            }
        };

        // Measurement starts at creation and runs whether or not the overlay is shown.
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    @Override
    protected void onDestroy() {
        // The callback is removed first so that no further frame re-posts it. The overlay is
        // removed explicitly because it is attached to WindowManager, not to the activity's
        // layout.
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        closeFloatingWindow();
        super.onDestroy();
    }
}
