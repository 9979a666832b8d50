/*
 * Lets the user step the month, day and year of the Calendar taken from MainActivity's
 * CalendarData and send it with the Set button. Each step rolls one field of that Calendar in
 * place and redraws the three labels. On resume it records the date update kind with MainActivity
 * and, when a BLE messenger is available, asks the device for its clock.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;

public class FragmentDateSettings extends Fragment implements View.OnClickListener {

    View myView;

    private TextView txtMonth;
    private Button  butMonthPlus, butMonthMinus;
    private TextView txtDay;
    private Button  butDayPlus, butDayMinus;
    private TextView txtYear;
    private Button  butYearPlus, butYearMinus;
    private Button  butSet;
    private CalendarData calendar_data;
    private Calendar calendar;
    MainActivity main_Activity;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.layout_date_settings, container, false);

        main_Activity = (MainActivity) this.getActivity();
        calendar_data = main_Activity.GetCalendarData();
        calendar = calendar_data.GetCalendar();

        txtMonth  = (TextView) myView.findViewById(R.id.textDateMonthValue);
        butMonthPlus  = (Button) myView.findViewById(R.id.butMonth_Plus);  butMonthPlus.setOnClickListener(this);
        butMonthMinus  = (Button) myView.findViewById(R.id.butMonth_Minus);  butMonthMinus.setOnClickListener(this);
        txtDay  = (TextView) myView.findViewById(R.id.textDateDayValue);
        butDayPlus  = (Button) myView.findViewById(R.id.butDay_Plus);  butDayPlus.setOnClickListener(this);
        butDayMinus  = (Button) myView.findViewById(R.id.butDay_Minus);  butDayMinus.setOnClickListener(this);
        txtYear  = (TextView) myView.findViewById(R.id.textDateYearValue);
        butYearPlus  = (Button) myView.findViewById(R.id.butYear_Plus);  butYearPlus.setOnClickListener(this);
        butYearMinus  = (Button) myView.findViewById(R.id.butYear_Minus);  butYearMinus.setOnClickListener(this);
        butSet  = (Button) myView.findViewById(R.id.DateSet);  butSet.setOnClickListener(this);

        UpdateDateDisplay();

        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Messenger messenger = ((MainActivity) getActivity()).getBleMessenger();
        // With no messenger the labels keep the current Calendar and nothing is requested.
        if (messenger == null) return;
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;
        mainActivity.SetCalendarUpdateCallback(MainActivity.CALENDAR_UPDATE_CALLBACK.CALENDAR_UPDATE_DATE);
        XsviCommand command_to_send = new XsviCommand(XSVI_COMMANDS.XSVI_N_GET_CLOCK);
        command_to_send.SendMessage(messenger);
    }

    @Override
    public void onClick(View v) {
        // Set sends the current data and returns without redrawing.
        if(v.getId() == R.id.DateSet)  {
            calendar_data.SendData();
            return;
        }
        switch (v.getId()){
            case R.id.butMonth_Plus:
                // roll changes only the month, so December forward gives January of the same year,
                // and the day is kept within the new month's length.
                calendar.roll(Calendar.MONTH,true);
                break;
            case R.id.butMonth_Minus:
                calendar.roll(Calendar.MONTH,false);
                break;
            case R.id.butDay_Plus:
                // The day rolls within the current month, so 31 forward gives 1 without changing
                // the month.
                calendar.roll(Calendar.DAY_OF_MONTH,true);
                break;
            case R.id.butDay_Minus:
                calendar.roll(Calendar.DAY_OF_MONTH,false);
                break;
            case R.id.butYear_Plus:
                calendar.roll(Calendar.YEAR,true);
                break;
            case R.id.butYear_Minus:
                calendar.roll(Calendar.YEAR,false);
                break;
            default:
                break;
        }
        UpdateDateDisplay();
    }

    public void UpdateDateDisplay() {
        // The month shows as its short name in the device locale, such as "Mar" in English.
        txtMonth.setText(calendar.getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.getDefault()));
        txtDay.setText(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));
        txtYear.setText(Integer.toString(calendar.get(Calendar.YEAR)));
    }
}
