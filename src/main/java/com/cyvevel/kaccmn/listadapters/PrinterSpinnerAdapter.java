package com.cyvevel.kaccmn.listadapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Printer type picker; items stay in the order of the given names, so a position maps back to
 * the same index of that array.
 */
public class PrinterSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * textViewResourceId names the TextView inside resource that shows each name.
     */
    public PrinterSpinnerAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
