/*
 * Robolectric tests of ActividadReceta, ActividadRecetaCat and ActividadRecetaBus. They cover the
 * page rendered into webViewReceta, sharing, saving to favorites, following a link to another
 * recipe, retries after a server error, the up button and the offline notice. pagina and
 * tituloFavorita are static so FavoritasTest can use them: pagina reads the last HTML handed to a
 * WebView, and tituloFavorita looks up a favorite's title in the recetas table.
 */
package com.quarenia.tiaflorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.ShareActionProvider;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class FragmentRecetaTest {

    @Before
    public void servidor() throws Exception {
        Pruebas.iniciarServidor();
    }

    /** Taps the first recipe of the home grid and opens the screen that the tap asks for. */
    private ActividadReceta abrirDesdeInicio() throws Exception {
        ActividadPrincipal principal = Pruebas.lanzar().get();
        GridView grid = (GridView) principal.findViewById(R.id.gridviewInicio);
        Pruebas.esperar(() -> grid.getCount() > 0);
        grid.performItemClick(null, 0, 0);
        // The recipe screen is built from the intent the grid tap started, so it gets the same
        // IdReceta and TituloReceta extras.
        return Robolectric.buildActivity(ActividadReceta.class, shadowOf(principal).getNextStartedActivity()).setup().get();
    }

    static String pagina(Activity actividad, int webView) {
        WebView web = (WebView) actividad.findViewById(webView);
        // Returns "" instead of null before anything is loaded, so callers can poll with contains.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static String tituloFavorita(int id) {
        Cursor c = new ManejadorBD(RuntimeEnvironment.getApplication(), "receta", null, 1).getReadableDatabase()
                .rawQuery("SELECT titulo FROM recetas WHERE id=?", new String[] {String.valueOf(id)});
        // Returns null when no row has the id, which the tests use to check that a favorite was
        // removed.
        return c.moveToFirst() ? c.getString(0) : null;
    }

    @Test
    public void muestraLaRecetaLaComparteYLaGuarda() throws Exception {
        ActividadReceta actividad = abrirDesdeInicio();
        Pruebas.esperar(() -> pagina(actividad, R.id.webViewReceta).contains("harina, yemas"));
        WebView web = (WebView) actividad.findViewById(R.id.webViewReceta);
        // The base URL points at the app's assets, which is where the relative style.css link in
        // the page resolves.
        assertEquals("file:///android_asset/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(pagina(actividad, R.id.webViewReceta).contains("href=\"style.css\""));

        // The share provider keeps its intent in the support library's ActivityChooserModel, which
        // has no public accessor. Reflection therefore fetches the model for the default history
        // file and then its intent.
        Class<?> modelo = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Object compartidos = ReflectionHelpers.callStaticMethod(modelo, "get",
                ClassParameter.from(Context.class, actividad),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        Intent compartir = ReflectionHelpers.callInstanceMethod(compartidos, "getIntent");
        // The shared text is the recipe's web address with a fragment naming the app appended.
        assertEquals("http://recetas.example/pan-de-yema/#appandroid", compartir.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(actividad).clickMenuItem(R.id.action_favoritas);
        assertEquals("Agregada a favoritas", ShadowToast.getTextOfLatestToast());
        // Saving stores the recipe under its id, 132, with its title.
        assertEquals("Pan de yema", tituloFavorita(132));
    }

    @Test
    public void antesDeCargarPideEsperar() throws Exception {
        // Id 999 is never loaded, so the favorite action runs before any recipe is available and
        // must only ask the user to wait.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActividadRecetaCat.class)
                .putExtra("IdReceta", 999).putExtra("TituloReceta", "No existe");
        ActividadRecetaCat actividad = Robolectric.buildActivity(ActividadRecetaCat.class, intent).setup().get();
        shadowOf(actividad).clickMenuItem(R.id.action_favoritas);
        assertEquals("Debes esperar a que se cargue la receta", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unEnlaceDeLaRecetaAbreLaOtra() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActividadRecetaBus.class)
                .putExtra("IdReceta", 101).putExtra("TituloReceta", "Arroz con pollo");
        ActividadRecetaBus actividad = Robolectric.buildActivity(ActividadRecetaBus.class, intent).setup().get();
        Pruebas.esperar(() -> pagina(actividad, R.id.webViewReceta).contains("arvejas"));
        WebView web = (WebView) actividad.findViewById(R.id.webViewReceta);
        // Returning true means the screen handles the link itself. It loads the linked recipe into
        // the same WebView rather than leaving the link to a browser.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://recetas.example/papa-a-la-huancaina/"));
        Pruebas.esperar(() -> pagina(actividad, R.id.webViewReceta).contains("galletas"));

        shadowOf(actividad).clickMenuItem(R.id.action_favoritas);
        // After following the link, the favorite saved is the recipe now shown, 107, not the one
        // the intent named.
        assertEquals("Papa a la huancaína", tituloFavorita(107));
        assertEquals(null, tituloFavorita(101));
    }

    @Test
    public void trasUnErrorDelServidorEsperaAntesDeReintentar() throws Exception {
        // Starts with a 500 reply. pedidos counts the requests that
        // unSoloPedidoHastaQueVuelvaElServidor checks before the recipe finally loads.
        AtomicInteger pedidos = Pruebas.responder(500, "error", new CountDownLatch(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActividadReceta.class)
                .putExtra("IdReceta", 101).putExtra("TituloReceta", "Arroz con pollo");
        ActividadReceta actividad = Robolectric.buildActivity(ActividadReceta.class, intent).setup().get();
        Pruebas.unSoloPedidoHastaQueVuelvaElServidor(pedidos);
        Pruebas.esperar(() -> pagina(actividad, R.id.webViewReceta).contains("arvejas"));
    }

    @Test
    public void arribaVuelveAlInicio() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActividadReceta.class)
                .putExtra("IdReceta", 101).putExtra("TituloReceta", "Arroz con pollo");
        ActividadReceta actividad = Robolectric.buildActivity(ActividadReceta.class, intent).setup().get();
        shadowOf(actividad).clickMenuItem(android.R.id.home);
        // Up must lead to ActividadPrincipal as the declared parent activity.
        assertEquals(ActividadPrincipal.class.getName(), NavUtils.getParentActivityIntent(actividad).getComponent().getClassName());
    }

    @Test
    public void sinConexionLoDice() throws Exception {
        Pruebas.sinConexion();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActividadReceta.class)
                .putExtra("IdReceta", 101).putExtra("TituloReceta", "Arroz con pollo");
        ActividadReceta actividad = Robolectric.buildActivity(ActividadReceta.class, intent).setup().get();
        ViewGroup raiz = (ViewGroup) actividad.findViewById(R.id.webViewReceta).getParent();
        // With no connection, the last child of the WebView's parent holds the notice.
        assertEquals("No hay conexion", ((TextView) raiz.getChildAt(raiz.getChildCount() - 1)).getText().toString());
    }
}
