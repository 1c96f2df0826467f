/*
 * Robolectric tests of favorites: the list reached through drawer row 2, and ActividadFavorita,
 * which shows a saved recipe offline. guardar writes rows straight into the recetas table of the
 * ManejadorBD database "receta", version 1. FragmentRecetaTest.tituloFavorita reads that same
 * table, so tests set up and check favorites without the UI.
 */
package com.quarenia.tiaflorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FavoritasTest {

    @Before
    public void servidor() throws Exception {
        Pruebas.iniciarServidor();
    }

    private static void guardar(int id, String titulo, String contenido) {
        // Bound parameters pass the id, title and HTML content to the INSERT as values rather than
        // SQL text.
        new ManejadorBD(RuntimeEnvironment.getApplication(), "receta", null, 1).getWritableDatabase()
                .execSQL("INSERT INTO recetas (id, titulo, contenido) VALUES (?,?,?)", new Object[] {id, titulo, contenido});
    }

    /** Drawer row 2 of the main screen. */
    private static ListFragment abrirFavoritas(ActividadPrincipal principal) throws Exception {
        ((ListView) principal.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        // Waits until the drawer tap has swapped FragmentFavoritas into content_frame before
        // casting it.
        Pruebas.esperar(() -> principal.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentFavoritas);
        return (ListFragment) principal.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void sinFavoritasLoDice() throws Exception {
        ListFragment favoritas = abrirFavoritas(Pruebas.lanzar().get());
        ViewGroup raiz = (ViewGroup) favoritas.getView();
        // With no rows, the notice is the last child of the fragment's root; only its opening is
        // checked.
        TextView aviso = (TextView) raiz.getChildAt(raiz.getChildCount() - 1);
        assertTrue(aviso.getText().toString().startsWith("No tienes recetas entre tus favoritas."));
    }

    @Test
    public void listaBorraConPulsacionLargaYAbreUna() throws Exception {
        guardar(101, "Arroz con pollo", "<p>arvejas</p>");
        guardar(132, "Pan de yema", "<p>yemas</p>");
        ActividadPrincipal principal = Pruebas.lanzar().get();
        ListFragment favoritas = abrirFavoritas(principal);
        ListView lista = favoritas.getListView();
        // Row 0 is Arroz con pollo, id 101.
        assertEquals(2, lista.getCount());
        assertEquals("Arroz con pollo", ((TextView) lista.getAdapter().getView(0, null, lista)).getText().toString());

        // RoboMenuItem carries no menu info, so this subclass supplies an AdapterContextMenuInfo
        // for position 0, as a long press on the first row would.
        MenuItem borrar = new RoboMenuItem(R.id.cnt_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
        favoritas.onContextItemSelected(borrar);
        assertEquals(1, lista.getCount());
        // Deleting position 0 removes id 101 from both the list and the table.
        assertNull(FragmentRecetaTest.tituloFavorita(101));

        lista.performItemClick(null, 0, 0);
        Intent intent = shadowOf(principal).getNextStartedActivity();
        assertEquals(ActividadFavorita.class.getName(), intent.getComponent().getClassName());
        // The remaining row, id 132, opens ActividadFavorita under the lowercase idReceta extra,
        // not the IdReceta key the other recipe screens use.
        assertEquals(132, intent.getIntExtra("idReceta", 0));
    }

    @Test
    public void unaFavoritaSeLeeSinConexionSeBorraYVuelve() throws Exception {
        guardar(132, "Pan de yema", "<p>harina, yemas</p>");
        // The screen runs offline, so the saved content must show without the network.
        Pruebas.sinConexion();
        ActividadPrincipal principal = Pruebas.lanzar().get();
        abrirFavoritas(principal).getListView().performItemClick(null, 0, 0);
        ActividadFavorita actividad = Robolectric.buildActivity(ActividadFavorita.class,
                shadowOf(principal).getNextStartedActivity()).setup().get();
        assertEquals("Pan de yema", actividad.getSupportActionBar().getTitle().toString());
        // The stored HTML is shown wrapped in a body element inside webViewFav.
        assertTrue(FragmentRecetaTest.pagina(actividad, R.id.webViewFav).contains("<body><p>harina, yemas</p></body>"));

        // The fragment's menuItem field is read by reflection so its icon can be checked after
        // each toggle.
        MenuItem accion = ReflectionHelpers.getField(
                actividad.getSupportFragmentManager().findFragmentById(R.id.contenedor_fav), "menuItem");
        // The same action toggles. The first click deletes the row and shows ic_add_to_fav; the
        // second puts the row back with its title and shows ic_remove_fav.
        shadowOf(actividad).clickMenuItem(R.id.action_delete_fav);
        assertEquals("Eliminada de favoritas", ShadowToast.getTextOfLatestToast());
        assertNull(FragmentRecetaTest.tituloFavorita(132));
        assertEquals(R.drawable.ic_add_to_fav, shadowOf(accion.getIcon()).getCreatedFromResId());

        shadowOf(actividad).clickMenuItem(R.id.action_delete_fav);
        assertEquals("Pan de yema", FragmentRecetaTest.tituloFavorita(132));
        assertEquals(R.drawable.ic_remove_fav, shadowOf(accion.getIcon()).getCreatedFromResId());
    }
}
