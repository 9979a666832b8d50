/*
 * Shows a one-button alert with a title and a message, optionally stretched to fill its parent,
 * and reports the tap to the target fragment. Callers create it through newInstance, which puts
 * the title, message and full-screen flag into the arguments Bundle. onCreateView caches the
 * views, onActivityCreated copies the arguments into them, and onClick forwards the result through
 * IDialogConfirmListener before dismissing.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

@SuppressWarnings("deprecation")
public class DialogAlert extends AppCompatDialogFragment implements View.OnClickListener {
    private View my_view;
    private boolean full_screen = false;
    private LinearLayout alert_container;
    private TextView textTitle;
    private TextView textMessage;

    /**
     * The two-argument form always stores full_screen as false.
     */
    static DialogAlert newInstance(String title, String message) {
        DialogAlert daf = new DialogAlert();
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("message", message);
        b.putBoolean("full_screen", false);
        daf.setArguments(b);
        return daf;
    }

    /**
     * full_screen must not be null, since it is unboxed when stored in the Bundle.
     */
    static DialogAlert newInstance(String title, String message, Boolean full_screen) {
        DialogAlert daf = new DialogAlert();
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("message", message);
        b.putBoolean("full_screen", full_screen);
        daf.setArguments(b);
        return daf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        my_view = inflater.inflate(R.layout.layout_alert, container, true);
        alert_container = (LinearLayout) my_view.findViewById(R.id.container);
        textTitle = (TextView) my_view.findViewById(R.id.textTitle);
        textMessage = (TextView) my_view.findViewById(R.id.textMessage);
        Button buttonOk = (Button) my_view.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);
        return my_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        textTitle.setText(title);
        textMessage.setText(message);
        // With full_screen set, the container gets MATCH_PARENT in both directions and weight 1,
        // so it takes all the space its parent gives.
        full_screen = getArguments().getBoolean("full_screen");
        if (full_screen) {
            alert_container.setTop(10);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            alert_container.setLayoutParams(lp);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        boolean confirmed = false;
        // Only the OK button sets confirmed to true; a click from any other view passes false.
        if (v.getId()== R.id.buttonOk) {
          confirmed = true;
        }
        try {
            // The listener is the target fragment set by the caller, and with no target the
            // callback is skipped. A target that does not implement IDialogConfirmListener raises
            // a ClassCastException with a clearer message, and dismiss is then never reached.
            IDialogConfirmListener dcl = (IDialogConfirmListener) getTargetFragment();
            if (dcl != null) {
                dcl.onDialogConfirmClick(confirmed);
            }
        } catch (ClassCastException cce) {
            throw new ClassCastException( "Calling fragment must implement DialogClickListener interface");
        }
        // Dismisses only after the callback, so the listener runs while the dialog is still
        // attached.
        dismiss();
    }
}
