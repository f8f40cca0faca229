package com.ralveren.watchdroidassistant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for body sensor and activity recognition access, reports the outcome by broadcast, then
 * finishes.
 */
public class WDSVPDPa extends LocaleBaseActivity {

    private String tag = "WDSVPDPa";
    private DebugLogStore debugLog;
    private PowerManager.WakeLock wakeLock = null;

    private void showToast(String text){
        try {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }catch (Exception e){
        }
    }

    /**
     * Below API 23, body sensors count as granted, and below API 29, activity recognition does.
     * Only the missing permissions are requested.
     */
    @SuppressLint("InlinedApi")
    private void requestSensorPermissions(){
        boolean hasBodySensorPermissions = false;
        boolean hasActivityRecognitionPermissions = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // "!= PERMISSION_DENIED" means granted, because checkSelfPermission returns only
                // granted or denied.
                hasBodySensorPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_DENIED;
            } else { hasBodySensorPermissions = true; }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                hasActivityRecognitionPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_DENIED;
            }else{ hasActivityRecognitionPermissions = true; }

            if(!hasBodySensorPermissions || !hasActivityRecognitionPermissions){
                String[] mPermisos;
                if(!hasBodySensorPermissions && !hasActivityRecognitionPermissions){
                    mPermisos = new String[2];
                    //solicitar ambos permisos
                    mPermisos[0] = Manifest.permission.BODY_SENSORS;
                    mPermisos[1] = Manifest.permission.ACTIVITY_RECOGNITION;
                }else if(!hasBodySensorPermissions) {
                    mPermisos = new String[1];
                    mPermisos[0] = Manifest.permission.BODY_SENSORS;
                }else {
                    mPermisos = new String[1];
                    mPermisos[0] = Manifest.permission.ACTIVITY_RECOGNITION;
                }
                // The code 1411 must match the one checked in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, mPermisos, 1411);
            } else onRequestPermissionsResult(1411, new String[0], new int[0]); // Ya concedidos: se informa el resultado y se cierra.
        }catch (Exception e){
            debugLog.logError(tag, "onVerificarPermisos", e);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try { debugLog = new DebugLogStore(getApplicationContext()); }
        catch (Exception e){ showToast("Error al crear debug."+e.getMessage());}

        try {
            // Lets the screen show and stay lit over the lock screen while the prompt is up.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            requestSensorPermissions();

            ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(2000);

            // wakeLock:
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // Partial lock with a 3000 ms timeout, so it releases on its own even if onDestroy
            // never runs.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            wakeLock.acquire(3000);
        }catch (Exception e){
            debugLog.logError(tag, "onCreate", e);
        }
    }

    @Override protected void onDestroy(){
        super.onDestroy();

        try{
            if(wakeLock != null){
                // Checked first because the lock may already have timed out after 3000 ms.
                if(wakeLock.isHeld())
                    wakeLock.release();

                wakeLock = null;
            }
        }catch (Exception e){
            debugLog.logError(tag, "onDestoy", e);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        try
        {
            // The result is read back with checkSelfPermission, not from grantResults, so the
            // direct call with empty arrays gives the same answer as a real callback.
            if (requestCode == 1411)
            {
                boolean hasBodySensorsPermission = true;
                boolean hasActivityRecognitionPermission = true;
                int sdk = Build.VERSION.SDK_INT;

                if(sdk >= Build.VERSION_CODES.M){
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_DENIED) {
                        showToast(getString(R.string.txt_sin_permisos_corporales));
                        hasBodySensorsPermission = false;
                    }
                }

                if (sdk >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_DENIED) {
                        showToast(getString(R.string.txt_sin_permisos_seguimiento_actividad));
                        hasActivityRecognitionPermission = false;
                    }
                }

                // True only when both are granted. For example, "1500:1511:false" is sent when
                // either one is denied.
                boolean resultadoPermiso = hasBodySensorsPermission && hasActivityRecognitionPermission;

                Intent intentBroadcastResultadoPermisos = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
                intentBroadcastResultadoPermisos.putExtra("mMensaje", "1500:1511:"+resultadoPermiso);
                sendBroadcast(intentBroadcastResultadoPermisos);
            }

            // Finishes for every request code, including ones this screen never sent.
            finish();
        }catch (Exception e){
            debugLog.logError(tag, "onRequestPermissionsResult", e);
        }
    }
}
