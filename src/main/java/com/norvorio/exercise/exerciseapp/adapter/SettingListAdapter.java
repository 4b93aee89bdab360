/*
 * Keeps a list of setting rows and binds each one to a row view with six value selectors, each
 * made of a minus button, a value text and a plus button, plus a label that shows that value's
 * default. Callers fill the list through addItem, which skips titles already present, and may call
 * setFragmentSide so that rows get margins and padding when they are bound. getView inflates or
 * reuses a row, writes the labels and current values, applies text sizes and padding, and attaches
 * touch listeners that change the bound SettingListItem in place and refresh only that selector's
 * text. A self-removing layout listener then rounds the outer corners of every button pair.
 * getListItems returns the same list the listeners edit, so reading it later gives the adjusted
 * values.
 */
package com.norvorio.exercise.exerciseapp.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvorio.exercise.exerciseapp.R;
import com.norvorio.exercise.exerciseapp.custom.PerformClickButton;
import com.norvorio.exercise.exerciseapp.model.SettingListItem;

import java.util.concurrent.CopyOnWriteArrayList;

public class SettingListAdapter extends BaseAdapter {

    /**
     * Tag for the debug lines that logTest writes.
     */
    private String TAG = "SettingListAdapter";
    /**
     * Corner radii for every minus button, as four x/y pairs in the order the constructor's
     * comment gives; only the top-left and bottom-left pairs are nonzero, so only the pair's outer
     * left edge is rounded.
     */
    private float[] btnLeftRadius;
    /**
     * Mirror of btnLeftRadius for every plus button: only the top-right and bottom-right pairs are
     * nonzero.
     */
    private float[] btnRightRadius;
    /**
     * Written into the nonzero slots of both radius arrays at layout time, replacing the
     * constructor's 5s; GradientDrawable reads radii as pixels, not dp.
     */
    private int buttonRoundNum;

    /**
     * Each set or add copies the backing array, so a caller iterating the list from getListItems
     * sees a stable snapshot while touch handlers write into it.
     */
    private CopyOnWriteArrayList<SettingListItem> listItems = new CopyOnWriteArrayList<>();

    /**
     * Text sizes in dp, applied with COMPLEX_UNIT_DIP on every bind: 23 for the row title, 15 for
     * each selector label, 40 for the buttons and value digits.
     */
    private final int dpItemTitleSize;
    private final int dpItemDetailTitleSize;
    private final int dpItemValueSize;
    /**
     * Pixel amount used for row margins and for title and selector padding; it stays 0 until
     * setFragmentSide is called.
     */
    private int fragmentSide;

    /**
     * Index into the two-entry label arrays below. The constructor, getView and addItem all set it
     * to 0, so labels always come from each array's first entry.
     */
    private int LANG;
    /**
     * Each label array holds one entry per LANG index; addItem appends the default value in
     * parentheses to the chosen entry.
     */
    private final String REPS_PER_ONE_SET_DEFAULT_VALUE[] = {"한 세트 내 반복 횟수 - 기본 값","Reps. per one Se\n     Default Value"};
    private final String DURATION_SECONDS__PER_ONE_REP_DEFAULT_VALUE[] = {"1회 힘주는 시간 - 기본 값","Duration per one Rep.[Seconds]\n     Default Value"};
    private final String NUMBER_OF_SET_DEFAULT_VALUE[] ={"세트 수(회) - 기본 값","Number of Set[Times]\n    Default Value"};
    private final String WORKOUT_LEVEL_DEFAULT_VALUE[] ={"운동강도(%) - 기본 값","Workout level[%]\n     Default Value"};
    private final String RESTING_DURATION_BTW_REPS_DEFAULT_VALUE[]={"1회 쉬는 시간(초) - 기본 값","Resting duration btw Reps.[Seconds]\n     Default Value"};
    private final String RESTING_DURATION_BTW_SETS_DEFAULT_VALUE[]={"세트 간 쉬는 시간(초) - 기본 값","Resting duration btw Set[Seconds]\n    Default Value"};



    public SettingListAdapter() {
        dpItemTitleSize=23;
        dpItemDetailTitleSize=15;
        dpItemValueSize=40;
        // Initial radii; onGlobalLayout overwrites the same four nonzero slots with buttonRoundNum
        // before they are used.
        btnLeftRadius =new float[] {5,5,0,0,0,0,5,5};
        //0~7  0	top left 1	top left 2	top right 3	top right 4	bottom right 5	bottom right 6	bottom left 7	bottom left
        btnRightRadius=new float[]{0,0,5,5,5,5,0,0};

        // With 7, the left array becomes {7,7,0,0,0,0,7,7} and the right array {0,0,7,7,7,7,0,0}
        // once a row has been laid out.
        buttonRoundNum=7;

        // Zero means no margins and no padding until setFragmentSide is called.
        fragmentSide=0;

        LANG = 0;

    }



