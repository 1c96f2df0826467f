/*
 * Lists the category names from resources and, on a tap, starts ActividadCategoria with that row's
 * numeric id and name as extras.
 */
package com.quarenia.tiaflorita;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The recipe categories; a tap opens ActividadCategoria for that category.
 */
public class FragmentCategorias extends ListFragment {
	/**
	 * This array runs parallel to idsCategorias. The same index names a category here and gives
	 * its id there, so both arrays must share length and order.
	 */
	private String[] categorias;
	private int[] idsCategorias;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		categorias = getResources().getStringArray(R.array.categorias);
		idsCategorias = getResources().getIntArray(R.array.ids_categorias);
		setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_lista, categorias));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), ActividadCategoria.class);
		intent.putExtra("idCategoria", idsCategorias[position]);
		intent.putExtra("titulo", categorias[position]);
		startActivity(intent);
	}
}
