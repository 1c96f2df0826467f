/*
 * Fetches recipe posts from a remote JSON API, 14 per page, with Volley and shows them in a
 * `GridView`. `onCreate` queues the first page when the connectivity check passes. `obtenerPosts`
 * queues a request and advances `pagina` at once. Its success handler appends the posts, stores
 * the server's page count and sets `cargaDetenida`. Once that flag is set, the scroll listener may
 * queue the next page near the end of the grid. On a network error `pagina` is stepped back and
 * the same request is retried after 5 seconds. The retained instance keeps the loaded list when
 * the view is rebuilt. `onDestroy` cancels requests tagged with `TAG` and any pending retry.
 */
package com.quarenia.tiaflorita;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class FragmentInicio extends Fragment {
	private static final String TAG = "fragnicio";
	private ProgressBar barraProgreso;
	private ProgressBar barraCargarMas;
	/**
	 * Upper bound on `pagina`, checked together with the server's page count before more pages are
	 * loaded.
	 */
	static final int LIMITE=600;
	/**
	 * Next page to request, one ahead of the last queued page. It starts at 1 and becomes 2 as
	 * soon as the first request is queued.
	 */
	private int pagina;
	/**
	 * Initial value only; the first successful response replaces it with the `pages` field.
	 */
	private int paginasTotales;
	private List<RecetaGrid> recetas;
	private GridView gridView;
	private AdaptadorImagenes adaptador;
	private View rootView;
	private String url;
	/**
	 * False while a request is pending, true once a response has been handled. The scroll listener
	 * loads only when it is true, so requests do not overlap. A network error leaves it false, and
	 * the retry performs the load.
	 */
	private boolean cargaDetenida;
	/**
	 * Static, so it is shared by every instance. It is set from the `hdpics` preference on each
	 * `onCreate` and is the key read under `thumbnail_images`.
	 */
	private static String calidadImagen;
	private boolean hayInternet;
	private boolean instanciaSalvada;//Indica si la vista ya se creo antes, para reutilizar los datos cargados
	private final Handler reintento=new Handler();//Reintenta la carga unos segundos despues de un error
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recetas=new ArrayList<RecetaGrid>();
		adaptador=new AdaptadorImagenes(getActivity(),recetas);
		instanciaSalvada=false;
		cargaDetenida=false;
		pagina=1;
		paginasTotales=15;
		// Built with page 1. `obtenerPosts` does not rebuild it, so a retry reuses whatever is
		// stored here.
		url="http://recetas.example/?json=get_posts&count=14&page="+pagina+"&include=id,title,thumbnail";
		try {
			if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("hdpics", false)==false)
				calidadImagen="thumbnail";
			else
				calidadImagen="full";
		} catch (Exception e) {
			Log.e(TAG,"Error al obtener las preferencias");
			calidadImagen="thumbnail";
		}
		hayInternet=true;
		// The request starts before any view exists; its response handler uses `gridView` and the
		// progress bars assigned in `onCreateView`.
		if(ApplicationController.getInstance().verificarInternet(getActivity())){
			obtenerPosts();
		}else{
			hayInternet=false;
		}
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_inicio, container, false);		
		barraProgreso = (ProgressBar)rootView.findViewById(R.id.progressInicio);
		barraCargarMas = (ProgressBar)rootView.findViewById(R.id.progMas);
		gridView=(GridView)rootView.findViewById(R.id.gridviewInicio);

		// On the first view creation only the flag is set, and the response handler attaches the
		// adapter. Later creations of the retained instance reattach the already loaded list
		// directly.
		if(!instanciaSalvada)
			instanciaSalvada=true;
		else{
			barraProgreso.setVisibility(ProgressBar.INVISIBLE);
			gridView.setAdapter(adaptador);
			// `pagina` equal to 2 with no finished response means the first page is still loading,
			// so the main spinner is shown again.
			if(!cargaDetenida && pagina==2)
				barraProgreso.setVisibility(ProgressBar.VISIBLE);
		}
		// `hayInternet` is decided once in `onCreate` and is not rechecked here.
		if(!hayInternet){
			barraProgreso.setVisibility(ProgressBar.GONE);
			TextView noConexion=new TextView(getActivity());
			noConexion.setText("No hay conexion a internet en este momento");
			noConexion.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			((ViewGroup) rootView).addView(noConexion,params);
		}

		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Index one past the last visible cell. For example, first 10 plus 6 visible gives
				// 16; with 18 items that equals 18-2 and triggers a load.
				final int lastInScreen = firstVisibleItem + visibleItemCount;
				// The exact equality fires near the end of the grid, and `cargaDetenida` blocks
				// repeats while a page is pending. `pagina` is the next page, so with `pages`=3
				// loading stops once it reaches 4.
				if(lastInScreen == totalItemCount-2 && cargaDetenida && pagina<=paginasTotales && pagina<LIMITE){
					// The URL is rebuilt here because the field is what `obtenerPosts`, and any
					// retry of it, will request.
					url="http://recetas.example/?json=get_posts&count=14&page="+pagina+"&include=id,title,thumbnail";
					barraCargarMas.setVisibility(ProgressBar.VISIBLE);
					obtenerPosts();
				}
			}
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent intent = new Intent(getActivity().getApplicationContext(), ActividadReceta.class);
				// `position` indexes `recetas`, the list the adapter displays.
				intent.putExtra("IdReceta", recetas.get(position).id);
				intent.putExtra("TituloReceta",recetas.get(position).titulo);
				startActivity(intent);
			}
		});
	}

	//Cuando no se ha cargado la pagina a traves de un intento anterior debe ser 1 y luego se actualiza
	public void obtenerPosts(){
		// Cleared at the start of each request so the scroll listener cannot queue another one
		// until this response is handled.
		cargaDetenida=false;
		JsonObjectRequest req = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(JSONObject response) {
		        try {
		        	paginasTotales=response.getInt("pages");
		            JSONArray posts = response.getJSONArray("posts");
		            JSONObject receta;
		            JSONObject imagenes;
		            JSONObject full;
		            // An empty `posts` array appends nothing and leaves the spinners as they are,
		            // though `cargaDetenida` is still set below.
		            if(posts.length()>0){
		            	for (int i = 0; i < posts.length(); i++) {
				            receta = posts.getJSONObject(i);
				            imagenes=receta.optJSONObject("thumbnail_images");
				            // `optJSONObject` yields null for a missing key, so a post without
				            // images, or without this quality, gets a null image URL.
				            full=imagenes==null?null:imagenes.optJSONObject(calidadImagen);
				            recetas.add(new RecetaGrid(receta.getInt("id"),receta.getString("title"),full==null?null:full.getString("url")));
				        }
		            	// The first filled response attaches the adapter; later pages only hide
		            	// the load-more spinner and refresh.
		            	if(gridView.getAdapter()==null){
		            		adaptador.notifyDataSetChanged();
		    				gridView.setAdapter(adaptador);
		            	}else{
		            		barraCargarMas.setVisibility(ProgressBar.INVISIBLE);
		            		adaptador.notifyDataSetChanged();
		            	}
		            	barraProgreso.setVisibility(ProgressBar.GONE);
		            }
		        } catch (JSONException e) {
		        	Log.e(TAG,"Error al obtener los posts de Dona Rosa");
		        }
		        // Set after both success and a JSON parse failure, so scrolling can try again.
		        cargaDetenida=true;
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		    	// Steps back the increment made when this request was queued, since the retry's
		    	// own call increments it again.
		    	pagina--;//Cancela el intento de aumentar la pagina
		    	reintento.postDelayed(new Runnable() {
		    		@Override
		    		public void run() {
		    			obtenerPosts();
		    		}
		    	}, 5000);
		        VolleyLog.e("Error: ", error.getMessage());
		    }
		});
		// Tagged so `onDestroy` can cancel it.
		ApplicationController.getInstance().addToRequestQueue(req,TAG);
		// Runs right after queuing, before any response, so callbacks and the scroll listener
		// already see the advanced page.
		pagina++;
	}

	@Override
	public void onDestroy() {
		ApplicationController.getInstance().cancelPendingRequests(TAG);
		// Drops retry runnables still waiting, so no new request starts after destruction.
		reintento.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
