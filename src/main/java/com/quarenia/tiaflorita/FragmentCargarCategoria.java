/*
 * Shows one category's recipes as an image grid, loaded page by page as JSON through Volley into
 * one list that the adapter displays. onCreate creates that list, picks the image size from the
 * "hdpics" preference and, when online, queues page 1. The instance is retained, so the list,
 * adapter, page counter and flags survive view rebuilds, and onCreateView only reattaches them.
 * Scrolling near the end of the grid queues the next page through obtenerPosts, whose callbacks
 * add the items or roll the counter back. cargaDetenida is false from queueing until the reply or
 * error arrives, and scrolling loads nothing while it is false.
 */
package com.quarenia.tiaflorita;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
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

public class FragmentCargarCategoria extends Fragment {
	private GridView gridView;
	private ProgressBar barraProgreso;
	private ProgressBar barraCargarMas;

	private View rootView;
	private int pagina;
	private int paginasTotales;
	private int idCategoria;
	private String url;
	private List<RecetaGrid> recetas;
	private AdaptadorImagenes adaptador;
	private boolean instanciaSalvada;
	private boolean cargaDetenida;
	private String calidadImagen;
	private boolean hayInternet;

	private static final String TAG = "fragcategoria";
	private static final int LIMITE = 300;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here rather than in onCreateView, so the items already loaded outlive a rebuilt
		// view.
		recetas = new ArrayList<RecetaGrid>();
		adaptador = new AdaptadorImagenes(getActivity(), recetas);
		instanciaSalvada = false;
		cargaDetenida = false;

		pagina = 1;
		// Only lets the first scroll checks pass; each reply replaces it with the server's "pages"
		// value.
		paginasTotales = 15;
		Bundle parametros = getArguments();
		idCategoria = parametros.getInt("idCategoria");
		// Page 1 request: 14 posts per page, with only the id, title and thumbnail fields.
		url = "http://recetas.example/?json=get_category_posts&category_id="
				+ idCategoria + "&count=14&page=" + pagina
				+ "&include=id,title,thumbnail";

		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			// The chosen key selects which entry of each post's "thumbnail_images" object gives
			// the picture URL; if reading the preferences throws, "thumbnail" is used.
			if (pref.getBoolean("hdpics", false)) {
				calidadImagen = "full";
			} else {
				calidadImagen = "thumbnail";
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error al obtener las preferencias");
			calidadImagen = "thumbnail";
		}

		hayInternet = true;

		// Offline, nothing is queued, so cargaDetenida stays false and scrolling never starts a
		// load for this instance.
		if (ApplicationController.getInstance().verificarInternet(getActivity())) {
			obtenerPosts();
		} else {
			hayInternet = false;
		}

		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_cargar_categoria,
				container, false);
		gridView = (GridView) rootView.findViewById(R.id.grdCat);
		barraProgreso = (ProgressBar) rootView
				.findViewById(R.id.progressCateg);
		barraCargarMas = (ProgressBar) rootView.findViewById(R.id.progMasC);

		// On the first view only the flag is set; the first reply attaches the adapter.
		if (!instanciaSalvada) {
			instanciaSalvada = true;
		} else {
			// A rebuilt view gets the loaded list at once. pagina is 2 with a request pending only
			// while page 1 is still in flight, because the counter advances at queue time, so only
			// then does the full-screen spinner come back.
			barraProgreso.setVisibility(View.INVISIBLE);
			gridView.setAdapter(adaptador);
			if (!cargaDetenida) {
				if (pagina == 2) {
					barraProgreso.setVisibility(View.VISIBLE);
				}
			}
		}

		// The spinner is removed, since nothing will load, and a centred message is placed over
		// the layout.
		if (!hayInternet) {
			barraProgreso.setVisibility(View.GONE);
			TextView noConexion = new TextView(getActivity());
			noConexion.setText("No hay conexion a internet en este momento");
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

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						ActividadRecetaCat.class);
				// position indexes recetas directly, because the adapter was built on this same
				// list.
				intent.putExtra("IdReceta", recetas.get(position).id);
				intent.putExtra("TituloReceta", recetas.get(position).titulo);
				startActivity(intent);
			}
		});

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// carga la siguiente pagina al acercarse al final de la grilla
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// Needs exactly two items left past the last visible one: with 14 items, first
				// visible 6 and 6 visible, 12 == 14 - 2. cargaDetenida stops repeated onScroll
				// calls at that spot from queueing the same page twice.
				if ((lastInScreen == totalItemCount - 2) && (cargaDetenida)
						&& (pagina <= paginasTotales) && (pagina < LIMITE)) {
					// Uses the current pagina, which already points one past the last page queued.
					url = "http://recetas.example/?json=get_category_posts&category_id="
							+ idCategoria
							+ "&count=14&page="
							+ pagina
							+ "&include=id,title,thumbnail";
					barraCargarMas.setVisibility(View.VISIBLE);
					obtenerPosts();
				}
			}
		});

	}

	public void obtenerPosts() {
		// Marks a request as pending; the request reads url, so callers must set url before
		// calling.
		cargaDetenida = false;
		JsonObjectRequest req = new JsonObjectRequest(url, null,

		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// A missing "pages" or "posts" key throws and skips the rest of this reply,
					// but posts added before a failing item stay in the list.
					paginasTotales = response.getInt("pages");
					JSONArray posts = response.getJSONArray("posts");
					// An empty page adds nothing and leaves both spinners as they are.
					if (posts.length() > 0) {
						for (int i = 0; i < posts.length(); i++) {
							JSONObject receta = posts.getJSONObject(i);
							// A post without that image is still listed, with no picture.
							JSONObject imagenes = receta
									.optJSONObject("thumbnail_images");
							JSONObject full = imagenes == null ? null : imagenes
									.optJSONObject(calidadImagen);
							recetas.add(new RecetaGrid(
									receta.getInt("id"),
									receta.getString("title"), full == null ? null
											: full.getString("url")));
						}
						// First successful page: the adapter is attached then. Later pages only
						// notify it. The spinner goes either way, also when a rebuilt view
						// attached the adapter first.
						if (gridView.getAdapter() == null) {
							adaptador.notifyDataSetChanged();
							gridView.setAdapter(adaptador);

						} else {
							barraCargarMas.setVisibility(View.INVISIBLE);
							adaptador.notifyDataSetChanged();
						}
						barraProgreso.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					Log.e(TAG, "Error al obtener los posts de tia florita");
				}
				// Set even after a parse error, so scrolling can retry.
				cargaDetenida = true;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage());
				// The failed page is asked for again on the next scroll to the end.
				pagina--;
				cargaDetenida = true;
				// Both spinners are hidden, since the failed request may be page 1 or a later
				// page.
				barraProgreso.setVisibility(View.GONE);
				barraCargarMas.setVisibility(View.INVISIBLE);
			}
		});
		// Queued under TAG so that onDestroy can cancel whatever is still pending.
		ApplicationController.getInstance().addToRequestQueue(req, TAG);
		// Advanced as soon as the request is queued, and put back if it fails.
		pagina++;
	}

	@Override
	public void onDestroy() {
		ApplicationController.getInstance().cancelPendingRequests(TAG);
		super.onDestroy();
	}
}
