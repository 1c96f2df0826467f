package com.quarenia.tiaflorita;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The Application: holds the single Volley request queue that every fragment loads through, the
 * connectivity check and whether Play services are usable.
 */
public class ApplicationController extends Application {
	private static ApplicationController instancia;
	private RequestQueue colaPeticiones;
	private boolean hayServicios;

	@Override
	public void onCreate() {
		super.onCreate();
		instancia = this;
	}

	public static synchronized ApplicationController getInstance() {
		return instancia;
	}

	/**
	 * Tags the request so cancelPendingRequests can find it, then queues it.
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag) {
		req.setTag(tag);
		if (colaPeticiones == null) {
			colaPeticiones = Volley.newRequestQueue(getApplicationContext());
		}
		colaPeticiones.add(req);
	}

	public void cancelPendingRequests(Object tag) {
		if (colaPeticiones != null) {
			colaPeticiones.cancelAll(tag);
		}
	}

	public boolean verificarInternet(Context context) {
		return ActividadPrincipal.getInternetStatus(context);
	}

	public void setHayServicios(boolean hayServicios) {
		this.hayServicios = hayServicios;
	}
}
