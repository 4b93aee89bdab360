/*
 * Drives an exercise screen with a circular progress bar, a ball image and a standard marker that
 * move up and down inside a bottom frame, and two rows of dots for counts and sets. onCreateView
 * inflates the layout, turns dp sizes into pixels, and wires a test click on the progress bar. A
 * layout listener records the bottom frame height that standardChange and ballChange use to map a
 * 0–100 value to a y position. onResume resets every view and reports to the host activity, and
 * exerciseStatus resets the screen for calibration.
 */
package com.norvorio.exercise.exerciseapp.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvorio.exercise.exerciseapp.R;
import com.norvorio.exercise.exerciseapp.UiTestActivity;
import com.norvorio.exercise.exerciseapp.widget.progressbar.MProgressBar;

import java.util.concurrent.atomic.AtomicBoolean;

public class ExerciseFragment extends Fragment {
    /**
     * Passed to the host activity's checkStatus on every resume.
     */
    private String TAG = "ExerciseFragment";

    private View exerciseFragmentView;

    private ImageView ballImageView, stadnardImageView;
    private FrameLayout frameLayout;
    private LinearLayout linearLayoutCount, linearLayoutSet;
    // progressBar
    private MProgressBar progressBar;

    // progress 증가값 : 테스트용
    private int value = 0;

    private int topMarginValue = 0;

    private int topMarginStandValue = 0;
    private int topMarginBallValue = 0;

    /**
     * Scratch values that standardChange and ballChange both recompute from bottomHeight on each
     * call.
     */
    private double slope;
    private int yintercept;

    /**
     * Flipped each time the test click wraps the progress from 100 back to 0; it picks the green
     * or the white colour scheme.
     */
    private boolean isFlag =false;

    /**
     * Stays 0 until the first layout pass; a positioning call made before then maps every value to
     * y 0.
     */
    private int bottomHeight = 0;
    /**
     * Pixel sizes from the dp constants below; at density 3.0 these are 30px count dots, 39px set
     * dots and 6px padding.
     */
    private int countSize = 0, setSize = 0, widthSize = 0;

    private LinearLayout.LayoutParams countParam, setParam;

    private ViewGroup.LayoutParams ballImageLayoutParams;

    private final int dpCountSize = 10;
    private final int dpSetSize = 13;
    private final int dpWidthSize = 2;

    /**
     * Step keys compared by exerciseStatus; they work as switch labels because they are final and
     * initialised with constants.
     */
    public final String CALIBRATION_STATUS = "CALIBRATION_STATUS";
    public final String EXERCISE_STEP = "EXERCISE_STEP";
    public final String EXERCISE_STEP1 = "EXERCISE_STEP1";
    public final String EXERCISE_STEP2 = "EXERCISE_STEP2";
    public final String EXERCISE_STEP3 = "EXERCISE_STEP3";
    public final String EXERCISE_STEP4 = "EXERCISE_STEP4";

    /**
     * True only from the calibration branch of exerciseStatus until the next exerciseStatus call;
     * while set, ballChange skips the match check.
     */
    private AtomicBoolean isCalibration;

    private boolean ballSizeFlag;
    private double ball_rate_1, ball_rate_2;

