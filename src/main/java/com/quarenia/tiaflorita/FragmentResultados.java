/*
 * Shows recipe search results as a paged list loaded from a JSON web service through the Volley
 * queue held by ApplicationController. realizarBusqueda stores the term and builds the URL for the
 * current page. obtenerResultados queues the request and advances pagina. Each response appends
 * posts to recetas, the list the adapter wraps; on the first page it attaches the adapter, plus a
 * "load more" footer when the page came back full. The footer's click fetches the next page only
 * while cargaDetenida shows no request is pending. The instance is retained across activity
 * re-creation, and tapping a row opens the recipe screen with its id and title.
 */
package com.quarenia.tiaflorita;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentResultados extends ListFragment {

	private View rootView;
	private static final String TAG = "resultados";
	private List<ItemLista> recetas;
	private String url;
	/**
	 * Next page to request: starts at 1, is raised each time a request is queued and lowered again
	 * when one fails.
	 */
	private int pagina;
	/**
	 * Page count from the server's "pages" field; 15 is used only until the first response
	 * arrives.
	 */
	private int paginasTotales;
	private boolean hayConexion;
	String palabraBusqueda;
	private View btnCargarMas;
	private boolean hayFooter;
	/**
	 * True when no request is in flight; the footer click is ignored while it is false.
	 */
	private boolean cargaDetenida;
	/**
	 * Posts in the last response; 20, the page size asked for, means more pages may exist.
	 */
	private int conteoUltimoResultado;
	private AdapterLista adaptadorBusqueda;	
	private ProgressBar barraProgreso;
	private ProgressBar barraCargarMas;
	private TextView txtNoResultados;
	
	private boolean instanciaSalvada;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		recetas = new ArrayList<ItemLista>();
		// The adapter shares the recetas list, so adding to recetas and calling
		// notifyDataSetChanged updates the rows.
		adaptadorBusqueda = new AdapterLista(getActivity(), R.layout.item_lista, recetas);
		instanciaSalvada = false;
		hayFooter = false;
		pagina = 1;
		paginasTotales = 15;
		cargaDetenida = false;
		palabraBusqueda = "";
		conteoUltimoResultado = 0;
		url = "";
		hayConexion = true;
		
		// Connectivity is checked only once; if it is false here, realizarBusqueda does nothing
		// for the life of this retained instance.
		if(!ApplicationController.getInstance().verificarInternet(getActivity())){
			hayConexion = false;
		}
		
		// Fields and the loaded list survive re-creation because onCreate does not run again,
		// while onCreateView does and re-finds the views.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_resultados, container, false);
		
		barraProgreso = (ProgressBar) rootView.findViewById(R.id.progressResultado);
		
		// The footer is inflated on each view creation but not attached here; it is attached later
		// or in onActivityCreated.
		btnCargarMas = View.inflate(getActivity(), R.layout.list_footer, null);
		barraCargarMas = (ProgressBar) btnCargarMas.findViewById(R.id.pgbCargarMas);
		txtNoResultados = (TextView) rootView.findViewById(R.id.txt_no_resultados);
		
		
		
		// The message is added with RelativeLayout params, so the layout's root must be a
		// RelativeLayout.
		if(!hayConexion){
			barraProgreso.setVisibility(View.GONE);
			TextView noConexion = new TextView(getActivity());
			noConexion.setText("No hay internet en este momento.");
			noConexion.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			((ViewGroup) rootView).addView(noConexion, params);
		}
		
		if(!instanciaSalvada){
			instanciaSalvada = true;
		}
		
		
		
		return rootView;
		
	}
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		btnCargarMas.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cargaDetenida){
					// Example: if the server reports 3 pages, pagina is 4 after pages 1 to 3 load,
					// so further clicks do nothing; 20 is a hard cap whatever the server reports.
					if(pagina <= paginasTotales && pagina <= 20){
						barraCargarMas.setVisibility(View.VISIBLE);
						realizarBusqueda(palabraBusqueda, false);
					}
				}
				
			}
		});
		
		// A new list view is created after re-creation, so the footer from an earlier full page
		// must be added again.
		if(hayFooter){
			getListView().addFooterView(btnCargarMas);
		}
		
		
	}
	
	public void realizarBusqueda(String term, boolean esNuevaBusqueda){
		if(hayConexion){
			palabraBusqueda = term;
			
			// A new search empties the list, resets pagina to 1, and detaches the adapter; the
			// null adapter tells the response handler that this is a first page.
			if(esNuevaBusqueda){
				barraProgreso.setVisibility(View.VISIBLE);
				
				btnCargarMas.setVisibility(View.INVISIBLE);
				txtNoResultados.setVisibility(View.INVISIBLE);
				
				recetas.clear();
				pagina = 1;
				adaptadorBusqueda.notifyDataSetChanged();
				if(hayFooter){
					getListView().removeFooterView(btnCargarMas);
				}				
				
				setListAdapter(null);
			}
			// Uri.encode percent-encodes the term, so spaces and accents do not break the query
			// string.
			url = "http://recetas.example/?json=get_search_results&count=20&page=" + pagina
					+ "&include=id,title,date&search=" + Uri.encode(palabraBusqueda);
			obtenerResultados();
		}
		
	}
	
	
	private void obtenerResultados(){
		// Cleared before sending and set back by the response, or by a network error so the footer
		// can ask for that page again.
		cargaDetenida = false;
		JsonObjectRequest req = new JsonObjectRequest(url, null, 
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// A missing key throws JSONException and ends parsing there; rows
							// already added in the loop stay in the list.
							paginasTotales = response.getInt("pages");
							conteoUltimoResultado = response.getInt("count");
							JSONArray posts = response.getJSONArray("posts");
							
							if(posts.length() > 0){
								for(int i = 0; i < posts.length(); i++){
									JSONObject receta = posts.getJSONObject(i);
									recetas.add(new ItemLista(receta.getInt("id"), receta.getString("title")));
								}
								
								// A null adapter means this is the first page of the current
								// search.
								if(getListAdapter() == null){
									// Establecer el adaptador
									barraProgreso.setVisibility(View.INVISIBLE);
									adaptadorBusqueda.notifyDataSetChanged();
									
									// Example: 13 posts gives no footer, while exactly 20 adds it
									// because another page may follow.
									if(conteoUltimoResultado == 20){
										getListView().addFooterView(btnCargarMas);
										btnCargarMas.setVisibility(View.VISIBLE);
										hayFooter=true;
									}else{
										hayFooter = false;
									}
									
									setListAdapter(adaptadorBusqueda);
									
								}else{
									barraCargarMas.setVisibility(View.INVISIBLE);
									
									adaptadorBusqueda.notifyDataSetChanged();
								}
								
								
							}else if(posts.length() == 0 && pagina > 1){
								noHayResultados();
							}
							
							
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(TAG, "Error al obtener los posts de tia florita");
						}
						// Set even after a parse error; pagina is not lowered in that case, so the
						// next click asks for the following page.
						cargaDetenida = true;
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("Error: ", error.getMessage());
						// Undoes the increment made when the request was queued, so a retry asks
						// for the same page.
						pagina--;
						cargaDetenida = true;
						barraProgreso.setVisibility(View.INVISIBLE);
						barraCargarMas.setVisibility(View.INVISIBLE);
					}
				});
		
		ApplicationController.getInstance().addToRequestQueue(req, TAG);
		
		// Incremented as soon as the request is queued, not when it succeeds; a failed request
		// puts it back.
		pagina++;
	}
	
	
	
	
	/**
	 * Hides the footer and spinner and shows the empty-results text.
	 */
	public void noHayResultados(){
		btnCargarMas.setVisibility(View.INVISIBLE);
		txtNoResultados.setVisibility(View.VISIBLE);
		barraProgreso.setVisibility(View.INVISIBLE);
	}
	
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(getActivity().getApplicationContext(), ActividadRecetaBus.class);
		intent.putExtra("IdReceta", recetas.get(position).id);
		intent.putExtra("TituloReceta", recetas.get(position).titulo);
		startActivity(intent);
	}
	
	@Override
	public void onDestroy() {
		// Cancels requests by the tag used when queuing, so callbacks do not touch a destroyed
		// fragment.
		ApplicationController.getInstance().cancelPendingRequests(TAG);
		super.onDestroy();
	}

}
