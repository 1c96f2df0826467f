/*
 * Shows one recipe: it puts a FragmentReceta into contenedor_fav, hands it the launching intent's
 * extras as arguments, and titles the action bar with the TituloReceta extra. An interstitial ad
 * starts loading in onCreate and is shown, if it has finished loading, when the user leaves
 * through up or back.
 */
package com.quarenia.tiaflorita;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ActividadReceta extends ActionBarActivity {
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private InterstitialAd interstitial;
	String titulo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actividad_favorita);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		overridePendingTransition(R.anim.anim_right, R.anim.anim_left);
		// The extras must be non-null and hold TituloReceta; the whole bundle goes to the
		// fragment, which sees the same keys.
		Bundle parametros = this.getIntent().getExtras();
		titulo = parametros.getString("TituloReceta");
		getSupportActionBar().setTitle(titulo);
	
		// On recreation the fragment manager restores the fragment, so adding it only here avoids
		// a second copy.
		if (savedInstanceState == null) {
			FragmentReceta frag = new FragmentReceta();
			frag.setArguments(parametros);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().add(R.id.contenedor_fav, frag).commit();

		}
		//para anuncios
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
		// If the ad is still loading, leaving goes ahead without it.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

}
