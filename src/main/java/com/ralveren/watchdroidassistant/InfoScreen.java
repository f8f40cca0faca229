/*
 * Shows an about screen with this app's version and, while the bound WDS service reports state 51,
 * the peer name and version it sends back. onCreate builds the layout, reads the stored options to
 * size the text and wires the back image to finish(). onStart binds the service.
 * onServiceConnected sends message 139 with replyMessenger attached so that replies reach
 * HandlerReplyMsg. onStop sends 140 and unbinds. The connected flag and serviceMessenger are
 * shared between the lifecycle methods and the connection callbacks.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class InfoScreen extends LocaleBaseActivity {
    // Variables
    //Debug
    private DebugLogStore logger;
    /**
     * Tag that every logError call in this class passes first, so the log entries from this screen
     * can be told apart.
     */
    private String screenTag="PantInformacion";

    //Toast, solo para las excepciones muy tempranas
    private void showToast(String text) {
        try {
            Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {}
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null whenever no
     * binder is held, which is why onStop checks it before sending.
     */
    private Messenger serviceMessenger = null;
    /**
     * True from a successful bindService until onStop unbinds or the service disconnects; onStop
     * only unbinds when it is true.
     */
    private boolean connected;
    /**
     * The handler is created along with the activity on the main thread, so it runs on the main
     * looper and may update views. The service can answer because this messenger is set as replyTo
     * on the first message.
     */
    private final Messenger replyMessenger = new Messenger(new HandlerReplyMsg());

    //Opciones
    private OptionsStore options;
    /**
     * Builds a fresh OptionsStore and then replaces its values with the string stored in the
     * private file WDOpcStr.ppg, if that file holds one. A missing or unreadable file is logged
     * and leaves the constructed defaults in place.
     */
    private void loadOptions() {
        try {
            options=new OptionsStore(this.getApplicationContext());

            String temp=null;
            try (FileInputStream fis = this.openFileInput("WDOpcStr.ppg");
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                temp = (String) is.readObject();
            }
            if (temp != null){
                options.setOptions(temp);
            }
        } catch (Exception e) {
            logger.logError(screenTag,"onRecuperarOpciones",e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Created first because every later catch block logs through it; if construction
            // fails, only a toast reports the error.
            logger=new DebugLogStore(this.getApplicationContext());
        } catch (Exception e) {
            this.showToast("Error al crear debug." + e.getMessage());
        }
        try{
            //SetTheme para el color de fondo
            setTheme(R.style.EstiloFondoBlanco);
            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            setContentView(R.layout.pant_informacion);

            String versionName="N/N";
            int versionCode=0;
            try {
                // Flag 0 requests no extra package data, since only versionName and versionCode
                // are read. On failure the defaults N/N and 0 stay.
                PackageInfo packageInfo=this.getApplicationContext().getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0);
                versionName=packageInfo.versionName;
                versionCode=packageInfo.versionCode;
            } catch (Exception e) {
                logger.logError(screenTag,"VerificarVersion Version",e);
            }

            TextView tv = findViewById(R.id.textViewPantInformacionTextoIntro);
            tv.setText(getString(R.string.txt_pant_info_desarrollada_para,versionName+"."+versionCode+".15"));
            synchronized(this) {
                loadOptions();
                // When option 31 is non-empty, it is parsed as an integer text size for both
                // labels. A non-numeric value throws into the outer catch, which also skips wiring
                // the back image below.
                if (!options.getOption(31).isEmpty()){
                    tv.setTextSize((Integer.parseInt(options.getOption(31))));
                    tv=findViewById(R.id.textViewPantInformacionVersionConectado);
                    tv.setTextSize((Integer.parseInt(options.getOption(31))));
                }
            }
            ImageView imageViewVolver = findViewById(R.id.imageViewPantInformacion);
            imageViewVolver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InfoScreen.this.finish();
                }
            });
        }catch (Exception e){
            logger.logError(screenTag,"onCreate",e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Intent intent = new Intent(this, WDS.class);
            connected = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            logger.logError(screenTag,"onStart",e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if(connected){
                try {
                    if(serviceMessenger != null){
                        // Sent before unbindService, while the binder is still held. A send
                        // failure is ignored so that unbinding still happens.
                        Message mensajeRegistro = Message.obtain(null, 140, 0, 0);
                        serviceMessenger.send(mensajeRegistro);
                    }
                } catch (Exception ignored) {}
                unbindService(serviceConnection);
                connected = false;
            }
        } catch (Exception e) {
            logger.logError(screenTag,"onStop",e);
        }
    }

    /**
     * Turns the binding into messaging: on connect it sends message 139 with arg1 and arg2 both
     * set to 1 and the reply messenger attached. A failed send is only printed.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            connected = true;

            Message msg = Message.obtain(null, 139,1,1);
            msg.replyTo=replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
            connected = false;
        }
    };

    //Recuperar los mensajes enviados desde el servicio
    @SuppressLint("HandlerLeak")
    private class HandlerReplyMsg extends Handler {
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            try {
                // Only replies with what 2 are handled. The Bundle getters return 0 or null for
                // missing keys, so a reply without a state value hides the line.
                if(msg.what==2){
                    int temp_estado_conexion=msg.getData().getInt("mEstadoConexion");
                    String temp_version_name_conectado=msg.getData().getString("mVersionNameConectado");
                    int temp_version_code_conectado=msg.getData().getInt("mVersionCodeConectado");
                    int temp_version_apk_conectado=msg.getData().getInt("mVersionAPKConectado");
                    String temp_nombre_telefono=msg.getData().getString("mNombreTelefono");
                    TextView tv=findViewById(R.id.textViewPantInformacionVersionConectado);
                    //51: conectado
                    if(temp_estado_conexion==51){
                        tv.setVisibility(View.VISIBLE);
                        // Formats the peer label from its name and a dotted version; for example,
                        // name 1.0 with code 5 and apk 3 gives 1.0.5.3.
                        tv.setText(getString(R.string.txt_pant_info_conectado_a,temp_nombre_telefono,temp_version_name_conectado+"."+String.valueOf(temp_version_code_conectado)+"."+String.valueOf(temp_version_apk_conectado)));
                    } else {
                        tv.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                logger.logError(screenTag,"HandlerReplyMsg",e);
            }
        }
    }
}
