/*
 * Shows a dialog with no title bar, holding a title text and a progress bar scaled from 0 to 100;
 * the title comes from the "TITLE" argument, so the arguments must be set before the view is
 * created. Show adds the dialog through its own fragment transaction.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DialogProgress extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is removed before the layout is inflated into the dialog's window.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.layout_progress_bar, container, false);
        TextView  progress_title = (TextView) view.findViewById(R.id.progress_title);
        String title = getArguments().getString("TITLE");
        progress_title.setText(title);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress_bar);
        progress.setMax(100);
        return view;
    }

    public void Show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction ftx = fragmentManager.beginTransaction();
        ftx.add(this,tag);
        // commitAllowingStateLoss lets Show run even after the activity has saved its state, at
        // the cost that the dialog may not be restored afterwards.
        ftx.commitAllowingStateLoss();
    }

}
