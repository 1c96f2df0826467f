/*
 * Robolectric tests of the main screen: the launch state, the drawer rows for settings, store and
 * about, and the push registration kept in the ActividadPrincipal preferences file. contarTareas
 * makes registration run inline and records each start in tareas, so tests can count attempts. A
 * stored registration_id with appVersion 1 marks a finished registration; a missing id or another
 * version starts a new one.
 */
package com.quarenia.tiaflorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ActividadPrincipalTest {
    /**
     * Holds one entry per registration task started. It is filled only after contarTareas installs
     * its executor.
     */
    private final List<Runnable> tareas = new ArrayList<>();

    @Before
    public void servidor() throws Exception {
        Pruebas.iniciarServidor();
    }

    private static ListView drawer(ActividadPrincipal actividad) {
        return (ListView) actividad.findViewById(R.id.left_drawer);
    }

    private static SharedPreferences registro() {
        // The registration record lives in a private preferences file named after the activity,
        // apart from the default preferences.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ActividadPrincipal", Context.MODE_PRIVATE);
    }

    /** Runs the registration task where it is started, and counts it. */
    private void contarTareas() {
        // Running r on the calling thread makes the task finish before lanzar returns, so the
        // asserts that follow need no waiting.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            tareas.add(r);
            r.run();
        });
    }

    @Test
    public void arrancaDesdeElLanzador() throws Exception {
        ActividadPrincipal actividad = Pruebas.lanzar().get();
        assertEquals("Tia Florita", actividad.getSupportActionBar().getTitle().toString());
        // The drawer has six rows; the tests below use rows 3, 4 and 5.
        assertEquals(6, drawer(actividad).getAdapter().getCount());
        Fragment contenido = actividad.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(contenido instanceof FragmentInicio);
    }

    @Test
    public void preferenciasConSusValoresPorDefecto() throws Exception {
        ActividadPrincipal actividad = Pruebas.lanzar().get();
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(actividad);
        // Reading true despite a false fallback shows the default value was already stored at
        // launch.
        assertTrue(preferencias.getBoolean("notificaciones", false));

        drawer(actividad).performItemClick(null, 3, 3);
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        ActividadPreferencias pantalla = Robolectric.buildActivity(ActividadPreferencias.class, intent).setup().get();
        CheckBoxPreference modoLista = (CheckBoxPreference) pantalla.findPreference("modo_lista");
        assertFalse(modoLista.isChecked());
        // Checking the box writes modo_lista straight into the same default preferences that the
        // category tests set through modoLista.
        modoLista.setChecked(true);
        assertTrue(preferencias.getBoolean("modo_lista", false));
    }

    @Test
    public void versionProAbreLaTienda() throws Exception {
        ActividadPrincipal actividad = Pruebas.lanzar().get();
        drawer(actividad).performItemClick(null, 4, 4);
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Row 4 opens the pro package's store page with ACTION_VIEW.
        assertEquals("market://details?id=com.quarenia.tiaflorita.pro", intent.getDataString());
    }

    @Test
    public void acercaDe() throws Exception {
        ActividadPrincipal actividad = Pruebas.lanzar().get();
        drawer(actividad).performItemClick(null, 5, 5);
        Pruebas.esperar(() -> actividad.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentAcerca);
        assertEquals("Acerca de", actividad.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void seRegistraParaPushYLoGuarda() throws Exception {
        contarTareas();
        // Deleting the file of received ids makes the final check prove that this launch's
        // registration reached the server.
        Files.deleteIfExists(Pruebas.REGISTROS.toPath());
        Pruebas.lanzar();
        String regid = registro().getString("registration_id", "");
        assertFalse(regid.isEmpty());
        assertEquals(1, registro().getInt("appVersion", 0));
        assertTrue(Files.readAllLines(Pruebas.REGISTROS.toPath()).contains(regid));
    }

    @Test
    public void siElServidorNoLoRecibeNoLoGuardaYReintenta() throws Exception {
        contarTareas();
        // A 500 reply means the server did not take the id, so nothing is stored and
        // registration_id reads as the empty fallback.
        Pruebas.responder(500, "error", new CountDownLatch(0));
        ActivityController<ActividadPrincipal> controlador = Pruebas.lanzar();
        assertEquals("", registro().getString("registration_id", ""));

        // Restarting the server and cycling pause/resume triggers a second attempt. tareas then
        // holds 2, and the id now saved is one the server recorded.
        Pruebas.iniciarServidor();
        controlador.pause().resume();
        assertEquals(2, tareas.size());
        assertTrue(Files.readAllLines(Pruebas.REGISTROS.toPath()).contains(registro().getString("registration_id", "")));
    }

    @Test
    public void yaRegistradoNoVuelveARegistrarse() throws Exception {
        // A stored id with appVersion 1 matches the running version, so launch must start no task.
        registro().edit().putString("registration_id", "anterior").putInt("appVersion", 1).commit();
        contarTareas();
        Pruebas.lanzar();
        assertTrue(tareas.isEmpty());
    }

    @Test
    public void otraVersionVuelveARegistrarse() throws Exception {
        // appVersion 0 differs from the running 1, so launch registers once more, replaces
        // "anterior" and stores version 1.
        registro().edit().putString("registration_id", "anterior").putInt("appVersion", 0).commit();
        contarTareas();
        Pruebas.lanzar();
        assertEquals(1, tareas.size());
        assertEquals(1, registro().getInt("appVersion", 0));
        assertFalse(registro().getString("registration_id", "").equals("anterior"));
    }
}
