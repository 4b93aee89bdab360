/*
 * Shows a full-screen break-time dialog that the back button cannot close; the caller fills its
 * top and middle text through two setters. The style set in onCreate is what getTheme returns when
 * onCreateDialog builds the Dialog. onCreateView makes the window background transparent so that
 * only the inflated layout shows.
 */
package com.norvorio.exercise.exerciseapp.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvorio.exercise.exerciseapp.R;

public class BreakTimeDialogFragment extends DialogFragment {
    private TextView breakTimeTop;
    private TextView breakTimeMiddle;

    private View breakTimeDialogFragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before onCreateDialog, which reads the theme back through getTheme.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()){
            // The empty override swallows the back key, so the dialog stays open until the code
            // dismisses it.
            @Override
            public void onBackPressed() {
                // 뒤로가기 버튼 막기
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle){
        breakTimeDialogFragment = inflater.inflate(R.layout.fragment_break_time, container);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        breakTimeTop = breakTimeDialogFragment.findViewById(R.id.breakTimeTopText);
        breakTimeMiddle = breakTimeDialogFragment.findViewById(R.id.breakTimeMiddleText);
        return breakTimeDialogFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both setters use views assigned in onCreateView, so calling them before the view exists
     * throws NullPointerException.
     */
    public void setBreakTimeTop(String breakTimeTop){
        this.breakTimeTop.setText(breakTimeTop);
    }

    public void setBreakTimeMiddle(String breakTimeMiddle){
        this.breakTimeMiddle.setText(breakTimeMiddle);
    }
}
