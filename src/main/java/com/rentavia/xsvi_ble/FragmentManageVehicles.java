/*
 * Lets the user list, add, edit, delete and open up to ten saved vehicles, each shown in one of
 * ten fixed rows of the layout. Each change goes to the vehicle list held by MainActivity.
 * UpdateVehicleList then redraws the rows, and SaveVehicleData writes the list to the config file.
 * Add and edit open the configure dialog, which reports back through onSave. Delete, and a new
 * vehicle whose name is already saved, first show a confirm dialog whose answer arrives in
 * onDialogConfirmClick. Two pending indexes carry state from the click that opens a confirm dialog
 * to that callback, and a pending overwrite is handled before a pending delete.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class FragmentManageVehicles extends Fragment implements View.OnClickListener, IDialogConfigureVehicle, IDialogConfirmListener {

    /**
     * Parallel arrays filled in onCreateView from the id arrays below: position i of each holds
     * the frame, name, edit button and delete button of row i, which shows vehicle i of the list.
     */
    private LinearLayout[] ManageFrames;
    private TextView[] textNames;
    private Button[] editButtons;
    private Button[] deleteButtons;
    private Button buttonAddVehicle;

    private MainActivity mainActivity;
    private ArrayList<String> vehicles;
    private DialogConfigureVehicle vehicle_select_dialog;
    /**
     * Bundle keys under which DisplayConfigVehicleDialog passes the vehicle's index and fields to
     * the configure dialog.
     */
    public static final String VEHICLE_INDEX = "index";
    public static final String VEHICLE_NAME = "name";
    public static final String XSVI_ID = "xsviId";
    public static final String XSVI_ADDRESS = "xsviAddress";
    public static final String VEHICLE_MAKE = "make";
    public static final String VEHICLE_MODEL = "model";

    /**
     * All four id arrays have ten entries in the same row order; their length sets how many
     * vehicles can be shown, and onClick relies on index i meaning the same row in each.
     */
    private int[] frame_manage_ids = {
        R.id.frameManageVehicle1,
        R.id.frameManageVehicle2,
        R.id.frameManageVehicle3,
        R.id.frameManageVehicle4,
        R.id.frameManageVehicle5,
        R.id.frameManageVehicle6,
        R.id.frameManageVehicle7,
        R.id.frameManageVehicle8,
        R.id.frameManageVehicle9,
        R.id.frameManageVehicle10
    };

    private int[] text_name_ids = {
            R.id.textVehicle1,
            R.id.textVehicle2,
            R.id.textVehicle3,
            R.id.textVehicle4,
            R.id.textVehicle5,
            R.id.textVehicle6,
            R.id.textVehicle7,
            R.id.textVehicle8,
            R.id.textVehicle9,
            R.id.textVehicle10
    };

    private int[] edit_button_ids = {
            R.id.buttonEditVehicle1,
            R.id.buttonEditVehicle2,
            R.id.buttonEditVehicle3,
            R.id.buttonEditVehicle4,
            R.id.buttonEditVehicle5,
            R.id.buttonEditVehicle6,
            R.id.buttonEditVehicle7,
            R.id.buttonEditVehicle8,
            R.id.buttonEditVehicle9,
            R.id.buttonEditVehicle10
    };
    private int[] delete_button_ids = {
            R.id.buttonDeleteVehicle1,
            R.id.buttonDeleteVehicle2,
            R.id.buttonDeleteVehicle3,
            R.id.buttonDeleteVehicle4,
            R.id.buttonDeleteVehicle5,
            R.id.buttonDeleteVehicle6,
            R.id.buttonDeleteVehicle7,
            R.id.buttonDeleteVehicle8,
            R.id.buttonDeleteVehicle9,
            R.id.buttonDeleteVehicle10
    };

    /**
     * Position of a vehicle awaiting confirmation of deletion, or -1 when none; set in onClick and
     * used in onDialogConfirmClick.
     */
    private int deleteVehicleIndex = -1;
    /**
     * Position of the saved vehicle a new one would overwrite, or -1 when none;
     * duplicateVehicleData holds the new vehicle until the user answers.
     */
    private int duplicateVehicleIndex = -1;
    private VehicleData duplicateVehicleData = null;
    private ArrayList<VehicleData> vehicleDataList;

    /**
     * Holds the value returned by the last config file write.
     */
    public String saveData;

    private class ConfigureVehicleData
    {
        String name;
        String xsviId;
        String type;
        int index;
        ConfigureVehicleData(int ix, String nm, String xId, String typ)
        {
            index = ix;
            name = nm;
            xsviId = xId;
            type = typ;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.layout_manage_vehicles, container, false);

        // Filled from the config file here, while the other methods read and change the list
        // returned by MainActivity.GetVehicleDataList.
        vehicleDataList = new ArrayList<VehicleData>();
        VehicleData.ReadConfigFile(mainActivity, vehicleDataList);

        buttonAddVehicle = view.findViewById(R.id.buttonAddVehicle);
        buttonAddVehicle.setOnClickListener(this);

        // Rows start hidden; UpdateVehicleList at the end shows one per saved vehicle.
        ManageFrames = new LinearLayout[frame_manage_ids.length];

        for(int i = 0; i < frame_manage_ids.length; ++i){
            ManageFrames[i] = view.findViewById(frame_manage_ids[i]);
            ManageFrames[i].setVisibility(View.GONE);
        }

        textNames = new TextView[text_name_ids.length];
        for(int i = 0; i < text_name_ids.length; ++i){
            textNames[i] = view.findViewById(text_name_ids[i]);
            // Names take clicks too: onClick passes the row index to
            // MainActivity.selectOptionButtonScreen.
            textNames[i].setOnClickListener(this);
        }

        editButtons = new Button[edit_button_ids.length];
        for(int i = 0; i < edit_button_ids.length; ++i){
            editButtons[i] = view.findViewById(edit_button_ids[i]);
            editButtons[i].setOnClickListener(this);
        }

        deleteButtons = new Button[delete_button_ids.length];
        for(int i = 0; i < delete_button_ids.length; ++i){
            deleteButtons[i] = view.findViewById(delete_button_ids[i]);
            deleteButtons[i].setOnClickListener(this);
        }

        // Must run after all four arrays are filled, since it indexes textNames and ManageFrames
        // and reads buttonAddVehicle.
        UpdateVehicleList();

        return view;
    }

    @Override
    public void onClick(View view) {

        try {
            int button_id = view.getId();
            if (button_id == R.id.buttonAddVehicle) {
                // Index -1 tells onSave the result is a new vehicle, which it then checks against
                // the saved names.
                DisplayConfigVehicleDialog(-1, new VehicleData("My Vehicle"));
            } else {
                ArrayList<VehicleData> vehicleDataList = mainActivity.GetVehicleDataList();

                int i;
                // Check for edit buttons and vehicle names.
                for (i = 0; i < editButtons.length; ++i) {
                    if (button_id == editButtons[i].getId()) {
                        DisplayConfigVehicleDialog(i, vehicleDataList.get(i));
                        break;
                    } else if (button_id == textNames[i].getId()) {
                        mainActivity.selectOptionButtonScreen(i);
                        break;
                    }
                }
                // Check for delete buttons if no edit button or name found.
                if (i >= editButtons.length) {
                    for (i = 0; i < deleteButtons.length; ++i) {
                        if (button_id == deleteButtons[i].getId()) {
                            // Remembered so onDialogConfirmClick knows which vehicle to remove;
                            // nothing is removed until the user answers Yes.
                            deleteVehicleIndex = i;
                            String title = "Confirm Deletion";
                            String message = "Do you want to delete vehicle \r\n\"" + vehicleDataList.get(i).GetName() + "\"?";
                            String cancel = "No";
                            String confirm = "Yes";
                            DialogConfirm delete_confirm_dialog = DialogConfirm.newInstance(title, message, cancel, confirm);
                            // The dialog gets this fragment as its target, the route by which its
                            // answer can reach onDialogConfirmClick.
                            delete_confirm_dialog.setTargetFragment(this, 0);
                            delete_confirm_dialog.show(getFragmentManager(), "confirm");
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void UpdateVehicleList()
    {
        ArrayList<VehicleData> vehicleDataList = mainActivity.GetVehicleDataList();
        int i;
        // The arrays stop at ten, so Add is disabled while ten vehicles are saved.
        buttonAddVehicle.setEnabled(vehicleDataList.size() < ManageFrames.length);
        // Rows 0 to size-1 get names and are shown, and the second loop hides the rest; with 3
        // vehicles, rows 3 to 9 are hidden.
        for(i = 0; i < vehicleDataList.size(); ++i) {
            textNames[i].setText(vehicleDataList.get(i).GetName());
            ManageFrames[i].setVisibility(View.VISIBLE);
        }
        for(; i < ManageFrames.length; ++i) {
            ManageFrames[i].setVisibility(View.GONE);
        }

    }
    private void DisplayConfigVehicleDialog(int index, VehicleData vehicleData)
    {
        // A new dialog each time; the field keeps the latest one so onSave and
        // onDialogConfirmClick can dismiss it after a successful save.
        vehicle_select_dialog = new DialogConfigureVehicle();
        // Not cancelable by back press or an outside touch, so it stays open until a save path
        // dismisses it; a save that only raises the duplicate question leaves it open.
        vehicle_select_dialog.setCancelable(false);
        vehicle_select_dialog.setTargetFragment(this, 0);

        Bundle args = new Bundle();
        args.putInt(VEHICLE_INDEX, index);
        args.putString(VEHICLE_NAME, vehicleData.GetName());
        args.putString(XSVI_ID, vehicleData.GetXsviId());
        args.putString(XSVI_ADDRESS, vehicleData.GetXsviAddress());
        args.putString(VEHICLE_MAKE, vehicleData.GetVehicleMake());
        args.putString(VEHICLE_MODEL, vehicleData.GetVehicleModel());
        vehicle_select_dialog.setArguments(args);

        FragmentManager fm = mainActivity.getSupportFragmentManager();
        vehicle_select_dialog.show(fm, "Vehicle Config");

    }

    @Override
    public void onSave(int index, VehicleData vehicleData)
    {
        ArrayList<VehicleData> vehicleDataList = mainActivity.GetVehicleDataList();
        // A negative index marks a new vehicle; its name is compared with every saved one ignoring
        // case, so adding "van" to ["Truck", "Van"] matches at i = 1.
        if(index < 0)
        {
            duplicateVehicleIndex = -1;
            int i;
            for(i = 0; i < vehicleDataList.size(); ++i)
            {
                if (vehicleDataList.get(i).GetName().equalsIgnoreCase(vehicleData.GetName()))
                {
                    duplicateVehicleIndex = i;
                    duplicateVehicleData = vehicleData;
                    break;
                }
            }
            // On a match the loop broke with i at the match, so the message names the saved
            // vehicle, "Van" in the example.
            if(duplicateVehicleIndex >= 0)
            {
                String title = "Confirm Duplicate";
                String message = "Vehicle already exists.\r\nOverwrite \"" + vehicleDataList.get(i).GetName() + "\"?";
                String cancel = "No";
                String confirm = "Yes";
                DialogConfirm overwrite_confirm_dialog = DialogConfirm.newInstance(title, message, cancel, confirm);
                overwrite_confirm_dialog.setTargetFragment(this, 0);
                overwrite_confirm_dialog.show(getFragmentManager(), "confirm");
            }
            else
            {
                // With no match the vehicle is appended, the rows redrawn, the file written and
                // the dialog closed.
                vehicleDataList.add(vehicleData);
                UpdateVehicleList();
                SaveVehicleData();
                vehicle_select_dialog.dismiss();
            }
        }
        else
        {
            // Editing replaces the vehicle at its own position by remove then insert, so order is
            // kept; an index past the end changes nothing and leaves the dialog open.
            if(index < vehicleDataList.size()) {
                vehicleDataList.remove(index);
                vehicleDataList.add(index, vehicleData);
                UpdateVehicleList();
                SaveVehicleData();
                vehicle_select_dialog.dismiss();
            }
        }
    }

    @Override
    public void onDialogConfirmClick(boolean confirmed)
    {
        ArrayList<VehicleData> vehicleDataList = mainActivity.GetVehicleDataList();

        // A pending overwrite is checked first; the bounds checks require the stored index to
        // still lie inside the list.
        if(duplicateVehicleIndex >= 0 && duplicateVehicleIndex < vehicleDataList.size()) {
            if(confirmed) {
                // The new data takes the saved vehicle's position, then the configure dialog that
                // was held open is closed.
                vehicleDataList.remove(duplicateVehicleIndex);
                vehicleDataList.add(duplicateVehicleIndex, duplicateVehicleData);
                duplicateVehicleIndex = -1;
                UpdateVehicleList();
                SaveVehicleData();
                vehicle_select_dialog.dismiss();
            }
        }
        else if(deleteVehicleIndex >= 0 && deleteVehicleIndex < vehicleDataList.size()){
            if(confirmed) {
                // Removing shifts later vehicles down one place; UpdateVehicleList then hides the
                // last used row.
                vehicleDataList.remove(deleteVehicleIndex);
                deleteVehicleIndex = -1;
                UpdateVehicleList();
                SaveVehicleData();
            }
        }
    }

    /**
     * Writes the activity's current list to the config file; each change above calls it after
     * redrawing so the file matches the rows shown.
     */
    public void SaveVehicleData()
    {
        ArrayList<VehicleData> vehicleDataList = mainActivity.GetVehicleDataList();
        saveData = VehicleData.WriteConfigFile(mainActivity, vehicleDataList);
    }
}
