/*
 * Calls the CRETA bridge by reflection, as the page's controls do, and records every URL the
 * WebView is given. The page's side of the conversation is the javascript: calls among those URLs.
 * The looper's clock drives both the sensor readings and the activity's timing, so idleFor() plays
 * out seconds of scanning, calibration or exercise deterministically. connect() and calibrate()
 * build on each other and clear the recorded URLs, so each assertion sees only the calls made
 * after that point. The last test checks the bridge against the page asset and the activity's
 * source text.
 */
package com.norvorio.exercise.exerciseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.ToneGenerator;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * MainActivity's page jobs, driven through the CRETA bridge as the page's controls call it, with
 * the sensor played by Robolectric's Bluetooth shadows; the page's side is the javascript: calls.
 * MainActivity is instrumented so that its System.currentTimeMillis() follows the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PageCalls.class, instrumentedPackages = "com.norvorio.exercise.exerciseapp.MainActivity")
public class MainActivityTest {
    /** Keeps every URL the WebView is sent, in order (the stock shadow keeps only the last). */
    @Implements(WebView.class)
    public static class PageCalls extends ShadowWebView {
        /**
         * Static, so it outlives each test instance. start() clears it after setup so that earlier
         * tests and setup's own page load are not counted.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before delegating, so the stock shadow still keeps its last URL as well.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Matches any of the four calls an exercise run sends, whatever their arguments.
     */
    private static final String EXERCISE_CALLS = "javascript:(timeBarChange|footerCircleChange|setCountChange|exerciseEnd)\\(.*";
    private final Sensor sensor = new Sensor(ADDRESS, "Sensor1");
    private final List<String> urls = PageCalls.urls;
    private MainActivity activity;
    private Object creta;

    @Before
    public void start() {
        AppHost.device();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        creta = shadowOf((WebView) activity.findViewById(R.id.activity_main_webview)).getJavascriptInterface("CRETA");
        // Drops the URLs loaded during setup, such as the page itself.
        urls.clear();
    }

    /** Calls a bridge method as the page does, then lets the posted work run. */
    private void page(String name, Object... args) throws Exception {
        // Matches by name only, so args must suit the method found. Method.invoke unboxes the
        // Integer and Boolean arguments into the primitive parameters.
        for (Method m : creta.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(creta, args);
            }
        }
        AppHost.idle();
    }

