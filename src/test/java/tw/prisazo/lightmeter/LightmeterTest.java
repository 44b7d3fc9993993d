/*
 * Runs the lightmeter activity under Robolectric and checks what the user sees. Each test builds
 * the activity with or without a shadow light sensor, feeds it lux values through its own sensor
 * manager, and reads back the displayed reading and the HTML last loaded into its WebView. The
 * helpers share `controller`, so a test can pause and resume the activity it started. The main
 * looper is idled after setup and after each spinner change so that posted work has run before
 * anything is asserted.
 */
package tw.prisazo.lightmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LightmeterTest {

    /**
     * One sensor object is used both to register with the sensor manager and to build events, so
     * events reach listeners registered for it.
     */
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);

    private ActivityController<lightmeter> controller;

    /**
     * The sensor is added before the activity is built so that setup can find it. Each call
     * replaces `controller`, so later pause and resume calls act on the newest activity.
     */
    private lightmeter start(boolean withSensor) {
        if (withSensor) {
            shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.SENSOR_SERVICE)).addSensor(light);
        }
        controller = Robolectric.buildActivity(lightmeter.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Runs the tasks queued on the main looper, such as spinner selection callbacks, that
     * Robolectric would otherwise leave pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The event goes only to listeners registered at that moment. After a pause, the displayed
     * reading therefore stays unchanged.
     */
    private void sense(lightmeter app, float lux) {
        shadowOf(app.mySensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[] {lux}).build());
    }

    private static String reading(lightmeter app) {
        return ((TextView) app.findViewById(R.id.lightsensordata)).getText().toString();
    }

    /**
     * Only the latest loadDataWithBaseURL call is seen, so assertions check the page as rebuilt
     * after the last event.
     */
    private static String page(lightmeter app) {
        return shadowOf((WebView) app.findViewById(R.id.WebView1)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The toast is read after the category change and before the place change, so it is the one
     * the category selection produced.
     */
    private static String select(lightmeter app, int category, int place) {
        app.spinner1.setSelection(category);
        idle();
        String toast = ShadowToast.getTextOfLatestToast();
        app.spinner2.setSelection(place);
        idle();
        return toast;
    }

    @Test
    public void startShowsTheMainScreen() {
        lightmeter app = start(true);
        assertEquals("Light Meter", ((TextView) app.findViewById(R.id.tvTitle)).getText().toString());
        int flags = app.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The defaults are Residence and Living room, with a range of 150 to 300. With no reading
        // yet, the page says too dark.
        assertEquals(7, app.spinner1.getCount());
        assertEquals("Residence", app.spinner1.getSelectedItem());
        assertEquals(3, app.spinner2.getCount());
        assertEquals("Living room", app.spinner2.getSelectedItem());
        assertEquals("Zero", ((Button) app.findViewById(R.id.button1)).getText().toString());
        assertNotNull(app.findViewById(R.id.adView));
        String page = page(app);
        assertTrue(page, page.contains("150.0 ~ 300.0") && page.contains("Too dark!!")
                && page.contains("raw/fail.png") && page.contains("Copyright prisazo"));
    }

    @Test
    public void readingRebuildsTheStatusPage() {
        lightmeter app = start(true);
        // 420 is above 300, so the page says too bright. 200 lies within 150 to 300, so it gives
        // pass and a link for place 0.
        sense(app, 420f);
        assertEquals("420.0", reading(app));
        assertTrue(page(app).contains("Too bright!!") && page(app).contains("raw/fail.png"));
        sense(app, 200f);
        assertEquals("200.0", reading(app));
        String page = page(app);
        assertTrue(page, page.contains("In range!!") && page.contains("raw/pass.png")
                && page.contains("light.asp?place=0\">[Residence]cns standard</A>"));

        // While paused, the 100 lux event is not received and 200.0 stays on screen.
        controller.pause();
        sense(app, 100f);
        assertEquals("200.0", reading(app));
        controller.resume();
        sense(app, 100f);
        assertEquals("100.0", reading(app));
        assertTrue(page(app).contains("Too dark!!"));
    }

    @Test
    public void bothBoundsAreInRangeAndTheReadingIsClampedAtZero() {
        lightmeter app = start(true);
        // 300 and 150 both count as in range, so both bounds are inclusive. 300.5 and 149 fall
        // outside.
        sense(app, 300f);
        assertTrue(page(app).contains("In range!!"));
        sense(app, 300.5f);
        assertTrue(page(app).contains("Too bright!!"));
        sense(app, 150f);
        assertTrue(page(app).contains("In range!!"));
        sense(app, 149f);
        assertTrue(page(app).contains("Too dark!!"));

        // 100 minus an offset of 120 gives -20, which is shown as 0.0.
        app.lxZero = 120f;
        sense(app, 100f);
        assertEquals("0.0", reading(app));
    }

    @Test
    public void zeroButtonTakesAndResetsTheOffset() {
        lightmeter app = start(true);
        Button zero = app.findViewById(R.id.button1);
        sense(app, 420f);
        // The click takes 420 as the offset, so a later 500 shows as 80.0. The offset is saved
        // under key "0" as text.
        zero.performClick();
        sense(app, 500f);
        assertEquals("80.0", reading(app));
        assertEquals("420.0", app.getSharedPreferences(lightmeter.SETTING_LM, 0).getString("0", null));

        // A new activity reads the saved offset, so 500 again shows as 80.0.
        lightmeter again = start(true);
        sense(again, 500f);
        assertEquals("80.0", reading(again));

        zero = again.findViewById(R.id.button1);
        // A long click clears the offset to 0.0, saves it and shows the raw 500.0.
        zero.performLongClick();
        assertEquals("500.0", reading(again));
        assertEquals("0.0", again.getSharedPreferences(lightmeter.SETTING_LM, 0).getString("0", null));
        // With no event in between, the first click still shows 500.0 and only a second click
        // shows 0.0.
        zero.performClick();
        assertEquals("500.0", reading(again));
        zero.performClick();
        assertEquals("0.0", reading(again));
    }

    @Test
    public void withoutSensorTheScreenStillWorks() {
        // Without a sensor, the reading says so, pause and resume still work, and the page is
        // built with its defaults.
        lightmeter app = start(false);
        assertEquals("No light sensor", reading(app));
        controller.pause().resume();
        assertTrue(page(app).contains("Too dark!!"));
        assertEquals("Place: Office", select(app, 1, 0));
    }

    @Test
    public void choosingCategoryAndPlaceSetsTheRange() {
        lightmeter app = start(true);
        // Category 1, place 1 is Drafting room with a range of 300 to 1500, so 1000 is in range.
        sense(app, 1000f);
        assertEquals("Place: Office", select(app, 1, 1));
        assertEquals("Drafting room", app.spinner2.getItemAtPosition(1));
        String page = page(app);
        assertTrue(page, page.contains("300.0 ~ 1500.0") && page.contains("In range!!")
                && page.contains("light.asp?place=1\">[Office]cns standard</A>"));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void chineseLocaleUsesTheOkBranch() {
        lightmeter app = start(true);
        assertEquals("住宅", app.spinner1.getSelectedItem());
        sense(app, 200f);
        String page = page(app);
        assertTrue(page, page.contains("照度合格!!") && page.contains("cns【住宅】標準")
                && page.contains("raw/ok.png"));
        sense(app, 420f);
        assertTrue(page(app).contains("太亮!!") && page(app).contains("raw/ng.png"));
    }

    @Test
    public void expiredValidityShowsTheEndedFooter() {
        lightmeter app = start(true);
        sense(app, 200f);
        assertTrue(page(app).contains("The validity period has ended."));
        assertFalse(page(app).contains("Within the validity period."));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void validityOnceEndedIsNotSetBack() {
        // The deprecated Date constructor takes years since 1900 and a zero-based month. After the
        // later date fails, the earlier date fails too, so an ended state persists on the
        // instance.
        lightmeter app = new lightmeter();
        assertTrue(app.ChkValid(1, new Date(2012 - 1900, 11, 31)));
        assertFalse(app.ChkValid(1, new Date(2013 - 1900, 0, 1)));
        assertFalse(app.ChkValid(1, new Date(2012 - 1900, 11, 31)));
    }
}
