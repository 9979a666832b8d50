/*
 * Shows one numeric option in a tappable text box and lets the user change it with a numeric
 * keypad dialog. SetOptions must run before onResume, which reads the stored Parameter and sends
 * the device a state query, using XSVI_GET_TEXT_OPTION_STATE for single options. The reply is fed
 * into SetParameterData, which stores the value and fills the box. Tapping the box opens the
 * keypad with that value and option 0's limits. The keypad returns its result to
 * onDialogNumericKeypadClick, which updates the box and the option, shows a toast and sends the
 * option's message over the BLE messenger.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class FragmentOptionsTextBoxes extends Fragment implements View.OnClickListener, IDialogNumericKeypadListener {

    /**
     * Twenty slots are allocated, but onCreateView fills only slot 0.
     */
    private TextView[] textBoxes;
    /**
     * Last value reported by the device; it is shown in the box and used as the keypad's starting
     * text.
     */
    private int value;
    private ArrayList<ParameterOption> options;
    private MainActivity main_activity = null;
    private Parameter parameter = null;

    /**
     * Option being edited; it stays null until the box is tapped, and until then keypad results
     * are ignored.
     */
    ParameterOption selectedOption = null;
    private int selectedOptionIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_options_text_boxes, container, false);

        // Store reference to Main Activity
        main_activity = (MainActivity) getActivity();

        // Array for pointers to the text boxes
        textBoxes = new TextView[20];

        TextView textBox = view.findViewById(R.id.textOption1);
        textBox.setOnClickListener(this);
        textBoxes[0] = textBox;


        return view;
    }

    @Override
    public void onResume()
    {
        PopulateOptionTextBoxes();
        super.onResume();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == textBoxes[0].getId()) {
            selectedOption = options.get(0);

            String value_str = String.valueOf(value);

            // Passes the current value as text and option 0's max and min, so the keypad uses that
            // option's limits.
            DialogNumericKeypad keypad = DialogNumericKeypad.newInstance(value_str, selectedOption.GetMax(), selectedOption.GetMin(),0);
            // Makes this fragment the dialog's target, so the entered value comes back through
            // onDialogNumericKeypadClick.
            keypad.setTargetFragment(this, 0);
            keypad.show(getFragmentManager(), "Enter Data");
            Log.i("DialogNumericKeypad", "show");
        }
    }

    @Override
    public void onDialogNumericKeypadClick(String value) {
        if (selectedOption != null) {

            textBoxes[selectedOptionIndex].setText(value);
            // The parsed number is stored on the option before its message is sent.
            selectedOption.SetValue(Integer.parseInt(value));

            String message = parameter.GetLabel() + " set to " + value;
            Toast.makeText(main_activity, message, Toast.LENGTH_SHORT).show();

            selectedOption.SendMessage(main_activity.getBleMessenger());
            Log.i("Set Textbox Option", "keypad done: " + value);
        }
    }


    public void SetOptions(ArrayList<ParameterOption> options, int selectedOption, Parameter parameter) {
        this.options = options;
        this.parameter = parameter;

        // An index at or beyond the list size skips the selection bookkeeping but keeps the list
        // and Parameter.
        if(selectedOption < options.size()) {
            ParameterOption option = options.get(selectedOption);
            parameter.selectedOption = selectedOption;

            if (option.GetType() == PARAMETER_TYPE.PARAMETER_TYPE_COMMAND) {
                option.GetCommand().SetSelected(true);
                Log.i("SetOptions", "COMMAND");
            } else {
                Log.i("SetOptions", "UNDEFINED");
            }
        }
    }

    private void PopulateOptionTextBoxes()
    {
        HideButtons();

        // Group parameters are queried by GetParamId(); single options are queried by GetId() with
        // the text-option request.
        if (parameter.GetOptionType() == Parameter.PARAMETER_OPTION_TYPE.PARAMETER_OPTION_GROUP) {
            RequestParameterState(parameter.GetParamId());
        }
        else {
            RequestOptionState(parameter.GetId());
        }
    }

    private void UpdateOptionTextBoxes(int value)
    {
        if (value == 0)
        {
            textBoxes[0].setText("Option Not Available");
            textBoxes[0].setVisibility(View.VISIBLE);
            textBoxes[0].setClickable(false);
        }
        else
        {
            if (options != null)
            {
                for (int i = 0; i < options.size(); i++)
                {
                    textBoxes[i].setText(Integer.toString(this.value));
                    textBoxes[i].setVisibility(View.VISIBLE);
                    textBoxes[i].setClickable(true);
                }
            }
        }
    }

    private void RequestOptionState(int optionId)
    {
        Messenger bleMessenger = ((MainActivity) getActivity()).getBleMessenger();

        if (bleMessenger == null || main_activity == null) {
            return;
        }

        XsviCommand command = new XsviCommand(XSVI_COMMANDS.XSVI_GET_TEXT_OPTION_STATE);
        // Low byte first: id 0x0123 gives data 0x23, 0x01.
        command.SetData((byte) optionId, (byte) ((optionId >> 8) & 0x00FF));

        command.SendMessage(bleMessenger);
    }

    private void RequestParameterState(int paramId)
    {
        Messenger bleMessenger = ((MainActivity) getActivity()).getBleMessenger();

        if (bleMessenger == null || main_activity == null) {
            return;
        }

        XsviCommand command = new XsviCommand(XSVI_COMMANDS.XSVI_GET_PARAM_STATE);
        command.SetData((byte) paramId, (byte) ((paramId >> 8) & 0x00FF));

        command.SendMessage(bleMessenger);
    }

    /**
     * Handler for the device's state reply: value is kept for display and for the keypad, and addr
     * zero shows "Option Not Available" instead.
     */
    public void SetParameterData(int paramId, int addr, int value) {
        this.value = value;
        UpdateOptionTextBoxes(addr);
    }

    /**
     * The single text box is never hidden, so it can show either the value or the unavailable
     * message.
     */
    private void HideButtons() {
        // No option buttons to hide.
    }
}
