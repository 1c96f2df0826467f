/*
 * Shows the recipes saved in the local `recetas` SQLite table as a list, with a banner ad above or
 * beside it. Each `onResume` clears the in-memory list and refills it through `obtenerFavoritas`,
 * which also adds a centered notice when no rows come back. The adapter is built over that same
 * `recetas` list, so each change to the list is followed by `notifyDataSetChanged` to refresh the
 * screen. Tapping a row opens `ActividadFavorita` with the row's id and title. The delete item of
 * the long-press context menu removes the row from the list first and then from the table.
 */
package com.quarenia.tiaflorita;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class FragmentFavoritas extends ListFragment {
	private static final String TAG = "favoritas";

	/**
	 * Holds a reference to `recetas` itself rather than a copy of it, so additions, removals and
	 * clears of `recetas` only appear on screen after `notifyDataSetChanged`.
	 */
	private AdapterLista adaptadorFavoritas;

	private View rootView;
	private TextView avisoSinFavoritas;//Aviso de que no hay favoritas, quitado en cada lectura
	private List<ItemLista> recetas;
	/**
	 * Used only inside `obtenerFavoritas` and closed there once all rows have been read.
	 */
	private Cursor resultBD;
	
	//Para los anuncios
	private AdRequest adrequest;
	private AdView adView;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recetas = new ArrayList<ItemLista>();
        adaptadorFavoritas=new AdapterLista(getActivity(),R.layout.item_lista,recetas);
        // With the instance retained, a configuration change keeps `recetas`, the adapter and
        // `adrequest`, and `onCreate` does not run again. `onCreateView` still runs again and
        // replaces `rootView` and `adView`.
        setRetainInstance(true);
				adrequest=new AdRequest.Builder().build();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_favoritas, container, false);
		
		adView=(AdView)rootView.findViewById(R.id.adView);
		adView.loadAd(adrequest);

	    return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		setListAdapter(adaptadorFavoritas);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intentFavorita = new Intent(getActivity(),ActividadFavorita.class);
		// `position` indexes straight into `recetas`, the list the adapter was built over, so the
		// row tapped and the recipe opened share the same index.
		intentFavorita.putExtra("idReceta",recetas.get(position).id);
		intentFavorita.putExtra("TituloReceta",recetas.get(position).titulo);
		startActivity(intentFavorita);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		  MenuInflater inflater = getActivity().getMenuInflater();
		  inflater.inflate(R.menu.fragment_fav_context, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// `info.position` is the long-pressed row of the list view registered for context menus in
		// `onResume`.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		if(item.getItemId()==R.id.cnt_delete){
			try {
				// The id is read before the removal, because afterwards the same position refers
				// to the next recipe or is out of range.
				int idBorrada=recetas.get(info.position).id;
				recetas.remove(recetas.get(info.position));
				adaptadorFavoritas.notifyDataSetChanged();
				
				// Same database name and version as `FragmentReceta.agregarFavorita`, which
				// inserts the rows that are deleted here.
				ManejadorBD manejadorDB = new ManejadorBD(getActivity().getApplicationContext(), "receta", null,1);
				SQLiteDatabase baseDatos = manejadorDB.getWritableDatabase();
				if(baseDatos!=null){
					// `idBorrada` is an `int`, so the statement holds only digits, e.g. id 42
					// gives `DELETE FROM recetas WHERE ID=42`.
					baseDatos.execSQL("DELETE FROM recetas WHERE ID="+idBorrada);
					baseDatos.close();
				}
			} catch (Exception e) {
				Log.e(TAG,"no se ha podido eliminar la receta");
			}
			// Sits outside the try, so it appears whether or not the deletion threw.
			Toast.makeText(getActivity(),"Eliminada una receta",Toast.LENGTH_SHORT).show();
		}else{
			Log.e(TAG,"No se ha podido obtener el menu contextual");
		}
		
		// Returns true for every item, so the selection is not passed on to other handlers.
		return true;
	}
	
	public void onResume(){
		super.onResume();
		registerForContextMenu(getListView());
		// Cleared before each reload, so coming back to the fragment does not append the rows a
		// second time.
		recetas.clear();
		obtenerFavoritas();
		if(adView!=null)
			adView.resume();
	}
	
	public void obtenerFavoritas(){
		try {
			ManejadorBD manejadorDB = new ManejadorBD(getActivity(), "receta", null,1);
			SQLiteDatabase baseDatos = manejadorDB.getReadableDatabase();
			resultBD=baseDatos.rawQuery( "SELECT id, titulo FROM recetas",null);
			// `moveToFirst` is false for an empty table, so the loop is skipped, the list stays
			// empty and the notice below is added.
			if (resultBD.moveToFirst()) {
				do {
					recetas.add(new ItemLista(resultBD.getInt(0),resultBD.getString(1)));
				} while(resultBD.moveToNext());
			}
			resultBD.close();
			baseDatos.close();
			SQLiteDatabase.releaseMemory();

			((ViewGroup) rootView).removeView(avisoSinFavoritas);
			if(recetas.size()==0){
				avisoSinFavoritas=new TextView(getActivity());
				avisoSinFavoritas.setText("No tienes recetas entre tus favoritas.Puedes agregar favoritas en el icono superior derecho de cada receta.");
				avisoSinFavoritas.setGravity(Gravity.CENTER);
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				((ViewGroup) rootView).addView(avisoSinFavoritas,params);
			}
		} catch (Exception e) {
			Log.e(TAG,"Error al obtener las favoritas de la base de datos");
		}
		// Runs after the try as well, so the adapter reflects the cleared list even when the read
		// failed.
		adaptadorFavoritas.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		if(adView!=null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if(adView!=null)
			adView.pause();
		super.onPause();
	}
	
	
}
