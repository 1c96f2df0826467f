/*
 * Robolectric tests of the search screen, which each test opens from the main screen's search
 * action. buscar submits text in the SearchView, takes the ACTION_SEARCH intent the submission
 * starts and feeds it back with newIntent. The tests check results, pages of 20, the empty notice,
 * saved suggestions and closing the box.
 */
package com.quarenia.tiaflorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BusquedaTest {
    private ActivityController<ActividadBusqueda> busqueda;
    private ListView lista;

    @Before
    public void abrirBusqueda() throws Exception {
        Pruebas.iniciarServidor();
        ActividadPrincipal principal = Pruebas.lanzar().get();
        shadowOf(principal).clickMenuItem(R.id.action_search);
        busqueda = Robolectric.buildActivity(ActividadBusqueda.class, shadowOf(principal).getNextStartedActivity()).setup();
        lista = (ListView) busqueda.get().findViewById(android.R.id.list);
    }

    /** Types the query into the search box and submits it; Android hands the search back to the screen. */
    private void buscar(String consulta) {
        // true submits the query instead of only filling the box.
        busqueda.get().mSearchView.setQuery(consulta, true);
        Intent intent = shadowOf(busqueda.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        busqueda.newIntent(intent);
    }

    private String titulo(int fila) {
        // Builds the row view from the adapter and reads its text, which assumes each row is a
        // TextView.
        return ((TextView) lista.getAdapter().getView(fila, null, lista)).getText().toString();
    }

    @Test
    public void buscaConAcentosYAbreUnResultado() throws Exception {
        // The accented query must come back with two results. Row 1 is the dish asked for and
        // opens ActividadRecetaBus with id 113.
        buscar("arroz con piña");
        Pruebas.esperar(() -> lista.getAdapter() != null);
        assertEquals(2, lista.getCount());
        assertEquals("Mazamorra morada", titulo(0));
        assertEquals("Arroz con piña", titulo(1));

        lista.performItemClick(null, 1, 1);
        Intent receta = shadowOf(busqueda.get()).getNextStartedActivity();
        assertEquals(ActividadRecetaBus.class.getName(), receta.getComponent().getClassName());
        assertEquals(113, receta.getIntExtra("IdReceta", 0));
    }

    @Test
    public void paginasDeVeinteConPieYUnaBusquedaNuevaLimpia() throws Exception {
        buscar("sal");
        Pruebas.esperar(() -> lista.getAdapter() != null);
        assertEquals(20, lista.getCount() - lista.getFooterViewsCount());
        assertEquals(1, lista.getFooterViewsCount());
        // The footer sits at position 20 after the first 20 rows; clicking it adds 7 more for 27.
        lista.getAdapter().getView(20, null, lista).performClick();
        Pruebas.esperar(() -> lista.getCount() - lista.getFooterViewsCount() == 27);

        // A new search replaces the 27 rows with its own 2 and drops the footer, since 2 results
        // fill less than a page.
        buscar("arroz con piña");
        Pruebas.esperar(() -> lista.getAdapter() != null);
        assertEquals(2, lista.getCount());
        assertEquals(0, lista.getFooterViewsCount());
    }

    @Test
    public void sinResultadosLoDice() throws Exception {
        buscar("caviar");
        View aviso = busqueda.get().findViewById(R.id.txt_no_resultados);
        Pruebas.esperar(() -> aviso.getVisibility() == View.VISIBLE);
        // With no results the adapter stays null rather than empty, and txt_no_resultados becomes
        // visible.
        assertEquals(null, lista.getAdapter());
    }

    @Test
    public void lasBusquedasVuelvenComoSugerencias() throws Exception {
        buscar("Arroz con piña");
        SearchableInfo buscable = ((SearchManager) busqueda.get().getSystemService(Context.SEARCH_SERVICE))
                .getSearchableInfo(busqueda.get().getComponentName());
        // Builds the suggestions URI from the searchable's own authority and the standard suggest
        // path. The query then passes "Arroz" as the selection argument.
        Uri uri = new Uri.Builder().scheme("content").authority(buscable.getSuggestAuthority())
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).build();
        String[] sugerencia = {null};
        // Polled, since the submitted query may be stored after buscar returns. The first row's
        // SUGGEST_COLUMN_QUERY must be the full text as typed.
        Pruebas.esperar(() -> {
            Cursor c = busqueda.get().getContentResolver().query(uri, null, buscable.getSuggestSelection(), new String[] {"Arroz"}, null);
            if (c.moveToFirst()) {
                sugerencia[0] = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
            }
            return sugerencia[0] != null;
        });
        assertEquals("Arroz con piña", sugerencia[0]);
    }

    @Test
    public void cerrarLaCajaDeBusquedaSaleDeLaPantalla() {
        busqueda.get().mSearchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn).performClick();
        // The close button ends the screen instead of merely clearing the box.
        assertTrue(busqueda.get().isFinishing());
    }
}
