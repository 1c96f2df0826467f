/*
 * Runs the main screen: a navigation drawer whose six rows either swap a fragment into
 * content_frame or open another screen, plus a search action and push-message registration.
 * onCreate builds the rows from two resource arrays, wires the click listener and drawer toggle,
 * and shows row 0 on a fresh start. Every row tap goes through mostrarFragmento. On each onResume,
 * checkPlayServices records in ApplicationController whether Play services are usable and, when no
 * valid id is stored, starts TareaRegistroGCM, which registers, posts the id to a server and saves
 * it with the app version in private preferences.
 */
package com.quarenia.tiaflorita;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ActividadPrincipal extends ActionBarActivity {
    private DrawerLayout drawerLayout;
    private ListView listaOpcionesDrawer;
    private String[] opcionesDrawer;
    private TypedArray iconosDrawer;
    private ArrayList<NavDrawerItem> itemsDrawer;
    private NavDrawerListAdapter adapter;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Title shown in the action bar; setTitle keeps it current so onDrawerClosed can put it back.
     */
    private CharSequence tituloAplicacion;
    private CharSequence tituloDrawer;
    /**
     * Row whose fragment is in content_frame; mostrarFragmento skips the replace when the tapped
     * row equals it. Starting at 7, outside rows 0 to 5, makes the first call always commit a
     * fragment. Rows 3 and 4 never change it.
     */
    private int posicionActualDrawer = 7;

    public static final String EXTRA_MESSAGE = "message";
    /**
     * Keys shared by getRegistrationId and storeRegistrationId, which must read and write the same
     * names in the same preference file.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static String TAG = "Actividad principal";

    String SENDER_ID = "YOUR_GCM_SENDER_ID"; // id proyecto en GCM
    private GoogleCloudMessaging gcm;
    /**
     * Written on the UI thread by checkPlayServices and on a background thread by
     * TareaRegistroGCM.
     */
    private String regid;
    /**
     * Assigned in onCreate, before onResume calls checkPlayServices, which reads it through
     * getRegistrationId and the task.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actividad_principal);

        // With readAgain false the XML defaults are written only once, so values the user changed
        // are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferencias, false);
        tituloAplicacion = getTitle();
        tituloDrawer = getResources().getString(R.string.menu);
        opcionesDrawer = getResources().getStringArray(R.array.nav_drawer_items);
        iconosDrawer = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        listaOpcionesDrawer = (ListView)findViewById(R.id.left_drawer);

        // Exactly six rows, indices 0 to 5, so both resource arrays need at least six entries; a
        // missing icon gives -1.
        itemsDrawer = new ArrayList<NavDrawerItem>();
        itemsDrawer.add(new NavDrawerItem(opcionesDrawer[0],iconosDrawer.getResourceId(0, -1)));
        itemsDrawer.add(new NavDrawerItem(opcionesDrawer[1],iconosDrawer.getResourceId(1, -1)));
        itemsDrawer.add(new NavDrawerItem(opcionesDrawer[2],iconosDrawer.getResourceId(2, -1)));
        itemsDrawer.add(new NavDrawerItem(opcionesDrawer[3],iconosDrawer.getResourceId(3, -1)));
        itemsDrawer.add(new NavDrawerItem(opcionesDrawer[4],iconosDrawer.getResourceId(4, -1)));
        itemsDrawer.add(new NavDrawerItem(opcionesDrawer[5],iconosDrawer.getResourceId(5, -1)));

        // Recycled once the six ids are read; the array must not be used afterwards.
        iconosDrawer.recycle();
        listaOpcionesDrawer.setOnItemClickListener(new SlideMenuClickListener());

        adapter = new NavDrawerListAdapter(getApplicationContext(), itemsDrawer);
        listaOpcionesDrawer.setAdapter(adapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Invalidating the menu on open and close reruns onPrepareOptionsMenu, which hides or
        // shows search.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_navigation_drawer, R.string.app_name, R.string.app_name) {
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(tituloAplicacion);
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        context = getApplicationContext();
        // After recreation the fragment manager restores the fragment that was in content_frame,
        // so row 0 is only forced on a fresh start.
        if(savedInstanceState == null) {
            mostrarFragmento(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.actividad_principal, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean seleccionado = true;
        // The toggle gets the tap first so the home button opens or closes the drawer; only items
        // it does not consume reach the switch.
        if (!actionBarDrawerToggle.onOptionsItemSelected(item)) {
            int id = item.getItemId();

            switch (id) {
            case R.id.action_search:
                Intent intentBusqueda = new Intent(this, ActividadBusqueda.class);
                startActivity(intentBusqueda);
                break;
            default:
                seleccionado = super.onOptionsItemSelected(item);
                break;
            }
        }
        return seleccionado;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Search is hidden while the drawer is open.
        boolean abierto = drawerLayout.isDrawerOpen(listaOpcionesDrawer);
        MenuItem search = menu.findItem(R.id.action_search);
        search.setVisible(!abierto);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Passes the tapped index straight on, so the order of nav_drawer_items decides what each
     * index does.
     */
    private class SlideMenuClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mostrarFragmento(position);
        }
    }

    /**
     * Rows 0, 1, 2 and 5 replace content_frame with a new fragment and a fade, 3 opens
     * preferences, 4 opens a store listing, any other index does nothing. Example: tapping row 2
     * twice commits once, but the row is checked and the drawer closed both times. A fragment
     * object is built before the check even when it goes unused.
     */
    private void mostrarFragmento (int posicion) {
        Fragment fragmento;
        FragmentManager fragmentManager;
        switch (posicion) {
            case 0:
                fragmento = new FragmentInicio();
                // Row 0 has a fixed title; rows 1, 2 and 5 use their drawer label.
                setTitle("Tia Florita");
                if(posicionActualDrawer != posicion) {
                    fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragmento).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    posicionActualDrawer=posicion;
                }
                listaOpcionesDrawer.setItemChecked(posicion, true);
                listaOpcionesDrawer.setSelection(posicion);
                drawerLayout.closeDrawer(listaOpcionesDrawer);
                break;
            case 1:
                fragmento = new FragmentCategorias();

                if(posicionActualDrawer != posicion) {
                    fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragmento).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    posicionActualDrawer=posicion;
                }
                listaOpcionesDrawer.setItemChecked(posicion, true);
                listaOpcionesDrawer.setSelection(posicion);
                drawerLayout.closeDrawer(listaOpcionesDrawer);
                setTitle(opcionesDrawer[posicion]);
                break;
            case 2:
                fragmento = new FragmentFavoritas();

                if(posicionActualDrawer != posicion) {
                    fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragmento).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    posicionActualDrawer=posicion;
                }

                listaOpcionesDrawer.setItemChecked(posicion, true);
                listaOpcionesDrawer.setSelection(posicion);
                setTitle(opcionesDrawer[posicion]);
                drawerLayout.closeDrawer(listaOpcionesDrawer);
                break;

            case 3:
                // Rows 3 and 4 leave the content frame and posicionActualDrawer as they were; only
                // the checked row moves.
                Intent preferencias = new Intent(this, ActividadPreferencias.class);
                startActivity(preferencias);
                listaOpcionesDrawer.setItemChecked(posicion, true);
                listaOpcionesDrawer.setSelection(posicion);
                drawerLayout.closeDrawer(listaOpcionesDrawer);
                break;
            case 4:
                Intent iComprar = new Intent(Intent.ACTION_VIEW);
                // A VIEW intent with a market URI, opened by whatever installed app handles that
                // scheme.
                iComprar.setData(Uri.parse("market://details?id=com.quarenia.tiaflorita.pro"));
                startActivity(iComprar);
                listaOpcionesDrawer.setItemChecked(posicion, true);
                listaOpcionesDrawer.setSelection(posicion);
                drawerLayout.closeDrawer(listaOpcionesDrawer);

                break;
            case 5:
                fragmento = new FragmentAcerca();

                if(posicionActualDrawer != posicion) {
                    fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragmento).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    posicionActualDrawer=posicion;
                }
                listaOpcionesDrawer.setItemChecked(posicion, true);
                listaOpcionesDrawer.setSelection(posicion);
                setTitle(opcionesDrawer[posicion]);
                drawerLayout.closeDrawer(listaOpcionesDrawer);
                break;
            default:
                break;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        tituloAplicacion = title;
        getSupportActionBar().setTitle(tituloAplicacion);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        actionBarDrawerToggle.syncState();
        // Sync the toggle state after onRestoreInstanceState has occurred.
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs the new configuration to redraw its indicator.
        actionBarDrawerToggle.onConfigurationChanged(newConfig);

    }

    /**
     * When Play services are available it sets the shared flag true and registers only if no id
     * stored under the current version exists. A user-recoverable error shows a dialog; any other
     * error finishes the activity. In both failure cases the flag ends false.
     */
    private void checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            ApplicationController.getInstance().setHayServicios(true);
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId();
            // The task runs again on each resume until an id is saved.
            if (regid.isEmpty()) {
                Log.i(TAG, "iniciando la tarea de registro");
                new TareaRegistroGCM().execute();
            }
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Dialog with a "Fix" button that with a simple tap attempts
                // to resolve connection errors

                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000);
                dialog.show();

            } else {
                Log.i("ActividadPrincipal", "This device is not supported.");
                finish();
                ApplicationController.getInstance().setHayServicios(false);
            }
            ApplicationController.getInstance().setHayServicios(false);
        }
    }

    /**
     * True only when an active network exists and is Wi-Fi or mobile; no network, or any other
     * type, gives false. Being static it needs only a Context.
     */
    static boolean getInternetStatus(Context context) {
        boolean internet;
        ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if(activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
            internet = true;
        }
        else {
            internet = false;
        }
        return internet;
    }

    private String getRegistrationId() {
        // The preference file is named after this class and opened private; storeRegistrationId
        // opens the same one.
        final SharedPreferences prefs = getSharedPreferences(ActividadPrincipal.class.getSimpleName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        } else {
            // Verifica sies que la versión de la app coincide con la que se guardo
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            // The stored version defaults to Integer.MIN_VALUE when absent. Example: an id saved
            // under version code 3 and read after an update to 4 fails this check, so an empty
            // string comes back and checkPlayServices registers again.
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    //clase aynscrona para registrar en GCM
    private class TareaRegistroGCM extends AsyncTask<String, Integer, String> {
        /**
         * Registers, posts the id, then stores it. If register or the post throws IOException
         * nothing is stored, so the next onResume starts the task again. The returned string is
         * always empty.
         */
        @Override
        protected String doInBackground(String... params) {
            String msg = "";
            try {
                // Normally set by checkPlayServices before execute.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                regid = gcm.register(SENDER_ID);
                Log.d(TAG, "Registrado en GCM");
                sendRegistrationIdToBackend();

                storeRegistrationId(context, regid);

            } catch (IOException ex) {

                Log.d(TAG, "Error registro en GCM:" + ex.getMessage());

            }
            return msg;
        }

        /**
         * Posts the id as a form field named regid; a failed post or an answer other than 200 is
         * logged and thrown, so the caller does not store the id.
         */
        private void sendRegistrationIdToBackend() throws IOException {
            // The backend's address is a setting, defaulting to the production server.
            String url = System.getProperty("tiaflorita.servidorRegistro", "http://203.0.113.10") + "/appTF2014/getdevice.php";
            List<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("regid", regid));

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            try {
                httpPost.setEntity( new UrlEncodedFormEntity(params) );
            } catch (UnsupportedEncodingException e1) {
                Log.e(TAG, "Error al registrar el dispositivo en GMC");
                e1.printStackTrace();
            }
            try {
                HttpResponse respuesta = httpClient.execute(httpPost);
                if (respuesta.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException("HTTP " + respuesta.getStatusLine().getStatusCode());
                }
            } catch (ClientProtocolException e) {
                Log.e(TAG, "Error al registrar el dispositivo en GMC");
                throw e;
            } catch (IOException e) {
                Log.e(TAG, "Error al registrar el dispositivo en GMC");
                throw e;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }

        /**
         * Almacena el regid y la version de la app.
         */
        private void storeRegistrationId(Context contexto, String regId) {
            // commit writes synchronously, which runs on the background thread here.
            final SharedPreferences prefs = getSharedPreferences(ActividadPrincipal.class.getSimpleName(), Context.MODE_PRIVATE);
            int appVersion = getAppVersion(getApplicationContext());
            Log.i(TAG, "Guardando el regid en las preferencias " + appVersion);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_ID, regId);
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            editor.commit();
        }
    }

    /**
     * A NameNotFoundException becomes a RuntimeException, so callers get either the version code
     * or an exception, never a fallback.
     */
    private static int getAppVersion(Context contexto) {
        try {
            PackageInfo packageInfo = contexto.getPackageManager()
                    .getPackageInfo(contexto.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "ERROR AL OBTENER LA VERSION DE LA APP");
            throw new RuntimeException("Error al obtener version: " + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking on every resume retries registration after a failed attempt.
        checkPlayServices();
    }
}
