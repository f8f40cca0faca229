/*
 * Shows a list of camera actions and forwards each tap to the bound WDS service as a message.
 * onStart binds the service. onServiceConnected registers replyMessenger with a 167 message, and
 * onStop sends 168 before unbinding. Each tapped row sends a what=900 message whose bundle key
 * "parametro_1" holds a code string. The service's replies arrive in ReplyHandler: 301 rebuilds
 * the options and the list, and 901 closes the screen. Options come from a serialized String in a
 * private file, and row sizes scale from buttonSize, which is derived from the display.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class CameraOptionsActivity extends LocaleBaseActivity {

    /**
     * Passed as the tag to every debug.logError call in this activity.
     */
    private String logTag = "PantCamara";
    private OptionsStore options;
    private DebugLogStore debug;
    /**
     * Null until onServiceConnected runs and null again after onServiceDisconnected, so every use
     * must tolerate a missing connection.
     */
    private Messenger serviceMessenger = null;
    private boolean serviceBound;
    /**
     * Sent to the service as replyTo in the 167 message, so service replies reach ReplyHandler; it
     * is created with the activity on its thread's looper.
     */
    private Messenger replyMessenger = new Messenger(new ReplyHandler());

    private int[] actionCodes;
    /**
     * Pixel size used when computeButtonSize fails; otherwise a quarter of the shorter screen
     * side.
     */
    private int buttonSize = 80;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Built before everything else so the catch blocks below have a logger to write to.
            debug = new DebugLogStore(getApplicationContext());
        } catch (Exception en) {
            showToast("Error al crear debug." + en.getMessage());
        }
        try {
            // requestWindowFeature must run before setContentView, or Android throws an
            // AndroidRuntimeException.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.pant_generica_lista_main);
            // Lets the activity wake the screen and appear over the lock screen; only
            // FLAG_KEEP_SCREEN_ON is cleared again, in onStop.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            synchronized (this) {
                // Options load first because getView reads option 32, and buttonSize is computed
                // before the list so the rows are sized from it.
                loadOptions();
                computeButtonSize();
                loadList();

            }
        } catch (Exception en) {
            debug.logError(logTag, "onCreate", en);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // BIND_AUTO_CREATE starts the service if needed; the result is kept so onStop only
            // unbinds after a successful bind.
            serviceBound = bindService(new Intent(CameraOptionsActivity.this, WDS.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception en) {
            debug.logError(logTag, "onStart", en);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (serviceBound) {
                try {
                    if (serviceMessenger != null) {
                        // The counterpart of the 167 message in onServiceConnected; send failures
                        // are swallowed so that unbindService still runs.
                        Message msg = Message.obtain(null, 168, 0, 0);
                        serviceMessenger.send(msg);
                    }
                } catch (Exception en) {
                }
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception en) {
            debug.logError(logTag, "onStop", en);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            if (hasFocus) {
                // Builds a fresh adapter each time focus returns, so rows pick up the current
                // option text size and buttonSize.
                loadList();
            }
        } catch (Exception en) {
            debug.logError(logTag, "onWindowFocusChanged", en);
        }
    }


    /**
     * Example: a 1080x2340 portrait display gives largo 2340 > ancho 1080, so buttonSize = 1080 /
     * 4 = 270; the same display in landscape also gives 270.
     */
    private void computeButtonSize() {
        int largo = 0;
        int ancho = 0;
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            largo = displayMetrics.heightPixels;
            ancho = displayMetrics.widthPixels;
            if (largo > ancho) {
                buttonSize = ancho / 4;
            } else {
                buttonSize = largo / 4;

            }
        } catch (Exception en) {
            debug.logError(logTag, "onBuscoDimencionesBoton", en);
        }

    }

    /**
     * Builds parallel arrays indexed by list position. actionCodes lives in a field because both
     * the click listener and getView look up the row's code by position.
     */
    private void loadList() {
        try {
            final ListView lista;
            ArrayAdapter adapter;
            final int[] nroGraficos = new int[5];
            String[] nombreOpciones = new String[5];
            final int[] tipo = new int[5];

            this.actionCodes = new int[5];

            //Primera opcion Volver
            nroGraficos[0] = 0;
            // Code 1 rows take getView's back-row branch, so this graphic, type and name are never
            // shown.
            tipo[0] = 0;
            nombreOpciones[0] = "";
            actionCodes[0] = 1;
            //Segunda opcion Sacar foto.
            nroGraficos[1] = R.mipmap.icono_camara_sacar_foto;
            // tipo is passed unchanged as the third argument of AppHelper.configureImageView for
            // the row at the same position.
            tipo[1] = 16;
            nombreOpciones[1] = getString(R.string.txt_pant_camara_sacar_foto);
            actionCodes[1] = 2;
            //Tercer opcion Sacar foto con  retardo
            nroGraficos[2] = R.mipmap.icono_camara_timer;
            tipo[2] = 16;
            nombreOpciones[2] = getString(R.string.txt_pant_camara_sacar_foto_retardo);
            actionCodes[2] = 3;
            //Cuarta opcion Cambiar Camara..
            nroGraficos[3] = R.mipmap.icono_camara_cambiar;
            tipo[3] = 11;
            nombreOpciones[3] = getString(R.string.txt_pant_camara_cambiar_camara);
            actionCodes[3] = 4;
            //Final null para obligar scroll to top.
            nroGraficos[4] = 0;
            tipo[4] = 0;
            nombreOpciones[4] = "";
            actionCodes[4] = 5;
            // The adapter is backed by nombreOpciones, so the list always has exactly five rows.
            adapter = new ActionListAdapter(this, tipo, nroGraficos, nombreOpciones);
            lista = this.findViewById(R.id.listViewPantGenericaLista);
            lista.setAdapter(adapter);
            lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Message msgSvc = null;
                        Bundle cfg = null;
                        // Position 4 holds code 5, which matches no case, so tapping the blank
                        // trailing row does nothing.
                        switch (actionCodes[position]) {
                            case 1:{
                                // Every action is a what=900 message that differs only in the
                                // "parametro_1" string. Code 1 sends "902" only when connected and
                                // finishes the activity either way.
                                msgSvc = Message.obtain(null, 900);
                                cfg = new Bundle();
                                cfg.putString("parametro_1", "902");
                                msgSvc.setData(cfg);
                                if (serviceMessenger != null) serviceMessenger.send(msgSvc);
                                finish();
                                break;
                            }
                            case 2:
                                msgSvc = Message.obtain(null, 900);
                                cfg = new Bundle();
                                cfg.putString("parametro_1", "904");
                                msgSvc.setData(cfg);
                                serviceMessenger.send(msgSvc);
                                break;
                            case 3:
                                msgSvc = Message.obtain(null, 900);
                                cfg = new Bundle();
                                cfg.putString("parametro_1", "905");
                                msgSvc.setData(cfg);
                                serviceMessenger.send(msgSvc);
                                break;

                            case 4:
                                msgSvc = Message.obtain(null, 900);
                                cfg = new Bundle();
                                cfg.putString("parametro_1", "903");
                                msgSvc.setData(cfg);
                                serviceMessenger.send(msgSvc);
                                break;
                        }
                    } catch (Exception en) {
                        debug.logError(logTag, "onItemClick", en);
                    }
                }
            });

        } catch (Exception en) {
            debug.logError(logTag, "cargo_lista", en);
        }
    }

    /**
     * Toast failures are swallowed so that a failed message never interrupts its caller.
     */
    private void showToast(String msg) {
        try {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        } catch (Exception en) {
        }

    }

    /**
     * options is created before the file is read, so it exists even when WDOpcStr.ppg is missing
     * or unreadable; in that case the exception is only logged. A null String read from the file
     * is skipped.
     */
    private void loadOptions() {
        try {
            options = new OptionsStore(getApplicationContext());
            String datoRecuperados;
            try (FileInputStream fileIn = openFileInput("WDOpcStr.ppg");
                 ObjectInputStream objectIn = new ObjectInputStream(fileIn)) {
                // The file must contain a single serialized String; any other type makes this cast
                // throw, and the error is logged below.
                datoRecuperados = (String) objectIn.readObject();
            }
            if (datoRecuperados != null) {
                options.setOptions(datoRecuperados);
            }
        } catch (Exception en) {
            debug.logError(logTag, "onRecuperarOpciones", en);
        }
    }


    /**
     * Holds the same arrays that loadList built and overrides getView so that each row gets a
     * layout based on its action code.
     */
    private class ActionListAdapter extends ArrayAdapter<String> {
        private final Activity context;
        private final int[] tipo;
        private final int[] nroGraficos;
        private final String[] nombreOpciones;


        ActionListAdapter(Activity context, int[] tipo, int[] nroGraficos, String[] nombreOpciones) {
            super(context, R.layout.pant_opciones_lista, nombreOpciones);
            this.context = context;
            this.tipo = tipo;
            this.nroGraficos = nroGraficos;
            this.nombreOpciones = nombreOpciones;
        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The recycled view argument is ignored, so each call inflates a new row.
            View rowView = null;
            try {
                LayoutInflater inflater = context.getLayoutInflater();
                TextView txtOpcion = null;
                ImageView icono = null;
                ViewGroup.LayoutParams params = null;
                // Branches on the activity's actionCodes field rather than on this adapter's
                // arrays; loadList fills both with the same positions.
                if (actionCodes[position] == 1) {
                    rowView = inflater.inflate(R.layout.pant_volver_generico_lista, null, true);
                    icono = rowView.findViewById(R.id.imageViewPantVolverGenericoLista);
                    params = icono.getLayoutParams();
                    // The back icon is 1.2 times buttonSize; with buttonSize 270 it becomes 324 by
                    // 324 pixels.
                    params.height = (int) (buttonSize * 1.2);
                    params.width = (int) (buttonSize * 1.2);
                    icono.setLayoutParams(params);
                } else if (actionCodes[position] == 5) {
                    rowView = inflater.inflate(R.layout.pant_volver_generico_lista, null, true);
                    icono = rowView.findViewById(R.id.imageViewPantVolverGenericoLista);
                    icono.setVisibility(View.INVISIBLE);
                    rowView.findViewById(R.id.textViewPantVolverGenericoLista).setVisibility(View.INVISIBLE);
                    params = icono.getLayoutParams();
                    // The spacer is 0.7 times buttonSize, for example 189 pixels at 270. INVISIBLE
                    // keeps its space in the layout, so the hidden row still adds height at the
                    // end of the list.
                    params.height = (int) (buttonSize * 0.7);
                    params.width = (int) (buttonSize * 0.7);
                    icono.setLayoutParams(params);
                } else {
                    rowView = inflater.inflate(R.layout.pant_opciones_lista, null, true);
                    txtOpcion = (TextView) rowView.findViewById(R.id.textViewPantOpcionesLista);
                    icono = (ImageView) rowView.findViewById(R.id.imageViewPantOpcionesLista);
                    AppHelper appHelper = new AppHelper(getApplicationContext());
                    appHelper.configureImageView(icono, true, tipo[position], true, nroGraficos[position], buttonSize);
                    txtOpcion.setText(nombreOpciones[position]);
                    try {
                        if (options.getOption(32) != null) {
                            // setTextSize(float) takes scaled pixels. A non-numeric option 32
                            // throws NumberFormatException, which is swallowed, so the layout's
                            // default size stays.
                            txtOpcion.setTextSize(Integer.parseInt(options.getOption(32)));
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception ex) {
                debug.logError(logTag, "getView", ex);
                // Returns a plain option row on failure so the list never receives a null view.
                return context.getLayoutInflater().inflate(R.layout.pant_opciones_lista, null, true);
            }
            return rowView;
        }
    }

    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 301:
                        // This lock is taken on the ReplyHandler instance, not on the activity
                        // that onCreate locks.
                        synchronized (this) {
                            // Reply 301 repeats the onCreate sequence: it re-reads the options
                            // file, recomputes the size and rebuilds the list.
                            loadOptions();
                            computeButtonSize();
                            loadList();
                        }
                        break;
                    case 901:
                        // Reply 901 closes the activity without sending anything back.
                        finish();
                        break;
                }
            } catch (Exception en) {
                debug.logError(logTag, "HandlerReplyMsg", en);
            }
        }
    }

    /**
     * Links the bind from onStart to the messengers used by the click handlers and onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                serviceMessenger = new Messenger(service);
                serviceBound = true;
                // The 167 message carries replyTo, which is how the service learns where to send
                // 301 and 901.
                Message msg = Message.obtain(null, 167, 1, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (Exception en) {
                debug.logError(logTag, "mConnection", en);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the service's process stops unexpectedly, not on
            // unbindService. Clearing serviceBound makes onStop skip the 168 message and the
            // unbind.
            serviceMessenger = null;
            serviceBound = false;
        }
    };

}
