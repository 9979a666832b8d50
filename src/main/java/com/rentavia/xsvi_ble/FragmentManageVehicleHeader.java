/*
 * Supplies the manage-vehicle header by inflating its layout, with no logic or state of its own.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class FragmentManageVehicleHeader extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_manage_vehicle_header, container, false);
    }
}
