/*
 * Renders each Item as a two-line list row and highlights the row whose IP equals the IP selected
 * when the adapter was built.
 */
package com.garvetec.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class ItemAdapter extends ArrayAdapter<Item> {

    private ArrayList<Item> objects;
    /**
     * Read once in the constructor from ListActivity.staticSelectedIP; ListActivity.updateList
     * builds a new adapter on each change, so rows follow the current value.
     */
    String clSelectedIP = "0.0.0.0";

    public ItemAdapter(Context context, int textViewResourceId, ArrayList<Item> objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
        clSelectedIP = ListActivity.staticSelectedIP;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Reuses a recycled row view when one is passed, inflating list_item only when there is
        // none.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item, null);
        }
        Item i = objects.get(position);
        if (i != null) {
            TextView tt = (TextView) v.findViewById(R.id.recinfo1);
            TextView bt = (TextView) v.findViewById(R.id.recinfo2);
            if (tt != null) {
                tt.setText(i.getInfo1());
            }
            if (bt != null) {
                bt.setText(i.getInfo2());
            }
            // A recycled row may still carry the highlight colour.
            if (tt != null && bt != null) {
                tt.setTextColor(bt.getTextColors());
            }
            if (clSelectedIP.length() > 0) {
                if (tt != null && i.getIP(i.getInfo2()).equals(clSelectedIP)) {
                    tt.setText(i.getInfo1()+" - "+ListActivity.current.getString(R.string.active));
                    tt.setTextColor(0xFF76A0BF);    // light blue
                }
            }
        }
        return v;
    }
}
