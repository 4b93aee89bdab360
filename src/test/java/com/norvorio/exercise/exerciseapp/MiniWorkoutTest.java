package com.norvorio.exercise.exerciseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SavedExerciseInfo;
import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SharePreManger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * MiniActivity's calibration, workouts with breaks, settings and exit, driven from its start as
 * the user and the sensor would. The app's package is instrumented so that its
 * System.currentTimeMillis follows the paused looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norvorio.exercise.exerciseapp")
public class MiniWorkoutTest {
    private static final String[] KEYS = {SavedExerciseInfo.PARAM_SET_COUNT, SavedExerciseInfo.PARAM_COUNT_TIME,
            SavedExerciseInfo.PARAM_TOTAL_SET, SavedExerciseInfo.PARAM_STANDARD_PERCENT,
            SavedExerciseInfo.PARAM_BREAKTIME_COUNT, SavedExerciseInfo.PARAM_BREAKTIME_SET};
    private static final int[] SELECTORS = {R.id.settingItemCountSetSelector, R.id.settingItemTimeSelector,
            R.id.settingItemSetSelector, R.id.settingItemStrengthSelector, R.id.settingItemCountBreakSelector,
            R.id.settingItemSetBreakSelector};

    @Before
    public void freshPreferences() {
        // The preferences singleton would keep the application of an earlier test.
        ReflectionHelpers.setStaticField(SharePreManger.class, "instance", null);
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() {
        MiniActivity activity = new AppHost().startMini();
        back(activity);
        assertEquals(activity.getString(R.string.please_click_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertEquals(0, exitStatus(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterThreeSecondsAsksAgain() {
        MiniActivity activity = new AppHost().startMini();
        back(activity);
        idleFor(3100);
        ShadowToast.reset();
        back(activity);
        assertEquals(activity.getString(R.string.please_click_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingsConfirmStoresValuesAndTheNextStartLoadsThem() {
        MiniActivity activity = new AppHost().startMini();
        DialogFragment settings = openSettings(activity);
        ListView list = settings.getDialog().findViewById(R.id.settingList);
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++)
            assertEquals(values(SavedExerciseInfo.DEFAULT_VALUE[i]), shown(row(list, i)));
        View first = list.getChildAt(0);
        for (int selector : SELECTORS)
            touch(first, selector, R.id.plustButton, 1);
        touch(row(list, 3), R.id.settingItemStrengthSelector, R.id.minusButton, 1);
        assertEquals(values(new int[]{4, 8, 4, 25, 7, 25}), shown(first));
        settings.getDialog().findViewById(R.id.settingConfirm).performClick();
        AppHost.idle();

        assertFalse(settings.isAdded());
        assertEquals(values(new int[]{4, 8, 4, 25, 7, 25}), saved(activity.getSavedExerciseInfo(), 0));
        assertEquals(10, saved(activity.getSavedExerciseInfo(), 3).get(3).intValue());
        SharePreManger preferences = SharePreManger.getInstance(activity);
        assertEquals("4", preferences.getString("PARAM_SET_COUNT_1"));
        assertEquals("25", preferences.getString("PARAM_BREAKTIME_SET_1"));
        assertEquals("10", preferences.getString("PARAM_STANDARD_PERCENT_4"));

        MiniActivity next = new AppHost().startMini();
        assertEquals(values(new int[]{4, 8, 4, 25, 7, 25}), saved(next.getSavedExerciseInfo(), 0));
        assertEquals(10, saved(next.getSavedExerciseInfo(), 3).get(3).intValue());
    }

    @Test
    public void settingsCancelKeepsTheOldValues() {
        MiniActivity activity = new AppHost().startMini();
        DialogFragment settings = openSettings(activity);
        ListView list = settings.getDialog().findViewById(R.id.settingList);
        touch(list.getChildAt(0), R.id.settingItemCountSetSelector, R.id.plustButton, 1);
        settings.getDialog().findViewById(R.id.settingCancel).performClick();
        AppHost.idle();

        assertFalse(settings.isAdded());
        assertEquals(values(SavedExerciseInfo.DEFAULT_VALUE[0]), saved(activity.getSavedExerciseInfo(), 0));
        assertFalse(SharePreManger.getInstance(activity).getContain("PARAM_SET_COUNT_1"));
        list = openSettings(activity).getDialog().findViewById(R.id.settingList);
        assertEquals(values(SavedExerciseInfo.DEFAULT_VALUE[0]), shown(list.getChildAt(0)));
    }

    @Test
    public void settingValuesStayWithinTheirBounds() {
        MiniActivity activity = new AppHost().startMini();
        View first = ((ListView) openSettings(activity).getDialog().findViewById(R.id.settingList)).getChildAt(0);
        for (int selector : SELECTORS)
            touch(first, selector, R.id.plustButton, 100);
        assertEquals(values(new int[]{20, 30, 15, 90, 20, 90}), shown(first));
        for (int selector : SELECTORS)
            touch(first, selector, R.id.minusButton, 100);
        assertEquals(values(new int[]{1, 2, 1, 10, 1, 5}), shown(first));
    }

    private static void back(MiniActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Stops System.exit: the status comes back as the message of a SecurityException. */
    @DoNotInstrument
    private static class ExitTrap extends SecurityManager {
        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException(String.valueOf(status));
        }
    }

    /** Presses back and returns the status the app passed to System.exit, which is stopped. */
    @SuppressWarnings("removal")
    private static int exitStatus(MiniActivity activity) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        try {
            back(activity);
            fail("no System.exit");
            return -1;
        } catch (SecurityException exit) {
            return Integer.parseInt(exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static DialogFragment openSettings(MiniActivity activity) {
        activity.findViewById(R.id.settingButton).performClick();
        AppHost.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingDialogFragment");
    }

    /** The row of exercise i as the list's adapter builds it. */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** Presses a row's + or - button of one selector, times over. */
    private static void touch(View row, int selector, int button, int times) {
        View view = row.findViewById(selector).findViewById(button);
        for (int i = 0; i < times; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** The six values a row shows. */
    private static List<Integer> shown(View row) {
        List<Integer> values = new ArrayList<>();
        for (int selector : SELECTORS)
            values.add(Integer.valueOf(((android.widget.TextView) row.findViewById(selector).findViewById(R.id.valueText)).getText().toString()));
        return values;
    }

    private static List<Integer> saved(SavedExerciseInfo info, int i) {
        Map entry = info.getExerciseType().get(i);
        List<Integer> values = new ArrayList<>();
        for (String key : KEYS)
            values.add((Integer) entry.get(key));
        return values;
    }

    private static List<Integer> values(int[] array) {
        List<Integer> values = new ArrayList<>();
        for (int value : array)
            values.add(value);
        return values;
    }
}
