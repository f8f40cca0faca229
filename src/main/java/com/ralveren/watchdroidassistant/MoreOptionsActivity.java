package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Options menu screen. Each row's behaviour comes from actionTypes, and the screen talks to WDS
 * through a Messenger pair while it is started.
 */
public class MoreOptionsActivity extends LocaleBaseActivity {

    private String logTag = "PantMasOpcionesLista";
    private MoreOptionsActivity activity;
    private OptionsStore settings;
    private DebugLogStore debugLog;

    private boolean connected;
    private Messenger serviceMessenger = null;
    /**
     * Handed to the service as replyTo in the 157 message, so the service's answers reach
     * ReplyHandler.
     */
    private Messenger replyMessenger = new Messenger(new ReplyHandler());
    private int iconSize = 80;
    /**
     * Starts at 50. Camera, navigation and find-phone act only while this equals 51; any other
     * value shows the connect-smartwatch toast.
     */
    private int connectionState = 50;
    private int[] actionTypes;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else because every later catch block logs through debugLog.
        try{
            this.debugLog = new DebugLogStore(getApplicationContext());
        } catch( Exception ex ) {
            showToast("Error al crear debug." + ex.getMessage());
        }

        try {

            // Must come before setContentView; Android rejects window features requested after
            // content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.pant_generica_lista_main);

            activity = this;

            // Settings load first because the adapter reads option 32 and the click handler reads
            // option 62. drawScreen sets iconSize before it builds the rows.
            synchronized (this) {
                loadSettings();
                drawScreen();
            }
        } catch( Exception ex ) {
            debugLog.logError(logTag, "onCreate", ex);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try{
            // Keeps the bindService result, so onStop only sends 158 and unbinds when a bind
            // actually started.
            connected = bindService(new Intent(this, WDS.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch( Exception ex ) {
            debugLog.logError(logTag, "onStart", ex);
        }
    }

    @Override
    protected void onStop ( ) {
        super.onStop();
        try {
            if( connected ) {
                try {
                    if (serviceMessenger != null) {
                        // Sent before unbinding as the counterpart of the 157 sent on connect. A
                        // send failure is ignored so that unbindService still runs.
                        Message msg = Message.obtain(null, 158, 0, 0);
                        serviceMessenger.send(msg);
                    }
                } catch (Exception ignored) { }
                unbindService(serviceConnection);
                connected = false;
            }
        } catch( Exception ex ) {
            debugLog.logError(logTag, "onStop", ex);
        }
    }

    private void showToast(String msg) {

        try {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        } catch( Exception ignored ) { }
    }

    /**
     * Builds a fresh OptionsStore, then overwrites it with the String stored in the private file
     * WDOpcStr.ppg. A missing file, a read error or a non-String object is swallowed, and settings
     * keeps what the constructor gave it.
     */
    private void loadSettings() {

        try {
            this.settings = new OptionsStore(getApplicationContext());

            String data = null;
            try (FileInputStream fis = openFileInput("WDOpcStr.ppg");
                 ObjectInputStream inputObjeto = new ObjectInputStream(fis)) {
                // A stored object that is not a String throws ClassCastException here, which lands
                // in the outer catch.
                data = (String) inputObjeto.readObject();
            }

            if (data != null) this.settings.setOptions(data);
        } catch( Exception ignored ) { }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            try {
                serviceMessenger = new Messenger(service);
                connected = true;

                // Registers this screen with the service. replyTo must be set before send or the
                // service has no way to answer.
                Message msg = Message.obtain(null, 157, 1, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch( Exception ex ) {
                debugLog.logError(logTag, "mConnection", ex);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // The binding can come back later, so only the messenger is cleared. onStop then skips
            // the send but still unbinds.
            serviceMessenger = null;
            connected = false;
        }
    };

    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            try {

                // Case 2 has no break: after storing the new state it also reloads settings and
                // redraws, exactly as for 301.
                switch(msg.what) {

                    case 2:
                        // If the bundle lacks this key, getInt gives 0, which blocks the
                        // connected-only actions.
                        connectionState = msg.getData().getInt("mEstadoConexion");
                    case 301 :

                        synchronized (this) {
                            loadSettings();
                            drawScreen();
                        }
                        break;
                }

            } catch( Exception ex ) {
                debugLog.logError(logTag, "HandlerReplyMsg", ex );
            }
        }
    }

    /**
     * Icons get a quarter of the shorter screen side, for example 720x1280 gives 180. If the
     * metrics call fails, iconSize keeps its last value (80 at first), and the list is still
     * built.
     */
    private void drawScreen() {

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int height = metrics.heightPixels;
            int width = metrics.widthPixels;

            if(height > width) iconSize = width / 4;
            else iconSize = height / 4;

        } catch( Exception ex ) {
            debugLog.logError(logTag, "onDibujarPantalla", ex );
        }

        try {
            buildOptionsList();
        } catch( Exception ex ) {
            debugLog.logError(logTag, "onDibujarPantalla cargo", ex );
        }
    }

    /**
     * Nombre: buildOptionsList
     * Descripción: Crea la Lista del Menu
     */
    private void buildOptionsList( ) {

        try {

            // A voice-command row is added only when some activity handles VOICE_COMMAND. This is
            // why there are two layouts, of 11 and 10 rows.
            boolean hasVoiceCommand;

            try{
                PackageManager pm = getPackageManager();
                List<ResolveInfo> activities = pm.queryIntentActivities(new Intent("android.intent.action.VOICE_COMMAND"), 0);

                if(activities.size() > 0) hasVoiceCommand = true;
                else hasVoiceCommand = false;
            } catch( Exception ex ) {
                hasVoiceCommand = false;
                debugLog.logError(logTag, "onCargoLista Voice", ex );
            }

            int itemsQty;
            int[] buttonColors;
            String[] labels;
            int[] iconIds;

            // The four arrays are parallel and indexed by list position. Row 0 (action 1, back)
            // and the last row (action 11, blank spacer) have no icon or label.
            if(hasVoiceCommand) {
                itemsQty = 11;
                buttonColors = new int[itemsQty];
                labels = new String[itemsQty];
                iconIds = new int[itemsQty];
                // actionTypes is a field because the click listener and OptionsAdapter.getView
                // both read it to decide what a position is.
                actionTypes = new int[itemsQty];

                buttonColors[0] = 0;
                iconIds[0] = 0;
                labels[0] = "";
                actionTypes[0] = 0x01;

                buttonColors[1] = 11;
                iconIds[1] = R.mipmap.icono_camara;
                labels[1] = getString(R.string.txt_pant_camara_remota);
                actionTypes[1] = 0x02;

                buttonColors[2] = 10;
                iconIds[2] = R.mipmap.icono_linterna;
                labels[2] = getString(R.string.txt_pant_mas_opciones_linterna);
                actionTypes[2] = 0x03;

                buttonColors[3] = 16;
                iconIds[3] = R.mipmap.icono_navegacion;
                labels[3] = getString(R.string.txt_navegacion);
                actionTypes[3] = 0x04;

                buttonColors[4] = 17;
                iconIds[4] = R.mipmap.icono_buscar_telefono;
                labels[4] = getString(R.string.txt_pant_mas_opciones_encontrar_telefono);
                actionTypes[4] = 0x05;

                buttonColors[5] = 16;
                iconIds[5] = R.mipmap.icono_notif_opc_voice;
                labels[5] = getString(R.string.txt_pant_mas_opciones_comando_voz);
                actionTypes[5] = 0x06;

                buttonColors[6] = 16;
                iconIds[6] = R.mipmap.icono_desintalar;
                labels[6] = getString(R.string.txt_pant_mas_opciones_desintalar);
                actionTypes[6] = 0x07;

                buttonColors[7] = 13;
                iconIds[7] = R.mipmap.icono_fecha_hora;
                labels[7] = getString(R.string.txt_pant_mas_opciones_fecha_hora);
                actionTypes[7] = 0x08;

                buttonColors[8] = 11;
                iconIds[8] = R.mipmap.icono_informacion;
                labels[8] = getString(R.string.txt_pant_mas_opciones_informacion);
                actionTypes[8] = 0x09;

                buttonColors[9] = 12;
                iconIds[9] = R.mipmap.icono_codigo_qr;
                labels[9] = getString(R.string.txt_pant_mas_opciones_codigo_qr);
                actionTypes[9] = 0x0A;

                buttonColors[10] = 0;
                iconIds[10] = 0;
                labels[10] = "";
                actionTypes[10] = 0x0B;
            } else {
                // Same as above without action 6. Every row after position 4 moves up by one, so
                // code must dispatch on actionTypes, never on position.
                itemsQty = 10;
                buttonColors = new int[itemsQty];
                labels = new String[itemsQty];
                iconIds = new int[itemsQty];
                actionTypes = new int[itemsQty];

                buttonColors[0] = 0;
                iconIds[0] = 0;
                labels[0] = "";
                actionTypes[0] = 0x01;

                buttonColors[1] = 11;
                iconIds[1] = R.mipmap.icono_camara;
                labels[1] = getString(R.string.txt_pant_camara_remota);
                actionTypes[1] = 0x02;

                buttonColors[2] = 10;
                iconIds[2] = R.mipmap.icono_linterna;
                labels[2] = getString(R.string.txt_pant_mas_opciones_linterna);
                actionTypes[2] = 0x03;

                buttonColors[3] = 16;
                iconIds[3] = R.mipmap.icono_navegacion;
                labels[3] = getString(R.string.txt_navegacion);
                actionTypes[3] = 0x04;

                buttonColors[4] = 17;
                iconIds[4] = R.mipmap.icono_buscar_telefono;
                labels[4] = getString(R.string.txt_pant_mas_opciones_encontrar_telefono);
                actionTypes[4] = 0x05;

                buttonColors[5] = 16;
                iconIds[5] = R.mipmap.icono_desintalar;
                labels[5] = getString(R.string.txt_pant_mas_opciones_desintalar);
                actionTypes[5] = 0x07;

                buttonColors[6] = 13;
                iconIds[6] = R.mipmap.icono_fecha_hora;
                labels[6] = getString(R.string.txt_pant_mas_opciones_fecha_hora);
                actionTypes[6] = 0x08;

                buttonColors[7] = 11;
                iconIds[7] = R.mipmap.icono_informacion;
                labels[7] = getString(R.string.txt_pant_mas_opciones_informacion);
                actionTypes[7] = 0x09;

                buttonColors[8] = 12;
                iconIds[8] = R.mipmap.icono_codigo_qr;
                labels[8] = getString(R.string.txt_pant_mas_opciones_codigo_qr);
                actionTypes[8] = 0x0A;

                buttonColors[9] = 0;
                iconIds[9] = 0;
                labels[9] = "";
                actionTypes[9] = 0x0B;
            }

            OptionsAdapter adapter = new OptionsAdapter(MoreOptionsActivity.this, buttonColors, iconIds, labels);
            ListView listViewOpciones = (ListView) findViewById(R.id.listViewPantGenericaLista);
            listViewOpciones.setAdapter(adapter);

            listViewOpciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    try {
                        // Branches on the action code stored for the row, so both layouts share
                        // one handler.
                        switch( actionTypes[position] ) {

                            case 1 :
                                finish();
                                break;

                            case 2 :

                                // Opens the camera screen only when connected. This menu then
                                // closes; the other launches leave it open.
                                if( connectionState == 51 ) {
                                    Intent cameraIntent = new Intent( getApplicationContext(), WDPC.class );
                                    cameraIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                    startActivity(cameraIntent);
                                    finish();
                                } else {
                                    showToast(getString(R.string.txt_conecte_smartwatch));
                                }
                                break;

                            case 3 :

                                boolean premium = false;
                                try {
                                    // A null or non-"true" option gives false, and any exception
                                    // here also leaves premium false.
                                    premium = Boolean.parseBoolean(settings.getOption(62));
                                } catch (Exception ignored) { }

                                if( premium ) {
                                    Intent flashlightIntent = new Intent( getApplicationContext(), WDPLi.class );
                                    flashlightIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                    startActivity(flashlightIntent);
                                } else {
                                    showToast(getString(R.string.txt_opcion_premium));
                                }
                                break;

                            case 4 :

                                if( connectionState == 51 ) {
                                    // Goes out as a broadcast, not through serviceMessenger, and
                                    // is gated on the same connection state.
                                    Intent wearIntent = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
                                    wearIntent.putExtra("mMensaje", "1100:1113");
                                    sendBroadcast(wearIntent);
                                } else {
                                    showToast( getString(R.string.txt_conecte_smartwatch) );
                                }
                                break;

                            case 5 :

                                if( connectionState == 51 ) {
                                    // Asks for confirmation first; only OK sends the request.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MoreOptionsActivity.this.activity);
                                    builder.setMessage(getString(R.string.txt_explicacion_encuentra_telefono));

                                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // Message 700 carries 702 in parametro_1. Any send
                                            // failure, including no bound messenger, is ignored
                                            // and the dialog simply closes.
                                            Message msg = Message.obtain(null, 700, 0, 0);
                                            Bundle dataBundle = new Bundle();
                                            dataBundle.putInt("parametro_1", 702 );
                                            msg.setData(dataBundle);
                                            try {
                                                serviceMessenger.send(msg);
                                            } catch (Exception ex) { }
                                        }
                                    });

                                    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) { }
                                    });

                                    builder.setIcon(android.R.drawable.ic_dialog_alert).show();

                                } else {
                                    showToast(getString(R.string.txt_conecte_smartwatch));
                                }
                                break;

