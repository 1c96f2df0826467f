/*
 * Binds each NavDrawerItem's icon resource and title into a drawer_list_item row, reusing a
 * recycled row when the list offers one.
 */
package com.quarenia.tiaflorita;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each NavDrawerItem as a drawer row with its icon and title.
 */
public class NavDrawerListAdapter extends ArrayAdapter<NavDrawerItem> {

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> items) {
		super(context, R.layout.drawer_list_item, items);
	}

	@Override
	public View getView(int posicion, View v, ViewGroup parent) {
		// A recycled row already has the layout, so inflation happens only for new rows. The false
		// argument keeps the inflater from adding the row to parent, which the list does itself.
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
		}
		NavDrawerItem item = getItem(posicion);
		((ImageView) v.findViewById(R.id.icon)).setImageResource(item.icono);
		((TextView) v.findViewById(R.id.title)).setText(item.titulo);
		return v;
	}
}
