/*
 * Shows a title, a message and up to two buttons from fragment arguments, and hides any button
 * whose text is null. newInstance stores the texts, onCreateView reads them and binds the visible
 * buttons, and onActivityCreated puts the texts on the views. A click reports whether Yes was
 * pressed to the target fragment's onDialogConfirmClick, then dismisses the dialog.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class DialogConfirm extends DialogFragment implements View.OnClickListener {
	private String title;
	private String message;
	private String deny_text;
	private String confirm_text;

	private TextView textTitle;
	private TextView textMessage ;
	private Button buttonYes;
	private Button buttonNo;

	/**
	 * Both overloads keep their texts in the arguments, which onCreateView reads.
	 */
	static DialogConfirm newInstance(String title, String message) {
		// The two-argument form fills both button texts, so both buttons show.
		DialogConfirm f = new DialogConfirm();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("deny", "A");
		args.putString("confirm", "B");
		f.setArguments(args);
		return f;
	}

	static DialogConfirm newInstance(String title, String message, String deny_text, String confirm_text) {
		DialogConfirm f = newInstance(title, message);
		// Overwrites the button texts; a null text hides that button, as in
		// DialogConfigureVehicle's alerts, which pass null and "OK" and so show only Yes.
		f.getArguments().putString("deny", deny_text);
		f.getArguments().putString("confirm", confirm_text);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		title = getArguments().getString("title");
		message = getArguments().getString("message");
		deny_text = getArguments().getString("deny");
		confirm_text = getArguments().getString("confirm");
		View result = inflater.inflate(R.layout.layout_confirm, container, false);
		textTitle = result.findViewById(R.id.textTitle);
		textMessage  = result.findViewById(R.id.textMessage);
		buttonYes = result.findViewById(R.id.buttonYes);
		// A hidden button gets no listener, so it can never report a click.
		if (confirm_text == null) {
			buttonYes.setVisibility(View.GONE);
		} else {
			buttonYes.setOnClickListener(this);
		}

		buttonNo = result.findViewById(R.id.buttonNo);
		if (deny_text == null) {
			buttonNo.setVisibility(View.GONE);
		} else {
			buttonNo.setOnClickListener(this);
		}
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// These views exist because onCreateView has already run and read the texts.
		textTitle.setText(title);
		textMessage.setText(message);
		buttonNo.setText(deny_text);
		buttonYes.setText(confirm_text);
		super.onActivityCreated(savedInstanceState);
	}

	public void onClick(View v) {
		// Any click that is not on buttonYes counts as No.
		boolean clickedYes = v.getId() == R.id.buttonYes;
		try {
			// The caller must set a target fragment that implements IDialogConfirmListener, or the
			// cast fails and is rethrown with this message.
			IDialogConfirmListener listener = (IDialogConfirmListener) getTargetFragment();
			listener.onDialogConfirmClick(clickedYes);
		}
		catch (ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
		}
		// The dialog dismisses only after the listener returns.
		dismiss();
	}

}
