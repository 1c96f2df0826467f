/*
 * Shows the contents of one category chosen by the caller: idCategoria and titulo are read from
 * the launching intent, the title goes to the action bar, and on first creation either
 * FragmentCargarCategoria or FragmentCategoriaLista is added to the container depending on the
 * "modo_lista" default preference. Both fragments receive only the category id in a new Bundle. An
 * interstitial ad loads during onCreate and is shown, if ready, before leaving through Up or Back.
 */
package com.quarenia.tiaflorita;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;


public class ActividadCategoria extends ActionBarActivity{
	
	/**
	 * Defaults hold only until onCreate reads the intent extras.
	 */
	private int idCategoria = 0;
	private String titulo = "";
	/**
	 * false selects FragmentCargarCategoria, true FragmentCategoriaLista.
	 */
	private boolean modoPresentacion;
	
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private InterstitialAd interstitial;
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actividad_categoria);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		overridePendingTransition(R.anim.anim_right,R.anim.anim_left);
		Bundle parametrosRecibidos = getIntent().getExtras();
		idCategoria = parametrosRecibidos.getInt("idCategoria");
		titulo = parametrosRecibidos.getString("titulo");
		getSupportActionBar().setTitle(titulo);
		// Only the id is forwarded; the title stays with the activity.
		Bundle bundle = new Bundle();
		bundle.putInt("idCategoria", idCategoria);
		// On recreation the restored fragment is kept, so the preference is not reread and a
		// change to it shows only on a fresh launch.
		if (savedInstanceState == null) {
			
			try{
				SharedPreferences miPreferencia = PreferenceManager.getDefaultSharedPreferences(this);
				// A missing key reads as false, and the catch also falls back to false, e.g. when
				// the stored value is not a boolean.
				if(!miPreferencia.getBoolean("modo_lista", false)){modoPresentacion = false;}else{modoPresentacion = true;}
			}catch (Exception e){
				Log.e("actividad_categoria","error al obtener la preferencia de categorias"); 
				modoPresentacion = false;
			}
			if(modoPresentacion == false){
				FragmentCargarCategoria cargarCategoria =  new FragmentCargarCategoria();
				cargarCategoria.setArguments(bundle);
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction().add(R.id.categoriaContainer, cargarCategoria).commit();
			}else if(modoPresentacion == true){
				FragmentCategoriaLista cargarLista =  new FragmentCategoriaLista();
				cargarLista.setArguments(bundle);
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction().add(R.id.categoriaContainer, cargarLista).commit();	
			}
		}
        // Runs on every creation, recreation included.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(AD_UNIT_ID);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) { 
            case android.R.id.home: 
            	// The ad is offered before navigating up; if it is not loaded, navigation goes
            	// ahead without it.
            	ActividadCategoria.this.displayInterstitial();
            	NavUtils.navigateUpFromSameTask(this);
            	return true;
            default:
            	return super.onOptionsItemSelected(item);
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Reusing the entry animations here applies them to the transition out of this screen.
		overridePendingTransition(R.anim.anim_right, R.anim.anim_left);
	}
	@Override
    public void onBackPressed() {
		// Back offers the ad too, before the default handling finishes the activity.
		ActividadCategoria.this.displayInterstitial();
        super.onBackPressed();
    }
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
	
}
