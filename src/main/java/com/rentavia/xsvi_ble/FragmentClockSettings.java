/*
 * Lets the user set hours, minutes, the 12/24-hour format and AM/PM on the Calendar taken from
 * MainActivity's CalendarData, and send the result with the Set button. onCreateView fetches that
 * Calendar and draws it. Every other click changes the Calendar or the format flag in place and
 * then redraws through UpdateClockDisplay. On resume it records the time update kind with
 * MainActivity and, when a BLE messenger exists, sends a get-clock command.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class FragmentClockSettings extends Fragment implements View.OnClickListener {

    View myView;
    private CalendarData calendar_data;
    private Calendar calendar;
    private LinearLayout layoutClockAmPm;
    private TextView txtHours;
    private TextView txtMinutes;
    RadioGroup RadioGroup12_24_hr;
    private RadioButton butFormat12hr, butFormat24hr;
    private Button butHourPlus, butHourMinus, butMinutePlus, butMinuteMinus;
    private RadioGroup RadioGroupAmPm;
    private RadioButton butAM, butPM;
    private Button butSet;
    MainActivity main_Activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.layout_clock_settings, container, false);

        // The Calendar and the CalendarData come from the hosting activity, so the fragment must
        // be attached to a MainActivity when its view is created.
        main_Activity = (MainActivity) this.getActivity();
        calendar_data = main_Activity.GetCalendarData();
        calendar = calendar_data.GetCalendar();

        // The AM/PM row starts visible; UpdateClockDisplay hides it in 24-hour mode.
        layoutClockAmPm = (LinearLayout) myView.findViewById(R.id.layoutClockAmPm);layoutClockAmPm.setVisibility(View.VISIBLE);
        txtHours = (TextView) myView.findViewById(R.id.textClockHour);  txtHours.setOnClickListener(this);
        txtMinutes  = (TextView) myView.findViewById(R.id.textClockMinute); txtMinutes.setOnClickListener(this);
        RadioGroup12_24_hr = (RadioGroup) myView.findViewById(R.id.ClockRadioGroup12_24_hr);
        butFormat12hr = (RadioButton) myView.findViewById(R.id.ClockFormat_12hr); butFormat12hr.setOnClickListener(this);
        butFormat24hr = (RadioButton) myView.findViewById(R.id.ClockFormat_24hr); butFormat24hr.setOnClickListener(this);
        butHourPlus  = (Button) myView.findViewById(R.id.ClockHour_Plus);  butHourPlus.setOnClickListener(this);
        butHourMinus  = (Button) myView.findViewById(R.id.ClockHour_Minus);  butHourMinus.setOnClickListener(this);
        butMinutePlus  = (Button) myView.findViewById(R.id.ClockMinute_Plus);  butMinutePlus.setOnClickListener(this);
        butMinuteMinus  = (Button) myView.findViewById(R.id.ClockMinute_Minus);  butMinuteMinus.setOnClickListener(this);

        RadioGroupAmPm = (RadioGroup) myView.findViewById(R.id.ClockRadioGroupAmPm);
        butAM = (RadioButton) myView.findViewById(R.id.ClockAM);  butAM.setOnClickListener(this);
        butPM = (RadioButton) myView.findViewById(R.id.ClockPM);  butPM.setOnClickListener(this);

        butSet  = (Button) myView.findViewById(R.id.ClockSet);  butSet.setOnClickListener(this);

        UpdateClockDisplay();
        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Messenger messenger = ((MainActivity) getActivity()).getBleMessenger();
        // With no messenger the fragment keeps showing the Calendar as it is and requests nothing.
        if (messenger == null) return;
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;
        // The update kind is set before the request goes out, so it is already in place for any
        // reply.
        mainActivity.SetCalendarUpdateCallback(MainActivity.CALENDAR_UPDATE_CALLBACK.CALENDAR_UPDATE_TIME);
        XsviCommand command_to_send = new XsviCommand(XSVI_COMMANDS.XSVI_N_GET_CLOCK);
        command_to_send.SendMessage(messenger);
    }

    @Override
    public void onClick(View v) {
        // Set sends the current data and returns without redrawing, since it changes nothing on
        // screen.
        if(v.getId() == R.id.ClockSet)
        {
            calendar_data.SendData();
            return;
        }
        switch (v.getId()){
            case R.id.ClockFormat_12hr:
                layoutClockAmPm.setVisibility(View.VISIBLE);
                calendar_data.Set12HrMode(true);
                break;
            case R.id.ClockFormat_24hr:
                layoutClockAmPm.setVisibility(View.GONE);
                calendar_data.Set12HrMode(false);
                break;
            case R.id.ClockHour_Plus:
                // roll moves the hour within 0 to 23 without carrying into the date, so 23 plus
                // one gives 0 on the same day.
                calendar.roll(Calendar.HOUR_OF_DAY,1);
                break;
            case  R.id.ClockHour_Minus:
                calendar.roll(Calendar.HOUR_OF_DAY,-1);
                break;
            case R.id.ClockMinute_Plus:
                // Minutes wrap the same way: 59 plus one gives 0 without changing the hour.
                calendar.roll(Calendar.MINUTE,1);
                break;
            case R.id.ClockMinute_Minus:
                calendar.roll(Calendar.MINUTE,-1);
                break;
            case R.id.ClockAM:
                // Sets only the AM_PM field; the redraw below reads HOUR and AM_PM back from the
                // Calendar.
                calendar.set(Calendar.AM_PM,Calendar.AM);
                break;
            case R.id.ClockPM:
                calendar.set(Calendar.AM_PM,Calendar.PM);
                break;
            default:
                break;
        }
        UpdateClockDisplay();
    }

    /**
     * Redraws from both the Calendar and the CalendarData format flag, so it also brings the radio
     * buttons and the AM/PM row in line after a format change.
     */
    public void UpdateClockDisplay() {
        if(calendar_data.Is12HrMode()) {
            // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12: a time of 00:30 shows hour 12
            // with AM checked.
            int hour = calendar.get(Calendar.HOUR);
            if(hour == 0) hour = 12;
            txtHours.setText(Integer.toString(hour));
            RadioGroup12_24_hr.check(R.id.ClockFormat_12hr);
            layoutClockAmPm.setVisibility(View.VISIBLE);
            if (calendar.get(Calendar.AM_PM) == Calendar.PM) RadioGroupAmPm.check(R.id.ClockPM);
            else RadioGroupAmPm.check(R.id.ClockAM);
        }
        else {
            txtHours.setText(Integer.toString( calendar.get(Calendar.HOUR_OF_DAY)));
            RadioGroup12_24_hr.check(R.id.ClockFormat_24hr);
            layoutClockAmPm.setVisibility(View.GONE);
        }
        // Minutes are shown without padding, so 5 minutes appears as "5".
        txtMinutes.setText(Integer.toString( calendar.get(Calendar.MINUTE)));
    }
}
