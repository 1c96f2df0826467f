package com.quarenia.tiaflorita;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per ItemLista, showing its titulo; the row layout is a TextView.
 */
public class AdapterLista extends ArrayAdapter<ItemLista> {

	public AdapterLista(Context context, int layout, List<ItemLista> items) {
		super(context, layout, items);
	}

	@Override
	public View getView(int posicion, View v, ViewGroup parent) {
		TextView fila = (TextView) super.getView(posicion, v, parent);
		fila.setText(getItem(posicion).titulo);
		return fila;
	}
}
