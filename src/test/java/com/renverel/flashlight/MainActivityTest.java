/*
 * Drives MainActivity under Robolectric against a shadow camera service that holds one camera,
 * "0", and checks the mode wheel, the button image and the torch state for steady, blink and SOS
 * modes. Each test calls open first, sometimes forcing API level 22 so that the legacy Camera path
 * is used. Blink and SOS toggle the torch off the main thread, so those tests poll the shadow
 * torch in real time instead of stepping the looper.
 */
package com.renverel.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.renverel.flashlight.api.FlashlightManager;

import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The activity opens the wheel at this position, as opensTheScreen asserts. It equals 12 ×
     * 89478485, so the adapter's position % 12 gives mode 0 here, 1 at START + 1, and SOS at START
     * + 11 and at START - 1.
     */
    private static final int START = 1073741820;
    private final int sdk = Build.VERSION.SDK_INT;
    private CameraManager cameraManager;
    private ShadowCameraManager cameras;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void addCamera() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameras = shadowOf(cameraManager);
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // the phone starts with its torch off
        cameraManager.setTorchMode("0", false);
    }

    @After
    public void restoreSdk() {
        // SDK_INT is a static field that open changes by reflection, so the level captured when
        // the test instance was built is put back after every test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Opens the screen as Android does; below API 23 the camera is acquired at that level. */
    private void open(int sdkInt) {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // The level is forced only after create(), so onCreate runs at the real level and only the
        // later lifecycle steps see sdkInt.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        controller.start().postCreate(null).resume().visible();
        activity = controller.get();
        // Runs main-looper tasks that fall due within 50 ms of looper time, so work the activity
        // posted while starting is done before the tests inspect its views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void press() {
        activity.findViewById(R.id.onOffButton).performClick();
    }

    private void swipeTo(int position) {
        ((ViewPager) activity.findViewById(R.id.selection_wheel_view_pager)).setCurrentItem(position);
    }

    private TextView label(int position) {
        // The position is boxed to an Integer, which equals the tag the adapter set. This throws
        // NullPointerException if the pager holds no page with that tag.
        return activity.findViewById(R.id.selection_wheel_view_pager).findViewWithTag(position)
                .findViewById(R.id.selection_wheel_item_text);
    }

    private void assertLabelColor(int colorId, int position) {
        assertEquals(ContextCompat.getColor(activity, colorId), label(position).getCurrentTextColor());
    }

    private void assertButtonImage(int drawableId) {
        ImageButton button = activity.findViewById(R.id.onOffButton);
        assertEquals(drawableId, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private void awaitTorch(boolean on) throws InterruptedException {
        // Polls every 5 ms for up to 3 s of wall-clock time, because blink and SOS toggles happen
        // on another thread. Once the deadline passes, the assertion fails with this message.
        long deadline = System.currentTimeMillis() + 3000;
        while (cameras.getTorchMode("0") != on) {
            assertTrue("torch never turned " + (on ? "on" : "off"), System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** Presses the button while a light runs: it stops, stays off and the button shows off. */
    private void pressStops() throws InterruptedException {
        press();
        // Gives a toggle already under way on the light's thread time to finish, so a late
        // switch-on would show up in the checks below.
        Thread.sleep(150);
        assertFalse(cameras.getTorchMode("0"));
        assertFalse(manager().isBlinking());
        assertButtonImage(R.drawable.switch_off);
    }

    private FlashlightManager manager() {
        // Reads a private field by name, so renaming flashlightManager in MainActivity breaks
        // these helpers at run time, not at compile time.
        return ReflectionHelpers.getField(activity, "flashlightManager");
    }

    private Camera legacyCamera() {
        return ReflectionHelpers.getField(manager(), "camera");
    }

    @Test
    public void opensTheScreen() {
        open(sdk);
        ViewPager wheel = activity.findViewById(R.id.selection_wheel_view_pager);
        assertEquals(START, wheel.getCurrentItem());
        assertEquals("∞", label(START).getText().toString());
        assertEquals("3", label(START + 3).getText().toString());
        assertEquals("SOS", label(START - 1).getText().toString());
        assertLabelColor(R.color.colorSelectedModeText, START);
        assertLabelColor(R.color.colorModeText, START + 1);
        assertButtonImage(R.drawable.switch_off);
        LinearLayout adContainer = activity.findViewById(R.id.ad_view);
        assertTrue(adContainer.getChildAt(0) instanceof AdView);
        assertTrue(adContainer.getChildAt(0).getHeight() > 0);
        assertTrue(activity.findViewById(R.id.onOffButton).getHeight() > 0);
        // The AppsFlyer stub logs the key it receives under this tag, so this checks that the
        // activity passed a key containing DEV_KEY.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").get(0).msg.contains("DEV_KEY"));
    }

    @Test
    public void steadyLightTurnsOnAndOff() {
        open(sdk);
        press();
        assertTrue(cameras.getTorchMode("0"));
        assertButtonImage(R.drawable.switch_on);
        press();
        assertFalse(cameras.getTorchMode("0"));
        assertButtonImage(R.drawable.switch_off);
    }

    @Test
    public void blinkTogglesUntilThePressStopsIt() throws InterruptedException {
        open(sdk);
        swipeTo(START + 1);
        press();
        assertButtonImage(R.drawable.switch_on);
        awaitTorch(true);
        awaitTorch(false);
        pressStops();
    }

    @Test
    public void stoppingABlinkWaitsForItsToggleToEnd() throws InterruptedException {
        open(sdk);
        swipeTo(START + 1);
        final Thread main = Thread.currentThread();
        final CountDownLatch toggling = new CountDownLatch(1);
        final AtomicBoolean inside = new AtomicBoolean();
        final AtomicBoolean overlap = new AtomicBoolean();
        // Relies on the shadow calling this callback on the thread that changed the torch. A
        // change made on the main thread while the blink thread is held inside the callback means
        // the stop did not wait for the toggle.
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                if (Thread.currentThread() == main) {
                    if (inside.get()) {
                        overlap.set(true);
                    }
                } else if (enabled && toggling.getCount() > 0) {
                    // the blink thread is held mid-toggle while the press stops it
                    inside.set(true);
                    // Lets the main thread press only once the blink thread is held; the latch
                    // count also limits the hold to the first switch-on.
                    toggling.countDown();
                    Uninterruptibles.sleepUninterruptibly(300, TimeUnit.MILLISECONDS);
                    inside.set(false);
                }
            }
        }, null);
        press();
        toggling.await();
        pressStops();
        assertFalse(overlap.get());
    }

    @Test
    public void sosFlashesUntilThePressStopsIt() throws InterruptedException {
        open(sdk);
        swipeTo(START + 11);
        assertLabelColor(R.color.colorSOSModeText, START + 11);
        press();
        // Seeing on, then off, then on shows the pattern keeps flashing past its first flash.
        awaitTorch(true);
        awaitTorch(false);
        awaitTorch(true);
        pressStops();
    }

    @Test
    public void swipingStopsTheLightAndMovesTheHighlight() {
        open(sdk);
        press();
        swipeTo(START + 2);
        assertFalse(cameras.getTorchMode("0"));
        assertButtonImage(R.drawable.switch_off);
        assertLabelColor(R.color.colorModeText, START);
        assertLabelColor(R.color.colorSelectedModeText, START + 2);
    }

    @Test
    public void stoppingTheScreenTurnsTheLightOff() {
        open(sdk);
        press();
        controller.pause().stop();
        assertFalse(cameras.getTorchMode("0"));
        assertButtonImage(R.drawable.switch_off);
    }

    @Test
    public void olderPhonesUseTheCameraTorchAndReleaseItOnStop() {
        // The flash feature must be declared before open, because the legacy camera is acquired
        // while the screen opens at level 22.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        open(22);
        // Taken before the press, so the checks after stop examine the same Camera object the
        // manager acquired.
        Camera camera = legacyCamera();
        press();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        controller.pause().stop();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void olderPhonesWithoutFlashDoNothing() {
        // No FEATURE_CAMERA_FLASH is declared here, so at level 22 no Camera is acquired and both
        // presses leave the button showing off.
        open(22);
        press();
        assertNull(legacyCamera());
        assertFalse(manager().isFlashlightOn());
        press();
        assertButtonImage(R.drawable.switch_off);
    }

    @Test
    public void noCameraIdLeavesTheTorchOff() {
        // Removing camera "0" before open leaves the camera service with no id to use, so the
        // press cannot light anything.
        cameras.removeCamera("0");
        open(sdk);
        press();
        assertFalse(manager().isFlashlightOn());
        assertButtonImage(R.drawable.switch_off);
    }

    @Test
    public void printHashKeyLogsEachSignatureOrTheFailure() throws Exception {
        open(sdk);
        PackageManager packageManager = activity.getPackageManager();
        // Signature("0102") parses hex, so the signature's bytes are {1, 2}. The expected log line
        // is their SHA-1 digest in MIME Base64, followed by a newline.
        shadowOf(packageManager).getInternalMutablePackageInfo("com.renverel.flashlight").signatures =
                new Signature[] {new Signature("0102")};
        activity.printHashKey();
        String hash = Base64.getMimeEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(new byte[] {1, 2}));
        assertEquals("printHashKey() Hash Key: " + hash + "\n", ShadowLog.getLogsForTag("Flashlight").get(0).msg);

        // Without the package, the lookup throws NameNotFoundException, which printHashKey logs as
        // the second entry under tag Flashlight instead of throwing.
        shadowOf(packageManager).removePackage("com.renverel.flashlight");
        activity.printHashKey();
        assertTrue(ShadowLog.getLogsForTag("Flashlight").get(1).throwable instanceof PackageManager.NameNotFoundException);
    }
}
