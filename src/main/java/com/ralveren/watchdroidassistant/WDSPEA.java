package com.ralveren.watchdroidassistant;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Short-lived screen that asks for storage access and always finishes itself, either right away or
 * once the permission answer arrives.
 */
public class WDSPEA extends LocaleBaseActivity {
    
    private String tag = "WDSPEA";
    private DebugLogStore debugLog;

    private void showToast(String text){
        try {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }catch (Exception e){
        }
    }

    /**
     * If either permission is missing, both are requested together. The code 1411 must match the
     * one checked in onRequestPermissionsResult.
     */
    private void requestStoragePermissions(){// Verificar permisos para Android 6.0+
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    };

                    ActivityCompat.requestPermissions(this, permissions, 1411);
                    // Returning here keeps the screen open until the permission callback finishes
                    // it.
                    return;
                }
            }
            // Sin permisos que pedir no llega respuesta que cierre la pantalla: se cierra ya.
            finish();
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
            // Lets this screen show and stay lit over the lock screen while the prompt is up.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            requestStoragePermissions();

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
                // Only write access is checked, so a missing read grant alone shows no message.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    showToast(getString(R.string.txt_mensaje_sin_permisos_lectura_escritura));
                }
            }

            // Finishes for every request code, so an unrelated callback also closes the screen.
            finish();
        }catch (Exception e){
            debugLog.logError(tag, "onRequestPermissionsResult", e);
        }
    }
}
