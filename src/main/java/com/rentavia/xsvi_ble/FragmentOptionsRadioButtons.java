/*
 * Shows a parameter's options as up to twenty radio buttons and sends the chosen option to the
 * device over BLE. SetOptions must run before the fragment resumes, because onResume reads the
 * stored Parameter. Resuming hides buttons 1–19 and asks the device for the current state, by
 * parameter id for option groups and by option id otherwise. The reply is fed into
 * SetParameterData, which labels and shows the buttons and checks the reported one. A click finds
 * the button's index, records it on the shared Parameter, shows a toast and forwards that option's
 * message through MainActivity's BLE messenger.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class FragmentOptionsRadioButtons extends Fragment implements View.OnClickListener {

    /**
     * Slot i holds the button with id radioOption(i+1), and slot i is paired with options.get(i)
     * everywhere, so the option list must not be longer than the twenty slots.
     */
    private RadioButton[] buttons;
    /**
     * Index reported by the device through SetParameterData, compared against each loop index to
     * decide which button starts checked; SetOptions and onClick do not write this field.
     */
    private int selectedOption;
    private ArrayList<ParameterOption> options;
    private MainActivity main_Activity;
    /**
     * Stays null until SetOptions is called; PopulateOptionButtons dereferences it, so the
     * fragment must receive its options before onResume.
     */
    private Parameter parameter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_options_radio_buttons, container, false);

        // Store reference to Main Activity
        main_Activity = (MainActivity) getActivity();

        // Array for pointers to the radio buttons
        buttons = new RadioButton[20];

        // Set up buttons
        RadioButton button = view.findViewById(R.id.radioOption1);
        // Every slot uses this fragment as its listener, so onClick can map the clicked view back
        // to an index by comparing view ids.
        button.setOnClickListener(this);
        buttons[0] = button;

        button = view.findViewById(R.id.radioOption2);
        button.setOnClickListener(this);
        buttons[1] = button;

        button = view.findViewById(R.id.radioOption3);
        button.setOnClickListener(this);
        buttons[2] = button;

        button = view.findViewById(R.id.radioOption4);
        button.setOnClickListener(this);
        buttons[3] = button;

        button = view.findViewById(R.id.radioOption5);
        button.setOnClickListener(this);
        buttons[4] = button;

        button = view.findViewById(R.id.radioOption6);
        button.setOnClickListener(this);
        buttons[5] = button;

        button = view.findViewById(R.id.radioOption7);
        button.setOnClickListener(this);
        buttons[6] = button;

        button = view.findViewById(R.id.radioOption8);
        button.setOnClickListener(this);
        buttons[7] = button;

        button = view.findViewById(R.id.radioOption9);
        button.setOnClickListener(this);
        buttons[8] = button;

        button = view.findViewById(R.id.radioOption10);
        button.setOnClickListener(this);
        buttons[9] = button;

        button = view.findViewById(R.id.radioOption11);
        button.setOnClickListener(this);
        buttons[10] = button;

        button = view.findViewById(R.id.radioOption12);
        button.setOnClickListener(this);
        buttons[11] = button;

        button = view.findViewById(R.id.radioOption13);
        button.setOnClickListener(this);
        buttons[12] = button;

        button = view.findViewById(R.id.radioOption14);
        button.setOnClickListener(this);
        buttons[13] = button;

        button = view.findViewById(R.id.radioOption15);
        button.setOnClickListener(this);
        buttons[14] = button;

        button = view.findViewById(R.id.radioOption16);
        button.setOnClickListener(this);
        buttons[15] = button;

        button = view.findViewById(R.id.radioOption17);
        button.setOnClickListener(this);
        buttons[16] = button;

        button = view.findViewById(R.id.radioOption18);
        button.setOnClickListener(this);
        buttons[17] = button;

        button = view.findViewById(R.id.radioOption19);
        button.setOnClickListener(this);
        buttons[18] = button;

        button = view.findViewById(R.id.radioOption20);
        button.setOnClickListener(this);
        buttons[19] = button;

        return view;
    }

    @Override
    public void onResume()
    {
        // Only sends a state request; the buttons get their labels later, when the reply reaches
        // SetParameterData.
        PopulateOptionButtons();
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        ParameterOption selectedOption = null;
        int i = 0;

        // Only the first options.size() buttons are searched; on a match, i is left at the
        // matching index, e.g. a click on radioOption3 gives i = 2 and options.get(2).
        for (; i < options.size(); i++) {
            if (v.getId() == buttons[i].getId()) {
                selectedOption = options.get(i);
                break;
            }
        }

        if (selectedOption != null) {

            // Writes the index onto the shared Parameter, so other code reading that Parameter
            // sees the new choice.
            parameter.selectedOption = i;

            String message = parameter.GetLabel() + " set to " + selectedOption.GetLabel();
            Toast.makeText(main_Activity, message, Toast.LENGTH_SHORT).show();

            selectedOption.SendMessage(((MainActivity) getActivity()).getBleMessenger());
        }

    }

    /**
     * Stores the list and Parameter for later use by onResume and onClick; when the index is
     * inside the list, it is also written to parameter.selectedOption.
     */
    public void SetOptions(ArrayList<ParameterOption> options, int selectedOption, Parameter parameter) {
        this.options = options;
        this.parameter = parameter;

        // An index at or beyond the list size only stores the list and Parameter and leaves
        // parameter.selectedOption unchanged.
        if(selectedOption < options.size()) {
            ParameterOption option = options.get(selectedOption);
            parameter.selectedOption = selectedOption;

            // Only command-type options have their command flagged as selected; other types are
            // only logged.
            if (option.GetType() == PARAMETER_TYPE.PARAMETER_TYPE_COMMAND) {
                option.GetCommand().SetSelected(true);
                Log.i("SetOptions", "COMMAND");
            } else {
                Log.i("SetOptions", "UNDEFINED");
            }
        }
    }

    private void PopulateOptionButtons()
    {
        HideButtons();

        // Group parameters are queried with XSVI_GET_PARAM_STATE keyed by GetParamId(); all others
        // with XSVI_GET_OPTION_STATE keyed by GetId().
        if (parameter.GetOptionType() == Parameter.PARAMETER_OPTION_TYPE.PARAMETER_OPTION_GROUP) {
            RequestParameterState(parameter.GetParamId());
        }
        else {
            RequestOptionState(parameter.GetId());
        }
    }

    /**
     * Receives the reply's addr; zero turns button 0 into a disabled "Option Not Available" entry,
     * and any other value shows one button per option.
     */
    private void UpdateOptionButtons(int value)
    {
        if (value == 0)
        {
            buttons[0].setText("Option Not Available");
            buttons[0].setVisibility(View.VISIBLE);
            buttons[0].setClickable(false);
        }
        else
        {
            if (options != null)
            {
                for (int i = 0; i < options.size(); i++)
                {
                    ParameterOption option = options.get(i);
                    buttons[i].setText(option.GetLabel());
                    buttons[i].setVisibility(View.VISIBLE);
                    buttons[i].setClickable(true);

                    PARAMETER_TYPE type = option.GetType();

                    // Only COMMAND and OPTION_ID options can start checked, and only the one whose
                    // index equals the device-reported selectedOption.
                    if (type == PARAMETER_TYPE.PARAMETER_TYPE_COMMAND || type == PARAMETER_TYPE.PARAMETER_TYPE_OPTION_ID) {
                        if (i == selectedOption) {
                            buttons[i].setChecked(true);
                        }
                    }
                }
            }
        }
    }

    private void RequestOptionState(int optionId)
    {
        Messenger bleMessenger = ((MainActivity) getActivity()).getBleMessenger();
        MainActivity mainActivity = ((MainActivity) getActivity());

        if (bleMessenger == null || mainActivity == null) {
            return;
        }

        XsviCommand command = new XsviCommand(XSVI_COMMANDS.XSVI_GET_OPTION_STATE);
        // The id is sent low byte first: for 0x0123 the data bytes are 0x23 then 0x01.
        command.SetData((byte) optionId, (byte) ((optionId >> 8) & 0x00FF));

        command.SendMessage(bleMessenger);
    }

    private void RequestParameterState(int paramId)
    {
        Messenger bleMessenger = ((MainActivity) getActivity()).getBleMessenger();
        MainActivity mainActivity = ((MainActivity) getActivity());

        if (bleMessenger == null || mainActivity == null) {
            return;
        }

        XsviCommand command = new XsviCommand(XSVI_COMMANDS.XSVI_GET_PARAM_STATE);
        command.SetData((byte) paramId, (byte) ((paramId >> 8) & 0x00FF));

        command.SendMessage(bleMessenger);
    }

    /**
     * Handler for the device's state reply: value becomes the selected index and addr decides
     * between the unavailable message and the option list; paramId is not consulted.
     */
    public void SetParameterData(int paramId, int addr, int value) {
        selectedOption = value;
        UpdateOptionButtons(addr);
    }

    /**
     * Button 0 stays visible because it shows either option 0 or the unavailable message.
     */
    private void HideButtons() {
        // Hide all option buttons except the first one.
        for (int i = 1; i < buttons.length; i++) {
            buttons[i].setVisibility(View.GONE);
        }
    }
}
