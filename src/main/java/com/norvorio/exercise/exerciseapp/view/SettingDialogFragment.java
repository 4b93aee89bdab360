/*
 * Shows the saved settings for each exercise type as rows of a list and writes the edited values
 * back to the host activity when the user confirms. onCreate picks a full-screen style without a
 * title bar. onCreateView then fills the adapter from the activity's SavedExerciseInfo and wires
 * the cancel and confirm buttons. After the first layout pass, the measured spacer height becomes
 * the side gap for the list margins, the dividers and the adapter's rows. The host activity must
 * be a MiniActivity, because every call to it casts getActivity().
 */
package com.norvorio.exercise.exerciseapp.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.norvorio.exercise.exerciseapp.MiniActivity;
import com.norvorio.exercise.exerciseapp.R;
import com.norvorio.exercise.exerciseapp.adapter.SettingListAdapter;
import com.norvorio.exercise.exerciseapp.model.SettingListItem;
import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SavedExerciseInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingDialogFragment extends DialogFragment {

    //-----------------------------------뷰 관련 객체 선언-----------------------------------------
    private View settingDialogFragment; //세팅 다이얼로그 프래그먼트
    private LinearLayout layoutSettingFragment; //리니어 레이아웃
    private TextView settingTitle;    //타이틀
    private Button settingCancleBtn; //설정 취소 버튼
    private int heightSize; //높이
    private int widthSize;  //너비
    private int fragmentSide; //프래그먼트 좌우, 하단 사이드 간격
    private float btnLeftRadius[] = {0, 0, 0, 0, 0, 0, 0, 0};
    private float btnRightRadius[] = {0, 0, 0, 0, 0, 0, 0, 0};
    private Space space; //타이틀 아래 리스트와 타이틀사이 공간
    /**
     * The size is in dp and is applied to the title and to both buttons, so all three render at
     * the same density-independent size.
     */
    private final int dpItemTitleSize = 25; //아이템 타이틀 크기
    private SavedExerciseInfo savedExerciseInfo = null;
    //-----------------------------------뷰 관련 객체 선언-----------------------------------------

    private ListView settingList;
    private String TAG = "SettingDialogFragment";
    private SettingListAdapter settingListAdapter = new SettingListAdapter();
    private Button settingConfirmBtn;
    /**
     * isOnce makes the global layout listener act only on its first call. Without it, each layout
     * pass would reset the margins, and changing the margins starts another layout pass.
     */
    private boolean isOnce = false,isLanguageChange = false;
    /**
     * This index selects the entry in each two-element label array. Both onCreate and onCreateView
     * set it to 0, so the first entry of each array is used.
     */
    private int LANG = 0;

    public SettingDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Each label array holds the Korean text at index 0 and the English text at index 1, matching
     * the values LANG can index.
     */
    private final String[] WORKOUT_NAME_WARMUP_COOLDOWN = {"준비/마무리","Warm-up/Cool-Down"};
    private final String[] WORKOUT_NAME_ENDURANCE = {"지구력","Endurance"};
    private final String[] WORKOUT_NAME_STRENGTH = {"근력","Strength"};
    private final String[] WORKOUT_NAME_AREOBIC = {"유산소","Aerobic"};
    private final String[] REPS_PER_ONE_SET_DEFAULT_VALUE = {"한 세트 내 반복 횟수 - 기본 값","Rep.s per 1 set - DEFAULT VALUE"};
    private final String[] TIME_SECONDS__PER_ONE_REP_DEFAULT_VALUE = {"1회 힘주는 시간 - 기본 값","Time per 1 Rep.[Seconds] - DEFAULT VALUE"};
    private final String[] NUMBER_OF_SET_DEFAULT_VALUE = {"세트 수(회) - 기본 값","Number of Set[Times] - DEFAULT VALUE"};
    private final String[] WORKOUT_LEVEL_DEFAULT_VALUE = {"운동강도(%) - 기본 값","Workout level[%] - DEFAULT VALUE"};
    private final String[] RESTING_TIME_BTW_REPS_DEFAULT_VALUE = {"1회 쉬는 시간(초) - 기본 값","Resting time btw reps[Seconds] - DEFAULT VALUE"};
    private final String[] RESTING_TIME_BTW_SETS_DEFAULT_VALUE = {"세트 간 쉬는 시간(초) - 기본 값","Resting time btw sets[Seconds] - DEFAULT VALUE"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL combined with a no-title-bar theme makes the dialog fill the screen without
        // a title bar.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
        LANG = 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /* 프래그먼트 화면 생성 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LANG = 0;
        // The inflated root is stored so the layout listener can measure it after it has been laid
        // out.
        settingDialogFragment = inflater.inflate(R.layout.fragment_setting_up1, container);

        //----------------------------- 프래그먼트 위젯 연결 -------------------------------
        settingTitle = settingDialogFragment.findViewById(R.id.settingTitle);
        settingList = settingDialogFragment.findViewById(R.id.settingList);
        settingCancleBtn = settingDialogFragment.findViewById(R.id.settingCancel);
        settingConfirmBtn = settingDialogFragment.findViewById(R.id.settingConfirm);
        layoutSettingFragment = settingDialogFragment.findViewById(R.id.fragment_setting);
        space = settingDialogFragment.findViewById(R.id.setting_space);
        //----------------------------- 프래그먼트 위젯 연결 -------------------------------

        //ListView 에 Adapter 연결한다.
        settingList.setAdapter(settingListAdapter);

        // This cast throws ClassCastException if the fragment is hosted by any other activity.
        savedExerciseInfo = ((MiniActivity) getActivity()).getSavedExerciseInfo();
        List<Map> savedList = savedExerciseInfo.getExerciseType();
        // Each Map in the saved list produces one adapter row. The (Integer) casts unbox the
        // values, so a missing key makes this loop throw NullPointerException.
        for(int i = 0; i < savedList.size(); i++)
        {
            Map temp = savedList.get(i);
            int exerciseNumber = (Integer) temp.get("number");
            int countSet = (Integer) temp.get("PARAM_SET_COUNT_");
            int countTime = (Integer) temp.get("PARAM_COUNT_TIME_");
            int set = (Integer) temp.get("PARAM_TOTAL_SET_");
            int strength = (Integer) temp.get("PARAM_STANDARD_PERCENT_");

            int countBreak = (Integer) temp.get("PARAM_BREAKTIME_COUNT_");
            int setBreak = (Integer) temp.get("PARAM_BREAKTIME_SET_");

            String workOutName = "";

            // 목록 순서에 따라 운동 이름 지정
            switch (i){
                case 0:
                    workOutName = WORKOUT_NAME_WARMUP_COOLDOWN[LANG];
                    break;
                case 1:
                    workOutName = WORKOUT_NAME_ENDURANCE[LANG];
                    break;
                case 2:
                    workOutName = WORKOUT_NAME_STRENGTH[LANG];
                    break;
                case 3:
                    workOutName = WORKOUT_NAME_AREOBIC[LANG];
                    break;
            }

            // Each current value is paired with the default in the same column of DEFAULT_VALUE
            // row i. For example, position 1 gets the endurance name, DEFAULT_VALUE[1][0] and
            // countSet. DEFAULT_VALUE therefore needs a row for every saved entry.
            settingListAdapter.addItem(workOutName,
                    savedExerciseInfo.DEFAULT_VALUE[i][0],
                    countSet,
                    savedExerciseInfo.DEFAULT_VALUE[i][1],
                    countTime,
                    savedExerciseInfo.DEFAULT_VALUE[i][2],
                    set,
                    savedExerciseInfo.DEFAULT_VALUE[i][3],
                    strength,
                    savedExerciseInfo.DEFAULT_VALUE[i][4],
                    countBreak,
                    savedExerciseInfo.DEFAULT_VALUE[i][5],
                    setBreak);
        }
        // The adapter is notified once, after all rows are added, so the list redraws a single
        // time.
        settingListAdapter.notifyDataSetChanged();

        //Setting fragment title text size.
        settingTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,dpItemTitleSize);
        settingCancleBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,dpItemTitleSize);
        settingConfirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,dpItemTitleSize);

        settingCancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without writing anything, so edits held only in the
                // adapter are lost.
                dismiss();
            }
        });

        settingConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's items carry the user's edits. Position i is saved as exercise
                // number i + 1, so the third row (strength) updates exercise 3. The activity is
                // asked to persist the data before the dialog closes.
                CopyOnWriteArrayList<SettingListItem> setList = settingListAdapter.getListItems();
                for (int i = 0; i < setList.size(); i++) {
                    SettingListItem settingItem = setList.get(i);
                    savedExerciseInfo.updateExercise(i + 1, settingItem.getCountSet(), settingItem.getCountTime(), settingItem.getSet(), settingItem.getStrength(),settingItem.getCountBreak(),settingItem.getSetBreak());  //i+1 은 운동별 넘버
                }
                ((MiniActivity) getActivity()).setSavedExerciseInfo();
                dismiss();
            }
        });

        //Base View Visible Listener
        settingDialogFragment.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Width and height are 0 until layout finishes, so measuring happens here rather
                // than in onCreateView. The listener stays registered, and isOnce turns its later
                // calls into no-ops.
                if (!isOnce)
                {
                    heightSize = settingDialogFragment.getHeight(); //뷰 높이
                    widthSize = settingDialogFragment.getWidth(); //뷰 넓이
                    // The gap under the title sets the side gap, so the margins and dividers match
                    // the spacing below the title.
                    fragmentSide = space.getHeight(); //간격 설정
                    // The adapter receives the gap before sizeSetting changes the margins and the
                    // divider height.
                    setFragmentSide(fragmentSide);
                    scrollTop();
                    sizeSetting();
                    isOnce = true;
                }
            }
        });
        return settingDialogFragment;
    }


    @Override
    public void onResume() {
        super.onResume();
        ((MiniActivity) getActivity()).checkStatus(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /* Size Setting */
    public void sizeSetting(){
        // The cast assumes the layout's parent is a LinearLayout. The margins are gap, 0, gap,
        // gap: with a 24px spacer, that gives 24px left, right and bottom margins, no top margin
        // and a 24px divider.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutSettingFragment.getLayoutParams();
        layoutParams.setMargins(fragmentSide,0,fragmentSide,fragmentSide);
        layoutSettingFragment.setLayoutParams(layoutParams);

        settingList.setDividerHeight(fragmentSide);
    }

    public void setFragmentSide(int size) {
        // The adapter receives the gap so its rows can be sized to match the measured spacing.
        settingListAdapter.setFragmentSide(size);
    }

    public void scrollTop(){
        // post runs the selection after the list processes its pending layout, so the view moves
        // to the first row.
        settingList.post(new Runnable() {
            @Override
            public void run() {
                settingList.setSelection(0);
            }
        });
    }
}
