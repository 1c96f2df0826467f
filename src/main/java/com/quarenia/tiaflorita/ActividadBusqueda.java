/*
 * Hosts a search screen: on first creation it adds a FragmentResultados tagged "busqueda" to the
 * container, and the options menu installs an expanded SearchView wired to the system search
 * framework. Submitted queries come back as ACTION_SEARCH intents in onNewIntent, which normalizes
 * the text, saves the raw query as a recent suggestion and passes the normalized form to that
 * fragment. An interstitial ad starts loading in onCreate and is shown, if ready, when the search
 * view is closed or Up is pressed, just before the screen is left.
 */
package com.quarenia.tiaflorita;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;


public class ActividadBusqueda extends ActionBarActivity{

	/**
	 * Normalized form of the last query handed to the fragment.
	 */
	private String palabraBusqueda;
	/**
	 * Stays null until onCreateOptionsMenu runs; the submit listener relies on it.
	 */
	SearchView mSearchView = null;
	
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private InterstitialAd interstitial;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actividad_busqueda);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		// Only on first creation, because after recreation the fragment manager restores the
		// tagged fragment and adding again would put a second copy in the container.
		if (savedInstanceState == null) {
			FragmentResultados frag =  new FragmentResultados();
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().add(R.id.contenedorBusqueda, frag, "busqueda").commit();
		}
        // Loading starts early so the ad may be ready when the user leaves; displayInterstitial
        // skips it otherwise.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(AD_UNIT_ID);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
		
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.actividad_busqueda, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.action_searchview);
		mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Ties the view to this activity's searchable configuration, so a submitted query is sent
		// back as an ACTION_SEARCH intent.
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// Expanded at once so the text field is ready for typing.
		mSearchView.setIconified(false);
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false keeps the SearchView's default submit, which fires the search
				// intent; dropping focus first takes the cursor out of the field.
				mSearchView.clearFocus();
				return false;
			}
		});
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Closing the search view ends this screen, after offering the ad.
				ActividadBusqueda.this.displayInterstitial();
				ActividadBusqueda.this.finish();
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the default branch can yield false, through the superclass.
        boolean resultado =  true;
        switch (item.getItemId()) {
            case android.R.id.home:
            	ActividadBusqueda.this.displayInterstitial();
            	NavUtils.navigateUpFromSameTask(this);
            	break;
            default:
            	resultado = super.onOptionsItemSelected(item);
            	break;
        }
        return resultado;
	}
	private void realizarBusqueda(String consulta) {
		// Example: "arroz con piña" becomes "arroz+con+pina", since spaces turn into '+' and the
		// lowercase accented vowels and ñ are mapped to plain letters; uppercase accented letters
		// pass through unchanged.
		palabraBusqueda = consulta.replace(" ","+");
		palabraBusqueda = palabraBusqueda.replace('\u00E1', 'a');
		palabraBusqueda = palabraBusqueda.replace('\u00E9', 'e');
		palabraBusqueda = palabraBusqueda.replace('\u00ED', 'i');
		palabraBusqueda = palabraBusqueda.replace('\u00F3', 'o');
		palabraBusqueda = palabraBusqueda.replace('\u00FA', 'u');
		palabraBusqueda = palabraBusqueda.replace('\u00F1', 'n');
		// The suggestion store receives the query as typed, not the normalized text.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, ProveedorSugerencias.AUTHORITY, ProveedorSugerencias.MODE);
		suggestions.saveRecentQuery(consulta, null);
		// Found by the tag given in onCreate; if it is not attached, the query is only recorded as
		// a suggestion.
		FragmentResultados frag = (FragmentResultados) getSupportFragmentManager().findFragmentByTag("busqueda");
		if (frag != null){
			frag.realizarBusqueda(palabraBusqueda, true);
		}
	}
	@Override
	protected void onNewIntent(Intent intent) { 
		// Other intents are left to the superclass untouched.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String consulta = intent.getStringExtra(SearchManager.QUERY);
			realizarBusqueda(consulta);
		}
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPause() {
        super.onPause();
        // Applying the same animation pair here uses it for the transition away from this screen.
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    }
	
    /**
     * No retry: if loading has not finished, nothing is shown.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
	
}
