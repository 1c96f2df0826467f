/*
 * Runs on a worker thread for each intent passed on by GCMBroadcastReceiver. For regular GCM
 * messages it posts a notification with the "message" extra, unless the "notificaciones"
 * preference is off. It releases the receiver's wake lock at the end of each intent. All
 * notifications share one id, so a new one replaces the last; tapping it opens ActividadPrincipal
 * and dismisses it.
 */
package com.quarenia.tiaflorita;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService{


	/**
	 * One fixed id makes each notification replace the previous one instead of stacking.
	 */
	private static final int NOTIF_ALERTA_ID = 1;
	
	public GCMIntentService(){
		super("GCMIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		Bundle extras = intent.getExtras();
	    String msg = extras.getString("message");

	    if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
	    	// Only regular messages are shown; other message types are ignored.
	    	if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {	        
			    mostrarNotification(msg);
	    	}
	    }
	    
	    // Release the wake lock provided by the WakefulBroadcastReceiver.
	    GCMBroadcastReceiver.completeWakefulIntent(intent);
		
	}
	
	
	public void mostrarNotification(String msg){
		// Notifications are on by default when the preference was never saved.
		boolean notificacionesActivas = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean("notificaciones", true);
		
		if(notificacionesActivas){
			NotificationManager mNotificationManager = 
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
			// The second setContentText overrides the first, so the message text is what shows.
			NotificationCompat.Builder mBuilder = 
					new NotificationCompat.Builder(this)
						.setSmallIcon(android.R.drawable.stat_notify_chat)
						.setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
						.setContentTitle("TIA FLORITA")
						.setContentText("Notificacion")
						.setContentText(msg)
						.setTicker("Nueva receta");
		
			Intent notIntent;
			PendingIntent contIntent;
			notIntent = new Intent(this, ActividadPrincipal.class);
			
			// Request code 0 and no flags.
			contIntent = PendingIntent.getActivity(this, 0, notIntent, 0);
			
			mBuilder.setContentIntent(contIntent)
					.setAutoCancel(true);
			
			mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());
		}
		
		

	}

}
