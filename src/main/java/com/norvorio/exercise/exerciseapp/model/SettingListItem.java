/*
 * Holds one exercise program's settings as paired display labels and integer values: count set,
 * count time, set, strength, count break and set break. Each value has a plain setter plus a pair
 * of plus/minus steppers. The steppers move by 1, or by 5 for strength and set break, then clamp
 * the result into that value's range. The constructors and plain setters store values unchecked,
 * so only the steppers enforce the bounds. toString puts every label and value on one line.
 */
package com.norvorio.exercise.exerciseapp.model;

public class SettingListItem {

    /**
     * Step of 1 is used by count set, count time, set and count break.
     */
    private static final int INCREMENT_DECREMENT_1 = 1;
    /**
     * Step of 5 is used by strength and set break.
     */
    private static final int INCREMENT_DECREMENT_5 = 5;
    /**
     * After any countSet stepper call the value lies in 1..20.
     */
    private static final int COUNT_SET_MIN = 1;
    private static final int COUNT_SET_MAX = 20;
    /**
     * After any countTime stepper call the value lies in 2..30.
     */
    private static final int COUNT_TIME_MIN = 2;
    private static final int COUNT_TIME_MAX = 30;
    /**
     * After any set stepper call the value lies in 1..15.
     */
    private static final int SET_MIN = 1;
    private static final int SET_MAX = 15;
    /**
     * Strength lies in 10..90 after stepping; starting from 10 with step 5 it visits 10, 15, …,
     * 90.
     */
    private static final int STRENGTH_MIN = 10;
    private static final int STRENGTH_MAX = 90;
    /**
     * After any countBreak stepper call the value lies in 1..20.
     */
    private static final int COUNT_BREAK_MIN =  1;
    private static final int COUNT_BREAK_MAX =  20;
    /**
     * Set break lies in 5..90 after stepping, moved in steps of 5.
     */
    private static final int SET_BREAK_MIN = 5;
    private static final int SET_BREAK_MAX = 90;

    private String title;           //프로그램 제목 ( pice_tens 이런식으로 된 값들.  )
    private String countSetStr;     //countSet에 대한 title    ( 세트 횟수 )
    private int countSet;           //프로그램 진행시 카운트 세트수  ( 4회 )
    private String countTimeStr;    //countTime에 대한 title     ( 근육 수축 시간 )
    private int countTime;          //프로그램 진행시 활성화 되는 카운트 시간   ( 3초동안 )
    private String setStr;     //set에 대한 title        ( 세트 횟수 )
    private int set;                //프로그램 진행시 전체 세트수  ( 4 세트 )
    private String strengthStr;     //strength에 대한 title     ( 전기 자극 세기 )
    private int strength;           //전기 자극 세기 ( 30% )
    private String countBreakStr;   //countBreak에 대한 title   (휴식 횟수 )
    private int countBreak;         //카운트 휴식 횟수 ( 2회 )
    private String setBreakStr;     //setBreak에 대한 title     (휴식 시간 )
    private int setBreak;           //카운트 휴식 시간  ( 15초간 )


    /**
     * Leaves every label null and every value 0, which is below every minimum. The first stepper
     * call clamps the value: strengthPlus on 0 gives 5, which is then raised to 10, and
     * countTimePlus on 0 gives 1, which becomes 2.
     */
    public SettingListItem(){}

