/*
 * Downloads one recipe post as JSON with Volley, using the id passed in the `IdReceta` argument.
 * It wraps the post's HTML in a page linking `style.css` and shows it in a `WebView` whose base
 * URL is the app's assets. The user can share the post's address or save the post in the local
 * `recetas` table as a favourite. Links tapped inside the page are not opened directly; their
 * address gets a JSON query appended and goes through the same `obtenerReceta`, which replaces the
 * shown recipe and its id, title and content. Network errors retry every 5 seconds. The retained
 * instance redisplays the stored HTML when its view is rebuilt.
 */
package com.quarenia.tiaflorita;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentReceta extends Fragment{
	private static final String TAG = "fragreceta";

	private boolean hayInternet;
	//Para la descarga con volley

	private boolean cargaTerminada;
	private boolean instanciaSalvada;//Indica si la vista ya se creo antes, para reutilizar los datos cargados
	/**
	 * Raw content and title from the latest successful response; `agregarFavorita` saves these
	 * fields.
	 */
	private String contenidoReceta;
	private String tituloReceta;
	private int idReceta;
	/**
	 * Text shared until a post has loaded; each success replaces it with the post's `url` plus
	 * `#appandroid`.
	 */
	private String direccionReal="http://desarrollador.example/";
	
	/**
	 * The full HTML page, kept so a rebuilt view can show it again without a new request.
	 */
	private String contenidoMostrado;
	private final Handler reintento=new Handler();//Reintenta la descarga unos segundos despues de un error
	
	//UI	
	private WebView webview;
	private ProgressBar barraProgreso;
	private ShareActionProvider mShareActionProvider;
	private View rootView;
	
	//Para la descarga
	String urlReceta;
	//Ad
	private AdRequest adrequest;
	private  AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `Bundle.getInt` returns 0 when `IdReceta` is absent.
        idReceta=getArguments().getInt("IdReceta");
        cargaTerminada=false;
        instanciaSalvada=false;
        urlReceta="http://recetas.example/?json=get_post&post_id="+idReceta+"&include=id,title,content,url";
		// Only starts a download if connected at creation; otherwise only the no-connection notice
		// appears.
		if(ApplicationController.getInstance().verificarInternet(getActivity())){
			hayInternet=true;
			obtenerReceta();
		}
		else{
			hayInternet=false;
		}
        // Without this call, `onCreateOptionsMenu` is not invoked for this fragment.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        adrequest=new AdRequest.Builder().build();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_receta, container, false);
		webview = (WebView)rootView.findViewById(R.id.webViewReceta);
		barraProgreso = (ProgressBar)rootView.findViewById(R.id.progressBarReceta);
		adView=(AdView)rootView.findViewById(R.id.adView);
		adView.loadAd(adrequest);

		// On a rebuilt view, loaded content is shown again. If the load is still pending, the
		// response handler fills the new `webview` field when it arrives.
		if(!instanciaSalvada)
			instanciaSalvada=true;
		else{
			if(cargaTerminada){
				llenarWebView(contenidoMostrado);
				barraProgreso.setVisibility(ProgressBar.INVISIBLE);
			}
		}
		if(!hayInternet){
			barraProgreso.setVisibility(ProgressBar.GONE);
			TextView noConexion=new TextView(getActivity());
			noConexion.setText("No hay conexion");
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
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs for every created view, because each `onCreateView` replaces `webview`.
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		webview.setHorizontalScrollBarEnabled(false);
		webview.setWebViewClient(new AbrirEnlace());
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.actividad_receta, menu);
	    
	    //Shareaction provider
	    MenuItem itemCompartir = menu.findItem(R.id.menu_item_share);
	    // The share intent captures `direccionReal` as it is when the menu is built.
	    // `llenarWebView` invalidates the menu so that it is rebuilt with the loaded address.
	    mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(itemCompartir);
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, direccionReal);
	    mShareActionProvider.setShareIntent(intent);
	    
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_favoritas:
	        	// Blocks saving until a post has loaded, when the id, title and content fields
	        	// have been filled.
	        	if(cargaTerminada){
					agregarFavorita();
				}else{
					Toast toast=Toast.makeText(getActivity(),"Debes esperar a que se cargue la receta", Toast.LENGTH_LONG);
					toast.show();
				}
	        return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	public class AbrirEnlace extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any tapped link becomes a JSON request. For example, link `U` becomes
			// `U?json=1&include=id,title,content,url`.
			urlReceta=url+"?json=1&include=id,title,content,url";
			barraProgreso.setVisibility(ProgressBar.VISIBLE);
			obtenerReceta();
            // Returning true stops the `WebView` from navigating to the link itself.
            return true;
		}
		@Override
		public void onReceivedError(WebView view, int codigo, String descripcion, String urlFallo) {
			Toast.makeText(getActivity(),"Oh no! "+descripcion,Toast.LENGTH_SHORT).show();
		}
	}
	
	private void obtenerReceta() {
		JsonObjectRequest req = new JsonObjectRequest(urlReceta, null,
			new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
			    	JSONObject objetoReceta = response.getJSONObject("post");
			    	// Overwritten on each load, so after following a link, favourites and sharing
			    	// refer to the new post.
			    	idReceta=objetoReceta.getInt("id");
			    	tituloReceta=objetoReceta.getString("title");
			    	contenidoReceta=objetoReceta.getString("content");
			    	direccionReal = objetoReceta.getString("url")+"#appandroid";

			    	contenidoMostrado="<!DOCTYPE html><html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" /></head><body>"+contenidoReceta+"</body></html>";
			    	cargaTerminada=true;
			    	barraProgreso.setVisibility(ProgressBar.INVISIBLE);
			    	llenarWebView(contenidoMostrado);            
				} catch (JSONException e) {
					// `cargaTerminada` is not changed here, so whether saving is allowed depends
					// on earlier loads.
					Log.e(TAG,"Error al obtener el evento de yo viajo");        
				    e.printStackTrace();
				    barraProgreso.setVisibility(ProgressBar.INVISIBLE);
				    Toast.makeText(getActivity(),"No se pudo cargar la receta",Toast.LENGTH_SHORT).show();
				}
			}
			}, new Response.ErrorListener() {
			    @Override
			    public void onErrorResponse(VolleyError error) {
			    	// Retries the same `urlReceta` after 5 seconds. Each further error schedules
			    	// another retry, with no limit, until `onDestroy` removes them.
			    	reintento.postDelayed(new Runnable() {
			    		@Override
			    		public void run() {
			    			obtenerReceta();
			    		}
			    	}, 5000);
			    	VolleyLog.e("Error: ", error.getMessage());
			    }
		});
		ApplicationController.getInstance().addToRequestQueue(req,TAG);
	}
	
	private void llenarWebView(String contenido){
		webview.loadDataWithBaseURL("file:///android_asset/", contenido, "text/html", "UTF-8", null);
		// Rebuilds the options menu, so the share intent picks up the `direccionReal` set by the
		// response.
		getActivity().supportInvalidateOptionsMenu();
	}
	
	private void agregarFavorita(){
		ManejadorBD manejadorDB = new ManejadorBD(getActivity().getApplicationContext(), "receta", null,1);
		SQLiteDatabase baseDatos = manejadorDB.getWritableDatabase();
		if(baseDatos!=null){
			// Values are bound as parameters, so quotes in the title or HTML need no escaping. `OR
			// REPLACE` overwrites a row that conflicts on a unique constraint instead of failing.
			baseDatos.execSQL("INSERT OR REPLACE INTO recetas (id, titulo, contenido) "+
					"VALUES (?,?,?)", new Object[]{idReceta, tituloReceta, contenidoReceta});
			Toast toast=Toast.makeText(getActivity(),"Agregada a favoritas", Toast.LENGTH_LONG);
			toast.show();
		}else{
			Log.e("Actividad Receta","Error guardando la receta");
		}
		baseDatos.close();
	}
	

	@Override
	public void onDestroy(){
		if(adView!=null)
			adView.destroy();
		// Cancels requests queued with this fragment's tag, including ones started by following
		// links.
		ApplicationController.getInstance().cancelPendingRequests(TAG);
		reintento.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if(adView!=null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(adView!=null)
			adView.resume();
	}
}