                            case 6 :

                                // This row exists only when the VOICE_COMMAND query found a
                                // handler, so the launch has a target.
                                Intent voiceIntent = new Intent("android.intent.action.VOICE_COMMAND");
                                voiceIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                activity.startActivity(voiceIntent);
                                break;

                            case 7 :

                                Intent uninstallIntent = new Intent( getApplicationContext(), WDPD.class );
                                uninstallIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                activity.startActivity(uninstallIntent);
                                break;

                            case 8 :

                                Intent clockIntent = new Intent( getApplicationContext(), WDPRE.class );
                                clockIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                activity.startActivity(clockIntent);
                                break;

                            case 9 :

                                Intent infoIntent = new Intent( getApplicationContext(), WDPIf.class );
                                infoIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                activity.startActivity(infoIntent);
                                break;

                            case 10 :

                                Intent qrIntent = new Intent( getApplicationContext(), WDPQRC.class );
                                qrIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                activity.startActivity(qrIntent);
                                break;

                        }

                    } catch( Exception ex ) {
                        debugLog.logError(logTag, "onItemClick", ex);
                    }
                }
            });
        } catch( Exception ex ) {
            debugLog.logError(logTag, "cargo_lista", ex);
        }
    }

    /**
     * * * * * * * * * * * * * * * * * * * * * * *
     * ADAPTADOR PROPIO PARA LA CLASE LISTVIEW **
     * * * * * * * * * * * * * * * * * * * * * * *
     */
    private class OptionsAdapter extends ArrayAdapter<String> {
        private final Activity activity;
        private final int[] buttonColors;
        private final String[] labels;
        private final int[] iconIds;

        OptionsAdapter(Activity activity, int[] buttonColors, int[] iconIds, String[] labels) {
            super(activity, R.layout.pant_opciones_lista, labels);
            this.activity = activity;
            this.buttonColors = buttonColors;
            this.iconIds = iconIds;
            this.labels = labels;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView;
            TextView textViewTxt = null;
            ImageView imageViewIcon;

            try {
                LayoutInflater inflater = activity.getLayoutInflater();

                // The back row's icon is 1.2 times iconSize, for example 180 gives 216. The
                // spacer's is 0.7 times, so 126, and both of its views are invisible: it only
                // takes up space at the end of the list.
                switch( actionTypes[position] ) {

                    case 1 :

                        rowView= inflater.inflate(R.layout.pant_volver_generico_lista, null, true);

                        imageViewIcon = (ImageView) rowView.findViewById(R.id.imageViewPantVolverGenericoLista);
                        (imageViewIcon.getLayoutParams()).height = (int) (iconSize * 1.2);
                        (imageViewIcon.getLayoutParams()).width = (int) (iconSize * 1.2);
                        imageViewIcon.setLayoutParams(imageViewIcon.getLayoutParams());

                        break;

                    case 11 :

                        rowView= inflater.inflate(R.layout.pant_volver_generico_lista, null, true);
                        imageViewIcon = (ImageView) rowView.findViewById(R.id.imageViewPantVolverGenericoLista);
                        imageViewIcon.setVisibility( ImageView.INVISIBLE );
                        rowView.findViewById(R.id.textViewPantVolverGenericoLista).setVisibility(ImageView.INVISIBLE);
                        (imageViewIcon.getLayoutParams()).height = (int) (iconSize * 0.7);
                        (imageViewIcon.getLayoutParams()).width = (int) (iconSize * 0.7);
                        imageViewIcon.setLayoutParams(imageViewIcon.getLayoutParams());
                        break;

                    default :

                        rowView = inflater.inflate(R.layout.pant_opciones_lista, null, true);

                        textViewTxt = (TextView) rowView.findViewById(R.id.textViewPantOpcionesLista);
                        imageViewIcon = (ImageView) rowView.findViewById(R.id.imageViewPantOpcionesLista);

                        // Only option rows get colour, icon and label from the arrays. Back and
                        // spacer rows come from their own layout.
                        new AppHelper(getApplicationContext()).configureImageView(imageViewIcon, true, buttonColors[position], true, iconIds[position], iconSize );

                        textViewTxt.setText(labels[position]);
                        break;

                }
            } catch( Exception ex ) {
                debugLog.logError(logTag, "getView", ex);
                // Falls back to an empty option row so the ListView still gets a non-null view.
                rowView = activity.getLayoutInflater().inflate(R.layout.pant_opciones_lista, null, true);
            }

            // Option 32 sets the label text size in sp. On back and spacer rows textViewTxt is
            // null, so this throws and is ignored, as is a non-numeric value.
            try {
                if( settings.getOption( 32 ) != null )
                    textViewTxt.setTextSize(Integer.parseInt(settings.getOption(32)));
            } catch( Exception ignored ) { }

            return rowView;
        }
    }
}
