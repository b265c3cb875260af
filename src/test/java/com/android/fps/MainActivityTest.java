/*
 * Drives MainActivity under Robolectric through the Phone helpers and checks the floating FPS
 * overlay from end to end: launcher entry and manifest, the overlay-permission round trip,
 * placement and dragging, the frame-rate text, closing and destroying, and the About dialog. Each
 * test gets a freshly launched activity with the Choreographer paused, so no frame passes unless a
 * test asks for it. Taps always let one 16 ms frame pass afterwards, so work posted by a click has
 * run before the next assertion.
 */
package com.android.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Replaced before every test by launch(), so no test sees the overlays, dialogs or settings of
     * another.
     */
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Phone.launch();
    }

    /**
     * The frame after the click runs what the click posted, including the first overlay frame
     * callback; the rate tests count from that frame.
     */
    private void tap(View view) {
        view.performClick();
        Phone.frames(1, 16);
    }

    private void tap(int id) {
        tap(activity.findViewById(id));
    }

    private View closeButton() {
        return activity.findViewById(R.id.closeFloatingWindowButton);
    }

    /**
     * The permission must be granted before the tap, otherwise the app opens the settings screen
     * instead (see showWithoutPermissionOpensPermissionScreen); checking for exactly one overlay
     * lets callers take index 0 without ambiguity.
     */
    private View showWithPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        tap(R.id.showFloatingWindowButton);
        assertEquals(1, Phone.overlays(activity).size());
        return Phone.overlays(activity).get(0);
    }

    /**
     * Overlays are added with WindowManager.LayoutParams, so the cast holds for any view from
     * Phone.overlays.
     */
    private static WindowManager.LayoutParams params(View overlay) {
        return (WindowManager.LayoutParams) overlay.getLayoutParams();
    }

    @Test
    public void launcherOpensMainScreenWithCloseButtonHidden() throws Exception {
        // Reads the installed package through the activity's PackageManager, so this checks the
        // manifest: launcher target, requested overlay permission, icon, label and theme.
        PackageManager pm = activity.getPackageManager();
        assertEquals(MainActivity.class.getName(),
                pm.getLaunchIntentForPackage("com.android.fps").getComponent().getClassName());
        assertTrue(Arrays.asList(pm.getPackageInfo("com.android.fps", PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(Manifest.permission.SYSTEM_ALERT_WINDOW));
        ApplicationInfo app = activity.getApplicationInfo();
        assertEquals(R.drawable.ic_launcher, app.icon);
        assertEquals(R.string.app_name, app.labelRes);
        assertEquals(R.style.AppTheme, app.theme);
        assertTrue(activity.findViewById(R.id.showFloatingWindowButton).isShown());
        assertTrue(activity.findViewById(R.id.AboutButton).isShown());
        // The close button stays hidden until an overlay exists.
        assertFalse(closeButton().isShown());
    }

    @Test
    public void showAddsOneOverlayAtTopLeft() {
        View overlay = showWithPermission();
        assertEquals(Gravity.TOP | Gravity.START, params(overlay).gravity);
        assertEquals(0, params(overlay).x);
        assertEquals(0, params(overlay).y);
        assertTrue(overlay.findViewById(R.id.fpsTextView) instanceof TextView);
        assertTrue(closeButton().isShown());

        // A second show while one overlay is up must not add a second window.
        tap(R.id.showFloatingWindowButton);
        assertEquals(1, Phone.overlays(activity).size());
    }

    @Test
    public void showWithoutPermissionOpensPermissionScreen() {
        tap(R.id.showFloatingWindowButton);
        // The settings screen is opened for a result so that onActivityResult can retry; the test
        // pins both the package URI and request code 1234.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(Uri.parse("package:com.android.fps"), request.intent.getData());
        assertEquals(1234, request.requestCode);
        assertTrue(Phone.overlays(activity).isEmpty());
    }

    @Test
    public void returningFromPermissionScreenShowsOverlayOnlyWhenGranted() {
        tap(R.id.showFloatingWindowButton);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With the setting still off, the toast appears and nothing is added, so the close button
        // stays hidden.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("缺少权限", ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.overlays(activity).isEmpty());
        assertFalse(closeButton().isShown());

        // The result code is still RESULT_CANCELED, so the overlay appears only because the app
        // re-reads the overlay setting rather than trusting the code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(1, Phone.overlays(activity).size());
        assertTrue(closeButton().isShown());
    }

    @Test
    public void overlayShowsRateOfEachWindowLongerThan160ms() {
        // The tap lets one frame pass, which starts the first window.
        TextView fps = showWithPermission().findViewById(R.id.fpsTextView);
        // With frames evenly spaced, the rate is 1000 / step: 1000 / 16 gives 62.50, which appears
        // only once the window passes 160 ms, so ten frames (exactly 160 ms) still leave the text
        // empty.
        Phone.frames(10, 16);
        assertEquals("", fps.getText().toString());
        Phone.frames(1, 16);
        assertEquals("62.50帧", fps.getText().toString());

        // The next frame starts a new window with the count restarted: 9 frames over 180 ms.
        Phone.frames(9, 20);
        // The old text remains until the new window is complete, so the display never shows a
        // partial count.
        assertEquals("62.50帧", fps.getText().toString());
        // At 20 ms per frame the rate is 1000 / 20, which gives 50.00.
        Phone.frames(1, 20);
        assertEquals("50.00帧", fps.getText().toString());
    }

    @Test
    public void dragMovesOverlayBySameOffset() {
        View overlay = showWithPermission();
        // The overlay starts at 0,0, so after the drag its x and y must equal the offsets exactly.
        Phone.drag(overlay, 40, 25);
        assertEquals(40, params(overlay).x);
        assertEquals(25, params(overlay).y);
    }

    @Test
    public void closeRemovesOverlayAndShowAddsFreshOne() {
        View first = showWithPermission();
        tap(closeButton());
        assertTrue(Phone.overlays(activity).isEmpty());
        assertFalse(closeButton().isShown());

        View second = showWithPermission();
        // Close removes the old view, so show must inflate a new one rather than re-add the first.
        assertNotSame(first, second);
        TextView fps = second.findViewById(R.id.fpsTextView);

        // Destroying the screen removes its overlay and stops the frame callback.
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
                .callActivityOnDestroy(activity);
        assertTrue(Phone.overlays(activity).isEmpty());
        // Twelve 16 ms frames span 192 ms, more than a full window, so the text would be set if
        // the frame callback were still registered.
        Phone.frames(12, 16);
        assertEquals("", fps.getText().toString());
    }

    @Test
    public void aboutDialogClosesOrOpensGroupLink() {
        tap(R.id.AboutButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("关于", shadowOf(dialog).getTitle());
        assertEquals("作者：example", shadowOf(dialog).getMessage());
        // The positive button only dismisses the dialog and starts nothing.
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());

        tap(R.id.AboutButton);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        // The negative button leaves the app through an ACTION_VIEW intent for the group link.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://group.example/q/placeholder"), opened.getData());
    }
}
