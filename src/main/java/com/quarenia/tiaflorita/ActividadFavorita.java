/*
 * Displays one favorite entry: the launching intent's extras give the action bar title under
 * "TituloReceta" and are passed unchanged as arguments to FragmentFavorita, which is added only on
 * first creation. The options menu comes from R.menu.actividad_favorita. An interstitial ad loads
 * in onCreate and is shown, if ready, before leaving through Up or Back.
 */
package com.quarenia.tiaflorita;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;


public class ActividadFavorita extends ActionBarActivity  {

	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private InterstitialAd interstitial;

	/**
	 * Used only for the action bar title.
	 */
	String titulo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actividad_favorita);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		overridePendingTransition(R.anim.anim_right, R.anim.anim_left);
		Bundle parametros = getIntent().getExtras();
		titulo = parametros.getString("TituloReceta");
		getSupportActionBar().setTitle(titulo);
		// Skipped on recreation, where the fragment manager restores the existing fragment.
		if (savedInstanceState == null) {
			FragmentFavorita frag = new FragmentFavorita();
			// The whole extras Bundle is forwarded, so the fragment sees every key the caller set.
			frag.setArguments(parametros);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().add(R.id.contenedor_fav, frag).commit();
		}
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(AD_UNIT_ID);
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actividad_favorita, menu);
		return super.onCreateOptionsMenu(menu);
	}

		@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) { 
	            case android.R.id.home: 
	            	ActividadFavorita.this.displayInterstitial();
	            	// Goes to the parent activity declared for this one, right after the ad is
	            	// offered.
	            	NavUtils.navigateUpFromSameTask(this);
	            	return true;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
		}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Reapplying the entry animations gives the same transition on the way out.
		overridePendingTransition(R.anim.anim_right, R.anim.anim_left);
	}

	@Override
	public void onBackPressed() {
		ActividadFavorita.this.displayInterstitial();
		super.onBackPressed();
	}

	/**
	 * Does nothing if the ad has not finished loading.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
}
