/*
 * Fragment with no logic of its own: it only inflates the fragment_buttons layout, without
 * attaching it to the container, and returns it.
 */
package com.norvorio.exercise.exerciseapp.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvorio.exercise.exerciseapp.R;

public class Buttons extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buttons, container, false);
    }
}