    private static void idleFor(int ms) {
        // Advances the main looper's clock, running the tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The sensor sends the value once a second, count times. */
    private void hold(int value, int count) {
        for (int i = 0; i < count; i++) {
            sensor.send(value);
            idleFor(1000);
        }
    }

    private boolean sent(String regex) {
        // Uses matches(), so the pattern has to cover the whole URL.
        return urls.stream().anyMatch(u -> u.matches(regex));
    }

    private void connect() throws Exception {
        page("wvBtScanStart");
        sensor.advertise();
        // The second lets the sighting reach the page before the connect call is made by address.
        idleFor(1000);
        page("wvBluetoothConnect", ADDRESS);
        sensor.acceptConnection();
        AppHost.idle();
    }

    /** Calibrates between 100 and 250, then forgets the calls so far. */
    private void calibrate() throws Exception {
        // The readings go from 100 up to 250, and 9 s covers the 8 s the calibration takes after
        // the rise, as the calibration test shows.
        connect();
        page("wvCalibartionMode", true);
        sensor.send(100);
        sensor.send(250);
        idleFor(9000);
        urls.clear();
    }

    @Test
    public void scanReportsEachSensorOnceThenTimesOutOrStops() throws Exception {
        // Two advertisements within the same second add Sensor1 once. A second sensor gets its own
        // row. A later sighting does not add Sensor1 again.
        page("wvBtScanStart");
        sensor.advertise();
        sensor.advertise();
        new Sensor("66:77:88:99:AA:BB", "Sensor2").advertise();
        idleFor(1000);
        sensor.advertise();
        idleFor(1000);
        assertEquals(1, Collections.frequency(urls, "javascript:modalBtScanDeviceAdd('" + ADDRESS + "','Sensor1')"));
        assertTrue(urls.contains("javascript:modalBtScanDeviceAdd('66:77:88:99:AA:BB','Sensor2')"));
        // Two seconds in there is no timeout yet; by five seconds scanTimeOut() is the last call
        // sent.
        assertFalse(urls.contains("javascript:scanTimeOut()"));
        idleFor(3000);
        assertEquals("javascript:scanTimeOut()", urls.get(urls.size() - 1));

        urls.clear();
        page("wvBtScanStart");
        // After a stop, neither a sighting nor the timeout reaches the page, even over 6 s.
        page("wvStopScan");
        sensor.advertise();
        idleFor(6000);
        assertEquals(Collections.emptyList(), urls);
    }

    @Test
    public void connectsTheScannedSensorAndDisconnects() throws Exception {
        connect();
        // The result carries the name first and the address second.
        assertTrue(urls.contains("javascript:btConnectResult('Sensor1','" + ADDRESS + "')"));

        page("wvBluetoothDisConnect", ADDRESS);
        assertEquals("javascript:btConnectResult('')", urls.get(urls.size() - 1));
        // Once disconnected, a calibration request is refused with 'false'.
        page("wvCalibartionMode", true);
        assertTrue(urls.contains("javascript:calibartionMode('false')"));
    }

    @Test
    public void calibrationCountsDownAfterTheRiseAndCanBeStopped() throws Exception {
        connect();
        page("wvCalibartionMode", true);
        // Readings of 100 and 150 do not start the countdown. The rise to 250 starts it: the
        // header changes within 7 s, and the end comes at 8 s with the lowest and highest
        // readings, 100 and 250.
        hold(100, 1);
        hold(150, 2);
        assertFalse(sent("javascript:exerciseHeaderChange.*"));
        sensor.send(250);
        idleFor(7000);
        assertTrue(sent("javascript:exerciseHeaderChange.*") && !sent("javascript:calibrationEnd.*"));
        idleFor(1000);
        assertEquals("javascript:calibrationEnd('100','250')", urls.get(urls.size() - 1));

        page("wvCalibartionMode", true);
        sensor.send(300);
        idleFor(3000);
        // A calibration stopped after 3 s sends nothing more over the following 10 s.
        page("wvCalibartionMode", false);
        urls.clear();
        idleFor(10000);
        assertEquals(Collections.emptyList(), urls);
    }

    @Test
    public void exerciseCountsRepetitionsAboveTheStagePercentUntilItEnds() throws Exception {
        calibrate();
        page("wvExerciseStart", 4); // 1 set of 5 repetitions of 10 s above 10 %: 114
        // 113 held for 3 s stays below the stage threshold, so no exercise call is sent.
        hold(113, 3);
        assertFalse(sent(EXERCISE_CALLS));
        // 55 s at 114 covers five 10 s repetitions, which is 50 s. The circles fill 1 to 4 and
        // then return to 0 on the fifth. The time bar reaches 50, set 1 of 1 is reported, and
        // exerciseEnd names stage 4.
        hold(114, 55);
        List<String> circles = new ArrayList<>();
        for (int filled : new int[]{1, 2, 3, 4, 0})
            circles.add("javascript:footerCircleChange('5','" + filled + "')");
        assertEquals(circles, urls.stream().filter(u -> u.startsWith("javascript:footerCircleChange")).collect(Collectors.toList()));
        assertTrue(urls.contains("javascript:timeBarChange('50')") && urls.contains("javascript:setCountChange('1','1')"));
        assertTrue(urls.contains("javascript:exerciseEnd('4')"));

        page("wvExerciseStart", 4);
        hold(200, 3);
        // Stopping with 0 after 3 s leaves 12 further seconds of high readings without any
        // exercise call.
        page("wvExerciseStop", 0);
        urls.clear();
        hold(200, 12);
        assertFalse(sent(EXERCISE_CALLS));
    }

    @Test
    public void preferencesSetTheNextExerciseAndAreAnswered() throws Exception {
        String prefs = "{\"EXERCISE_SET_COUNT\":1,\"EXERCISE_COUNTING_TIME\":2,\"NUM1_EXERCISE_SET_COUNT\":1,"
                + "\"NUM1_EXERCISE_SET_PERCENT\":90,\"NUM2_EXERCISE_SET_COUNT\":2,\"NUM2_EXERCISE_SET_PERCENT\":20,"
                + "\"NUM3_EXERCISE_SET_COUNT\":3,\"NUM3_EXERCISE_SET_PERCENT\":30,\"NUM4_EXERCISE_SET_COUNT\":4,\"NUM4_EXERCISE_SET_PERCENT\":40}";
        calibrate();
        page("wvSetPreferences", prefs);
        page("wvExerciseStart", 1); // 90 % of 100..250: 233, 1 repetition of 2 s
        // 200 is below the stage threshold of 233, so nothing is sent. 240 held for 3 s covers the
        // 2 s repetition and ends the exercise.
        hold(200, 3);
        assertFalse(sent(EXERCISE_CALLS));
        hold(240, 3);
        assertTrue(urls.contains("javascript:exerciseEnd('1')"));

        page("wvGetPreferences");
        // The answer is compared as text with JSONObject's rendering of the same input, so key
        // order and number format must match.
        assertEquals("javascript:receivePreferences('" + new JSONObject(prefs) + "')", urls.get(urls.size() - 1));
        // Only EXERCISE_SET_COUNT is expected to change. NUM1_EXERCISE_SET_COUNT stays at 1
        // despite the 5 sent, and keys left out of the update keep their values.
        page("wvSetPreferences", "{\"EXERCISE_SET_COUNT\":7,\"NUM1_EXERCISE_SET_COUNT\":5}");
        page("wvGetPreferences");
        String kept = new JSONObject(prefs).put("EXERCISE_SET_COUNT", 7).toString();
        assertEquals("javascript:receivePreferences('" + kept + "')", urls.get(urls.size() - 1));
    }

    @Test
    public void beepPlaysTheTone() throws Exception {
        page("wvBeepStart", ToneGenerator.TONE_PROP_ACK);
        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(ToneGenerator.TONE_PROP_ACK, tone.type());
        // The tone type is passed through unchanged, and it plays for 500 ms.
        assertEquals(Duration.ofMillis(500), tone.duration());
    }

    @Test
    public void thePageDefinesEveryCallAndCallsEveryBridgeMethod() throws Exception {
        String html;
        try (InputStream in = activity.getAssets().open("www/html/simple_exercise.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The path is resolved against the working directory, so the test has to run from the
        // module root.
        String java = new String(Files.readAllBytes(Paths.get("src/main/java/com/norvorio/exercise/exerciseapp/MainActivity.java")), StandardCharsets.UTF_8);
        List<String> missing = new ArrayList<>();
        // Each javascript: call name in the activity's source must be defined in the page as
        // "function name(".
        Matcher call = Pattern.compile("javascript:(\\w+)\\(").matcher(java);
        int calls = 0;
        for (; call.find(); calls++) {
            if (!html.contains("function " + call.group(1) + "("))
                missing.add(call.group(1));
        }
        int methods = 0;
        // Each method annotated @JavascriptInterface must be called in the page as ".name(". There
        // must be exactly 10 of them, so adding or removing a bridge method means updating this
        // count.
        for (Method m : creta.getClass().getMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) {
                methods++;
                if (!html.contains("." + m.getName() + "("))
                    missing.add(m.getName());
            }
        }
        assertEquals(Collections.emptyList(), missing);
        assertTrue(calls > 0 && methods == 10);
    }
}
