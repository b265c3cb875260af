/*
 * Plays scripted taps against MainActivity and prints the screen, and supplies the static helpers
 * MainActivityTest uses: launch, frames, overlays and drag. run() reads the taps property, and for
 * each entry play() performs one action and then lets a 16 ms frame pass, after which print()
 * describes the visible buttons, overlays, any showing dialog, any new toast and any newly started
 * activity. print() also records the overlay-permission intent when the app opens it, and answer()
 * needs that intent to deliver a grant or denial back to the activity, so a "grant" or "deny" only
 * works after a "show" has opened that screen.
 */
package com.android.fps;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Stands in for the phone, and is no test: it starts MainActivity under Robolectric, then plays
 * the taps of -Dtaps (comma-separated) and prints the screen after each one. The plain test run
 * leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    private MainActivity activity;
    private Intent permissionScreen; // the overlay-permission screen that the app opened
    /**
     * Count of toasts already printed; comparing it with the shadow's running total keeps one
     * toast from being reported after every later tap.
     */
    private int toastsSeen;

    @Test
    public void run() {
        activity = launch();
        print("start");
        // Entries are separated by commas and words by one or more spaces, so "frames 10 16"
        // becomes three words; blank entries, including the one from an unset property, are
        // skipped.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.isBlank()) {
                play(tap.trim().split(" +"));
                print(tap.trim());
            }
        }
    }

    /** Starts MainActivity with the Choreographer paused, so that frames come one by one. */
    static MainActivity launch() {
        // Must be set before the activity is built, so that the overlay's frame callback runs only
        // when frames() idles the main looper.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets count frames pass, ms apart; each idle also runs the messages that waited for it. */
    static void frames(int count, long ms) {
        // Setting the frame delay before each batch makes each idle of ms produce exactly one
        // frame, and the clock advances by count times ms.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(ms));
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
    }

    /** The floating windows that the app has added. */
    static List<View> overlays(Activity activity) {
        List<View> overlays = new ArrayList<>();
        // The activity's own window is also registered with the window manager, so only views of
        // the overlay window type are kept.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /** A finger put down on the view and moved by dx, dy. */
    static void drag(View view, float dx, float dy) {
        // All three events share one timestamp and start at 10,10 inside the view; only the
        // difference between down and move matters, so the view should move by exactly dx, dy.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    }

    private void play(String[] tap) {
        switch (tap[0]) {
            case "show": tapButton(R.id.showFloatingWindowButton); break;
            case "close": tapButton(R.id.closeFloatingWindowButton); break;
            case "about": tapButton(R.id.AboutButton); break;
            case "grant": case "deny": answer(tap[0].equals("grant")); break;
            case "ok": tapDialog(AlertDialog.BUTTON_POSITIVE); break;
            case "group": tapDialog(AlertDialog.BUTTON_NEGATIVE); break;
            // Returns instead of breaking, so a frames entry adds no extra 16 ms frame of its own.
            case "frames": frames(Integer.parseInt(tap[1]), Long.parseLong(tap[2])); return;
            case "drag":
                if (overlays(activity).isEmpty()) {
                    System.out.println("no overlay to drag");
                } else {
                    drag(overlays(activity).get(0), Float.parseFloat(tap[1]), Float.parseFloat(tap[2]));
                }
                break;
            // An unknown word does nothing and lets no frame pass.
            default: System.out.println("unknown tap: " + String.join(" ", tap)); return;
        }
        // One frame after every action, the same as MainActivityTest's tap, so work posted by a
        // click has run before print reads the screen.
        frames(1, 16);
    }

    private void tapButton(int id) {
        View button = activity.findViewById(id);
        // A hidden button is reported rather than clicked, because performClick would fire its
        // listener even when the user could not reach it.
        if (button.isShown()) {
            button.performClick();
        } else {
            System.out.println("that button is not on the screen");
        }
    }

    /** The dialog on the screen, or null. */
    private static AlertDialog showingDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, so only a dialog still showing counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void tapDialog(int which) {
        AlertDialog dialog = showingDialog();
        if (dialog != null) {
            dialog.getButton(which).performClick();
        } else {
            System.out.println("no dialog is showing");
        }
    }

    /** On the overlay-permission screen: allows or refuses, and goes back to the app. */
    private void answer(boolean grant) {
        // Without a recorded permission intent there is nothing to return to.
        if (permissionScreen == null) {
            System.out.println("the permission screen is not open");
            return;
        }
        // The app checks the overlay setting when the result arrives, so the setting must change
        // before the result is delivered.
        ShadowSettings.setCanDrawOverlays(grant);
        shadowOf(activity).receiveResult(permissionScreen, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // Cleared so that a second answer needs the screen to be opened again.
        permissionScreen = null;
    }

    private void print(String after) {
        StringBuilder screen = new StringBuilder("== after " + after + "\nbuttons:");
        for (int id : new int[] {R.id.showFloatingWindowButton, R.id.closeFloatingWindowButton, R.id.AboutButton}) {
            Button button = activity.findViewById(id);
            if (button.isShown()) {
                screen.append(" [").append(button.getText()).append(']');
            }
        }
        for (View overlay : overlays(activity)) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
            screen.append("\noverlay at ").append(params.x).append(',').append(params.y).append(": ")
                    .append(((TextView) overlay.findViewById(R.id.fpsTextView)).getText());
        }
        AlertDialog dialog = showingDialog();
        if (dialog != null) {
            screen.append("\ndialog ").append(shadowOf(dialog).getTitle()).append(": ")
                    .append(shadowOf(dialog).getMessage())
                    .append(" [").append(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText())
                    .append("] [").append(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()).append(']');
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            screen.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
        }
        // Taking the next started activity removes it from the shadow's queue, so each launch is
        // printed once.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened != null) {
            screen.append("\nopened: ").append(opened.getAction()).append(' ').append(opened.getData());
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(opened.getAction())) {
                // Kept so that a later grant or deny can answer this exact request.
                permissionScreen = opened;
            }
        }
        System.out.println(screen);
    }
}