    @Override
    public int getCount() {
        // The row count follows the live list, so appended items show after the adapter is
        // refreshed.
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0..getCount()-1.
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions; within this class the list is only appended to, so an item keeps its
        // position and id.
        return position;
    }

    @Override
    public View getView(final int positionFinal, View view, ViewGroup parent) {

        // The parent's context supplies the inflater and the theme for the row.
        final Context context=parent.getContext();
        LANG = 0;

        // A recycled row is reused as is; every text, size, padding and listener below is written
        // again, so nothing from its previous item survives.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing false keeps the row detached; the list view adds it itself, while the parent
            // still supplies layout params.
            view = vi.inflate(R.layout.layout_setting_item, parent, false);
        }

        LinearLayout landscapeBackground = view.findViewById(R.id.setting_item_inner);
        // The cast requires setting_item_inner to sit inside a LinearLayout; its params are
        // changed in place, with no setLayoutParams call.
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) landscapeBackground.getLayoutParams();


        // Only the last row gets a bottom margin. With fragmentSide 16 and three rows, rows 0 and
        // 1 get (16,0,16,0) and row 2 gets (16,0,16,16). A single-row list takes the first branch,
        // so its only row gets no bottom margin.
        if(positionFinal==0) {
            layoutParams1.setMargins(fragmentSide,0,fragmentSide,0);
        } else if(positionFinal==getCount()-1){
            layoutParams1.setMargins(fragmentSide,0,fragmentSide,fragmentSide);
        } else {
            layoutParams1.setMargins(fragmentSide,0,fragmentSide,0);
        }

        TextView settingItemTitle = view.findViewById(R.id.settingItemTitle);

        //settingItemCountSetTitle
        TextView countSetTitle = view.findViewById(R.id.settingItemCountSetTitle);
        LinearLayout countSetSelector = view.findViewById(R.id.settingItemCountSetSelector);
        // Each selector reuses the ids minusButton, plustButton and valueText, so lookups are
        // scoped to the selector; searching the whole row would always find the first selector's
        // buttons.
        PerformClickButton minusButton =  countSetSelector.findViewById(R.id.minusButton);
        PerformClickButton plustButton =  countSetSelector.findViewById(R.id.plustButton);
        TextView vlaueText = countSetSelector.findViewById(R.id.valueText);

        //settingItemTimeTitle
        TextView timeTitle = view.findViewById(R.id.settingItemTimeTitle);

        LinearLayout countTimeSelector = view.findViewById(R.id.settingItemTimeSelector);
        PerformClickButton timeMinusButton  =  countTimeSelector.findViewById(R.id.minusButton);
        PerformClickButton timePlustButton  =  countTimeSelector.findViewById(R.id.plustButton);
        TextView timeVlaueText = countTimeSelector.findViewById(R.id.valueText);

        //settingItemSetTitle
        TextView setTitle = view.findViewById(R.id.settingItemSetTitle);

        LinearLayout setSelector = view.findViewById(R.id.settingItemSetSelector);
        PerformClickButton setMinusButton  =  setSelector.findViewById(R.id.minusButton);
        PerformClickButton setPlustButton  =  setSelector.findViewById(R.id.plustButton);
        TextView setVlaueText = setSelector.findViewById(R.id.valueText);



        //settingItemStrengthTitle
        TextView strengthTitle = view.findViewById(R.id.settingItemStrengthTitle);

        LinearLayout strengthSelector = view.findViewById(R.id.settingItemStrengthSelector);
        PerformClickButton strengthMinusButton  =  strengthSelector.findViewById(R.id.minusButton);
        PerformClickButton strengthPlustButton  =  strengthSelector.findViewById(R.id.plustButton);
        TextView strengthvlaueText = strengthSelector.findViewById(R.id.valueText);


        //settingItemCountBreakTitle
        TextView countBreakTitle = view.findViewById(R.id.settingItemCountBreakTitle);
        LinearLayout countBreakSelector = view.findViewById(R.id.settingItemCountBreakSelector);
        PerformClickButton countbreakMinusButton  =  countBreakSelector.findViewById(R.id.minusButton);
        PerformClickButton countbreakPlustButton  =  countBreakSelector.findViewById(R.id.plustButton);
        TextView countbreakVlaueText = countBreakSelector.findViewById(R.id.valueText);

        //settingItemSetBreakTitle
        TextView setBreakTitle = view.findViewById(R.id.settingItemSetBreakTitle);
        LinearLayout setBreakSelector = view.findViewById(R.id.settingItemSetBreakSelector);
        PerformClickButton setBreakMinusButton  =  setBreakSelector.findViewById(R.id.minusButton);
        PerformClickButton setBreakPlustButton  =  setBreakSelector.findViewById(R.id.plustButton);
        TextView setBreakVlaueText = setBreakSelector.findViewById(R.id.valueText);


        //get data
        SettingListItem item = listItems.get(positionFinal);


        // Labels come from the item's stored strings, which addItem builds once with the defaults
        // already embedded.
        settingItemTitle.setText(item.getTitle());
        //settingItemCountSetTitle
        countSetTitle.setText(item.getCountSetStr());
        //settingItemTimeTitle
        timeTitle.setText(item.getCountTimeStr());
        //settingItemSetTitle
        setTitle.setText(item.getSetStr());
        //settingItemStrengthTitle
        strengthTitle.setText(item.getStrengthStr());
        //settingItemCountBreakTitle
        countBreakTitle.setText(item.getCountBreakStr());
        //settingItemSetBreakTitle
        setBreakTitle.setText(item.getSetBreakStr());

        // Current values are shown as plain decimal text, for example 12 becomes "12".
        vlaueText.setText(String.valueOf(item.getCountSet()));
        timeVlaueText.setText(String.valueOf(item.getCountTime()));
        setVlaueText.setText(String.valueOf(item.getSet()));
        strengthvlaueText.setText(String.valueOf(item.getStrength()));
        countbreakVlaueText.setText(String.valueOf(item.getCountBreak()));
        setBreakVlaueText.setText(String.valueOf(item.getSetBreak()));


        // Sizes are set on every bind because a recycled row may come from a layout pass whose
        // sizes differ.
        settingItemTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemTitleSize);
        countSetTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemDetailTitleSize);
        timeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemDetailTitleSize);
        setTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemDetailTitleSize);
        strengthTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemDetailTitleSize);
        countBreakTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemDetailTitleSize);
        setBreakTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemDetailTitleSize);

        minusButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        plustButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        vlaueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        timeMinusButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        timePlustButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        timeVlaueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        setMinusButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        setPlustButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        setVlaueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        strengthMinusButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        strengthPlustButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        strengthvlaueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        countbreakMinusButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        countbreakPlustButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        countbreakVlaueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        setBreakMinusButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        setBreakPlustButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);
        setBreakVlaueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpItemValueSize);




        //현재 프래그먼트 사이드 마진
        settingItemTitle.setPadding(fragmentSide, fragmentSide, 0, fragmentSide);

        // Each selector gets fragmentSide on all four sides, while the title above gets no right
        // padding.
        countSetSelector.setPadding(fragmentSide, fragmentSide, fragmentSide, fragmentSide);
        countTimeSelector.setPadding(fragmentSide, fragmentSide, fragmentSide, fragmentSide);
        setSelector.setPadding(fragmentSide, fragmentSide, fragmentSide, fragmentSide);
        strengthSelector.setPadding(fragmentSide, fragmentSide, fragmentSide, fragmentSide);
        countBreakSelector.setPadding(fragmentSide, fragmentSide, fragmentSide, fragmentSide);
        setBreakSelector.setPadding(fragmentSide, fragmentSide, fragmentSide, fragmentSide);



        // Only ACTION_DOWN changes the value, so one press changes it by one step however long it
        // is held. Returning true consumes every touch event, so click handlers on the button
        // never run. Setting a listener replaces the one from the row's previous bind.
        minusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    item.countSetMinus();
                    // Writes the same object back at its position; the item was already changed in
                    // place, so this only refreshes the list's copied array.
                    listItems.set(positionFinal,item);
                    // Only this selector's text is refreshed, with no notifyDataSetChanged, so the
                    // rest of the list is not rebound.
                    vlaueText.setText(String.valueOf(item.getCountSet()));

                }
                return true;
            }
        });
        // Same pattern as the minus button, calling the item's increment method for the same
        // value.
        plustButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    item.countSetPlus();
                    listItems.set(positionFinal,item);
                    vlaueText.setText(String.valueOf(item.getCountSet()));
                }
                return true;
            }
        });

        // The remaining five selectors repeat the minus/plus pattern, each calling its own item
        // method and refreshing only its own value text.
        timeMinusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    item.countTimeMinus();
                    listItems.set(positionFinal,item);

                    timeVlaueText.setText(String.valueOf(item.getCountTime()));

                }
                return true;
            }
        });
        timePlustButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    item.countTimePlus();
                    listItems.set(positionFinal,item);

                    timeVlaueText.setText(String.valueOf(item.getCountTime()));

                }
                return true;
            }
        });

        setMinusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    item.setMinus();
                    listItems.set(positionFinal,item);

                    setVlaueText.setText(String.valueOf(item.getSet()));

                }
                return true;
            }
        });
        setPlustButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    item.setPlus();
                    listItems.set(positionFinal,item);

                    setVlaueText.setText(String.valueOf(item.getSet()));

                }
                return true;
            }
        });

        strengthMinusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    item.strengthMinus();
                    listItems.set(positionFinal,item);
                    strengthvlaueText.setText(String.valueOf(item.getStrength()));

                }
                return true;
            }
        });
        strengthPlustButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    item.strengthPlus();
                    listItems.set(positionFinal,item);

                    strengthvlaueText.setText(String.valueOf(item.getStrength()));

                }
                return true;
            }
        });

        countbreakMinusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    item.countBreakMinus();
                    listItems.set(positionFinal,item);

                    countbreakVlaueText.setText(String.valueOf(item.getCountBreak()));

                }
                return true;
            }
        });
        countbreakPlustButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    item.countBreakPlus();
                    listItems.set(positionFinal,item);

                    countbreakVlaueText.setText(String.valueOf(item.getCountBreak()));

                }
                return true;
            }
        });


        setBreakMinusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    item.setBreakMinus();
                    listItems.set(positionFinal,item);

                    setBreakVlaueText.setText(String.valueOf(item.getSetBreak()));

                }
                return true;
            }
        });
        setBreakPlustButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    item.setBreakPlus();
                    listItems.set(positionFinal,item);

                    setBreakVlaueText.setText(String.valueOf(item.getSetBreak()));

                }
                return true;
            }
        });



        // 레이아웃이 잡힌 뒤 버튼 모서리를 둥글게 처리
        ViewTreeObserver.OnGlobalLayoutListener myListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once per bind: the listener removes itself, so rebound rows do not pile up
                // listeners.
                minusButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // These shared arrays are written on every run and handed to every button.
                // Changing buttonRoundNum therefore reaches all rows on their next bind.
                btnLeftRadius[0]=buttonRoundNum;btnLeftRadius[1]=buttonRoundNum;
                // Only these slots change: indices 0, 1, 6 and 7 are the left corners, and 2
                // through 5 in the right array are the right corners.
                btnLeftRadius[6]=buttonRoundNum;btnLeftRadius[7]=buttonRoundNum;
                btnRightRadius[2]=buttonRoundNum;btnRightRadius[3]=buttonRoundNum;
                btnRightRadius[4]=buttonRoundNum;btnRightRadius[5]=buttonRoundNum;

                //한 세트 내 반복 횟수
                GradientDrawable drawCountSetMinus = (GradientDrawable) minusButton.getBackground();
                // The layout must give each button a GradientDrawable background, or this cast
                // throws ClassCastException when the row is first laid out.
                drawCountSetMinus.setCornerRadii(btnLeftRadius);
                // Setting the changed drawable again makes the button redraw with the new radii.
                minusButton.setBackground(drawCountSetMinus);

                GradientDrawable drawCountSetPlust = (GradientDrawable) plustButton.getBackground();
                drawCountSetPlust.setCornerRadii(btnRightRadius);
                plustButton.setBackground(drawCountSetPlust);

                //1회 힘주는 시간
                GradientDrawable drawTimeMinus = (GradientDrawable) timeMinusButton.getBackground();
                drawTimeMinus.setCornerRadii(btnLeftRadius);
                timeMinusButton.setBackground(drawTimeMinus);

                GradientDrawable drawTimePlust = (GradientDrawable) timePlustButton.getBackground();
                drawTimePlust.setCornerRadii(btnRightRadius);
                timePlustButton.setBackground(drawTimePlust);

                //세트수
                GradientDrawable drawSetMinus = (GradientDrawable) setMinusButton.getBackground();
                drawSetMinus.setCornerRadii(btnLeftRadius);
                setMinusButton.setBackground(drawSetMinus);

                GradientDrawable drawSetPlust = (GradientDrawable) setPlustButton.getBackground();
                drawSetPlust.setCornerRadii(btnRightRadius);
                setPlustButton.setBackground(drawSetPlust);

                //운동강도
                GradientDrawable drawStrengthMinus = (GradientDrawable) strengthMinusButton.getBackground();
                drawStrengthMinus.setCornerRadii(btnLeftRadius);
                strengthMinusButton.setBackground(drawStrengthMinus);

                GradientDrawable drawStrengthPlust = (GradientDrawable) strengthPlustButton.getBackground();
                drawStrengthPlust.setCornerRadii(btnRightRadius);
                strengthPlustButton.setBackground(drawStrengthPlust);

                //1회 쉬는 시간
                GradientDrawable drawCountBreakMinus = (GradientDrawable) countbreakMinusButton.getBackground();
                drawCountBreakMinus.setCornerRadii(btnLeftRadius);
                countbreakMinusButton.setBackground(drawCountBreakMinus);

                GradientDrawable drawCountBreakPlust = (GradientDrawable) countbreakPlustButton.getBackground();
                drawCountBreakPlust.setCornerRadii(btnRightRadius);
                countbreakPlustButton.setBackground(drawCountBreakPlust);


                //세트 간 Rest[Seconds]
                GradientDrawable drawSetBreakMinus = (GradientDrawable) setBreakMinusButton.getBackground();
                drawSetBreakMinus.setCornerRadii(btnLeftRadius);
                setBreakMinusButton.setBackground(drawSetBreakMinus);

                GradientDrawable drawSetBreakPlust = (GradientDrawable) setBreakPlustButton.getBackground();
                drawSetBreakPlust.setCornerRadii(btnRightRadius);
                setBreakPlustButton.setBackground(drawSetBreakPlust);

            }
        };

        // Registered on the row's observer, so it fires after the next layout pass, once the
        // buttons have real sizes.
        view.getViewTreeObserver().addOnGlobalLayoutListener(myListener);



        return view;
    }

    /**
     * Only the default parameters feed the labels; the plain ones become the item's current
     * values. A title already in the list makes the call do nothing, so the old item keeps its
     * values.
     */
    public void addItem(String title, final int countSetDefault, int countSet, final int countTimeDefault, int countTime, final int setDefault, int set, final int strengthDefault, int strength
                        , final int countBreakDefault, int countBreak, final int setBreakDefault, int setBreak) {

        // Labels are built with LANG forced to 0, so every label uses the first entry of each
        // array.
        LANG = 0;


        // Linear scan with an exact, case-sensitive equals; the loop runs to the end even after a
        // match is found.
        boolean flag=false;
        for (int i = 0; i < listItems.size(); i++) {
            if (listItems.get(i).getTitle().equals(title)) {
                flag = true;
            }
        }

        if (!flag) {
            SettingListItem item = new SettingListItem();
            item.setTitle(title);
            item.setCountSet(countSet);
            item.setCountTime(countTime);
            item.setSet(set);
            item.setStrength(strength);
            item.setCountBreak(countBreak);
            item.setSetBreak(setBreak);

            // A default of 8 gives the first entry of REPS_PER_ONE_SET_DEFAULT_VALUE followed by
            // "(8)".
            item.setCountSetStr(REPS_PER_ONE_SET_DEFAULT_VALUE[LANG] +"("+countSetDefault+")");
            item.setCountTimeStr(DURATION_SECONDS__PER_ONE_REP_DEFAULT_VALUE[LANG] +"("+countTimeDefault+")");
            item.setSetStr(NUMBER_OF_SET_DEFAULT_VALUE[LANG] +"("+setDefault+")");
            item.setStrengthStr(WORKOUT_LEVEL_DEFAULT_VALUE[LANG] +"("+strengthDefault+")");
            item.setCountBreakStr(RESTING_DURATION_BTW_REPS_DEFAULT_VALUE[LANG] +"("+countBreakDefault+")");
            item.setSetBreakStr(RESTING_DURATION_BTW_SETS_DEFAULT_VALUE[LANG] +"("+setBreakDefault+")");
            // The item is only appended; the list view shows it on its next refresh.
            listItems.add(item);
        }


    }

    /**
     * Returns the live list rather than a copy, so it reflects every press and any change a caller
     * makes reaches the rows on their next bind.
     */
    public CopyOnWriteArrayList<SettingListItem> getListItems() {
        return listItems;
    }

    /**
     * Writes each item's index and toString text to the debug log under TAG.
     */
    private void logTest(){
        for (int i = 0; i < listItems.size(); i++) {
            Log.d(TAG,"logTest - "+ i +":" +listItems.get(i).toString());
        }
    }
    /**
     * The value takes effect only when rows are next bound, for example after
     * notifyDataSetChanged; rows already on screen keep their old margins and padding.
     */
    public void setFragmentSide(int fragmentSide) {
        this.fragmentSide = fragmentSide;
    }
}
