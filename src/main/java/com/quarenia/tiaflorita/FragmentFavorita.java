/*
 * Shows one saved recipe as HTML in a WebView, read by id from the local "recetas" SQLite table,
 * next to an ad banner whose pause, resume and destroy follow the fragment's lifecycle. The
 * instance is retained. The first view queries the database, and rebuilt views reuse the stored
 * content without another query. An options-menu item toggles the recipe between deleted and saved
 * again. recetaExiste picks the branch, and the title and content held in memory are what get
 * written back.
 */
package com.quarenia.tiaflorita;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FragmentFavorita extends Fragment {
	private WebView webview;
	private View rootView;
	private int idReceta;
	private String contenidoMostrado;
	private Cursor resultBD;
	private AdView adView;
	private AdRequest adrequest;
	private String contenidoReceta;
	private String tituloReceta;
	private boolean recetaExiste;
	private MenuItem menuItem;
	private boolean instanciaSalvada;

	private static final String TAG = "favorita";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instanciaSalvada = false;
		Bundle bundle = getArguments();
		idReceta = bundle.getInt("idReceta");
		tituloReceta = bundle.getString("TituloReceta");
		contenidoMostrado = "";
		contenidoReceta = "";
		// Starts true, so the first tap on the menu item deletes the row.
		recetaExiste = true;
		menuItem = null;
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// Built once and reused to load each rebuilt view's banner.
		adrequest = new AdRequest.Builder().build();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.fragment_favorita, container, false);
		webview = (WebView) rootView.findViewById(R.id.webViewFav);
		adView = (AdView) rootView.findViewById(R.id.adView);
		adView.loadAd(adrequest);

		// The first view reads the database; a rebuilt view shows the contenidoReceta already
		// loaded.
		if (!instanciaSalvada) {
			instanciaSalvada = true;
			obtenerFavorita();
		} else {
			llenarWebView();
		}

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_fav, menu);
		// Kept so that the delete and add branches can swap its icon.
		menuItem = menu.findItem(R.id.action_delete_fav);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.action_delete_fav:
			// Deleting keeps tituloReceta and contenidoReceta in memory, and that is what lets the
			// other branch write the same recipe back.
			if (recetaExiste) {
				try {
					ManejadorBD manejadorDB = new ManejadorBD(getActivity()
							.getApplicationContext(), "receta", null, 1);
					SQLiteDatabase baseDatos = manejadorDB
							.getWritableDatabase();
					if (baseDatos != null) {
						// idReceta is an int, so the concatenated statement can hold only a
						// number.
						String deleteQuery = "DELETE FROM recetas WHERE ID="
								+ idReceta;
						baseDatos.execSQL(deleteQuery);
						baseDatos.close();
					}
					recetaExiste = false;
					Toast toast = Toast.makeText(getActivity(),
							"Eliminada de favoritas", Toast.LENGTH_LONG);
					toast.show();
					menuItem.setIcon(R.drawable.ic_add_to_fav);
				} catch (Exception ex) {
					recetaExiste = false;
					Log.e(TAG, "no se ha podido eliminar la receta");
				}
			} else {
				try {
					ManejadorBD manejadorDB = new ManejadorBD(getActivity()
							.getApplicationContext(), "receta", null, 1);
					SQLiteDatabase baseDatos = manejadorDB
							.getWritableDatabase();
					if (baseDatos != null) {
						// With OR REPLACE, a row that conflicts with the new one is replaced
						// rather than failing the insert; the values are bound, not concatenated.
						String insertQuery = "INSERT OR REPLACE INTO recetas (id, titulo, contenido) VALUES (?,?,?)";
						baseDatos.execSQL(insertQuery, new Object[] { idReceta,
								tituloReceta, contenidoReceta });

						Toast toast = Toast.makeText(getActivity(),
								"Agregada a favoritas", Toast.LENGTH_LONG);
						toast.show();
						recetaExiste = true;
						menuItem.setIcon(R.drawable.ic_remove_fav);

					} else {
						Log.e("Actividad Receta", "Error guardando la receta");
					}
					baseDatos.close();
				} catch (Exception ex) {
					Log.e(TAG, "Error al volver a agregar la receta");
				}
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void obtenerFavorita() {
		try {
			ManejadorBD manejadorDB = new ManejadorBD(getActivity(), "receta",
					null, 1);
			SQLiteDatabase baseDatos = manejadorDB.getReadableDatabase();
			// Only id and contenido are selected, so column 1 is the content. With no matching
			// row, contenidoReceta stays empty and the page shows an empty body.
			resultBD = baseDatos.rawQuery(
					"SELECT id, contenido FROM recetas WHERE id=" + idReceta,
					null);

			if (resultBD.moveToFirst()) {
				contenidoReceta = resultBD.getString(1);
			}
			resultBD.close();
			baseDatos.close();
			llenarWebView();
		} catch (Exception ex) {
			// When reading fails, llenarWebView is not reached and the WebView stays blank.
			ex.printStackTrace();
			Log.e(TAG, "Error al obtener la favorita de la base de datos");
		}
	}

	private void llenarWebView() {
		WebSettings settings = webview.getSettings();
		webview.setHorizontalScrollBarEnabled(false);
		settings.setBuiltInZoomControls(true);

		webview.setWebViewClient(new AbrirEnlace());
		settings.setDefaultTextEncodingName("utf-8");
		// Wraps the stored HTML in a page that links style.css; the asset base URL below makes
		// that relative link resolve inside the app's assets folder.
		contenidoMostrado = "<!DOCTYPE html><html><head>"
				+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />"
				+ "</head><body>" + contenidoReceta + "</body></html>";
		webview.loadDataWithBaseURL("file:///android_asset/",
				contenidoMostrado, "text/html", "UTF-8", null);
	}

	public class AbrirEnlace extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false makes the WebView load clicked links itself instead of handing them
			// to another app.
			return false;
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The null check covers a fragment whose view, and so its banner, was never created.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
}
