/*
 * Drives an exercise feedback screen: a progress bar, a row of filled and dim count circles, a
 * set-status line, a coaching line, and a ball that moves along a bottom panel against a movable
 * standard marker. onCreateView converts dp sizes to pixels, looks up and resets the views, and a
 * global layout listener records the measured sizes and re-centres the count row. The host
 * activity then pushes updates through exerciseStatus, setCount, progressBarChange and the ball
 * and standard setters. ballChange and standardChange share one percent-to-y line built from the
 * measured sizes.
 */
package com.norvorio.exercise.exerciseapp.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.norvorio.exercise.exerciseapp.MiniActivity;
import com.norvorio.exercise.exerciseapp.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class ExerciseFragmentUp1 extends Fragment {

    private String TAG = "ExerciseFragmentUp1";

    private View exerciseFragmentUp1View;

    private ProgressBar timeProgressBar;
    private LinearLayout linearLayoutCount;
    private TextView topRemainSet;
    private TextView topText;
    private FrameLayout frameLayoutBottom;
    private ImageView exerciseUp1Standard;
    private ImageView exerciseUp1Ball;
    private TextView exerciseUp1BottomTitle;
    private TextView smallText;

    private ViewGroup.LayoutParams bottomParam;

    /**
     * Rewritten from bottomBallHeight by every ballChange and standardChange call, so neither
     * method relies on the value the other left.
     */
    private double slope;
    private int yintercept;

    private final int dpProgressBarHeight = 10;

    private final int dpCountHeight = 15;
    private final int dpCountWidth = 20;

    private final int dpCountPaddingWidth = 2;
    private final int dpCountPaddingHeight = 2;
    private final int dpSetFontSize = 2;
    private final int dpTopTextSize = 2;
    private final int dpMiddleTextSize = 2;

    /**
     * Percent of the fragment width used for countPaddingWidthSize after layout; a 1080 px wide
     * view gives (int)(1080 * 3.24 / 100) = 34 px.
     */
    private final double COUNT_WIDTH_RATE = 3.24;

    private int progressBarHeight = 0;

    /**
     * Measured height of the count row; each circle and spacer in setCount is a square of this
     * side.
     */
    private int linearLayoutCountHeight = 0;

    private int countHeight = 0;
    private int countWidth = 0;
    private int countPaddingWidthSize = 0;
    private int countPaddingHeightSize = 0;
    private int setFontSize = 0;
    private int topTextSize = 0;
    private int middleTextSize = 0;

    private int countLayoutLeftPadding = 0;

    private int countTotal;
    private int countCount;

    private LinearLayout.LayoutParams countParam;
    private LinearLayout.LayoutParams countEmptyParam;

    private int widthSize = 0;

    private int heightSize = 0;

    public final String CALIBRATION_STATUS = "CALIBRATION_STATUS";
    public final String EXERCISE_STEP = "EXERCISE_STEP";
    public final String EXERCISE_STEP1 = "EXERCISE_STEP1";
    public final String EXERCISE_STEP2 = "EXERCISE_STEP2";
    public final String EXERCISE_STEP3 = "EXERCISE_STEP3";
    public final String EXERCISE_STEP4 = "EXERCISE_STEP4";
    public final String CLEAR_STATUS = "CLEAR_STATUS";

    /**
     * ballChange reads these: calibration forces the below-standard image and drops the marker,
     * and break time blanks the coaching text.
     */
    private AtomicBoolean isCalibration = new AtomicBoolean(false);
    private AtomicBoolean isBreakTime = new AtomicBoolean(false);

    /**
     * Filled in by the layout listener and 0 until it runs, so ball and marker positions computed
     * earlier all resolve to y 0.
     */
    private int bottomHeight = 0;
    private int ballHeight = 0;
    private int bottomBallHeight = 0;

    private boolean isChangeLanguage = false;

    /**
     * Index into each two-entry string pair below; 0 picks the Korean entry and 1 the English one.
     */
    private int LANG = 0;

    //시작화면
    //운동종류
    private final String[] WORKOUT_NAME_WARMUP_COOLDOWN = {"준비/마무리", "Warm-up/Cool-Down"};
    private final String[] WORKOUT_NAME_ENDURANCE = {"지구력", "Endurance"};
    private final String[] WORKOUT_NAME_STRENGTH = {"근력", "Strength"};
    private final String[] WORKOUT_NAME_AREOBIC = {"유산소", "Aerobic"};

    //운동 종료
    private final String[] WORKOUT_IS_FINISHED = {"운동 끝", "Workout is finished!"};

    //캘리브레이션 버튼 누르세요
    private final String[] PRESS_CALIBRATION_BUTTON = {"근력측정 버튼을 누르세요", "Press Calibration Button"};

    //계속수축
    private final String[] CONTRACT_YOUR_MUSCLE_AS_MUCH_AS_YOU_CAN = {"최대한 힘을 주고 유지하세요", "Contract Max. & Hold on!"};
    private final String[] CONTRACT_YOUR_MUCLE_A_LITTLE_MORE = {"조금 더 힘을 주세요", " Contract a little more!"};
    private final String[] CONTRACT_YOUR_MUCLE_MORE = {"더 힘을 주세요", " Contract more!"};
    private final String[] GOOD_JOB = {"잘하고 있어요", "Good Job!"};

    //세트정보
    private final String[] LAST_SET = {" 마지막 세트입니다", "Last Set!"};
    private final String[] SETS_ARE_REMAINED = {" 세트남았습니다", "sets are remained"};
    private final String[] REALX_AND_WAIT_FOR_A_MOMENT = {"힘을 빼고 기다리세요", "Relax & Wait..."};

    //캘리브레이션 결과
    private final String[] CALIBRATION_SUCCESS = {"근력측정 끝", "Calibration success"};

    //운동을 할것인가
    private final String[] CONTINUE_LAST_WORKOUT = {"이어서 운동 하시겠습니까?", "Continue last workout?"};
    private final String[] SAY_YES = {"예", "Yes"};
    private final String[] SAY_NO = {"아니오", "No"};

    //시작화면
    private final String[] CHOOSE_WORKOUT_TO_DO = {"원하시는 운동을 눌러주세요.", "Choose workout to do"};

    //근력 캘리브레이션
    private final String[] PEAK_STRENGTH = {"순간최대근력", "Peak Strength"};
    private final String[] SET_MAX_STRENGTH = {"설정최대근력", "Set Max. Strength"};

    //운동 쉬는시간
    private final String[] RESTING_TIME = {"쉬는 시간 입니다", "Resting Time!"};
    private final String[] SET_IN_PROGRESS = {"세트 진행 중", "set in progress"};
    private final String[] RESUME_WORKOUT = {"운동을 다시 시작하세요!", "Resume workout!"};

    public ExerciseFragmentUp1() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every view creation, so a changed LANG does not survive the view being rebuilt.
        LANG = 0;
        exerciseFragmentUp1View = inflater.inflate(R.layout.fragment_exercise_up1, container, false);

        countHeight = (int) (dpCountHeight * getActivity().getResources().getDisplayMetrics().density);
        countWidth = (int) (dpCountWidth * getActivity().getResources().getDisplayMetrics().density);
        progressBarHeight = (int) (dpProgressBarHeight * getActivity().getResources().getDisplayMetrics().density);

        countPaddingWidthSize = (int) (dpCountPaddingWidth * getActivity().getResources().getDisplayMetrics().density);
        countPaddingHeightSize = (int) (dpCountPaddingHeight * getActivity().getResources().getDisplayMetrics().density);

        setFontSize = (int) (dpSetFontSize * getActivity().getResources().getDisplayMetrics().density);
        topTextSize = (int) (dpTopTextSize * getActivity().getResources().getDisplayMetrics().density);
        middleTextSize = (int) (dpMiddleTextSize * getActivity().getResources().getDisplayMetrics().density);

        // Replaces the dp-based padding just computed with half the width-minus-height gap; at
        // density 3 that is (60 - 45) / 2 = 7. The layout listener overwrites it again from the
        // view width.
        countPaddingWidthSize = (countWidth - countHeight) / 2;

        timeProgressBar = exerciseFragmentUp1View.findViewById(R.id.exerciseUp1ProgressBar);
        linearLayoutCount = exerciseFragmentUp1View.findViewById(R.id.exerciseUp1Count);
        topRemainSet = exerciseFragmentUp1View.findViewById(R.id.exerciseUp1SetText);
        topText = exerciseFragmentUp1View.findViewById(R.id.exerciseUp1TopText);
        smallText = exerciseFragmentUp1View.findViewById(R.id.exerciseUp1SmallText);
        frameLayoutBottom = exerciseFragmentUp1View.findViewById(R.id.exerciseUp1Bottom);
        exerciseUp1Standard = exerciseFragmentUp1View.findViewById(R.id.exerciseUp1Standard);
        exerciseUp1Ball = exerciseFragmentUp1View.findViewById(R.id.exerciseUp1Ball);
        exerciseUp1BottomTitle = exerciseFragmentUp1View.findViewById(R.id.exerciseUp1BottomTitle);

        exerciseUp1Ball.setImageDrawable(getResources().getDrawable(R.drawable.ball_below_standard));

        bottomParam = frameLayoutBottom.getLayoutParams();

        progressBarChange(0);
        clearRemainSetText();
        ballChange(0);
        standardChange(0);
        // Cleared after ballChange, which writes a coaching text of its own.
        textChange("");

        // Built while linearLayoutCountHeight is still 0, so setCount calls before the first
        // layout pass add zero-size circles until refresh rebuilds these params.
        countParam = new LinearLayout.LayoutParams(linearLayoutCountHeight, linearLayoutCountHeight);
        countEmptyParam = new LinearLayout.LayoutParams(countPaddingWidthSize, countPaddingWidthSize);

        // The listener is never removed, so it runs on every global layout pass, including those
        // caused by setCount adding views.
        ViewTreeObserver vto = exerciseFragmentUp1View.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomHeight = frameLayoutBottom.getHeight();
                widthSize = exerciseFragmentUp1View.getWidth();
                heightSize = exerciseFragmentUp1View.getHeight();
                linearLayoutCountHeight = linearLayoutCount.getHeight();
                countPaddingWidthSize = (int)(widthSize * COUNT_WIDTH_RATE / 100);
                ballHeight = exerciseUp1Ball.getHeight();
                // This is the ball's y at 0 percent, e.g. 600 - 80 / 2 = 560.
                bottomBallHeight = bottomHeight - ballHeight / 2;
                refresh();
            }
        });

        return exerciseFragmentUp1View;
    }

    @Override
    public void onResume()
    {
        // The host must be a MiniActivity or the cast throws ClassCastException; it receives this
        // fragment's tag on every resume.
        super.onResume();
        ((MiniActivity)getActivity()).checkStatus(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds the row from scratch: circle i is filled when i < curCount, so setCount(5, 2) shows
     * two filled then three dim circles. An allCount of 0 leaves the row empty but visible.
     */
    public void setCount(int allCount, int curCount) {
        linearLayoutCount.removeAllViews();

        countTotal = allCount;
        countCount = curCount;

        for (int i = 0; i < allCount; i++) {
            ImageView count = new ImageView(getActivity());
            Space empty = new Space(getActivity());
            empty.setMinimumHeight(linearLayoutCount.getHeight());
            count.setPadding(0, 0, 0, 0);
            if (i < curCount) {
                count.setImageResource(R.drawable.count_circle_ff);
            } else {
                count.setImageResource(R.drawable.count_circle_7f);
            }

            linearLayoutCount.addView(count, countParam);

            // A spacer follows every circle but the last, giving 2 * allCount - 1 children, all
            // sized by countParam.
            if ((allCount - 1) != i)
                linearLayoutCount.addView(empty, countParam);
        }

        linearLayoutCount.setVisibility(View.VISIBLE);
    }

    /**
     * Centres the count row with left padding: width 1080, row height 45 and 9 children give (1080
     * - 45 * 9) / 2 = 337. The child count is read at layout time, so the padding tracks the row
     * built by the last setCount.
     */
    private void refresh()
    {
        countParam = new LinearLayout.LayoutParams(linearLayoutCountHeight, linearLayoutCountHeight);
        countEmptyParam = new LinearLayout.LayoutParams(countPaddingWidthSize, countPaddingWidthSize);
        countLayoutLeftPadding=(widthSize - linearLayoutCountHeight * linearLayoutCount.getChildCount()) / 2;
        linearLayoutCount.setPadding(countLayoutLeftPadding,0,0,0);
        exerciseUp1BottomTitle.setPadding(0,0,0,bottomHeight/2);
    }

    /**
     * Statuses matching no case, EXERCISE_STEP included, change nothing; a null status throws
     * NullPointerException from the string switch.
     */
    public void exerciseStatus(String status) {
        switch (status) {
            case CALIBRATION_STATUS :
                setCount(0,0);
                progressBarChange(0);
                clearRemainSetText();
                // This text survives only if setIsCalibration(true) came first; otherwise
                // ballChange(0) replaces it with a coaching text, or blanks it during break time.
                textChange(CONTRACT_YOUR_MUSCLE_AS_MUCH_AS_YOU_CAN[LANG]);
                ballChange(0);
                standardChange(0);
                bottomTitleChange("");
                break;

            // The four steps keep the count row, ball and marker, and only leave calibration mode
            // so ballChange compares ball and marker again.
            case EXERCISE_STEP1 :
            case EXERCISE_STEP2 :
            case EXERCISE_STEP3 :
            case EXERCISE_STEP4 :
                clearRemainSetText();
                progressBarChange(0);
                bottomTitleChange("");
                isCalibration.set(false);
                break;

            // textChange follows ballChange so the coaching text ballChange writes is cleared.
            case CLEAR_STATUS :
                setCount(0,0);
                progressBarChange(0);
                clearRemainSetText();
                ballChange(0);
                standardChange(0);
                textChange("");
                bottomTitleChange("");
                break;
        }
    }

    public void progressBarChange(int time)
    {
        timeProgressBar.setProgress(time);
    }

    /**
     * 0 shows the last-set message; any other value, negatives included, is shown as the number
     * followed by the remaining-sets suffix.
     */
    public void remainSetText(int remainSets)
    {
        if (remainSets == 0) {
            topRemainSet.setText(LAST_SET[LANG]);
        } else {
            topRemainSet.setText(remainSets + SETS_ARE_REMAINED[LANG]);
        }
        topRemainSet.setIncludeFontPadding(false);
    }

    public void clearRemainSetText()
    {
        topRemainSet.setText("");
        topRemainSet.setIncludeFontPadding(false);
    }

    public void textChange(String text)
    {
        topText.setText(text);
        topText.setIncludeFontPadding(false);
    }

    /**
     * With bottomBallHeight 560 and ballHeight 80 the slope is -5.6, so 50 percent gives y = -280
     * + 560 = 280, and standardStep is (int)17.6 = 17.
     */
    public void ballChange(int percent)
    {
        slope = -(bottomBallHeight / 100d);
        yintercept = bottomBallHeight;

        // Negative percents clamp to 0; values above 100 are not clamped, e.g. 120 gives -672 +
        // 560 = -112.
        if (percent <= 0) {
            percent = 0;
        }

        int position = (int)(slope * percent) + yintercept;
        int standardStep = (int) ((double) ballHeight * 22 / 100);
        exerciseUp1Ball.setY(position);

        // y grows downward. A marker between one and two steps below the ball's y matches, two
        // steps or more means the ball is above it, anything else is below. With the ball at 280
        // and step 17, a marker at 297 to 313 matches and one at 314 or lower on screen is passed.
        if (isCalibration.get()) {
            exerciseUp1Ball.setImageDrawable(getResources().getDrawable(R.drawable.ball_below_standard));
            standardChange(0);
        } else if (exerciseUp1Standard.getY() >= position + standardStep && exerciseUp1Standard.getY() < position + standardStep * 2) {
            exerciseUp1Ball.setImageDrawable(getResources().getDrawable(R.drawable.ball_match_standard));
            if (!isBreakTime.get()) {
                textChange(CONTRACT_YOUR_MUCLE_A_LITTLE_MORE[LANG]);
            } else {
                textChange("");
            }
        } else if (exerciseUp1Standard.getY() >= position + standardStep * 2) {
            exerciseUp1Ball.setImageDrawable(getResources().getDrawable(R.drawable.ball_above_standard));
            if (!isBreakTime.get()) {
                textChange(GOOD_JOB[LANG]);
            } else {
                textChange("");
            }
        } else {
            exerciseUp1Ball.setImageDrawable(getResources().getDrawable(R.drawable.ball_below_standard));
            if (!isBreakTime.get()) {
                textChange(CONTRACT_YOUR_MUCLE_MORE[LANG]);
            } else {
                textChange("");
            }
        }
    }

    public void bottomTitleChange(String text)
    {
        exerciseUp1BottomTitle.setText(text);
        exerciseUp1BottomTitle.setIncludeFontPadding(false);
    }

    /**
     * Same line as ballChange plus one standardStep, so marker and ball at the same percent fall
     * in ballChange's match band whenever standardStep is above 0: at 50 percent the marker sits
     * at 280 + 17 = 297.
     */
    public void standardChange(int percent)
    {
        slope = -(bottomBallHeight / 100d);
        yintercept = bottomBallHeight;
        int position = (int)(slope * percent) + yintercept;
        int standardStep = (int) ((double) ballHeight * 22 / 100);

        // Percent 0 parks the marker 1.5 ball heights below the ball's lowest y, so outside
        // calibration ballChange takes the above-standard branch for any percent of 0 or more.
        if (percent == 0)
            exerciseUp1Standard.setY(bottomHeight + ballHeight);
        else
            exerciseUp1Standard.setY(position + standardStep);

    }

    public void setIsCalibration(boolean state) { isCalibration.set(state); }

    public void setIsBreakTime(boolean state) { isBreakTime.set(state); }

    /**
     * Shares the top line with remainSetText and clearRemainSetText, so the last call wins.
     */
    public void setCaliText(String text)
    {
        topRemainSet.setText(text);
        topRemainSet.setIncludeFontPadding(false);
    }

    /**
     * Puts the ball at the y standardChange(0) gives the marker, leaving its image and text
     * unchanged.
     */
    public void setBallMax()
    {
        exerciseUp1Ball.setY(bottomHeight + ballHeight);
    }
}
