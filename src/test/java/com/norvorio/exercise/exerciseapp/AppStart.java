/*
 * Starts the two activities under Robolectric with native graphics and checks what each one holds
 * once startup has settled. MiniActivity is started through an AppHost instance. MainActivity is
 * built directly after AppHost.device() has prepared the device. Each test prints what it finds
 * and writes a PNG of the decor view under target/ before it asserts, so the screenshot is written
 * even when an assertion then fails.
 */
package com.norvorio.exercise.exerciseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SavedExerciseInfo;
import com.norvorio.exercise.exerciseapp.view.BluetoothConnectUp1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Starts each screen as the device would and shows what it holds: the texts are printed and a
 * screenshot is written to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void miniActivityStartsOnTheBluetoothScreen() throws Exception {
        AppHost host = new AppHost();
        MiniActivity activity = host.startMini();
        View root = activity.getWindow().getDecorView();
        List<String> texts = AppHost.texts(root);
        System.out.println("MiniActivity: " + texts);
        AppHost.screenshot(root, "target/MiniActivity.png");

        // At startup the left container must hold the Bluetooth connection fragment. The right
        // container only has to hold some fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof BluetoothConnectUp1);
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_right));
        assertTrue(texts.contains("밸런키의 전원을 켜주세요"));
        // Reads private fields by their names, so renaming binder or savedExerciseInfo in
        // MiniActivity breaks this test at run time rather than at build time. A non-null binder
        // shows that the activity bound to its service during startup.
        assertNotNull(ReflectionHelpers.getField(activity, "binder"));
        SavedExerciseInfo shared = ReflectionHelpers.getField(activity, "savedExerciseInfo");
        assertEquals(4, shared.getExerciseType().size());
    }

    @Test
    public void mainActivityLoadsItsPage() throws Exception {
        AppHost.device();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work posted during setup before the WebView is inspected.
        AppHost.idle();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        System.out.println("MainActivity: " + shadowOf(webView).getLastLoadedUrl());
        AppHost.screenshot(activity.getWindow().getDecorView(), "target/MainActivity.png");

        assertEquals("file:///android_asset/www/html/simple_exercise.html", shadowOf(webView).getLastLoadedUrl());
        // The page can reach the activity only through the interface registered under the name
        // CRETA.
        assertNotNull(shadowOf(webView).getJavascriptInterface("CRETA"));
    }
}