    /**
     * Values are stored without clamping. An out-of-range value such as strength 95 stays until a
     * stepper runs: strengthMinus then gives 90, and strengthPlus gives 100, clamped to 90.
     */
    public SettingListItem(String title, String countSetStr, int countSet, String countTimeStr, int countTime, String setStr, int set, String strengthStr, int strength, String countBreakStr, int countBreak, String setBreakStr, int setBreak) {
        this.title = title;
        this.countSetStr = countSetStr;
        this.countSet = countSet;
        this.countTimeStr = countTimeStr;
        this.countTime = countTime;
        this.setStr = setStr;
        this.set = set;
        this.strengthStr = strengthStr;
        this.strength = strength;
        this.countBreakStr = countBreakStr;
        this.countBreak = countBreak;
        this.setBreakStr = setBreakStr;
        this.setBreak = setBreak;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCountSetStr() {
        return countSetStr;
    }

    public void setCountSetStr(String countSetStr) {
        this.countSetStr = countSetStr;
    }

    public int getCountSet() {
        return countSet;
    }

    /**
     * Unchecked, like every plain setter here; a value of 0 or 50 is kept as is.
     */
    public void setCountSet(int countSet) {
        this.countSet = countSet;
    }

    /**
     * Because clamping happens after the step, plus at the maximum does nothing visible: 20
     * becomes 21 and then 20 again.
     */
    public void countSetPlus(){
        countSet += INCREMENT_DECREMENT_1;
        countSetRange();
    }
    public void countSetMinus(){
        countSet -= INCREMENT_DECREMENT_1;
        countSetRange();
    }
    /**
     * A value cannot be above the maximum and below the minimum at once, so one else-if covers
     * both; values in 1..20 pass unchanged.
     */
    private void countSetRange(){
        if(countSet > COUNT_SET_MAX)
            countSet = COUNT_SET_MAX;
        else if(countSet < COUNT_SET_MIN)
            countSet = COUNT_SET_MIN;
    }

    public String getCountTimeStr() {
        return countTimeStr;
    }

    public void setCountTimeStr(String countTimeStr) {
        this.countTimeStr = countTimeStr;
    }

    public int getCountTime() {
        return countTime;
    }

    public void setCountTime(int countTime) {
        this.countTime = countTime;
    }

    public void countTimePlus(){
        countTime += INCREMENT_DECREMENT_1;
        countTimeRange();
    }
    /**
     * At the minimum, minus is undone: 2 becomes 1 and is raised back to 2.
     */
    public void countTimeMinus(){
        countTime -= INCREMENT_DECREMENT_1;
        countTimeRange();
    }
    private void countTimeRange(){
        if(countTime > COUNT_TIME_MAX)
            countTime = COUNT_TIME_MAX;
        else if(countTime < COUNT_TIME_MIN)
            countTime = COUNT_TIME_MIN;
    }

    public String getSetStr() {
        return setStr;
    }

    public void setSetStr(String setStr) {
        this.setStr = setStr;
    }

    public int getSet() {
        return set;
    }

    public void setSet(int set) {
        this.set = set;
    }

    /**
     * At 15 this yields 16, which is clamped back to 15.
     */
    public void setPlus(){
        set += INCREMENT_DECREMENT_1;
        setRange();
    }
    public void setMinus(){
        set -= INCREMENT_DECREMENT_1;
        setRange();
    }
    private void setRange(){
        if(set > SET_MAX)
            set = SET_MAX;
        else if(set < SET_MIN)
            set = SET_MIN;
    }
    public String getStrengthStr() {
        return strengthStr;
    }

    public void setStrengthStr(String strengthStr) {
        this.strengthStr = strengthStr;
    }

    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }
    /**
     * A value off the 5-grid keeps its offset until it hits the bound: 12 becomes 17, 22 and so on
     * up to 87, which steps to 92 and is clamped to 90.
     */
    public void strengthPlus(){
        strength += INCREMENT_DECREMENT_5;
        strengthRange();
    }
    public void strengthMinus(){
        strength -= INCREMENT_DECREMENT_5;
        strengthRange();
    }
    private void strengthRange(){
        if(strength > STRENGTH_MAX)
            strength = STRENGTH_MAX;
        else if(strength < STRENGTH_MIN)
            strength = STRENGTH_MIN;
    }
    public String getCountBreakStr() {
        return countBreakStr;
    }

    public void setCountBreakStr(String countBreakStr) {
        this.countBreakStr = countBreakStr;
    }

    public int getCountBreak() {
        return countBreak;
    }

    public void setCountBreak(int countBreak) {
        this.countBreak = countBreak;
    }

    public void countBreakPlus(){
        countBreak += INCREMENT_DECREMENT_1;
        countBreakRange();
    }
    /**
     * From 1, minus gives 0, which is raised back to 1.
     */
    public void countBreakMinus(){
        countBreak -= INCREMENT_DECREMENT_1;
        countBreakRange();
    }
    private void countBreakRange(){
        if(countBreak > COUNT_BREAK_MAX)
            countBreak = COUNT_BREAK_MAX;
        else if(countBreak < COUNT_BREAK_MIN)
            countBreak = COUNT_BREAK_MIN;
    }
    public String getSetBreakStr() {
        return setBreakStr;
    }

    public void setSetBreakStr(String setBreakStr) {
        this.setBreakStr = setBreakStr;
    }

    public int getSetBreak() {
        return setBreak;
    }

    public void setSetBreak(int setBreak) {
        this.setBreak = setBreak;
    }

    /**
     * From 90, plus gives 95, clamped to 90; from 5, setBreakMinus gives 0, raised to 5.
     */
    public void setBreakPlus(){
        setBreak += INCREMENT_DECREMENT_5;
        setBreakRange();
    }
    public void setBreakMinus(){
        setBreak -= INCREMENT_DECREMENT_5;
        setBreakRange();
    }
    private void setBreakRange(){
        if(setBreak > SET_BREAK_MAX)
            setBreak = SET_BREAK_MAX;
        else if(setBreak < SET_BREAK_MIN)
            setBreak = SET_BREAK_MIN;
    }

    /**
     * String concatenation prints null labels as "null", so a default-constructed item shows
     * "title : null" and every value as 0.
     */
    @Override
    public String toString() {

        return "SettingListItem { " +
                "title : " + title + " " +
                "countSetStr : " + countSetStr + " " +
                "countSet : " + countSet + " " +
                "countTimeStr : " + countTimeStr + " " +
                "countTime : " + countTime + " " +
                "setStr : " + setStr + " " +
                "set : " + set + " " +
                "strengthStr : " + strengthStr + " " +
                "strength : " + strength + " " +
                "countBreakStr : " + countBreakStr + " " +
                "countBreak : " + countBreak + " " +
                "setBreakStr: " + setBreakStr + " " +
                "setBreak : " + setBreak + " " +
                "}";

    }
}
