/*
 * Builds the side menu for the host MiniActivity: four step buttons and bluetooth, calibration and
 * setting image buttons. Each click is forwarded to the activity's sideMenuClickListener under the
 * button's id name, and then the highlight is repainted. Outside callers set the connection and
 * calibration flags. clickOff reads those flags to decide how it resets the highlights, so they
 * should be set before the clicks they are meant to affect. Every public method that touches a
 * view depends on fields assigned in onCreateView, so none of them may run before it.
 */
package com.norvorio.exercise.exerciseapp.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvorio.exercise.exerciseapp.MiniActivity;
import com.norvorio.exercise.exerciseapp.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class SideMenuFragment extends Fragment {
    private String TAG = "SideMenuFragment";
    private Button step1button, step2button, step3button, step4button;
    private ImageButton bluetoothButton, calibrationButton, settingButton;
    private AtomicBoolean isClicked = new AtomicBoolean();
    /**
     * Read by clickOff to pick its reset branch. getIsConnected hands out this same object, so a
     * holder of it sees later changes and can also set it.
     */
    private AtomicBoolean isConnected = new AtomicBoolean();
    /**
     * When true while connected, clickOff keeps the calibration text and uses the ff text colours
     * instead of clearing everything.
     */
    private AtomicBoolean isCalibration = new AtomicBoolean();
    private TextView calibrationText;
    /**
     * Caps the global-layout resizing below at the first five layout passes. Once it reaches zero,
     * later layouts leave the calibration text alone.
     */
    private int countFive = 5; // 글자 크기와 위치를 지정하기 위한 변수입니다.

    /**
     * Fragment needs a public no-argument constructor so the framework can recreate it.
     */
    public SideMenuFragment () {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_buttons, container, false);

        // The view fields are null until these lookups run.
        step1button = view.findViewById(R.id.step1button);
        step2button = view.findViewById(R.id.step2button);
        step3button = view.findViewById(R.id.step3button);
        step4button = view.findViewById(R.id.step4button);
        bluetoothButton = view.findViewById(R.id.bluetoothButton);
        calibrationButton = view.findViewById(R.id.calibrationButton);
        settingButton = view.findViewById(R.id.settingButton);
        calibrationText = view.findViewById(R.id.calibrationText);


        // 버튼들의 padding 에 들어갈 값.
        DisplayMetrics dm = new DisplayMetrics(); //디스플레이의 가로 세로 크기를 알기위한 객체입니다.
        ((MiniActivity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);//디스플레이 사이즈를 dm객체에 담습니다.
        // Requires getContext() above to be a MiniActivity, or the cast throws.
        int height = dm.heightPixels; // 디스플레이의 세로 크기를 저장합니다.
        int width = dm.widthPixels; // 디스플레이의 가로 크기를 저장합니다.

        // Padding scales with screen height using integer division, for example 1920 px tall gives
        // 1920 / 37 = 51 px on the left and right of every menu button.
        int padding = height / 37;

        bluetoothButton.setPadding(padding,0,padding,0);
        calibrationButton.setPadding(padding,0,padding,0);
        step1button.setPadding(padding,0,padding,0);
        step2button.setPadding(padding,0,padding,0);
        step3button.setPadding(padding,0,padding,0);
        step4button.setPadding(padding,0,padding,0);
        settingButton.setPadding(padding,0,padding,0);

        // Start state: the step buttons are disabled with the dim colour list. The flags default
        // to false, so clickOff takes its disconnected branch and clears everything. Bluetooth is
        // then lit, leaving it as the only selected icon.
        exerciseDisable();
        isClicked.set(true);
        clickOff();
        bluetoothButton.setImageResource(R.drawable.side_menu_bluetooth_on);



        /* button 클릭 시, MiniActivity 의 sideMenuClickListener 실행, 해당 이름 보냄. */

        // 본 1번 버튼
        step1button.setOnClickListener(new View.OnClickListener() {
            // Notifies the activity, then clickOff clears every highlight before this button is
            // painted green. Swapping the last two steps would erase the new highlight.
            @Override
            public void onClick(View v) {
                ((MiniActivity)getActivity()).sideMenuClickListener("step1button");
                clickOff();

                step1button.setTextColor(Color.BLACK);
                step1button.setBackgroundColor(getResources().getColor(R.color.colorGreen));

                setCalibrationTextColorWhite();
            }
        });

        // 본 2번 버튼
        step2button.setOnClickListener(new View.OnClickListener() {
            // Same order as step 1: notify, clear all highlights, then highlight this button.
            @Override
            public void onClick(View v) {
                ((MiniActivity)getActivity()).sideMenuClickListener("step2button");
                clickOff();

                step2button.setTextColor(Color.BLACK);
                step2button.setBackgroundColor(getResources().getColor(R.color.colorGreen));

                setCalibrationTextColorWhite();
            }
        });

        // 본 3번 버튼
        step3button.setOnClickListener(new View.OnClickListener() {
            // Same order as step 1: notify, clear all highlights, then highlight this button.
            @Override
            public void onClick(View v) {
                ((MiniActivity) getActivity()).sideMenuClickListener("step3button");
                clickOff();

                step3button.setTextColor(Color.BLACK);
                step3button.setBackgroundColor(getResources().getColor(R.color.colorGreen));

                setCalibrationTextColorWhite();
            }
        });

        // 본 4번 버튼
        step4button.setOnClickListener(new View.OnClickListener() {
            // Same order as step 1: notify, clear all highlights, then highlight this button.
            @Override
            public void onClick(View v) {
                ((MiniActivity) getActivity()).sideMenuClickListener("step4button");
                clickOff();

                step4button.setTextColor(Color.BLACK);
                step4button.setBackgroundColor(getResources().getColor(R.color.colorGreen));

                setCalibrationTextColorWhite();
            }
        });

        // bluetooth off이미지 button (블루투스 연결 아이콘)
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            // Follows the same clear-then-light order, so bluetooth ends as the only lit icon.
            @Override
            public void onClick(View v) {

                ((MiniActivity) getActivity()).sideMenuClickListener("bluetoothButton");
                clickOff();

                bluetoothButton.setImageResource(R.drawable.side_menu_bluetooth_on);

                setCalibrationTextColorWhite();
            }
        });

        // calibration off이미지 button
        calibrationButton.setOnClickListener(new View.OnClickListener() {
            // Stops any blinking first, then lights the calibration icon and turns its label black
            // to match. clickOff may already have cleared the label if calibration is not flagged
            // as running.
            @Override
            public void onClick(View v) {
                calibartionBlinkEnd();
                ((MiniActivity) getActivity()).sideMenuClickListener("calibrationButton");
                clickOff();

                setCalibrationTextColorBlack();
                calibrationButton.setImageResource(R.drawable.side_menu_calibration_on);
            }
        });

        // setting button, 클릭되는 text와 animation이 없음. ClickListener만 작동됨.
        settingButton.setOnClickListener(new View.OnClickListener() {
            // Does not call clickOff, so whatever highlight is current stays in place.
            @Override
            public void onClick(View v) {
                ((MiniActivity) getActivity()).sideMenuClickListener("settingButton");

                setCalibrationTextColorWhite();
            }
        });


        // calibrationText의 Y좌표와 text의 크기를 calibrationButton의 높이에 맞게 변경시키는 코드.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {

                // The listener is never removed and fires on every layout pass. Early passes may
                // see a height of 0, which is why five passes are allowed. For a 100 px tall
                // button the label goes to y = 60 px with size 17, which setTextSize reads as
                // scaled pixels.
                @Override
                public void onGlobalLayout() {
                    if (countFive > 0) {
                        calibrationText.setY((int)(calibrationButton.getHeight()*0.6)); //위치 설정
                        calibrationText.setTextSize((int)(calibrationButton.getHeight()*0.17)); //글자크기 변경

                        countFive--;
                    }
                }
            });

        return view;
    }

    // 캘리브레이션을 실행 중일 때 점멸동작을 수행하는 함수.
    public void calibartionBlinkStart() {
        // Fades from invisible to opaque over 300 ms and then reverses without end, giving a 600
        // ms blink cycle after a 20 ms offset. clickOff does not stop it; only calibartionBlinkEnd
        // does.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        calibrationButton.startAnimation(anim);
    }

    // 점멸동작을 끌 때 작동하는 함수.
    public void calibartionBlinkEnd() {
        calibrationButton.clearAnimation();
    }

    // imageButton ON 상태를 모두 해제시켜 off 상태로 만듬. 버튼 activate 상태는 놔둠.
    public void buttonReset() {
        // Changes only the two icons. Step highlights, enabled states and the calibration text are
        // left as they are.
        bluetoothButton.setImageResource(R.drawable.side_menu_bluetooth_off);
        calibrationButton.setImageResource(R.drawable.side_menu_calibration_off);
    }

    // step 버튼들을 활성화하고 글자색을 바꿈.
    public void exerciseEnable() {
        // Enables the step buttons with the ff colour list. A later clickOff outside calibration
        // swaps the text back to the dim list.
        step1button.setEnabled(true);
        step2button.setEnabled(true);
        step3button.setEnabled(true);
        step4button.setEnabled(true);
        step1button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states_ff));
        step2button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states_ff));
        step3button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states_ff));
        step4button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states_ff));
    }
    // step 버튼들을 비활성화하고 글자색을 바꿈.
    public void exerciseDisable() {
        // Disables the step buttons with the dim colour list.
        step1button.setEnabled(false);
        step2button.setEnabled(false);
        step3button.setEnabled(false);
        step4button.setEnabled(false);
        step1button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states));
        step2button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states));
        step3button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states));
        step4button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states));
    }

    // menu bar의 button들을 각각의 상태에 맞게 OFF하는 함수
    // isConnected = false 일때 모든 상태를 Off함.
    public void clickOff() {
        // bluetooth가 disconnect 상태일 때,
        if(!isConnected.get()) {
            // Disconnected: reset step text to the dim list, clear backgrounds, turn both icons
            // off and erase the calibration text.
            step1button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states));
            step2button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states));
            step3button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states));
            step4button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states));
            step1button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            step2button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            step3button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            step4button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            calibrationButton.setImageResource(R.drawable.side_menu_calibration_off);
            bluetoothButton.setImageResource(R.drawable.side_menu_bluetooth_off);
            clearCalibrationText();
        }
        // bluetooth가 connected 상태일 때,
        else {
            // calibration이 실행중이면, ff 글자색을 쓰고 calibrationText는 지우지 않음.
            if(isCalibration.get()) {
                // Connected with calibration running: keep the ff text colours and leave the
                // calibration text showing.
                step1button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states_ff));
                step2button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states_ff));
                step3button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states_ff));
                step4button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states_ff));
                step1button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                step2button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                step3button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                step4button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
            else {
                // Connected with no calibration: same step reset as the disconnected case,
                // including erasing the text.
                step1button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states));
                step2button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states));
                step3button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states));
                step4button.setTextColor(getResources().getColorStateList(R.color.buttons_textcolor_states));
                step1button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                step2button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                step3button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                step4button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                clearCalibrationText();
            }
            // Both connected branches turn both icons off. Callers such as the click handlers and
            // bluetoothButtonClicked relight one icon afterwards.
            calibrationButton.setImageResource(R.drawable.side_menu_calibration_off);
            bluetoothButton.setImageResource(R.drawable.side_menu_bluetooth_off);
        }
    }

    public void onButtonClick(View button) {
    }

    // 블루투스 연결 상태여부를 다른 class에서도 쓸 수 있도록 만든 함수.
    public AtomicBoolean getIsConnected() {
        // Returns the live shared flag, not a copy of its value.
        return isConnected;
    }
    public void setIsConnected(boolean connected) {
        isConnected.set(connected);
    }


    // calibrationButton을 비활성화시키거나 활성화시킨다.
    public void calibrationButtonEnable(boolean flag) {
        // Disabling also erases the calibration text; enabling leaves the text as it is.
        calibrationButton.setEnabled(flag);

        // ibutton을 비활성화 시켰을 때, text도 지움.
        if(!flag) {
            clearCalibrationText();
        }
    }


    // bluetooth 버튼만 켜진 상태로 ibutton menu 세팅
    public void bluetoothButtonClicked() {
        // Same visual result as a bluetooth click, but the activity is not notified and the label
        // colour is unchanged.
        clickOff();
        bluetoothButton.setImageResource(R.drawable.side_menu_bluetooth_on);
    }


    // 현재 Calibration이 실행되고 있는지 알 수 있도록 isCalibration에 접근하는 함수
    public boolean getIsCalibration() {
        // Returns a snapshot; later changes are not reflected in the returned value.
        return isCalibration.get();
    }
    // value값을 토대로 isCalibration 값 결정.
    public void setIsCalibration(boolean calibration) {
        // Affects only the next clickOff; nothing is repainted here.
        isCalibration.set(calibration);
    }


    // calibrationText Setter
    public void setCalibrationText(String text) {
        calibrationText.setText(text);
    }

    public void clearCalibrationText() {
        // An empty string is how every caller in this class blanks the label.
        calibrationText.setText("");
    }


    // calibrationText 색 세팅
    public void setCalibrationTextColorWhite(){
        // Used after each click except calibration and setting, so the label returns to white once
        // another item is chosen.
        calibrationText.setTextColor(Color.WHITE);
    }

    public void setCalibrationTextColorBlack(){
        // Set when the calibration icon is lit so the label stays readable on it.
        calibrationText.setTextColor(Color.BLACK);
    }

    public void setCalibrationTextColorGreen(){
        calibrationText.setTextColor(Color.GREEN);
    }
}
