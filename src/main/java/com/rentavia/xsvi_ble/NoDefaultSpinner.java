package com.rentavia.xsvi_ble;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

//****************************************************************************************************
// This class modifies the spinner class so that onItemSelected is also called when the current position is selected again
public class NoDefaultSpinner extends AppCompatSpinner
{

    /**
     * The caller's listener. The base spinner only ever holds the internal wrapper set up in
     * initInternalListener().
     */
    private AdapterView.OnItemSelectedListener listener;

    private AdapterView<?> lastParent;
    private View lastView;
    private long lastId;

    public NoDefaultSpinner (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        initInternalListener ();
    }

    public NoDefaultSpinner (Context context, AttributeSet attrs) {
        super (context, attrs);
        initInternalListener ();
    }

    private void initInternalListener () {
        // Wraps the selection callbacks so the last selection can be cached and replayed.
        super.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener () {
            @Override
            public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
                // cache the values so they can be passed on when setSelection() is called with the same position
                lastParent = parent;
                lastView = view;
                lastId = id;

                if (null != listener) {
                    listener.onItemSelected (parent, view, position, id);
                }
            }
            @Override
            public void onNothingSelected (AdapterView<?> parent) {
                if (null != listener) {
                    listener.onNothingSelected (parent);
                }
            }
        });
    }

    @Override
    public void setSelection (int position) {
        // Replays only once a selection has been reported; before that the spinner reports it.
        if (position == getSelectedItemPosition () && listener != null && lastParent != null) {
            listener.onItemSelected (lastParent, lastView, position, lastId);
            return;
        }
        super.setSelection (position);
    }

    @Override
    public void setOnItemSelectedListener (AdapterView.OnItemSelectedListener l) {
        listener = l;
    }
}
