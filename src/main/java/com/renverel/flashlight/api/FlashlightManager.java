/*
 * Drives the device torch along one of two paths, chosen by SDK level. Below Android M, on devices
 * with a flash, it uses the legacy Camera with torch flash mode and a running preview. Otherwise
 * it calls CameraManager.setTorchMode on the first listed camera. Blink and SOS patterns run on a
 * background thread that toggles through the same on/off methods while the volatile blinking flag
 * stays true; stopBlink clears the flag, interrupts the thread and joins it.
 * initializeFlashlightManager must run before the light is used, and releaseFlashlightManager
 * afterwards.
 */
package com.renverel.flashlight.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import com.renverel.flashlight.R;

public class FlashlightManager {

    private Context context;
    /**
     * Shared between the UI thread and the pattern thread, hence volatile.
     */
    private volatile boolean flashlightOn = false;
    private volatile boolean blinking = false;
    /**
     * The last started pattern thread; it is not cleared by stopBlink.
     */
    private Thread blinkingThread;
    private CameraManager cameraManager;
    private Camera camera;
    private Camera.Parameters cameraParams;

    public FlashlightManager(Context context) {
        this.context = context;
    }

    public void initializeFlashlightManager() {
        //BEGIN INITIATE CAMERA
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            try {
                // Releases a handle left from an earlier call, so repeated calls keep only one
                // camera open.
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                camera = Camera.open();
                cameraParams = camera.getParameters();
            } catch (Exception e) {
                // A failed open is only logged. camera then stays null, so a legacy turn-on throws
                // inside its own try and the flag stays false.
                Log.e(context.getString(R.string.app_name),
                        "failed to open Camera");
                e.printStackTrace();
            }
        } else {
            // This branch is also taken below M when there is no flash. On those devices
            // turnOnFlashlight does nothing, because its legacy branch checks the flash feature
            // again.
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        }
        //END INITIATE CAMERA
    }

    public void turnOnFlashlight() {
        //BEGIN TURN ON FLASHLIGHT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Uses the first camera id the system lists. Any exception, including an empty
                // list, is printed and leaves flashlightOn unchanged.
                cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], true);
                flashlightOn = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParams);
                    // flashlightOn is set only if the parameter change and the preview start both
                    // return normally.
                    camera.startPreview();
                    flashlightOn = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //END TURN ON FLASHLIGHT
    }

    public void turnOffFlashlight() {
        //BEGIN TURN OFF FLASHLIGHT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], false);
                flashlightOn = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParams);
                    camera.stopPreview();
                    flashlightOn = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //END TURN OFF FLASHLIGHT
    }

    /**
     * delay is the time in ms between toggles, so one on-off cycle takes twice the delay; 3000
     * gives 3 s on and 3 s off.
     */
    public void startBlink(final int delay) {
        blinkingThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (isBlinking()) {
                        if (isFlashlightOn()) {
                            turnOffFlashlight();
                        } else {
                            turnOnFlashlight();
                        }
                        sleep(delay);
                    }
                } catch (InterruptedException e) {
                    // stopBlink's interrupt normally lands in a sleep. The light is switched off
                    // here, and stopBlink turns it off again after the join.
                    if (isFlashlightOn()) {
                        turnOffFlashlight();
                    }
                }
            }
        };
        // Set before start so the thread's first loop check already sees true; otherwise the
        // thread could exit at once.
        blinking = true;
        blinkingThread.start();
    }

    public void startSOS() {
        blinkingThread = new Thread() {
            @Override
            public void run() {
                try {
                    // One pass is 600 + 1200 + 600 ms of toggling plus a 2000 ms pause, 4400 ms in
                    // all. The flag is checked only between passes, so stopping mid-pass relies on
                    // the interrupt.
                    while (isBlinking()) {

                        //three short flashes (100ms toggles)
                        for(int a=0;a<6;a++) {
                            if (isFlashlightOn()) {
                                turnOffFlashlight();
                            } else {
                                turnOnFlashlight();
                            }
                            sleep(100);
                        }
                        //three long flashes (200ms toggles)
                        for(int a=0;a<6;a++) {
                            if (isFlashlightOn()) {
                                turnOffFlashlight();
                            } else {
                                turnOnFlashlight();
                            }
                            sleep(200);
                        }
                        //three short flashes (100ms toggles)
                        for(int a=0;a<6;a++) {
                            if (isFlashlightOn()) {
                                turnOffFlashlight();
                            } else {
                                turnOnFlashlight();
                            }
                            sleep(100);
                        }
                        //pause before repeating
                        sleep(2000);
                    }
                } catch (InterruptedException e) {
                    if (isFlashlightOn()) {
                        turnOffFlashlight();
                    }
                }
            }
        };
        blinking = true;
        blinkingThread.start();
    }

    public void stopBlink() {
        // Cleared first so the loop condition stops the thread even if the interrupt arrives
        // between sleeps. Waiting for the thread keeps its last toggle from running alongside the
        // final turn-off, which covers a light left on, or after a release.
        blinking = false;
        // Null when no pattern has started yet. A thread that has already finished joins
        // immediately.
        if (blinkingThread != null) {
            blinkingThread.interrupt();
            try {
                // Blocks the calling thread until the pattern thread has returned.
                blinkingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        turnOffFlashlight();
    }

    public boolean isFlashlightOn() {
        return flashlightOn;
    }

    public boolean isBlinking() {
        return blinking;
    }

    public void releaseFlashlightManager() {
        // Only the legacy Camera is held open. On that path initializeFlashlightManager must run
        // again before the next turn-on.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

}
