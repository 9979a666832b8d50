/*
 * Shows the radio-button options layout as a dialog fragment; onCreateView inflates it and keeps a
 * reference to the first radio button, with no listeners or option data attached.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

public class FragmentOptionsItemSelect extends DialogFragment {

    private RadioButton radioOption1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View radioButtonView = inflater.inflate(R.layout.layout_options_radio_buttons, container, false);

        radioOption1 = radioButtonView.findViewById(R.id.radioOption1);
        return radioButtonView;
    }

}
