/*
 * Displays a recipe reached from search: FragmentReceta goes into contenedor_fav with the intent's
 * extras as its arguments, and the TituloReceta extra becomes the action bar title. An
 * interstitial ad loads while the recipe is open and appears when the user goes up or back, but
 * only once loading has finished.
 */
package com.quarenia.tiaflorita;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ActividadRecetaBus extends ActionBarActivity {

	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private InterstitialAd interstitial;
	
	private String titulo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actividad_favorita);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		overridePendingTransition(R.anim.anim_right, R.anim.anim_left);
		// Extras must not be null and must carry TituloReceta; the fragment receives the same
		// bundle.
		Bundle parametros = this.getIntent().getExtras();
		titulo = parametros.getString("TituloReceta");
		getSupportActionBar().setTitle(titulo);

		// Skipped on recreation because the fragment manager brings the fragment back itself.
		if (savedInstanceState == null) {
			FragmentReceta frag = new FragmentReceta();
			frag.setArguments(parametros);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().add(R.id.contenedor_fav, frag).commit();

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
		// An ad not yet loaded is skipped, and navigation continues without it.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

}
