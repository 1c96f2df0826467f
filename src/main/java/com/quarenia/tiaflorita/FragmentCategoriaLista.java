/*
 * Lists one category's recipe titles, 20 per page, loaded as JSON through Volley into a list that
 * the adapter shows. onCreate queues page 1 when online and retains the instance, so the items,
 * page counter and flags survive view rebuilds. Further pages come only from a "load more" footer
 * button. The first reply adds it when it holds a full page of 20, and setBotonClickListener adds
 * it again on a rebuilt view. Clicks go through obtenerPosts, which sets cargaDetenida false until
 * a reply with posts or an error sets it back, so clicks while a request is pending do nothing.
 */
package com.quarenia.tiaflorita;

import android.content.Intent;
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
import android.widget.RelativeLayout.LayoutParams;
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

public class FragmentCategoriaLista extends ListFragment {
	private View rootView;
	private int pagina;
	private int paginasTotales;
	private int conteoUltimoResultado;
	private View btnCargarMas;
	private ProgressBar barraCargarMas;
	private ProgressBar barraProgreso;
	private Bundle parametros;

	private int idCategoria;

	private List<ItemLista> recetas;
	private AdapterLista adapter;

	private String url;
	private static final String TAG = "frag_horarios_canton";

	private boolean instanciaSalvada;
	private boolean hayFooter;
	private boolean cargaDetenida;
	private boolean hayConexion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		recetas = new ArrayList<ItemLista>();
		adapter = new AdapterLista(getActivity(), R.layout.item_lista, recetas);
		instanciaSalvada = false;
		hayFooter = false;

		pagina = 1;
		paginasTotales = 15;
		cargaDetenida = false;
		parametros = getArguments();
		idCategoria = parametros.getInt("idCategoria");

		// Page 1 request: 20 posts per page, with only the id and title fields.
		url = "http://recetas.example/?json=get_category_posts&category_id="
				+ idCategoria + "&count=20&page=" + pagina + "&include=id,title";

		hayConexion = true;

		// Offline, nothing is queued and no footer is ever added, so this instance loads nothing.
		if (ApplicationController.getInstance().verificarInternet(getActivity())) {
			obtenerPosts();
		} else {
			hayConexion = false;
		}

		setRetainInstance(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_categoria_lista,
				container, false);

		barraProgreso = (ProgressBar) rootView.findViewById(R.id.pgbCat);
		// Inflated anew for every view, so the footer and its spinner belong to the current view,
		// and onViewCreated attaches the click listener to this copy.
		btnCargarMas = View.inflate(getActivity(), R.layout.list_footer, null);
		barraCargarMas = (ProgressBar) btnCargarMas
				.findViewById(R.id.pgbCargarMas);

		if (!instanciaSalvada) {
			instanciaSalvada = true;
		} else {
			// A rebuilt view hides the first-load spinner, even while page 1 is still pending.
			barraProgreso.setVisibility(View.GONE);
		}

		if (!hayConexion) {
			barraProgreso.setVisibility(View.GONE);
			TextView noConexion = new TextView(getActivity());
			noConexion.setText("No hay internet en este momento.");
			noConexion.setGravity(Gravity.CENTER);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			((ViewGroup) rootView).addView(noConexion, params);
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBotonClickListener();
	}

	public void setBotonClickListener() {
		btnCargarMas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Needs no pending request and pagina within both the server's page count and 20.
				// For example, with "pages" at 3, once page 3 is queued pagina is 4 and clicks do
				// nothing.
				if ((cargaDetenida) && (pagina <= paginasTotales)
						&& (pagina <= 20)) {
					barraCargarMas.setVisibility(View.VISIBLE);
					url = "http://recetas.example/?json=get_category_posts&category_id="
							+ idCategoria
							+ "&count=20&page="
							+ pagina
							+ "&include=id,title";
					obtenerPosts();
				}
			}
		});
		// Matters only on a rebuilt view: hayFooter comes from the first reply, and a last page of
		// 20 with pages left means more can load. The footer goes on before the adapter, and the
		// adapter is set on the new ListView so that it shows the items kept from before.
		if ((hayFooter) && (conteoUltimoResultado == 20)
				&& (pagina <= paginasTotales)) {
			getListView().addFooterView(btnCargarMas);
			getListView().setAdapter(adapter);
		}
	}

	public void obtenerPosts() {
		cargaDetenida = false;
		JsonObjectRequest req = new JsonObjectRequest(url, null,

		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					paginasTotales = response.getInt("pages");
					// Compared with the page size of 20 requested in the URL to tell whether the
					// page came back full.
					conteoUltimoResultado = response.getInt("count");
					JSONArray posts = response.getJSONArray("posts");
					if (posts.length() > 0) {
						for (int i = 0; i < posts.length(); i++) {
							JSONObject receta = posts.getJSONObject(i);
							recetas.add(new ItemLista(receta.getInt("id"),
									receta.getString("title")));
						}

						// No list adapter yet means this is the first page with posts. The footer
						// is added only here, only for a full page, and before setListAdapter.
						if (getListAdapter() == null) {
							adapter.notifyDataSetChanged();
							if (conteoUltimoResultado == 20) {
								getListView().addFooterView(btnCargarMas);
								hayFooter = true;
							}
							setListAdapter(adapter);
							barraProgreso.setVisibility(View.GONE);
						} else {
							// Later pages hide the footer's spinner and refresh the list; the
							// footer itself stays, even after a short last page.
							barraCargarMas.setVisibility(View.INVISIBLE);
							adapter.notifyDataSetChanged();
						}
						// Only reset when posts arrived (or on a network error, below). An empty page
						// or a parse error leaves loading stopped for good.
						cargaDetenida = true;
					}
				} catch (JSONException e) {
					Log.e(TAG, "Error al obtener los posts de yo viajo");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage());
				// The button asks for the failed page again.
				pagina--;
				cargaDetenida = true;
				barraProgreso.setVisibility(View.GONE);
				barraCargarMas.setVisibility(View.INVISIBLE);
			}
		});
		// Tagged so that onDestroy can cancel it while it is still pending.
		ApplicationController.getInstance().addToRequestQueue(req, TAG);
		// Incremented at queue time, before any response, and put back if it fails.
		pagina++;
	}

	@Override
	public void onDestroy() {
		ApplicationController.getInstance().cancelPendingRequests(TAG);
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), ActividadRecetaCat.class);
		// position indexes recetas, the list the adapter was built on; the footer sits after every
		// item.
		intent.putExtra("IdReceta", recetas.get(position).id);
		intent.putExtra("TituloReceta", recetas.get(position).titulo);
		startActivity(intent);
		super.onListItemClick(l, v, position, id);
	}
}
