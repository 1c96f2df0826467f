package com.quarenia.tiaflorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActividadPrincipalTest {

    @Before
    public void servidor() throws Exception {
        Pruebas.iniciarServidor();
    }

    @Test
    public void arrancaDesdeElLanzador() throws Exception {
        ActividadPrincipal actividad = Pruebas.lanzar().get();
        assertEquals("Tia Florita", actividad.getSupportActionBar().getTitle().toString());
        ListView drawer = (ListView) actividad.findViewById(R.id.left_drawer);
        assertEquals(6, drawer.getAdapter().getCount());
        Fragment contenido = actividad.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(contenido instanceof FragmentInicio);
    }
}
