/*
 * Runs the single flashlight screen. A horizontally scrolling wheel of twelve modes picks a steady
 * light, ten blink rates or SOS, and one button switches the chosen mode on or off through
 * FlashlightManager. Selecting a new wheel page first switches the light off and then records the
 * mode, so a running pattern never continues under a different mode. The manager is initialised in
 * onStart and released in onStop, with the light switched off before release. A banner ad and
 * AppsFlyer tracking start in onCreate.
 */
package com.renverel.flashlight;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.renverel.flashlight.api.FlashlightManager;
import com.renverel.flashlight.views.SelectionWheelAdapter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "Flashlight";
    private static final int MODE_PERMANENT = 0;
    private static final int MODE_SOS = 11;
    private static final int OFF_SCREEN_PAGE_LIMIT = 7;
    /**
     * Mirrors what the button shows. It is set true only when turnOn gets past its checks and
     * false by every turnOff.
     */
    private boolean flashlightOn = false;
    /**
     * Page position modulo 12: 0 is a steady light, 11 is SOS, and 1 to 10 blink with that many
     * seconds between toggles.
     */
    private int mode = MODE_PERMANENT;
    private FlashlightManager flashlightManager;
    private ImageButton onOffButton;
    private AdView adView;
    private ViewPager selectionWheel;
    /**
     * The wheel page currently drawn in the highlight colour, or null if none was found; kept so
     * its colour can be reset when another page is selected.
     */
    private View currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        flashlightManager = new FlashlightManager(this);

        selectionWheel = findViewById(R.id.selection_wheel_view_pager);
        SelectionWheelAdapter selectionWheelAdapter = new SelectionWheelAdapter(this, getLayoutInflater());

        // the picker will initially start from a point so big that scrolling it to the extremes is not necessary
        selectionWheel.setAdapter(selectionWheelAdapter);
        // 1073741820 is a multiple of 12 (12 × 89478485), so the start page maps to mode 0 and
        // agrees with the initial mode field. The page listener is added later, so onPageSelected
        // does not fire for this start page.
        selectionWheel.setCurrentItem(1073741820);
        // Keeps seven pages alive on each side, so the neighbours shown through the padding are
        // already built.
        selectionWheel.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);

        // pad both sides so that neighbouring pages are visible around the selected one
        selectionWheel.post(new Runnable() {
            @Override
            public void run() {
                // Posted because the width is zero until layout. On a 1000 px wide pager each side
                // gets 425 px of padding, leaving 150 px for the centred page.
                final int width = selectionWheel.getWidth();
                selectionWheel.setPadding((int)(width*0.425), 0, (int)(width*0.425), 0);
            }
        });

        selectionWheel.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // nothing
            }

            @Override
            public void onPageSelected(int position) {
                // Stops any steady light or blink of the previous mode before the mode changes,
                // and returns the button to off.
                turnOff();
                // For example, position 1073741823 gives 3, which turnOn later runs as a blink
                // with 3000 ms between toggles.
                mode = position%12;
                if (currentPage!=null) {
                    TextView modeTextView = currentPage.findViewById(R.id.selection_wheel_item_text);
                    modeTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorModeText));
                }
                // Looks up the page tagged with this position. It is null if that page is not
                // built yet, and then no highlight is drawn.
                currentPage = selectionWheel.findViewWithTag(position);
                if (currentPage !=null) {
                    TextView modeTextView = currentPage.findViewById(R.id.selection_wheel_item_text);
                    if (mode == MODE_SOS) {
                        modeTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorSOSModeText));
                    } else {
                        modeTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorSelectedModeText));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // nothing
            }
        });
        // highlight the initially selected page once the wheel pages have been drawn
        selectionWheel.postDelayed(new Runnable(){
            @Override
            public void run() {
                // Delayed by 50 ms so the pager has a chance to create its pages. If the tag
                // lookup still returns null, the start page keeps the normal colour.
                final int currentPosition = selectionWheel.getCurrentItem();
                currentPage = selectionWheel.findViewWithTag(currentPosition);
                if (currentPage !=null) {
                    TextView modeTextView = currentPage.findViewById(R.id.selection_wheel_item_text);
                    if (mode == MODE_SOS) {
                        modeTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorSOSModeText));
                    } else {
                        modeTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorSelectedModeText));
                    }
                }
            }
        }, 50);

        onOffButton = findViewById(R.id.onOffButton);
        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity's own flag rather than the manager's, so a blink in its dark
                // phase still counts as on and a tap stops it.
                if (flashlightOn) {
                    turnOff();
                } else {
                    turnOn();
                }
            }
        });

        //show ads
        adView = new AdView(this, getString(R.string.facebook_sdk_ad_placement), AdSize.BANNER_HEIGHT_50);
        // Find the Ad Container
        LinearLayout adContainer = findViewById(R.id.ad_view);
        // Add the ad view to your activity layout
        adContainer.addView(adView);
        // Request to load an ad
        adView.loadAd();
        // start appsflyer tracking
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), getString(R.string.appsflyer_dev_key));
    }

    /**
     * Logs a Base64-encoded SHA digest of each signing certificate of this package. Any failure,
     * including a missing package, is logged instead of thrown.
     */
    public void printHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.renverel.flashlight", PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.e(TAG, "printHashKey() Hash Key: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "printHashKey()", e);
        } catch (Exception e) {
            Log.e(TAG, "printHashKey()", e);
        }
    }

    /**
     * Ignored while anything is already running, so repeated taps never start a second blink
     * thread. A steady light that fails to turn on leaves the button off.
     */
    private void turnOn() {
        if (flashlightManager.isBlinking() || flashlightManager.isFlashlightOn()) {
            return;
        }
        switch (mode) {
            case MODE_PERMANENT:
                flashlightManager.turnOnFlashlight();
                // turnOnFlashlight swallows its exceptions, so the manager's flag is the only sign
                // of failure. Blink and SOS modes set the button on without this check.
                if (!flashlightManager.isFlashlightOn()) {
                    return;
                }
                break;
            case MODE_SOS:
                flashlightManager.startSOS();
                break;
            default:
                // Modes 1 to 10 become 1000 to 10000 ms between toggles.
                flashlightManager.startBlink(mode * 1000);
                break;
        }
        flashlightOn = true;
        onOffButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.switch_on));
    }

    private void turnOff() {
        // stopBlink already turns the light off, so the steady-light branch is needed only when
        // nothing is blinking. The button is reset even if nothing was running.
        if (flashlightManager.isBlinking()) {
            flashlightManager.stopBlink();
        } else if (flashlightManager.isFlashlightOn()) {
            flashlightManager.turnOffFlashlight();
        }
        flashlightOn = false;
        onOffButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.switch_off));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the release in onStop, so the legacy camera is held only while the activity
        // is visible.
        flashlightManager.initializeFlashlightManager();
    }

    @Override
    protected void onDestroy() {
        if (adView!=null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The light is switched off before the release, so the legacy Camera is still open for the
        // turn-off call.
        if (flashlightOn) {
            turnOff();
        }
        flashlightManager.releaseFlashlightManager();
    }
}
