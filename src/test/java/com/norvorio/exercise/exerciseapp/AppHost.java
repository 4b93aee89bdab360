package com.norvorio.exercise.exerciseapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SharePreManger;
import com.norvorio.exercise.exerciseapp.nordic.android.hrs.AutoHRSMultiService;
import com.norvorio.exercise.exerciseapp.nordic.android.scanner.CustomScanner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part of starting the app, as the device would do it: BLE present, Bluetooth on, the
 * permissions allowed, AutoHRSMultiService created, bound and started around MiniActivity.
 */
public class AppHost {
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    public ServiceController<AutoHRSMultiService> service;
    public ActivityController<MiniActivity> activity;

    /** The device: BLE present, Bluetooth on, the permissions the user allows, a new app process. */
    public static Application device() {
        // Static singletons outlive a test in the same JVM; clearing them gives each test the
        // state of a fresh process, so no scanner or preferences object is carried over.
        ReflectionHelpers.setStaticField(CustomScanner.class, "instance", null);
        ReflectionHelpers.setStaticField(SharePreManger.class, "instance", null);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions(PERMISSIONS);
        return application;
    }

    /** Starts MiniActivity from the launcher with its service, as Android orders it. */
    public MiniActivity startMini() {
        Application application = device();
        Intent serviceIntent = new Intent(application, AutoHRSMultiService.class);
        service = Robolectric.buildService(AutoHRSMultiService.class, serviceIntent).create();
        // Robolectric binds no service by itself; this hands the binder from one onBind call to
        // every bindService for this component.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AutoHRSMultiService.class), service.get().onBind(serviceIntent));
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // setup runs create, start and resume, so the activity's own start and bind requests come
        // before the startCommand below.
        activity = Robolectric.buildActivity(MiniActivity.class, launch).setup();
        service.startCommand(0, 1);
        idle();
        return activity.get();
    }

    public static void idle() {
        idleFor(Duration.ZERO);
    }

    /**
     * Runs the main looper's tasks, frames included, up to the time given from now, one at a time,
     * and then moves the clock to that time.
     */
    public static void idleFor(Duration duration) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + duration.toMillis();
        // A next task time of zero means the queue is empty. Tasks posted while running, if due by
        // end, run in the same pass.
        while (!looper.getNextScheduledTaskTime().isZero() && looper.getNextScheduledTaskTime().toMillis() <= end)
            looper.runOneTask();
        // The clock only moves forward. For example, with 10 s asked and a task at 4 s, the task
        // runs and the clock is then set to 10 s.
        if (SystemClock.uptimeMillis() < end)
            ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    /** Every text shown in the view tree, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden or gone views and their children are skipped, and empty texts are left out.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** How many global layout listeners the view's window holds. */
    public static int globalLayoutListeners(View view) {
        Object listeners = ReflectionHelpers.getField(view.getViewTreeObserver(), "mOnGlobalLayoutListeners");
        // A window with no listener list counts as zero.
        return listeners == null ? 0 : ReflectionHelpers.<Integer>callInstanceMethod(listeners, "size");
    }

    /** Draws the view into a PNG file. */
    public static void screenshot(View view, String path) throws Exception {
        // At least 1 by 1, because createBitmap throws for a zero size, as for a view never laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
