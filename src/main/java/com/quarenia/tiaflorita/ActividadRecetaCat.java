/*
 * Displays a recipe reached from a category, using the actividad_receta layout: FragmentReceta is
 * added to contenedorReceta with the intent's extras as arguments, and TituloReceta titles the
 * action bar. An interstitial ad is requested in onCreate and shown on up or back navigation when
 * it has finished loading.
 */
package com.quarenia.tiaflorita;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ActividadRecetaCat extends ActionBarActivity {
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private InterstitialAd interstitial;
	String titulo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actividad_receta);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        overridePendingTransition( R.anim.anim_right, R.anim.anim_left);
		// Extras must exist and include TituloReceta; the fragment gets the whole bundle.
		Bundle parametros = this.getIntent().getExtras();
		titulo = parametros.getString("TituloReceta");
		getSupportActionBar().setTitle(titulo);
	
		// Added only on first creation; on recreation the fragment manager restores it, so no
		// duplicate appears.
		if (savedInstanceState == null) {
			FragmentReceta frag = new FragmentReceta();
			frag.setArguments(parametros);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().add(R.id.contenedorReceta, frag).commit();

		}
		
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(AD_UNIT_ID);
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean seleccionado = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			displayInterstitial();
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			seleccionado = super.onOptionsItemSelected(item);
			break;
		}
		return seleccionado;
	}
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.anim_right, R.anim.anim_left);
	}
	@Override
	public void onBackPressed() {
		displayInterstitial();
		super.onBackPressed();
	}
	
	public void displayInterstitial() {
		// When the ad has not finished loading, leaving simply proceeds.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

}
