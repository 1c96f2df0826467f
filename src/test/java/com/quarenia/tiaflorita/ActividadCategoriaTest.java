/*
 * Robolectric tests of the category screen, reached as a user would reach it: drawer row 1 opens
 * the category list, and a tapped category fires an intent that starts ActividadCategoria. The
 * tests check paging in grid mode and, after modoLista flips the preference, paging in list mode.
 * They also cover rotation and a missing connection.
 */
package com.quarenia.tiaflorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActividadCategoriaTest {

    @Before
    public void servidor() throws Exception {
        Pruebas.iniciarServidor();
    }

    /** Opens drawer row 1 and taps a category, as the user does, and opens the screen asked for. */
    private ActivityController<ActividadCategoria> abrirCategoria(int fila) throws Exception {
        ActividadPrincipal principal = Pruebas.lanzar().get();
        ((ListView) principal.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        Pruebas.esperar(() -> principal.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentCategorias);
        ListFragment categorias = (ListFragment) principal.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        categorias.getListView().performItemClick(null, fila, fila);
        // The tap only records the intent it would start. Building ActividadCategoria from that
        // same intent keeps the extras the category list put in it.
        Intent intent = shadowOf(principal).getNextStartedActivity();
        return Robolectric.buildActivity(ActividadCategoria.class, intent).setup();
    }

    private static void modoLista() {
        // commit, rather than apply, writes synchronously, so the screen sees modo_lista when it
        // is built right after.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("modo_lista", true).commit();
    }

    @Test
    public void cuadriculaPorPaginasYAbreUnaReceta() throws Exception {
        ActividadCategoria actividad = abrirCategoria(0).get();
        assertEquals("Platos de fondo", actividad.getSupportActionBar().getTitle().toString());
        GridView grid = (GridView) actividad.findViewById(R.id.grdCat);
        // The first page fills 14 cells. Scrolling to the end asks for the next page, which brings
        // the total to 22 (14 + 8).
        Pruebas.esperar(() -> grid.getAdapter() != null && grid.getCount() == 14);
        Pruebas.desplazarAlFinal(grid);
        Pruebas.esperar(() -> grid.getCount() == 22);

        grid.performItemClick(null, 0, 0);
        Intent receta = shadowOf(actividad).getNextStartedActivity();
        assertEquals(ActividadRecetaCat.class.getName(), receta.getComponent().getClassName());
        // The IdReceta extra must match the id of the RecetaGrid at the tapped cell.
        assertEquals(((RecetaGrid) grid.getItemAtPosition(0)).id, receta.getIntExtra("IdReceta", 0));
    }

    @Test
    public void alGirarAntesDeLaPrimeraPaginaLaRuedaSeVa() throws Exception {
        CountDownLatch paso = new CountDownLatch(1);
        // This reply holds a single recipe and pages 1. The latch holds it back until after
        // recreate, so the rotated screen must still hide progressCateg once the one cell appears.
        Pruebas.responder(200, "{\"pages\":1,\"posts\":[{\"id\":5,\"title\":\"Lomo saltado\","
                + "\"thumbnail_images\":{\"thumbnail\":{\"url\":\"http://recetas.example/imagenes/5-thumbnail.png\"}}}]}", paso);
        ActivityController<ActividadCategoria> controlador = abrirCategoria(0);
        controlador.recreate();
        paso.countDown();
        GridView grid = (GridView) controlador.get().findViewById(R.id.grdCat);
        Pruebas.esperar(() -> grid.getCount() == 1);
        assertEquals(View.GONE, controlador.get().findViewById(R.id.progressCateg).getVisibility());
    }

    @Test
    public void enModoListaCargaMasConElPie() throws Exception {
        modoLista();
        ActividadCategoria actividad = abrirCategoria(0).get();
        ListView lista = (ListView) actividad.findViewById(android.R.id.list);
        Pruebas.esperar(() -> lista.getAdapter() != null);
        // In list mode a full page is 20 rows plus one footer. The footer sits at adapter position
        // 20, right after the last data row, and clicking it adds 2 rows for 22.
        assertEquals(20, lista.getCount() - lista.getFooterViewsCount());
        assertEquals(1, lista.getFooterViewsCount());
        View pie = lista.getAdapter().getView(20, null, lista);
        pie.performClick();
        Pruebas.esperar(() -> lista.getCount() - lista.getFooterViewsCount() == 22);

        lista.performItemClick(null, 21, 21);
        Intent receta = shadowOf(actividad).getNextStartedActivity();
        assertEquals(ActividadRecetaCat.class.getName(), receta.getComponent().getClassName());
        // Position 21 is the last row added through the footer, so rows from a later page must
        // open recipes too.
        assertEquals(((ItemLista) lista.getItemAtPosition(21)).id, receta.getIntExtra("IdReceta", 0));
    }

    @Test
    public void alGirarLaPantallaConservaElPieSiQuedanPaginas() throws Exception {
        modoLista();
        ActivityController<ActividadCategoria> controlador = abrirCategoria(0);
        ListView lista = (ListView) controlador.get().findViewById(android.R.id.list);
        Pruebas.esperar(() -> lista.getAdapter() != null);
        // After recreate, the new ListView must again show the 20 rows and keep the footer, since
        // more pages remain.
        controlador.recreate();
        ListView nueva = (ListView) controlador.get().findViewById(android.R.id.list);
        assertEquals(20, nueva.getCount() - nueva.getFooterViewsCount());
        assertEquals(1, nueva.getFooterViewsCount());
    }

    @Test
    public void enModoListaUnaPaginaIncompletaNoLlevaPie() throws Exception {
        modoLista();
        ActividadCategoria actividad = abrirCategoria(1).get();
        ListView lista = (ListView) actividad.findViewById(android.R.id.list);
        Pruebas.esperar(() -> lista.getAdapter() != null);
        // Category row 1 returns only 4 recipes, fewer than a page, so no footer is added and the
        // count equals the rows.
        assertEquals(4, lista.getCount());
        assertEquals(0, lista.getFooterViewsCount());
        assertEquals("Chupe de camarones", ((TextView) lista.getAdapter().getView(3, null, lista)).getText().toString());
    }

    @Test
    public void enModoListaSinConexionLoDice() throws Exception {
        modoLista();
        Pruebas.sinConexion();
        ActividadCategoria actividad = abrirCategoria(1).get();
        ViewGroup raiz = (ViewGroup) actividad.findViewById(android.R.id.list).getParent();
        // The notice is read as the last child of the list's parent, so the assertion depends on
        // it being added after the list.
        TextView aviso = (TextView) raiz.getChildAt(raiz.getChildCount() - 1);
        assertEquals("No hay internet en este momento.", aviso.getText().toString());
    }
}
