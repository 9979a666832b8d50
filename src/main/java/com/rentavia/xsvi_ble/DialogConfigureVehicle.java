/*
 * Edits one vehicle entry: a name, a make and a model chosen from spinners filled by parsing the
 * vehicle map XML, and an interface picked from saved name-to-address pairs or from a fresh BLE
 * scan. onCreateView finds the views and fills the make list through UpdateLists.
 * onActivityCreated registers the broadcast receiver, reads the arguments and sets the saved
 * selections. Choosing a make rebuilds the model list in onItemSelected. A scan sends
 * SCAN_AFTER_DISCONNECT through the activity's messenger and sends STOP_SCAN after SCAN_PERIOD,
 * while DEVICE_FOUND broadcasts feed AddDevice. Save checks the input and hands a VehicleData to
 * the target fragment's onSave.
 */
package com.rentavia.xsvi_ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DialogConfigureVehicle extends DialogFragment implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener, IDialogConfirmListener {
	private static final String TAG = "ConFigVehicle";
	/**
	 * When true, GetManufacturerList also lists vehicles that carry a Hidden attribute; it is set
	 * on the third tap of the title.
	 */
	private boolean showHiddenVehicles = false;
	/**
	 * When true, vehicles carrying a Developing attribute are also listed; it is set on the sixth
	 * tap of the make label.
	 */
	private boolean showDevelopmentVehicles = false;

	/**
	 * Set from getActivity() in onCreateView and used for adapters, the BLE messenger,
	 * preferences, the progress dialog and receiver registration.
	 */
	private MainActivity mainActivity;

	// Keys for values returned by scanning
	private static final String[] KEYS = {"DEVICE_NAME", "DEVICE_ADDRESS"};
	// Values for local list definition
	private static final int[] IDS = { android.R.id.text1 };
	// Duration of a BLE scan in milliseconds
	private static final long SCAN_PERIOD = 5000;

	private TextView textName;
	private TextView textMake;
	private TextView textTitle;
	private Spinner spinnerMakeSelect;
	private Spinner spinnerModelSelect;
	private ArrayAdapter<String> adapterMakeSelect = null;
	private List<String> manufacturers = null;
	/**
	 * Both start from the make and model arguments; selected_model_name is what a make change
	 * tries to reselect in the new model list.
	 */
	private String selected_manuf_name;
	private String selected_model_name;
	private ArrayAdapter<String> adapterModelSelect = null;
	/**
	 * Holds the adapter built in onCreateView; AddDevice installs new adapters on the spinner
	 * without assigning them here.
	 */
	private ArrayAdapter<XsviData> adapterXsviSelect = null;
	/**
	 * Maps interface name to address; Save looks up the address by the selected name.
	 */
	private HashMap<String, String> mapXsviList = null;

	private Spinner spinnerXsviSelect;
	private Button buttonScan;
	private Button buttonSave;
	private Button buttonCancel;
	private Button buttonClearVehicleName;

	private String vehicleName;
	private String vehicleMake;
	private String vehicleModel;
	private String xsviId;
	private String xsviAddress;

	private ArrayList<String> makes;
	private ArrayList<String> models;

	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that constructs
	 * the fragment; it delays the STOP_SCAN step.
	 */
	private final Handler stopScanHandler = new Handler();
	private String connectedDeviceAddress = "";
	private boolean bleConnected = false;
	private int displayHiddenClicks = 0;
	private int displayDevelopmentClicks = 0;
	/**
	 * Stays -1 until onActivityCreated reads the "index" argument, and is passed back unchanged to
	 * onSave.
	 */
	private int vehicleIndex = -1;
	/**
	 * Set by onTouch on the model spinner so a make selection does not overwrite the user's model
	 * choice; cleared once a model is selected and in UpdateLists.
	 */
	private boolean userClickedOnModel = false;

	private final BroadcastReceiver BleStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent enableBtIntent;

			// Actions other than the three below have no effect.
			switch (intent.getAction()) {
				case "BLE_DISCONNECTED":
					bleConnected = false;
					break;
				case "DEVICE_FOUND":
					// The extras are read as strings; a null name makes AddDevice skip the map
					// insert but still rebuild the spinner.
					String name = intent.getExtras().getString("DEVICE_NAME");
					String address = intent.getExtras().getString("DEVICE_ADDRESS");
					String rssi = intent.getExtras().getString("DEVICE_RSSI");
					AddDevice(name, address, rssi);
					Log.i(TAG + "BroadRec", "DEVICE_FOUND");
					break;
				case "ENABLE_BLUETOOTH":
					// Asks the system to turn Bluetooth on; the result is not awaited here.
					enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivity(enableBtIntent);
					Log.i(TAG + "BroadRec", "ENABLE_BLUETOOTH");
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Paired with the unregister in onDestroyView, so DEVICE_FOUND is handled only while the
		// view exists.
		LocalBroadcastManager.getInstance(mainActivity).registerReceiver(BleStatusChangeReceiver, MakeBleStatusIntentFilters());

		// The arguments must hold index, name, xsviId, xsviAddress, make and model.
		vehicleIndex = getArguments().getInt("index");
		vehicleName = getArguments().getString("name");
		textName.setText(vehicleName);
		xsviId = getArguments().getString("xsviId");
		xsviAddress = getArguments().getString("xsviAddress");
		vehicleMake = getArguments().getString("make");
		// getPosition gives -1 when the saved make is filtered out of the list, for example a
		// hidden vehicle before hidden vehicles are shown.
		int make_index = adapterMakeSelect.getPosition(vehicleMake);
		spinnerMakeSelect.setSelection(make_index);
		vehicleModel = getArguments().getString("model");
		try {
			// Uses selected_manuf_name, which is still the "make" argument unless the make spinner
			// has already reported a selection.
			List<String> vehicleModelList = GetModelList(selected_manuf_name);
			adapterModelSelect = new ArrayAdapter<String>(mainActivity, R.layout.layout_spinner_selected_item_20sp, vehicleModelList);
			adapterModelSelect.setDropDownViewResource(R.layout.layout_spinner_dropdown);
			spinnerModelSelect.setOnItemSelectedListener(this);
			spinnerModelSelect.setAdapter(adapterModelSelect);
			if (!vehicleModelList.isEmpty()) {
				int model_index = adapterModelSelect.getPosition(selected_model_name);
				spinnerModelSelect.setSelection(model_index, false);
			}
			// Matches by interface name, ignoring case. The adapter starts with the saved
			// interfaces and is refilled by AddDevice.
			for (int i = 0; i < adapterXsviSelect.getCount(); i++) {
				XsviData xsviSpinnerItem = adapterXsviSelect.getItem(i);
				String xsviName = xsviSpinnerItem.toString();
				if (xsviName.equalsIgnoreCase(xsviId)) {
					spinnerXsviSelect.setSelection(i);
					break;
				}
			}
		} catch (Exception e) {
			// Any failure here only prints a trace and leaves the spinners as they were.
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host activity must be a MainActivity, or the cast throws.
		mainActivity = (MainActivity) getActivity();
		// A window feature must be requested before the dialog content is set, so this comes
		// before inflating.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = inflater.inflate(R.layout.layout_config_vehicle, container, false);
		textTitle = view.findViewById(R.id.title);
		textTitle.setOnClickListener(this);

		spinnerXsviSelect = view.findViewById(R.id.spinXsvi);
		// Each saved entry becomes an XsviData whose name is shown in the spinner and whose tag
		// holds the address.
		mapXsviList = mainActivity.GetSavedXsviList();
		ArrayList<XsviData> XsviDataList = new ArrayList<>();
		for (Map.Entry<String, String> entry : mapXsviList.entrySet()) {
			XsviDataList.add(new XsviData(entry.getKey(), entry.getValue()));
		}
		adapterXsviSelect = new ArrayAdapter<>(getActivity(), R.layout.layout_spinner_selected_item_20sp, XsviDataList);
		spinnerXsviSelect.setAdapter(adapterXsviSelect);
		spinnerXsviSelect.setOnItemSelectedListener(this);

		textMake = view.findViewById(R.id.textVehicleMake);
		textMake.setOnClickListener(this);

		spinnerMakeSelect = view.findViewById(R.id.spinVehicleMake);
		spinnerMakeSelect.setOnItemSelectedListener(this);

		spinnerModelSelect = view.findViewById(R.id.spinVehicleModel);
		spinnerModelSelect.setOnItemSelectedListener(this);
		// Lets onTouch flag that the user opened the model list.
		spinnerModelSelect.setOnTouchListener(this);

		buttonScan = view.findViewById(R.id.buttonScan);
		buttonScan.setOnClickListener(this);

		buttonSave = view.findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(this);

		buttonCancel = view.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);

		buttonClearVehicleName = view.findViewById(R.id.buttonClearVehicleName);
		buttonClearVehicleName.setOnClickListener(this);

		textName = view.findViewById(R.id.editVehicleName);
		// Runs after every view lookup because it sets the adapter on spinnerMakeSelect.
		UpdateLists();
		// Only the title tap count restarts with a new view; the make label count keeps its value.
		displayHiddenClicks = 0;
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(BleStatusChangeReceiver);
	}

	private void UpdateLists() {
		try {
			// Rereads the saved make and model from the arguments, so turning on hidden or
			// development vehicles returns the selection to the saved values rather than the
			// user's current choice.
			selected_manuf_name = getArguments().getString("make");
			selected_model_name = getArguments().getString("model");
			// Cleared so the following make selection applies selected_model_name again.
			userClickedOnModel = false;
			manufacturers = GetManufacturerList();
			adapterMakeSelect = new ArrayAdapter<String>(mainActivity, R.layout.layout_spinner_selected_item_20sp, manufacturers);
			adapterMakeSelect.setDropDownViewResource(R.layout.layout_spinner_dropdown);
			spinnerMakeSelect.setAdapter(adapterMakeSelect);
			int manu_index = adapterMakeSelect.getPosition(selected_manuf_name);
			spinnerMakeSelect.setSelection(manu_index, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonScan:
				// The progress dialog is dismissed by the delayed runnable in startScan or by its
				// error path.
				mainActivity.DisplayProgressDialog("Scanning");
				startScan();
				break;

			case R.id.buttonCancel:
				dismiss();
				break;

			case R.id.buttonSave:
				if (textName.getText().toString().isEmpty()) {
					DialogConfirm dlg_alert = DialogConfirm.newInstance("Blank Name", "Name cannot be blank", null, "OK");
					dlg_alert.setTargetFragment(this, 0);
					dlg_alert.show(getFragmentManager(), "confirm");
				} else if (spinnerXsviSelect.getSelectedItemPosition() < 0) {
					DialogConfirm dlg_alert = DialogConfirm.newInstance("Blank Interface Name", "You must select an Interface", null, "OK");
					dlg_alert.setTargetFragment(this, 0);
					dlg_alert.show(getFragmentManager(), "confirm");
				} else {
					// The spinner item's text is the interface name, which is also the key for its
					// address in mapXsviList.
					String xsviKey = spinnerXsviSelect.getSelectedItem().toString();
					// The caller must set a target fragment that implements
					// IDialogConfigureVehicle; this dialog does not dismiss itself after saving.
					IDialogConfigureVehicle listener = (IDialogConfigureVehicle) getTargetFragment();
					// The make and model are the spinner texts, so the model can include a " -
					// years" suffix from GetModelList.
					listener.onSave(vehicleIndex, new VehicleData(0, textName.getText().toString(), spinnerMakeSelect.getSelectedItem().toString(), spinnerModelSelect.getSelectedItem().toString(), "0", xsviKey, mapXsviList.get(xsviKey)));
				}
				break;

			case R.id.buttonClearVehicleName:
				textName.setText("");
				break;

			case R.id.textVehicleMake:
				displayDevelopmentClicks++;
				// Counts start at 0, so the sixth tap (6 > 5) turns on development vehicles and
				// colours the title blue, and every later tap rebuilds the lists again.
				if (displayDevelopmentClicks > 5) {
					showDevelopmentVehicles = true;
					textTitle.setTextColor(Color.BLUE);
					UpdateLists();
				}
				break;

			case R.id.title:
				displayHiddenClicks++;
				// The third tap (3 > 2) turns on hidden vehicles and colours the title red.
				if (displayHiddenClicks > 2) {
					showHiddenVehicles = true;
					textTitle.setTextColor(Color.RED);
					UpdateLists();
				}
				break;
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		//User clicked on the model pulldown so flag not to overwrite the user's selection in the onItemSelected() method.
		Log.i("<><><><onTouch", "userClickedOnModel=" + (String.valueOf(v.getId() == spinnerModelSelect.getId())));
		if (v.getId() == spinnerModelSelect.getId()) {
			userClickedOnModel = true;
		}
		// Returning false leaves the touch to the spinner, so its list still opens.
		return false;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		try {
			List<String> model_list;
			int model_index;
			// A make selection rebuilds the model adapter with only that make's models.
			if (parent.equals(spinnerMakeSelect)) {
				selected_manuf_name = parent.getItemAtPosition(position).toString();
				model_list = GetModelList(selected_manuf_name);
				adapterModelSelect = new ArrayAdapter<String>(mainActivity, R.layout.layout_spinner_selected_item_20sp, model_list);
				adapterModelSelect.setDropDownViewResource(R.layout.layout_spinner_dropdown);
				spinnerModelSelect.setOnItemSelectedListener(this);
				spinnerModelSelect.setAdapter(adapterModelSelect);
				if (!model_list.isEmpty()) {
					// With no user touch, the remembered model is reselected; getPosition gives -1
					// if the new make has no such model.
					if (!userClickedOnModel) {
						model_index = adapterModelSelect.getPosition(selected_model_name);
						spinnerModelSelect.setSelection(model_index, false);
					}
				}

			} else if (parent.equals(spinnerModelSelect)) {
				Log.i("<><><><onItemSelected", "userClickedOnModel=" + userClickedOnModel);
				// Keeps the user's model so a later make change can try to reselect it, for
				// example when switching to a make that lists the same model text.
				selected_model_name = parent.getItemAtPosition(position).toString();
				userClickedOnModel = false;
			}
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * ArrayAdapter shows an item through toString, so the spinner displays name while tag carries
	 * the address.
	 */
	private static class XsviData {

		public final String name;
		public final Object tag;

		public XsviData(String name, Object tag) {
			this.name = name;
			this.tag = tag;
		}

		@Override
		public String toString() {
			return this.name;
		}

	}

	/**
	 * Empties the name-to-address map before a scan, so after it only names reported by
	 * DEVICE_FOUND can be looked up.
	 */
	private void ClearDeviceList() {
		if (mapXsviList != null) {
			mapXsviList.clear();
		}
	}

	/**
	 * The whole spinner is rebuilt from the map on every found device; a repeated name replaces
	 * the earlier address, and item order follows HashMap iteration rather than discovery order.
	 */
	private void AddDevice(String name, String address, String rssi) {
		if (name != null) {
			mapXsviList.put(name, address);
		}
		List<XsviData> XsviDataList = new ArrayList<>();
		for (Map.Entry<String, String> entry : mapXsviList.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			XsviDataList.add(new XsviData(key, value));
		}
		ArrayAdapter<XsviData> adapter = new ArrayAdapter<>(getActivity(), R.layout.layout_spinner_selected_item_20sp, XsviDataList);
		spinnerXsviSelect.setAdapter(adapter);
		// Each found device is written to the activity's private preferences under its name;
		// commit writes synchronously.
		SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, address);
		editor.commit();
	}

	private void startScan() {
		ClearDeviceList();
		try {
			// The command is sent as the message's what value to the service messenger.
			Message msg = Message.obtain(null, BleService.BLE_COMMAND.SCAN_AFTER_DISCONNECT.getValue());
			if (null != msg) {
				mainActivity.getBleMessenger().send(msg);
				// After SCAN_PERIOD (5000 ms) this dismisses the progress dialog and sends
				// STOP_SCAN.
				stopScanHandler.postDelayed(new Runnable() {
					public void run() {
						try {
							mainActivity.DismissProgressDialog();

							Message msg1 = Message.obtain(null, BleService.BLE_COMMAND.STOP_SCAN.getValue());
							if ((null != msg1) && (null != mainActivity)) {
								mainActivity.getBleMessenger().send(msg1);
							}
						} catch (RemoteException e) {
							Log.w(TAG, "Lost connection to service", e);
						}
					}
				}, SCAN_PERIOD);
			}
		} catch (Exception ex) {
			Log.w(TAG, "Scan Error", ex);
			mainActivity.DismissProgressDialog();
		}
	}

	@Override
	public void onDialogConfirmClick(boolean YesSelected) {
	}

	/**
	 * These action strings must match the broadcasts handled in BleStatusChangeReceiver.
	 */
	private static IntentFilter MakeBleStatusIntentFilters() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ENABLE_BLUETOOTH");
		intentFilter.addAction("DEVICE_FOUND");
		intentFilter.addAction("BLE_DISCONNECTED");
		return intentFilter;
	}

	/**
	 * Streams the vehicle map file, and at each vehicle end tag decides from its attributes
	 * whether the manufacturer is listed.
	 */
	private ArrayList<String> GetManufacturerList(){
		final String vehicleMapFileName = VehicleFile.GetMapVehicleFileName();
		InputStream inStr;
		boolean hidden;
		boolean development;
		ArrayList<String> makes = new ArrayList<>();
		// With no activity the file is not read and an empty list is returned.
		if (mainActivity != null) {
			try {
				inStr = VehicleFile.GetVehicleMapFileStream(vehicleMapFileName);
				if (inStr != null) {
					XmlPullParser parser = MainActivity.CreateParser(inStr);
					if (parser != null) {
						int eventType = parser.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							if (eventType == XmlPullParser.END_TAG && parser.getName().equals("vehicle")) {
								// Only the presence of each attribute counts, so any value, even
								// an empty one, marks the vehicle hidden or in development.
								hidden = parser.getAttributeValue(null, "Hidden") != null;
								development = parser.getAttributeValue(null, "Developing") != null;
								// Plain vehicles are listed always; one carrying both attributes
								// is listed when either flag is on.
								if ((!hidden && !development) || (hidden && showHiddenVehicles) || (development && showDevelopmentVehicles)) {
									String str = parser.getAttributeValue(null, "Manufacturer");
									// A manufacturer already in the list is skipped, so each make
									// appears once.
									Set<String> setNoDup = new HashSet<>(makes);
									if (!setNoDup.contains(str)) {
										makes.add(str);
									}
								}
							}
							eventType = parser.next();
						}
						inStr.close();
						// Sorted by String natural order, which is case-sensitive.
						Collections.sort(makes);
					}
				}
			} catch (Exception ex) {
				// On an error, the makes collected so far are returned unsorted.
				Log.e("GetManufacturerList", "Error Reading File", ex);
			}
		}
		return makes;
	}

	/**
	 * Lists every model of the given make, ignoring the Hidden and Developing attributes, so
	 * models of a hidden make still show once the make is selected.
	 */
	private ArrayList<String> GetModelList(String make) throws XmlPullParserException, IOException {
		final String vehicleMapFileName = VehicleFile.GetMapVehicleFileName();
		InputStream inStr;
		String str;
		String years;
		ArrayList<String> models = new ArrayList<>();

		inStr = VehicleFile.GetVehicleMapFileStream(vehicleMapFileName);
		if (inStr != null) {
			XmlPullParser parser = MainActivity.CreateParser(inStr);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals("vehicle")) && (parser.getAttributeValue(null, "Manufacturer").equals(make))) {
					str = parser.getAttributeValue(null, "Model"); // Returns null if not found
					if (str != null) {
						years = parser.getAttributeValue(null, "Years");
						// For example, Model "M" with Years "2001" gives "M - 2001", and with no
						// Years it gives just "M".
						if (years != null)
							str += " - " + years;
						// Duplicates are kept here, unlike in GetManufacturerList.
						models.add(str);
					}
				}
				eventType = parser.next();
			}
			// Parse and read errors are not caught here but are passed to the caller.
			inStr.close();
			Collections.sort(models);
		}
		return models;
	}
}
