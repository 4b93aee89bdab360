/*
 * A serializable bundle of exercise settings, which the activity receives as a broadcast extra. It
 * keeps one map of parameters per exercise in exerciseType and one map of count and percent per
 * set in exerciseCountPercent, and each map carries its 1-based "number". The add methods append
 * to the end, while the update methods replace the entry at position index-1, so an entry must
 * already exist for that number. The constants hold default rows in the same order as the
 * parameters of addExercise.
 */
package com.norvorio.exercise.exerciseapp.nordic.android.autoconnection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SavedExerciseInfo implements Serializable {
    public static final String PARAM_SET_COUNT = "PARAM_SET_COUNT_";
    public static final String PARAM_COUNT_TIME = "PARAM_COUNT_TIME_";
    public static final String PARAM_TOTAL_SET = "PARAM_TOTAL_SET_";
    public static final String PARAM_STANDARD_PERCENT = "PARAM_STANDARD_PERCENT_";
    public static final String PARAM_BREAKTIME_COUNT = "PARAM_BREAKTIME_COUNT_";
    public static final String PARAM_BREAKTIME_SET = "PARAM_BREAKTIME_SET_";

    public static final int EXERCISE_SET_COUNT = 5;
    public static final int[][] SETCOUNTPERCENTARRAY = {{3,40},{5,60},{2,80},{15,30}};
    /**
     * Four rows, each with setCount, countTime, totalSet, standardPercent, setBreaktime and
     * totalBreaktime in that order, matching the parameters of addExercise.
     */
    public static final int[][] DEFAULT_VALUE = {
            //setcount, countTime, totalset(breaktime), standard percent, set breaktime, total breaktime
            {3, 7, 3, 20, 6, 20},
            {5, 8, 3, 35, 7, 25},
            {3, 7, 2, 50, 10, 30},
            {10, 30, 7, 15, 6, 15}};
    public static final int[] DEFAULT_BREAKTIME = {6 , 25};
    public static final int EXERCISE_COUNTING_TIME = 10;

    private int exercise_set_count;
    private int exercise_counting_time;

    /**
     * Raw Map types; each entry is a HashMap of String to Integer, keyed by "number" and the
     * PARAM_ constants. ArrayList, HashMap and Integer are all serializable, so the whole object
     * can go into an intent.
     */
    private ArrayList<Map> exerciseType;
    private ArrayList<Map> exerciseCountPercent;

    public SavedExerciseInfo(){
        exerciseType = new ArrayList<>();
        exerciseCountPercent = new ArrayList<>();
    }

    public int getExercise_set_count() {
        return exercise_set_count;
    }

    public void setExercise_set_count(int exercise_set_count) {
        this.exercise_set_count = exercise_set_count;
    }

    public int getExercise_counting_time() {
        return exercise_counting_time;
    }

    public void setExercise_counting_time(int exercise_counting_time) {
        this.exercise_counting_time = exercise_counting_time;
    }

    /**
     * Returns the internal list itself, cast to the caller's chosen map type; no copy is made, so
     * changes made through it show in this object.
     */
    public <T extends Map> List<T> getExerciseCountPercent() {
        return (List<T>) exerciseCountPercent;
    }

    /**
     * index is 1-based: index 1 replaces position 0, and 0 or a value past the size throws
     * IndexOutOfBoundsException.
     */
    public void updateExerciseCountPercent(int index, int standardCount, int standardPercent){
        Map<String, Integer> setCountPercent = new HashMap<>();
        setCountPercent.put("number", index);
        setCountPercent.put("count", standardCount);
        setCountPercent.put("percent", standardPercent);
        exerciseCountPercent.set(index-1, setCountPercent);
    }

    /**
     * Appends whatever index is given, so "number" matches the position only when entries are
     * added in order 1, 2, 3 and so on.
     */
    public void addExerciseCountPercent (int index, int standardCount, int standardPercent){
        Map<String, Integer> setCountPercent = new HashMap<>();
        setCountPercent.put("number", index);
        setCountPercent.put("count", standardCount);
        setCountPercent.put("percent", standardPercent);
        exerciseCountPercent.add(setCountPercent);
    }

    public <T extends Map> List<T> getExerciseType() {
        return (List<T>) exerciseType;
    }

    /**
     * Same 1-based replacement as updateExerciseCountPercent, with the six values stored under the
     * PARAM_ keys.
     */
    public void updateExercise(int index, int setCount, int countTime, int totalSet, int standardPercent, int setBreaktime, int totalBreaktime){
        Map<String, Integer> setCountPercent = new HashMap<>();
        setCountPercent.put("number", index);
        setCountPercent.put(PARAM_SET_COUNT, setCount);
        setCountPercent.put(PARAM_COUNT_TIME, countTime);
        setCountPercent.put(PARAM_TOTAL_SET, totalSet);
        setCountPercent.put(PARAM_STANDARD_PERCENT, standardPercent);
        setCountPercent.put(PARAM_BREAKTIME_COUNT, setBreaktime);
        setCountPercent.put(PARAM_BREAKTIME_SET, totalBreaktime);
        exerciseType.set(index-1, setCountPercent);
    }

    public void addExercise(int index, int setCount, int countTime, int totalSet, int standardPercent, int setBreaktime, int totalBreaktime){
        Map<String, Integer> setCountPercent = new HashMap<>();
        setCountPercent.put("number", index);
        setCountPercent.put(PARAM_SET_COUNT, setCount);
        setCountPercent.put(PARAM_COUNT_TIME, countTime);
        setCountPercent.put(PARAM_TOTAL_SET, totalSet);
        setCountPercent.put(PARAM_STANDARD_PERCENT, standardPercent);
        setCountPercent.put(PARAM_BREAKTIME_COUNT, setBreaktime);
        setCountPercent.put(PARAM_BREAKTIME_SET, totalBreaktime);
        exerciseType.add(setCountPercent);
    }

    public void removeExerciseCountPercent(int index) {
        // Removes from exerciseCountPercent by 0-based position. Later entries shift down while
        // their stored "number" stays the same.
        exerciseCountPercent.remove(index);
    }

    /**
     * Prints only exerciseType, with keys in HashMap iteration order, which need not match the
     * order in which they were put.
     */
    public String toString(){
        String contents = "";
        for(int i = 0 ; i < exerciseType.size() ; i++){
            Map temp = exerciseType.get(i);
            Set keys = temp.keySet();
            for(Iterator iterator = keys.iterator(); iterator.hasNext();){
                String key =(String)iterator.next();
                contents = contents+key+":"+temp.get(key)+", ";
            }
        }
        return "SavedExerciseInfo {\n exerciseType (" + contents + ")\n}";
    }
}
