package com.ralveren.watchdroidassistant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for body sensor access only, reports the outcome by broadcast, then finishes.
 */
public class WDSVPDPu extends LocaleBaseActivity {

    private String tag = "WDSVPDPu";
    private DebugLogStore debugLog;

    private void showToast(String text){
        try {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }catch (Exception e){
        }
    }

    /**
     * Below API 23 the permission counts as granted and is never requested.
     */
    @SuppressLint("InlinedApi")
    private void requestBodySensorPermission(){// Verificar permisos para Android 6.0+
        boolean hasBodySensorPermissions = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasBodySensorPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_DENIED;
            }else{ hasBodySensorPermissions = true; }

            if(!hasBodySensorPermissions){
                final String[] mPermisos = {Manifest.permission.BODY_SENSORS };
                // The code 1411 must match the one checked in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, mPermisos, 1411);
            } else onRequestPermissionsResult(1411, new String[0], new int[0]); // Ya concedidos: se informa el resultado y se cierra.
        }catch (Exception e){
            debugLog.logError(tag, "onVerificarPermisos", e);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first so the later catch blocks have a log to write to.
        try { debugLog = new DebugLogStore(getApplicationContext()); }
        catch (Exception e){ showToast("Error al crear debug."+e.getMessage());}

        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            requestBodySensorPermission();

            ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(2000);
        }catch (Exception e){
            debugLog.logError(tag, "onCreate", e);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        try
        {
            if (requestCode == 1411)
            {
                // Read back with checkSelfPermission rather than grantResults, so the direct call
                // with empty arrays still reports correctly.
                boolean hasBodySensorsPermission = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_DENIED) {
                        showToast(getString(R.string.txt_sin_permisos_corporales));
                        hasBodySensorsPermission = false;
                    }
                }

                Intent intentBroadcastResultadoPermisos = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
                // Sends "1500:1511:true" when granted or below API 23, and "1500:1511:false" when
                // denied.
                intentBroadcastResultadoPermisos.putExtra("mMensaje", "1500:1511:"+hasBodySensorsPermission);
                sendBroadcast(intentBroadcastResultadoPermisos);
            }

            // Finishes for every request code.
            finish();
        }catch (Exception e){
            debugLog.logError(tag, "onRequestPermissionsResult", e);
        }
    }
}
