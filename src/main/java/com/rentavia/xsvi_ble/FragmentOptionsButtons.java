/*
 * Shows one level of a parameter tree on up to twenty buttons and moves through the tree as they
 * are clicked. currentParameterData, set from outside with SetParameterData, is the group on
 * display. A click on a subgroup button makes that subgroup current and shows its children. A
 * click on a parameter button keeps the group and switches MainActivity to the screen for that
 * parameter's type. onBackPressed climbs to the parent group, and onResume redraws the current
 * level while the BLE link is up; each populate method hides all buttons first, so a level shows
 * either subgroups or enabled parameters.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class FragmentOptionsButtons extends Fragment implements View.OnClickListener {

    MainActivity main_Activity;

    View myView;

    private ParameterBaseClass currentParameterData;

    private Button[] buttons;
    /**
     * Twenty ids, so one level can show at most twenty subgroups or enabled parameters.
     */
    private int[] buttons_ids = {
            R.id.buttonOption1,
            R.id.buttonOption2,
            R.id.buttonOption3,
            R.id.buttonOption4,
            R.id.buttonOption5,
            R.id.buttonOption6,
            R.id.buttonOption7,
            R.id.buttonOption8,
            R.id.buttonOption9,
            R.id.buttonOption10,
            R.id.buttonOption11,
            R.id.buttonOption12,
            R.id.buttonOption13,
            R.id.buttonOption14,
            R.id.buttonOption15,
            R.id.buttonOption16,
            R.id.buttonOption17,
            R.id.buttonOption18,
            R.id.buttonOption19,
            R.id.buttonOption20
    };
    /**
     * Kept so buttons created later in onCreateView get the state last set by SetButtonEnables.
     */
    private boolean enableButtons = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.layout_options_buttons, container, false);
        main_Activity = (MainActivity) getActivity();

        buttons = new Button[buttons_ids.length];

        for(int i = 0; i < buttons_ids.length; ++i){
            buttons[i] = myView.findViewById(buttons_ids[i]);
            buttons[i].setOnClickListener(this);
            buttons[i].setEnabled(enableButtons);
        }
        // All buttons start hidden until a level is populated.
        HideButtons();

        return myView;
    }

    public void SetParameterData(ParameterGroup new_content) { currentParameterData = new_content; }

    public ParameterBaseClass GetParameterData() { return currentParameterData; }

    @Override
    public void onResume()
    {
        // Only while connected; currentParameterData must then already be set, since it is cast to
        // ParameterGroup and read. Subgroups take precedence over parameters, as in ButtonClicked.
        if(main_Activity.bleConnected) {
            {
                int numGroups = ((ParameterGroup) currentParameterData).NumberGroups();
                if (numGroups > 0) {
                    PopulateGroupButtons((ParameterGroup) currentParameterData);
                } else {
                    int numParameters = ((ParameterGroup) currentParameterData).NumberParameters();
                    if (numParameters > 0) {
                        PopulateParameterButtons((ParameterGroup) currentParameterData);
                    }
                }
            }
        }
        super.onResume();
    }

    /**
     * Returns true when it moved up a level, and false at a node with no parent, leaving the back
     * press to the caller.
     */
    public boolean onBackPressed() {
        boolean rc = false;
        Log.i("ButtonOptions", "onBackPressed");
        if(currentParameterData.parent != null) {
            currentParameterData = currentParameterData.parent;
            String levelName = currentParameterData.GetLabel();

            main_Activity.SetTextLevel(levelName);

            PopulateGroupButtons((ParameterGroup) currentParameterData);
            rc = true;
        }
        return rc;
    }

    @Override
    public void onClick(View view) {
        for(int i = 0; i < buttons.length; ++i) {
            if (view.getId() == buttons[i].getId()) {
                // Clicking a group button makes that subgroup current; clicking a parameter leaves
                // the current group unchanged.
                currentParameterData = ButtonClicked(currentParameterData, i);
                break;
            }
        }
    }

    /**
     * Button positions below the group count select a subgroup; other positions are matched to
     * enabled parameters. Returns the node that becomes current.
     */
    private ParameterBaseClass ButtonClicked(ParameterBaseClass parent_group, int buttonIndex) {
        if(parent_group.DataType() == PARAMETER_DATA_TYPE.GROUP) {
            ParameterGroup groupData = (ParameterGroup) parent_group;

            int numGroups = groupData.NumberGroups();

            if(numGroups > buttonIndex) {
                parent_group = groupData.GetGroup(buttonIndex);

                String levelName = parent_group.GetLabel();

                main_Activity.SetTextLevel(levelName);

                ParameterGroup group = (ParameterGroup) parent_group;

                // A subgroup with neither subgroups nor parameters updates the level label but
                // leaves the previous buttons on screen.
                int level = group.NumberGroups();

                if(level > 0) {
                    PopulateGroupButtons(group);
                }
                else{
                    level = group.NumberParameters();
                    if(level > 0)
                    {
                        PopulateParameterButtons(group);
                    }
                }
            }
            else {
                int numParameters = groupData.NumberParameters();
                // PopulateParameterButtons skips disabled parameters, so the button index counts
                // only enabled ones.
                int index = 0;
                // With parameters A enabled, B disabled, C enabled, buttonIndex 1 skips B and
                // stops at index 2 (C); if no enabled parameter matches, index ends at
                // numParameters and the check below does nothing.
                for (int shown = 0; index < numParameters; ++index) {
                    if (groupData.GetParameter(index).GetEnabled() && shown++ == buttonIndex) break;
                }

                if (numParameters > index) {
                    Parameter parameter = groupData.GetParameter(index); // index is parameter index.
                    String levelName = parameter.GetLevelLabel();

                    main_Activity.SetTextLevel(levelName);

                    Parameter.PARAMETER_TYPE type = parameter.GetType();
                    // Clock and date parameters get their own screens; text parameters and every
                    // other type select their fragment, then pass it the option list, selected
                    // option and parameter.
                    if (type == Parameter.PARAMETER_TYPE.CLOCK) {
                        main_Activity.SelectFragment(SCREEN.SCREEN_CLOCK);
                    }
                    else if (type == Parameter.PARAMETER_TYPE.DATE) {
                        main_Activity.SelectFragment(SCREEN.SCREEN_DATE);
                    }
                    else if (type == Parameter.PARAMETER_TYPE.TEXT) {
                        main_Activity.SelectFragment(SCREEN.SCREEN_OPTION_TEXT);
                        ArrayList<ParameterOption> options = parameter.GetOptionList();
                        main_Activity.mFragmentOptionsTextBoxes.SetOptions(options, parameter.selectedOption, parameter);
                    } else {
                        main_Activity.SelectFragment(SCREEN.SCREEN_OPTION_RADIOS);
                        ArrayList<ParameterOption> options = parameter.GetOptionList();
                        main_Activity.mFragmentOptionsRadioButton.SetOptions(options, parameter.selectedOption, parameter);
                    }
                }
            }
        }
        // Unchanged unless a subgroup was chosen.
        return parent_group;
    }

    private void PopulateGroupButtons(ParameterGroup buttonData){
        HideButtons();
        int i;
        for(i = 0; i < buttonData.NumberGroups(); ++i)
        {
            buttons[i].setText(buttonData.GetGroup(i).GetLabel());
            buttons[i].setVisibility(View.VISIBLE);
        }
        Log.i("$$$$$% GroupButtons", Integer.toString(buttonData.NumberGroups()));
    }

    /**
     * Enabled parameters fill buttons from the first with no gaps, so button k shows the k-th
     * enabled parameter, matching the search in ButtonClicked.
     */
    private void PopulateParameterButtons(ParameterGroup buttonData){
        HideButtons();
        int numButtons = 0;
        int i;
        for(i = 0; i < buttonData.NumberParameters(); ++i)
        {
            if(buttonData.GetParameter(i).GetEnabled()) {
                buttons[numButtons].setText(buttonData.GetParameter(i).GetLabel());
                buttons[numButtons].setVisibility(View.VISIBLE);
                ++numButtons;
            }
        }
        Log.i("$$$$$% ParameterButtons", Integer.toString(buttonData.NumberParameters()));
    }
    /**
     * Sends XSVI_GET_OPTION_STATE with the option number as one byte, then calls
     * WaitForWriteComplete; nothing is sent without a messenger. The cast keeps the low eight
     * bits, so 200 goes out as the signed byte -56.
     */
    private void GetParameterState(int option_num)
    {
        Messenger mMessenger = ((MainActivity) getActivity()).getBleMessenger();

        if (mMessenger != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                XsviCommand xsviCommand = new XsviCommand(XSVI_COMMANDS.XSVI_GET_OPTION_STATE);
                xsviCommand.SetData((byte)option_num);
                xsviCommand.SendMessage(mMessenger);
                mainActivity.WaitForWriteComplete();
            }
        }
    }
    /**
     * Also replaces every label with a placeholder, unlike HideButtons.
     */
    public void HideAllButtons(){
        int i = 0;
        while(i < buttons.length)
        {
            buttons[i].setText("SHOULD BE HIDDEN");
            buttons[i].setVisibility(View.GONE);
            ++i;
        }
        Log.i("$$$$$% HideAllButtons", Integer.toString(buttons.length));
    }
    private void HideButtons(){
        // Unlike HideAllButtons, the labels are kept; the Populate methods show the buttons in use.
        int i = 0;
        while(i < buttons.length)
        {
            buttons[i].setVisibility(View.GONE);
            ++i;
        }
    }
    /**
     * Works before the view exists: the flag is stored and the null check skips the buttons, which
     * onCreateView then creates with this state.
     */
    public void SetButtonEnables(boolean enable)
    {
        enableButtons = enable;
        if(buttons != null) {
            for (Button button : buttons) {
                button.setEnabled(enable);
            }
        }
    }
}
