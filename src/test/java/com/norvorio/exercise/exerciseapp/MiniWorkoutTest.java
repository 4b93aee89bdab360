/*
 * Drives MiniActivity through its screens as a user and a strength sensor would, under
 * Robolectric's simulated looper. Each test starts the activity through AppHost. The workout tests
 * first call connected(), which stores a Sensor's address and advertises it until the app
 * connects. They then feed readings with hold(), which sends one notification and advances the
 * clock 100 ms at a time, so a held duration becomes simulated time. Results are read back from
 * the UI through small helpers, and the settings tests compare the dialog's rows,
 * SavedExerciseInfo and the stored preferences, whose keys and controls share one order.
 */
package com.norvorio.exercise.exerciseapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ListView;
import android.widget.TextView;

import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SavedExerciseInfo;
import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SharePreManger;
import com.norvorio.exercise.exerciseapp.nordic.android.hrs.AutoHRSMultiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/**
 * MiniActivity's calibration, workouts with breaks, settings and exit, driven from its start as
 * the user and the sensor would. MiniActivity is instrumented so that its System.currentTimeMillis()
 * follows the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norvorio.exercise.exerciseapp.MiniActivity")
public class MiniWorkoutTest {
    /**
     * Map and preference names of one exercise's six values, in the order saveExercise takes its
     * arguments and saved() returns them.
     */
    private static final String[] KEYS = {SavedExerciseInfo.PARAM_SET_COUNT, SavedExerciseInfo.PARAM_COUNT_TIME,
            SavedExerciseInfo.PARAM_TOTAL_SET, SavedExerciseInfo.PARAM_STANDARD_PERCENT,
            SavedExerciseInfo.PARAM_BREAKTIME_COUNT, SavedExerciseInfo.PARAM_BREAKTIME_SET};
    /**
     * Index i here must stay the control for KEYS[i]; shown() and saved() are compared as arrays,
     * so reordering one array without the other makes the settings tests compare unrelated values.
     */
    private static final int[] SELECTORS = {R.id.settingItemCountSetSelector, R.id.settingItemTimeSelector,
            R.id.settingItemSetSelector, R.id.settingItemStrengthSelector, R.id.settingItemCountBreakSelector,
            R.id.settingItemSetBreakSelector};
    /**
     * Set by connected() only; hold() and calibrate() dereference it, so they work only in tests
     * that connected first.
     */
    private Sensor sensor;

    @Test
    public void backTwiceWithinThreeSecondsExits() {
        MiniActivity activity = new AppHost().startMini();
        // The first press only shows the toast; exitStatus then presses again with no time passed,
        // well within the three seconds.
        back(activity);
        assertEquals(activity.getString(R.string.please_click_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        // Status 0 is what the app passes to System.exit on the second press, caught before the
        // JVM stops.
        assertEquals(0, exitStatus(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterThreeSecondsAsksAgain() {
        MiniActivity activity = new AppHost().startMini();
        back(activity);
        // 3.1 s lets the window of the first press lapse, so the next press counts as a first
        // press again.
        AppHost.idleFor(Duration.ofMillis(3100));
        // Cleared so the assertion below can only see a toast raised by the second press.
        ShadowToast.reset();
        back(activity);
        assertEquals(activity.getString(R.string.please_click_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void calibrationMeasuresPeakAndSetMaximum() {
        MiniActivity activity = connected();
        tap(activity.findViewById(R.id.calibrationButton));
        // A rest of 100 followed by 150 for 2 s leaves the progress bar at 0, so readings this low
        // do not move it.
        hold(100, 1000);
        hold(150, 2000);
        assertEquals(0, progress(activity));
        // A 3 s hold at 600 moves the bar and changes the instruction above it.
        hold(600, 3000);
        assertEquals("최대한 힘을 주고 유지하세요", text(activity, R.id.exerciseUp1TopText));
        assertTrue(progress(activity) > 0);
        // Dropping back to 100 switches the instruction again; the further 6 s of rest let
        // calibration finish.
        hold(100, 3000);
        assertEquals("힘을 빼고 기다리세요", text(activity, R.id.exerciseUp1TopText));
        hold(100, 6000);

        assertEquals("근력측정 끝", text(activity, R.id.exerciseUp1TopText));
        String setMax = text(activity, R.id.calibrationText);
        // With only 3 s at 600 the set maximum lands strictly between 150 and 600, so it is not
        // the raw peak; calibrate(), with 7 s at 600, ends at exactly 600.
        assertTrue(setMax, Integer.parseInt(setMax) > 150 && Integer.parseInt(setMax) < 600);
        // The bottom title shows the momentary peak, 600, next to the set maximum read from
        // calibrationText.
        assertEquals("순간최대근력\n600\n최대근력설정\n" + setMax, text(activity, R.id.exerciseUp1BottomTitle));
        // A finished calibration enables the step buttons; the first and fourth are checked.
        assertTrue(activity.findViewById(R.id.step1button).isEnabled());
        assertTrue(activity.findViewById(R.id.step4button).isEnabled());
    }

    @Test
    public void workoutRunsTheSavedExerciseWithBreaksToItsSummary() {
        // Exercise 2 in KEYS order: 2 reps of 2 s each, 2 sets, level 30 %, a 1 s break after each
        // rep and a 5 s break after each set; readings of 400 count as effort and 100 as rest.
        saveExercise(2, 2, 2, 2, 30, 1, 5);
        MiniActivity activity = connected();
        calibrate(activity);
        tap(activity.findViewById(R.id.step2button));
        // With 2 sets the set text shows 1 at the start, one less than the total, as step 1's 3
        // sets show 2 further down.
        assertEquals("0/2", circles(activity));
        assertEquals("1 세트남았습니다", text(activity, R.id.exerciseUp1SetText));

        // 26 readings of 400 cover 2.6 s, more than the 2 s rep, so the first circle fills and the
        // 1 s rep break opens.
        hold(400, 2600);
        assertEquals("1/2", circles(activity));
        assertEquals("1", breakText(activity));
        // One second of rest runs the rep break out and closes its dialog.
        hold(100, 1000);
        assertEquals(null, breakText(activity));
        hold(400, 2600);
        // The second rep ends set 1: the circles empty again for the last set and the 5 s set
        // break opens instead of the rep break.
        assertEquals("0/2", circles(activity));
        assertEquals(" 마지막 세트입니다", text(activity, R.id.exerciseUp1SetText));
        assertEquals("5", breakText(activity));
        // The countdown steps once per second: after 4 s it shows 1, and 1.5 s more closes it.
        hold(100, 4000);
        assertEquals("1", breakText(activity));
        hold(100, 1500);
        assertEquals(null, breakText(activity));
        // Set 2 repeats set 1: a rep, 1 s of rest for the rep break, a rep.
        hold(400, 2600);
        hold(100, 1000);
        hold(400, 2600);

        // The last rep leaves both circles filled instead of resetting them.
        assertEquals("2/2", circles(activity));
        assertEquals("운동 끝", text(activity, R.id.exerciseUp1TopText));
        String summary = text(activity, R.id.exerciseUp1BottomTitle);
        // The summary holds a timestamp line, the exercise name, 2 reps and 2 sets, the elapsed
        // time, the maximum and an average of 400; the rest readings of 100 sent between reps do
        // not lower that average.
        assertTrue(summary, summary.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n지구력\n2회  2세트\n운동시간 : \n0분 \\d+초\n최대근력 : \\d+\n평균근력 : 400"));
    }

    @Test
    public void leavingSettingsDuringAWorkoutResumesItsCounters() {
        MiniActivity activity = connected();
        calibrate(activity);
        tap(activity.findViewById(R.id.step1button));
        // 7.6 s at 400 fills one circle, and the 7 s of rest after it let the rep break run out
        // before settings open.
        hold(400, 7600);
        hold(100, 7000);
        assertEquals("1/3", circles(activity));
        DialogFragment settings = openSettings(activity);
        // Cancelling the settings mid-workout does not go straight back to the workout; it raises
        // an AlertDialog asking whether to continue.
        tap(settings.getDialog().findViewById(R.id.settingCancel));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("이어서 운동 하시겠습니까?", shadowOf(question).getTitle().toString());
        // The positive answer resumes the paused workout with its counters kept: still 1/3, then
        // 2/3 after one more rep.
        tap(question.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals("1/3", circles(activity));
        hold(400, 7600);
        assertEquals("2/3", circles(activity));
    }

    @Test
    public void theLevelComesFromTheCalibration() {
        MiniActivity activity = connected();
        calibrate(activity);
        tap(activity.findViewById(R.id.step1button));
        // Step 1 keeps its defaults: 3 reps of 7 s, 3 sets, level 20 %: 100 + 20 * (600 - 100) / 101 = 199.
        assertEquals("0/3", circles(activity));
        assertEquals("2 세트남았습니다", text(activity, R.id.exerciseUp1SetText));
        // 195 sits below the level of 199 worked out above, so 8 s of it fills no circle.
        hold(195, 8000);
        assertEquals("0/3", circles(activity));
        // 205 is above that level, so 7.6 s of it fills the first circle.
        hold(205, 7600);
        assertEquals("1/3", circles(activity));
    }

    @Test
    public void aStepEnteredAgainStartsWithoutCoaching() {
        MiniActivity activity = connected();
        calibrate(activity);
        tap(activity.findViewById(R.id.step1button));
        // Leaving through the Bluetooth button and entering step 1 a second time shows an empty
        // top text, with no coaching message.
        tap(activity.findViewById(R.id.bluetoothButton));
        tap(activity.findViewById(R.id.step1button));
        assertEquals("", text(activity, R.id.exerciseUp1TopText));
    }

    @Test
    public void aRepIsTimedOnlyWhileAboveTheLevel() {
        MiniActivity activity = connected();
        calibrate(activity);
        tap(activity.findViewById(R.id.step1button));
        // 4 s above the level, 2 s below, then 1.5 s above: 5.5 s of effort in 7.5 s of clock time
        // fills no circle, so time below the level is not counted.
        hold(400, 4000);
        hold(100, 2000);
        hold(400, 1500);
        assertEquals("0/3", circles(activity));
        // 2 s more bring the effort to 7.5 s and the rep completes; the time before the dip still
        // counts, so a dip pauses the rep timer rather than restarting it.
        hold(400, 2000);
        assertEquals("1/3", circles(activity));
    }

    @Test
    public void theLastSetEndsTheWorkout() {
        // Exercise 3: one rep of 2 s in a single set, level 50 %, with breaks of 1 and 5 s that
        // the final rep must not open.
        saveExercise(3, 1, 2, 1, 50, 1, 5);
        MiniActivity activity = connected();
        calibrate(activity);
        tap(activity.findViewById(R.id.step3button));
        // With one set, the first set is already the last.
        assertEquals(" 마지막 세트입니다", text(activity, R.id.exerciseUp1SetText));
        hold(500, 3000);
        // The only rep ends the workout without any break dialog.
        assertEquals(null, breakText(activity));
        assertEquals("운동 끝", text(activity, R.id.exerciseUp1TopText));
        String summary = text(activity, R.id.exerciseUp1BottomTitle);
        // Readings after the end change neither the circles nor the summary.
        hold(500, 3000);
        assertEquals(null, breakText(activity));
        assertEquals("1/1", circles(activity));
        assertEquals(summary, text(activity, R.id.exerciseUp1BottomTitle));
    }

    @Test
    public void settingsConfirmStoresValuesAndTheNextStartLoadsThem() {
        MiniActivity activity = new AppHost().startMini();
        DialogFragment settings = openSettings(activity);
        ListView list = settings.getDialog().findViewById(R.id.settingList);
        // One row per exercise, 1 to 4, each showing its defaults from DEFAULT_VALUE.
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++)
            assertEquals(Arrays.toString(SavedExerciseInfo.DEFAULT_VALUE[i]), shown(row(list, i)));
        // first is a detached view from row(), not the list's own row, yet the presses on it reach
        // the values that confirm saves.
        View first = row(list, 0);
        for (int selector : SELECTORS)
            touch(first, selector, R.id.plustButton, 1);
        touch(row(list, 3), R.id.settingItemStrengthSelector, R.id.minusButton, 1);
        assertEquals("[4, 8, 4, 25, 7, 25]", shown(first));
        // Confirm closes the dialog, updates the activity's SavedExerciseInfo and writes the
        // values to the preferences.
        tap(settings.getDialog().findViewById(R.id.settingConfirm));

        assertFalse(settings.isAdded());
        assertEquals("[4, 8, 4, 25, 7, 25]", Arrays.toString(saved(activity.getSavedExerciseInfo(), 0)));
        assertEquals(10, saved(activity.getSavedExerciseInfo(), 3)[3]);
        SharePreManger preferences = SharePreManger.getInstance(activity);
        // Keys are the value name, an underscore and the exercise number from 1, with values
        // stored as strings, so row 3's level lands under PARAM_STANDARD_PERCENT_4.
        assertEquals("4", preferences.getString("PARAM_SET_COUNT_1"));
        assertEquals("25", preferences.getString("PARAM_BREAKTIME_SET_1"));
        assertEquals("10", preferences.getString("PARAM_STANDARD_PERCENT_4"));

        // A second MiniActivity from a fresh AppHost reads the stored values back instead of the
        // defaults.
        MiniActivity next = new AppHost().startMini();
        assertEquals("[4, 8, 4, 25, 7, 25]", Arrays.toString(saved(next.getSavedExerciseInfo(), 0)));
        assertEquals(10, saved(next.getSavedExerciseInfo(), 3)[3]);
    }

    @Test
    public void preferencesHandedToTheServiceAreTheOnesStored() {
        AppHost host = new AppHost();
        host.startMini();
        SavedExerciseInfo info = new SavedExerciseInfo();
        for (int n = 1; n <= 4; n++)
            info.addExercise(n, 9, 9, 9, 30, 9, 30);
        ((AutoHRSMultiService.AutoHRSMultiBinder) host.service.get().onBind(null)).SetPreferences(info);
        assertEquals("9", SharePreManger.getInstance(RuntimeEnvironment.getApplication()).getString("PARAM_SET_COUNT_1"));
    }

    @Test
    public void reboundSettingRowsLeaveNoListeners() {
        MiniActivity activity = new AppHost().startMini();
        ListView list = openSettings(activity).getDialog().findViewById(R.id.settingList);
        // The listener count before three rebinds, each followed by a frame, must equal the count
        // after them, so rebound rows do not pile up listeners.
        int listeners = AppHost.globalLayoutListeners(list);
        for (int i = 0; i < 3; i++) {
            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
            AppHost.idleFor(Duration.ofMillis(100));
        }
        assertEquals(listeners, AppHost.globalLayoutListeners(list));
    }

    @Test
    public void settingsCancelKeepsTheOldValues() {
        MiniActivity activity = new AppHost().startMini();
        DialogFragment settings = openSettings(activity);
        ListView list = settings.getDialog().findViewById(R.id.settingList);
        // The change is made and then discarded: cancel leaves the activity's values at their
        // defaults, writes no preference, and a reopened dialog shows the defaults again.
        touch(row(list, 0), R.id.settingItemCountSetSelector, R.id.plustButton, 1);
        tap(settings.getDialog().findViewById(R.id.settingCancel));

        assertFalse(settings.isAdded());
        assertArrayEquals(SavedExerciseInfo.DEFAULT_VALUE[0], saved(activity.getSavedExerciseInfo(), 0));
        assertFalse(SharePreManger.getInstance(activity).getContain("PARAM_SET_COUNT_1"));
        list = openSettings(activity).getDialog().findViewById(R.id.settingList);
        assertEquals(Arrays.toString(SavedExerciseInfo.DEFAULT_VALUE[0]), shown(row(list, 0)));
    }

    @Test
    public void settingValuesStayWithinTheirBounds() {
        MiniActivity activity = new AppHost().startMini();
        ListView list = openSettings(activity).getDialog().findViewById(R.id.settingList);
        View first = row(list, 0);
        for (int selector : SELECTORS)
            touch(first, selector, R.id.plustButton, 100);
        assertEquals("[20, 30, 15, 90, 20, 90]", shown(first));
        for (int selector : SELECTORS)
            touch(first, selector, R.id.minusButton, 100);
        assertEquals("[1, 2, 1, 10, 1, 5]", shown(first));
    }

    /** MiniActivity started with the sensor's address saved, so that auto-connect finds and connects it. */
    private MiniActivity connected() {
        AppHost.device();
        sensor = new Sensor("AA:BB:CC:DD:EE:01", "BalanceKey");
        // The address stored under the key device is what auto-connect looks for once the activity
        // starts.
        SharePreManger.getInstance(RuntimeEnvironment.getApplication()).setString("device", sensor.device.getAddress());
        MiniActivity activity = new AppHost().startMini();
        // Advertises every 100 ms until the app opens a GATT client to the sensor, giving up after
        // 100 tries, about 10 s of simulated time.
        for (int i = 0; i < 100 && sensor.gatt() == null; i++) {
            sensor.advertise();
            AppHost.idleFor(Duration.ofMillis(100));
        }
        // Completes the pending connection; the extra 100 ms lets the app handle the link and the
        // found service before the test goes on.
        sensor.acceptConnection();
        AppHost.idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** Exercise n as the preferences hold it before the app starts. */
    private static void saveExercise(int n, int... values) {
        AppHost.device();
        // values follows KEYS order and needs at least six entries; each becomes a string
        // preference under KEYS[i] followed by n.
        for (int i = 0; i < KEYS.length; i++)
            SharePreManger.getInstance(RuntimeEnvironment.getApplication()).setString(KEYS[i] + n, String.valueOf(values[i]));
    }

    /** Taps the view and runs what the tap set off, frames included. */
    private static void tap(View view) {
        view.performClick();
        // Idling 100 ms runs the posted work and frames, so dialogs and fragments the click
        // started exist when the caller looks them up.
        AppHost.idleFor(Duration.ofMillis(100));
    }

    /** The sensor sends the value every 100 ms for the given time. */
    private void hold(int value, int millis) {
        // One reading per 100 ms, rounded up: 2600 ms sends 26 readings, 150 ms would send 2.
        for (int t = 0; t < millis; t += 100) {
            sensor.send(value);
            AppHost.idleFor(Duration.ofMillis(100));
        }
    }

    /** A calibration from rest 100 to a long hold at 600: minimum 100, set maximum 600. */
    private void calibrate(MiniActivity activity) {
        // 1 s of rest, 7 s at 600 and 5 s of rest; the long hold makes the set maximum reach the
        // peak, unlike the 3 s hold in calibrationMeasuresPeakAndSetMaximum.
        tap(activity.findViewById(R.id.calibrationButton));
        hold(100, 1000);
        hold(600, 7000);
        hold(100, 5000);
        assertEquals("600", text(activity, R.id.calibrationText));
    }

    private static String text(MiniActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int progress(MiniActivity activity) {
        return ((ProgressBar) activity.findViewById(R.id.exerciseUp1ProgressBar)).getProgress();
    }

    /** Filled circles / circles of the rep row. */
    private static String circles(MiniActivity activity) {
        ViewGroup row = activity.findViewById(R.id.exerciseUp1Count);
        int filled = 0;
        // Children alternate circle and spacer, so only even positions are read; n children hold
        // (n + 1) / 2 circles, e.g. 5 children are 3 circles.
        for (int i = 0; i < row.getChildCount(); i += 2) {
            // A circle counts as filled when its drawable was created from count_circle_ff.
            if (shadowOf(((ImageView) row.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.count_circle_ff)
                filled++;
        }
        return filled + "/" + (row.getChildCount() + 1) / 2;
    }

    /** The seconds the break dialog shows, or null when no break dialog is up. */
    private static String breakText(MiniActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("breakTimeDialogFragment");
        // null unless the fragment is present, has a dialog and that dialog is showing, so a
        // dismissed break reads as null.
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing())
            return null;
        return ((TextView) dialog.getDialog().findViewById(R.id.breakTimeMiddleText)).getText().toString();
    }

    private static void back(MiniActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Presses back and returns the status the app passed to System.exit, which is stopped. */
    @SuppressWarnings("removal")
    private static int exitStatus(MiniActivity activity) {
        SecurityManager before = System.getSecurityManager();
        // A manager that permits everything except exit, which it turns into a SecurityException
        // carrying the status, so the app's System.exit does not stop the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException(String.valueOf(status));
            }
        });
        try {
            back(activity);
            // Reached only when the back press returned without calling System.exit.
            fail("no System.exit");
            return -1;
        } catch (SecurityException exit) {
            return Integer.parseInt(exit.getMessage());
        } finally {
            // Restoring the previous manager keeps later tests and the runner able to exit
            // normally.
            System.setSecurityManager(before);
        }
    }

    private static DialogFragment openSettings(MiniActivity activity) {
        tap(activity.findViewById(R.id.settingButton));
        // tap() has already idled the looper, so the fragment is added under this tag by now.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingDialogFragment");
    }

    /** The row of exercise i as the list's adapter builds it. */
    private static View row(ListView list, int i) {
        // A null convertView makes the adapter build a new row each call, so what it shows comes
        // from the adapter's data, not from a reused view.
        return list.getAdapter().getView(i, null, list);
    }

    /** Presses a row's + or - button of one selector, times over. */
    private static void touch(View row, int selector, int button, int times) {
        View view = row.findViewById(selector).findViewById(button);
        for (int i = 0; i < times; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** The six values a row shows, as Arrays.toString gives them. */
    private static String shown(View row) {
        int[] values = new int[SELECTORS.length];
        for (int i = 0; i < values.length; i++)
            values[i] = Integer.parseInt(((TextView) row.findViewById(SELECTORS[i]).findViewById(R.id.valueText)).getText().toString());
        return Arrays.toString(values);
    }

    /** The six values of saved exercise i + 1. */
    private static int[] saved(SavedExerciseInfo info, int i) {
        // Entry i holds exercise i + 1; its values are boxed Integers under the KEYS names.
        Map entry = info.getExerciseType().get(i);
        int[] values = new int[KEYS.length];
        for (int k = 0; k < values.length; k++)
            values[k] = (Integer) entry.get(KEYS[k]);
        return values;
    }
}
