/*
 * Implements a dialog keypad that edits a number as text and reports it when Enter or Cancel is
 * pressed. A caller builds it with one of the two newInstance factories, which pack the starting
 * text, the bounds and the decimal count into the arguments. onCreateView wires every button to
 * onClick, and onActivityCreated reads the arguments and sets up the range label and the sign and
 * point keys. onClick handles each key press and passes digits and the point to UpdateData, which
 * appends, trims to the bound and enables Enter only while the value reaches the minimum. The
 * result goes to the target fragment through IDialogNumericKeypadListener, and then the dialog
 * closes.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

public class DialogNumericKeypad extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * Text being edited and shown in textData; in decimal mode it may carry a leading "+" or "-".
     */
    private String number_string;
    /**
     * Starting text, which Cancel restores before reporting.
     */
    private String initial_number_string;
    /**
     * Zero selects integer mode, which uses max and min; any positive count selects decimal mode,
     * which uses f_max and f_min and caps the digits after the point.
     */
    private int max_decimal_places;
    private float f_max;
    private float f_min;
    private int max;
    private int min;
    /**
     * Integer-mode factory: the bounds are stored as ints under "max" and "min", and
     * onActivityCreated reads them as ints only when max_decimal_places is 0.
     */
    static DialogNumericKeypad newInstance(String initial_number_string, int max, int min, int max_decimal_places) {
        DialogNumericKeypad d = new DialogNumericKeypad();
        Bundle bundle = new Bundle();
        bundle.putString("number_string",initial_number_string);
        bundle.putInt("max",max);
        bundle.putInt("min",min);
        bundle.putInt("max_decimal_places",max_decimal_places);
        d.setArguments(bundle);
        Log.i("DialogNumericKeypad","newInstance");
        return d;
    }
    /**
     * Decimal-mode factory: the bounds are stored as floats under the same keys, and are read back
     * only when max_decimal_places is above 0.
     */
    static DialogNumericKeypad newInstance(String initial_number_string, float max, float min, int max_decimal_places) {
        DialogNumericKeypad d = new DialogNumericKeypad();
        Bundle bundle = new Bundle();
        bundle.putString("number_string",initial_number_string);
        bundle.putFloat("max",max);
        bundle.putFloat("min",min);
        bundle.putInt("max_decimal_places",max_decimal_places);
        d.setArguments(bundle);
        Log.i("DialogNumericKeypad","newInstance");
        return d;
    }
    private Button button_0, button_1, button_2, button_3, button_4,
                   button_5, button_6, button_7, button_8, button_9,
                   button_plus_minus, button_decimal_point,
                   button_backspace, button_clear, button_cancel, button_enter;

    private TextView textData;
    private TextView textRange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("DialogNumericKeypad","onCreateView Start");
        View view = inflater.inflate(R.layout.layout_numeric_keypad, container, false);
        textData = (TextView) view.findViewById(R.id.textData);
        textRange = (TextView) view.findViewById(R.id.textRange);

        // Every key shares this fragment as its listener, and onClick tells the keys apart by
        // comparing the view with these fields.
        button_0 = (Button) view.findViewById(R.id.button_0); button_0.setOnClickListener(this);
        button_1 = (Button) view.findViewById(R.id.button_1); button_1.setOnClickListener(this);
        button_2 = (Button) view.findViewById(R.id.button_2); button_2.setOnClickListener(this);
        button_3 = (Button) view.findViewById(R.id.button_3); button_3.setOnClickListener(this);
        button_4 = (Button) view.findViewById(R.id.button_4); button_4.setOnClickListener(this);
        button_5 = (Button) view.findViewById(R.id.button_5); button_5.setOnClickListener(this);
        button_6 = (Button) view.findViewById(R.id.button_6); button_6.setOnClickListener(this);
        button_7 = (Button) view.findViewById(R.id.button_7); button_7.setOnClickListener(this);
        button_8 = (Button) view.findViewById(R.id.button_8); button_8.setOnClickListener(this);
        button_9 = (Button) view.findViewById(R.id.button_9); button_9.setOnClickListener(this);
        button_plus_minus = (Button) view.findViewById(R.id.button_plus_minus); button_plus_minus.setOnClickListener(this);
        button_decimal_point = (Button) view.findViewById(R.id.button_decimal_point); button_decimal_point.setOnClickListener(this);
        button_backspace = (Button) view.findViewById(R.id.button_backspace); button_backspace.setOnClickListener(this);
        button_clear = (Button) view.findViewById(R.id.button_clear);button_clear.setOnClickListener(this);
        button_cancel = (Button) view.findViewById(R.id.button_cancel); button_cancel.setOnClickListener(this);
        button_enter = (Button) view.findViewById(R.id.button_enter); button_enter.setOnClickListener(this);

        Log.i("DialogNumericKeypad","onCreateView End");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The arguments are read here, after onCreateView, because the range label and the sign
        // and point keys must already exist before they are set up.
        number_string = initial_number_string  = getArguments().getString("number_string");
        max_decimal_places = getArguments().getInt("max_decimal_places");
        if(max_decimal_places >0) {
            f_max = getArguments().getFloat("max");
            f_min = getArguments().getFloat("min");
            textRange.setText("Range: "+ f_min +" — "+ f_max );
            // The sign key is offered only when the decimal range reaches below zero; integer mode
            // hides it along with the point.
            button_plus_minus.setEnabled(f_min <0);
            button_plus_minus.setVisibility(f_min <0 ? View.VISIBLE : View.INVISIBLE);
            button_decimal_point.setEnabled(true);
            button_decimal_point.setVisibility(View.VISIBLE);
        }
        else {
            max = getArguments().getInt("max");
            min = getArguments().getInt("min");
            textRange.setText("Range: "+ min +" — "+ max );
            button_decimal_point.setEnabled(false);
            button_decimal_point.setVisibility(View.INVISIBLE);
            button_plus_minus.setEnabled(false);
            button_plus_minus.setVisibility(View.INVISIBLE);
        }
        textData.setText(number_string);
        Log.i("DialogNumericKeypad","onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    private  void UpdateData(String str) {
        Log.i("******* Initial", number_string);
        if(max_decimal_places ==0) {
            number_string +=  str;
            int value = Integer.parseInt(number_string);
            // Too-large values drop their leading digits. With max 100, "15" plus "7" gives "157",
            // which becomes "57"; with max 5, "7" becomes "0".
            while (value > max && value != 0) {
                number_string = number_string.length() > 1 ? number_string.substring(1) : "0";
                value = Integer.parseInt(number_string);
                Log.i("******* Reducing", number_string);
            }
            // Strips leading zeros left over from appending or trimming, so "07" becomes "7", but
            // a single "0" is kept.
            while (number_string.startsWith("0") && (number_string.length() > 1))
                number_string = number_string.substring(1);
            // Enter is allowed only once the value reaches min; the maximum is held by trimming
            // digits, not by disabling Enter.
            button_enter.setEnabled(Integer.parseInt(number_string) >= min);
        }
        else {
            if (str.equals(".")) {
                // A second point is ignored, so the text holds at most one.
                if (!number_string.contains(".")) number_string += str;
            } else {
                // The sign is stripped before appending and put back further down, so the digits
                // stay contiguous; it is kept for parsing.
                String sign = "";
                if (number_string.startsWith("+") || number_string.startsWith("-")) {
                    sign = number_string.substring(0, 1);
                    number_string = number_string.substring(1);
                }
                number_string += str;
                if(number_string.contains("."))
                {
                    int i = number_string.indexOf(".");
                    // When the new digit makes the fraction one digit too long, the point moves
                    // one place right. With 1 decimal place, "12.3" plus "4" gives "12.34"; the
                    // point at index 2 is removed to give "1234" and reinserted at index 3, giving
                    // "123.4".
                    if ((number_string.length() - i-1) > max_decimal_places)
                    {
                        number_string = AddDecimalPoint(number_string.substring(0,i) + number_string.substring(i+1), i+1);
                    }
                }
                float value = Float.parseFloat(sign + number_string);
                // Works the same as the integer trim, on the unsigned digits with the sign put
                // back for the comparison: with f_max 100, "123.4" becomes "23.4".
                while(value > f_max && value != 0) {
                    number_string = number_string.length() > 1 ? number_string.substring(1) : "0";
                    value = Float.parseFloat(sign + number_string);
                    Log.i("******* Reducing", number_string);
                }
                int i = number_string.indexOf(".");
                // Leading zeros are dropped only while the point sits past index 1, so "05.2"
                // becomes "5.2" but "0.5" keeps its zero.
                while((number_string.startsWith("0") && (i > 1))) {
                    number_string = number_string.substring(1);
                    i = number_string.indexOf(".");
                }
                // A sign is shown only when negatives are allowed, from the parsed value with its
                // sign.
                if(f_min<0)
                {
                    if(value<0) number_string = "-" + number_string;
                    else        number_string = "+" + number_string;
                }
                // Enter stays enabled unless the value is below f_min.
                button_enter.setEnabled(! (value<f_min));
            }
        }
        textData.setText(number_string);
        Log.i("******* Final", number_string);
    }


    /**
     * Returns str with a point inserted before index num; num must lie between 0 and the length of
     * str, or StringBuilder.insert throws StringIndexOutOfBoundsException.
     */
    String AddDecimalPoint(String str, int num) {
        StringBuilder string_builder = new StringBuilder(str);
        string_builder.insert(num, ".");
        return string_builder.toString();
    }
    public void onClick(View v) {
         // Cancel first restores the starting text and then reports that text through the same
         // path as Enter.
         if(v == button_cancel) number_string = initial_number_string;

        if ((v == button_enter) || (v == button_cancel)) {
            try {
                // When no target was set, getTargetFragment returns null, nothing is reported and
                // the dialog just closes; a target of another type is rethrown as a
                // ClassCastException with a clearer message.
                IDialogNumericKeypadListener listener = (IDialogNumericKeypadListener) getTargetFragment();
                if(listener != null) listener.onDialogNumericKeypadClick(number_string);
            } catch (ClassCastException e) {
                throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
            }
            dismiss();
        }
        else {
            if (v == button_clear) {
                number_string = "0";
                textData.setText("0");
                // Clearing disables Enter only when the minimum is above zero; otherwise Enter
                // keeps its previous state.
                if (min > 0 || f_min > 0) button_enter.setEnabled(false);
            } else if (v == button_backspace) {
                number_string = number_string.substring(0, number_string.length() - 1);
                // Backspace on the last digit leaves "0" rather than an empty string or a lone
                // sign or point, so the parses that follow still succeed.
                if (!number_string.matches(".*[0-9].*")) number_string = "0";
                // Enter is checked again against the lower bound for the current mode, since
                // removing a digit can drop the value below it, for example from 15 to 1 with min
                // 10.
                if (max_decimal_places == 0) button_enter.setEnabled(Integer.parseInt(number_string) >= min);
                else button_enter.setEnabled(!(Float.parseFloat(number_string) < f_min));
                textData.setText(number_string);
            } else if (v == button_decimal_point) {
                UpdateData(".");
            } else if (v == button_plus_minus) {
                // The value is parsed before the sign is stripped, so the new sign is the opposite
                // of the old one: "+3.5" or "3.5" becomes "-3.5", "-3.5" becomes "+3.5", and "0"
                // becomes "-0".
                float value = Float.parseFloat(number_string);
                if (number_string.startsWith("+") || number_string.startsWith("-"))
                    number_string = number_string.substring(1);
                if (f_min < 0) {
                    if (value < 0) number_string = "+" + number_string;
                    else number_string = "-" + number_string;
                }
                textData.setText(number_string);
            } else if (v == button_0) {
                UpdateData("0");
            } else if (v == button_1) {
                UpdateData("1");
            } else if (v == button_2) {
                UpdateData("2");
            } else if (v == button_3) {
                UpdateData("3");
            } else if (v == button_4) {
                UpdateData("4");
            } else if (v == button_5) {
                UpdateData("5");
            } else if (v == button_6) {
                UpdateData("6");
            } else if (v == button_7) {
                UpdateData("7");
            } else if (v == button_8) {
                UpdateData("8");
            } else if (v == button_9) {
                UpdateData("9");
            }
        }
    }
}