    public ExerciseFragment() {
        isCalibration = new AtomicBoolean(false);
        ballSizeFlag = false;
        // Ball side as a share of the fragment root height; at 1000px the ball is 170px square.
        ball_rate_1 = 0.17;
        ball_rate_2 = 0.09;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, because the fragment manager adds the returned view itself.
        exerciseFragmentView = inflater.inflate(R.layout.fragment_exercise, container, false);

        countSize = (int)(getActivity().getResources().getDisplayMetrics().density * dpCountSize);
        setSize = (int)(getActivity().getResources().getDisplayMetrics().density * dpSetSize);
        widthSize = (int)(getActivity().getResources().getDisplayMetrics().density * dpWidthSize);

        // One LayoutParams object per row is shared by every dot that row adds.
        countParam = new LinearLayout.LayoutParams(countSize, countSize);
        setParam = new LinearLayout.LayoutParams(setSize, setSize);


        progressBar = exerciseFragmentView.findViewById(R.id.time_count);
        progressBar.setDrawText(true);
        // The test click steps the value 0, 5, …, 100. The click after 100 resets it to 0 and
        // toggles isFlag, so one full cycle takes 21 clicks.
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(value >= 100){
                    value = 0;
                    isFlag = !isFlag;
                }else{
                    value += 5;
                }

                progressBar.setProgress(value);

                // The sentence and colours are set again on every click, not only when isFlag
                // flips.
                if(isFlag){
                    progressBar.setTimerSentence("힘을 주세요");
                    progressBar.setBackgroundColor(getResources().getColor(R.color.colorTransGreen));
                    progressBar.setPrimaryProgressColor(getResources().getColor(R.color.colorGreen));
                }else{
                    progressBar.setTimerSentence("힘을 유지하세요");
                    progressBar.setBackgroundColor(getResources().getColor(R.color.colorTransWhite));
                    progressBar.setPrimaryProgressColor(getResources().getColor(R.color.colorWhite));
                }

            }
        });

        frameLayout = exerciseFragmentView.findViewById(R.id.exerciseBottom);
        linearLayoutCount = exerciseFragmentView.findViewById(R.id.exerciseBottomCount);
        linearLayoutSet = exerciseFragmentView.findViewById(R.id.exerciseBottomSet);
        stadnardImageView = exerciseFragmentView.findViewById(R.id.standard);
        ballImageView = exerciseFragmentView.findViewById(R.id.exerciseBall);

        // The listener is never removed, so each layout pass moves the set row and resizes the
        // ball again.
        exerciseFragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                bottomHeight = frameLayout.getHeight();
                // Puts the set row at 93% of the bottom frame height; a 500px frame gives y 465.
                linearLayoutSet.setY((int)(bottomHeight * 0.93));
                ballImageLayoutParams = ballImageView.getLayoutParams();
                ballImageLayoutParams.width = (int)(exerciseFragmentView.getHeight() * ball_rate_1);
                ballImageLayoutParams.height = (int)(exerciseFragmentView.getHeight() * ball_rate_1);
                ballImageView.setLayoutParams(ballImageLayoutParams);

            }
        });

        return exerciseFragmentView;
    }

    /**
     * Rebuilds the row from scratch. The first currentCount dots use the filled image and the rest
     * use the dim one, so (5,2) gives two filled dots and three dim ones. A currentCount above
     * totalCount fills every dot, and totalCount 0 leaves the row empty.
     */
    public void setCount( int totalCount, int currentCount){
        linearLayoutCount.removeAllViews();
        for(int i = 0 ; i < totalCount; i++){
            ImageView imageView = new ImageView(getActivity());
            imageView.setPadding(widthSize,widthSize,widthSize,widthSize);
            if( i < currentCount )
                imageView.setImageResource(R.drawable.count_circle_ff);
            else
                imageView.setImageResource(R.drawable.count_circle_7f);

            linearLayoutCount.addView(imageView, countParam);
        }
    }

    /**
     * Same as setCount, but for the set row with the larger dots.
     */
    public void setSet( int totalSet, int currentSet){
        linearLayoutSet.removeAllViews();
        for(int i = 0 ; i < totalSet; i++){
            ImageView imageView = new ImageView(getActivity());
            imageView.setPadding(widthSize,widthSize,widthSize,widthSize);
            if( i < currentSet )
                imageView.setImageResource(R.drawable.count_circle_ff);
            else
                imageView.setImageResource(R.drawable.count_circle_7f);

            linearLayoutSet.addView(imageView, setParam);
        }
    }

    /**
     * Clears the screen on every resume using the views bound in onCreateView. The host activity
     * must be a UiTestActivity, or the cast throws.
     */
    @Override
    public void onResume() {
        super.onResume();
        standardChange(0);
        ballChange(0);
        setCount(0,0);
        setSet(0,0);
        ((UiTestActivity)getActivity()).checkStatus(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void exerciseStatus(String step){
        // Cleared first, so any step other than calibration ends calibration mode; an unknown step
        // does nothing else.
        isCalibration.set(false);
        switch (step){
            case CALIBRATION_STATUS:

                setCount(0,0);
                setSet(0,0);
                // standard = 0
                standardChange(0);
                // Set after standardChange(0) but before ballChange(0), so the ball takes the
                // calibration branch and shows the below-standard image.
                isCalibration.set(true);
                // ball = 0
                ballChange(0);
                // Puts progress and remaining time at 0 with the white scheme and the calibration
                // prompt.
                progressBarSet(true, 0,0,true, "최대한 힘을 주세요.");
                break;
            case EXERCISE_STEP1:

                break;
            case EXERCISE_STEP2:

                break;
            case EXERCISE_STEP3:

                break;
            case EXERCISE_STEP4:
                break;
        }
    }


    /**
     * Maps a value linearly so that 0 is the frame bottom and 100 is its top, then shifts down by
     * 22% of the ball height. With bottomHeight 500, value 40 and a 170px ball: slope -5, currentY
     * 300, gap 37, y 337. Unlike ballChange, the value is not clamped.
     */
    public void standardChange( int value){
        // y = -(bottomHeight / 100) * value + bottomHeight
        slope = (bottomHeight)* (-1) /(100.0);
        yintercept = bottomHeight;

        double height = slope * value;
        int currentY = (int)height + yintercept;

        int gap = (int)(ballImageView.getHeight() * 22 / 100.0);
        stadnardImageView.setY( currentY + gap );
    }

    public void ballChange( int value){
        // y = -(bottomHeight / 100) * value + bottomHeight
        slope = (bottomHeight)* (-1) /(100.0);
        yintercept = bottomHeight;

        // The ball stays inside 0–100, so it never leaves the frame.
        if( value >= 100)
            value = 100;
        else if( value <= 0)
            value = 0;

        double height = slope * value;
        int currentY = (int)height + yintercept;
        int gap = (int)(ballImageView.getHeight() * 22 / 100.0);

        // The ball gets no gap offset; the gap is used only in the comparison below.
        ballImageView.setY(currentY);

        if(isCalibration.get()){
            ballImageView.setImageDrawable(getResources().getDrawable(R.drawable.ball_below_standard));
            standardChange(0);
        }else{

            // A larger y is lower on screen. With currentY 300 and gap 37, a standard y in [337,
            // 374) counts as a match, and 374 or more counts as above. Anything less counts as
            // below, which leaves the progress colours unchanged.
            if(stadnardImageView.getY() >= (currentY + gap) && stadnardImageView.getY() < (currentY + gap*2)) {
                ballImageView.setImageDrawable(getResources().getDrawable(R.drawable.ball_match_standard));
                progressBar.setBackgroundColor(getResources().getColor(R.color.colorTransGreen));
                progressBar.setPrimaryProgressColor(getResources().getColor(R.color.colorGreen));
            }else if( stadnardImageView.getY() >= (currentY + gap*2) ){
                ballImageView.setImageDrawable(getResources().getDrawable(R.drawable.ball_above_standard));
                progressBar.setBackgroundColor(getResources().getColor(R.color.colorTransGreen));
                progressBar.setPrimaryProgressColor(getResources().getColor(R.color.colorGreen));
            }else{
                ballImageView.setImageDrawable(getResources().getDrawable(R.drawable.ball_below_standard));
            }
        }

    }

    /**
     * The sentence is replaced only when isSentence is true. The remaining time is set before the
     * progress value.
     */
    public void progressBarSet(boolean isStandard, int animationTime, int maxTime, boolean isSentence, String sentence){
        if(isStandard){
            progressBar.setBackgroundColor(getResources().getColor(R.color.colorTransWhite));
            progressBar.setPrimaryProgressColor(getResources().getColor(R.color.colorWhite));
        }else{
            progressBar.setBackgroundColor(getResources().getColor(R.color.colorTransWhite));
            progressBar.setPrimaryProgressColor(getResources().getColor(R.color.colorWhite));
        }
        if(isSentence)
            progressBar.setTimerSentence(sentence);
        progressBar.setRemainTime(maxTime);
        progressBar.setProgress(animationTime);
    }


}
