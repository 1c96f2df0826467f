package com.quarenia.tiaflorita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GCMTest {

    /** Broadcasts a push message to the manifest's receiver and runs the service that it starts. */
    private static List<Notification> recibir(Intent mensaje) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(mensaje);
        shadowOf(Looper.getMainLooper()).idle();
        Intent alServicio = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), alServicio.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, alServicio).create().get().onHandleIntent(alServicio);
        PowerManager.WakeLock bloqueo = ShadowPowerManager.getLatestWakeLock();
        assertFalse(bloqueo.isHeld());
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent mensaje(String texto) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", texto);
    }

    @Test
    public void unMensajeSeMuestraComoNotificacion() {
        List<Notification> notificaciones = recibir(mensaje("Nueva receta: picarones"));
        assertEquals(1, notificaciones.size());
        Notification n = notificaciones.get(0);
        assertEquals("TIA FLORITA", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nueva receta: picarones", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ActividadPrincipal.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void conLasNotificacionesApagadasNoSeMuestra() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("notificaciones", false).commit();
        assertTrue(recibir(mensaje("Nueva receta")).isEmpty());
    }

    @Test
    public void otroTipoDeMensajeNoSeMuestra() {
        assertTrue(recibir(mensaje("3").putExtra("message_type", "deleted_messages")).isEmpty());
    }
}
