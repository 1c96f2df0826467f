/*
 * Robolectric tests of the home grid shown at launch. They cover latest recipes loaded in pages of
 * 14 as the grid scrolls, opening a recipe, the hdpics preference, no connection, a post without
 * an image and a server error. Some tests replace the reply through Pruebas.responder to shape one
 * case.
 */
package com.quarenia.tiaflorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentInicioTest {

    @Before
    public void servidor() throws Exception {
        Pruebas.iniciarServidor();
    }

    @Test
    public void muestraLasUltimasRecetasYAbreUna() throws Exception {
        ActividadPrincipal actividad = Pruebas.lanzar().get();
        GridView grid = (GridView) actividad.findViewById(R.id.gridviewInicio);
        // Polled, since the first page arrives after launch; 14 cells is one full page.
        Pruebas.esperar(() -> grid.getAdapter() != null && grid.getCount() == 14);
        RecetaGrid primera = (RecetaGrid) grid.getItemAtPosition(0);
        assertEquals("Pan de yema", primera.titulo);
        // Without hdpics, the image link ends in the thumbnail size of recipe 132.
        assertTrue(primera.linksThumbnails.endsWith("/imagenes/132-thumbnail.png"));

        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        assertEquals(ActividadReceta.class.getName(), intent.getComponent().getClassName());
        assertEquals(132, intent.getIntExtra("IdReceta", 0));
        // The tap passes both the id and the title to ActividadReceta.
        assertEquals("Pan de yema", intent.getStringExtra("TituloReceta"));
    }

    @Test
    public void alLlegarAlFinalCargaLaSiguientePagina() throws Exception {
        ActividadPrincipal actividad = Pruebas.lanzar().get();
        GridView grid = (GridView) actividad.findViewById(R.id.gridviewInicio);
        Pruebas.esperar(() -> grid.getAdapter() != null && grid.getCount() == 14);
        Pruebas.desplazarAlFinal(grid);
        // Each scroll to the end asks for one more page: 14 + 14 = 28, then only 4 remain, for 32.
        Pruebas.esperar(() -> grid.getCount() == 28);
        Pruebas.desplazarAlFinal(grid);
        Pruebas.esperar(() -> grid.getCount() == 32);
    }

    @Test
    public void conImagenesHdPideLasGrandes() throws Exception {
        // commit writes hdpics before launch, so the first page already asks for the full-size
        // image.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("hdpics", true).commit();
        ActividadPrincipal actividad = Pruebas.lanzar().get();
        GridView grid = (GridView) actividad.findViewById(R.id.gridviewInicio);
        Pruebas.esperar(() -> grid.getAdapter() != null);
        assertTrue(((RecetaGrid) grid.getItemAtPosition(0)).linksThumbnails.endsWith("/imagenes/132-full.png"));
    }

    @Test
    public void sinConexionLoDice() throws Exception {
        Pruebas.sinConexion();
        ActividadPrincipal actividad = Pruebas.lanzar().get();
        ViewGroup raiz = (ViewGroup) actividad.findViewById(R.id.gridviewInicio).getParent();
        TextView aviso = (TextView) raiz.getChildAt(raiz.getChildCount() - 1);
        // The notice is the last child added to the grid's parent.
        assertEquals("No hay conexion a internet en este momento", aviso.getText().toString());
    }

    @Test
    public void unaRecetaSinImagenNoDetieneLaPagina() throws Exception {
        // Post 5 has no thumbnail_images. The page must still show both posts in order and hide
        // progressInicio.
        Pruebas.responder(200, "{\"pages\":1,\"posts\":[{\"id\":5,\"title\":\"Sin foto\"},{\"id\":6,\"title\":\"Con foto\","
                + "\"thumbnail_images\":{\"thumbnail\":{\"url\":\"http://recetas.example/imagenes/6-thumbnail.png\"}}}]}", new CountDownLatch(0));
        ActividadPrincipal actividad = Pruebas.lanzar().get();
        GridView grid = (GridView) actividad.findViewById(R.id.gridviewInicio);
        Pruebas.esperar(() -> grid.getAdapter() != null && grid.getCount() == 2);
        assertEquals("Sin foto", ((RecetaGrid) grid.getItemAtPosition(0)).titulo);
        assertEquals(View.GONE, actividad.findViewById(R.id.progressInicio).getVisibility());
    }

    @Test
    public void trasUnErrorDelServidorEsperaAntesDeReintentar() throws Exception {
        // Starts with a 500 reply. pedidos counts requests, so
        // unSoloPedidoHastaQueVuelvaElServidor can check that only one is made until the server is
        // back, after which the page of 14 still loads.
        AtomicInteger pedidos = Pruebas.responder(500, "error", new CountDownLatch(0));
        ActividadPrincipal actividad = Pruebas.lanzar().get();
        Pruebas.unSoloPedidoHastaQueVuelvaElServidor(pedidos);
        GridView grid = (GridView) actividad.findViewById(R.id.gridviewInicio);
        Pruebas.esperar(() -> grid.getAdapter() != null && grid.getCount() == 14);
    }
}
