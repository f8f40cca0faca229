/*
 * Lists canned reply texts for a notification, taken from option 4, between a leading back row and
 * a trailing invisible filler row. onCreate loads options, applies the theme, builds the list and
 * reads the notification index from the launching intent's "parametro_1" extra. Tapping a reply
 * starts WDPNRC with that index and the reply text, while tapping the back row only finishes. The
 * activity binds WDS in onStart, registers replyMessenger with message 133, and sends 134 before
 * unbinding in onStop.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class NotificationRepliesActivity extends LocaleBaseActivity {

    private String logTag = "PantNotificacionRespuestasLista";
    private DebugLogStore debugLog;
    /**
     * Shared by onCreate and the adapter's getView. Each loadOptions call replaces it with a fresh
     * store.
     */
    private OptionsStore options;
    private Messenger serviceMessenger = null;
    private boolean connected;
    private Messenger replyMessenger = new Messenger(new ListReplyHandler());
    /**
     * Read from the intent after the list is built. It is only used when a row is clicked, by
     * which time onCreate has finished.
     */
    private int notificationId;
    /**
     * Index 0 is the back row and the last index is the filler row. Only the entries in between
     * are replies.
     */
    private String[] entries;
    /**
     * Defaults to 80. onCreate replaces it with a quarter of the shorter screen side, and getView
     * reads it when rows are laid out.
     */
    private int itemSize=80;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                serviceMessenger = new Messenger(service);
                connected = true;
                // Registration message with arg1 = arg2 = 1 and replyTo, mirroring the unregister
                // message 134 in onStop.
                Message msg = Message.obtain(null, 133, 1, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (Exception e) {
                debugLog.logError(logTag, "mConnection", e);
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
            connected = false;
        }
    };

    @SuppressLint("HandlerLeak")
    private class ListReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {

                 }

            } catch (Exception e) {
                debugLog.logError(logTag, "HandlerReplyMsg", e);
            }
        }
    }

    private void loadList(String valores) {
        try {
           //El primer y el último trozo son filas de volver y de relleno
           entries = valores.split("////WatchDroidSeparadorRR////");
           ListAdapter adapter = new ReplyListAdapter(this,entries);
           ListView lv = findViewById(R.id.listViewPantGenericaLista);
           lv.setAdapter(adapter);
           lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> a, View v, int i, long id) {
          // The last (filler) row ignores taps. Row 0 only finishes, and any reply row starts
          // WDPNRC with the notification index and that text, then finishes.
          if(i!=entries.length-1) {
          if(i>0) {
          Intent intent = new Intent(getApplicationContext(), WDPNRC.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          Bundle extras = new Bundle();
          extras.putInt("parametro_1", notificationId);
          extras.putString("parametro_2", entries[i]);
          intent.putExtras(extras);
          startActivity(intent);
       }
                       finish();
                      }
                     }
                    });
       } catch (Exception e) {
         debugLog.logError(logTag, "Cargo_lista", e);
       }
    }

    /**
     * Inflates a new row on every call without reusing the passed view. It picks one of three
     * layouts by position.
     */
    private class ReplyListAdapter extends ArrayAdapter<String> {
       private final Activity activity;
       private final String[] items;


       ReplyListAdapter(Activity context, String[] items) {
           super(context, R.layout.pant_notificacion_respuestas_lista, items);
           this.activity = context;
           this.items = items;
       }

       public View getView(int position, View view, ViewGroup parent) {
           try {
               LayoutInflater inflater = activity.getLayoutInflater();

               // Both padding rows use the back layout. For example, with itemSize 120 the back
               // icon is 144 px and the invisible filler icon is 84 px, which only reserves space
               // at the end of the list.
               if(position==0 || position==items.length-1) {
                if(position==items.length-1) {
                 //Relleno final invisible
                 view = inflater.inflate(R.layout.pant_volver_generico_lista, null, true);
                 ImageView imageView=view.findViewById(R.id.imageViewPantVolverGenericoLista);
                 imageView.setVisibility(View.INVISIBLE);
                 view.findViewById(R.id.textViewPantVolverGenericoLista).setVisibility(View.INVISIBLE);
                 ViewGroup.LayoutParams params = imageView.getLayoutParams();
                 params.height = (int)(itemSize*0.7);
                 params.width = (int)(itemSize*0.7);
                 imageView.setLayoutParams(params);
                }
                else {
                 //Volver
                 view = inflater.inflate(R.layout.pant_volver_generico_lista, null, true);
                 ImageView imageView=view.findViewById(R.id.imageViewPantVolverGenericoLista);
                 ViewGroup.LayoutParams params = imageView.getLayoutParams();
                 params.height = (int)(itemSize*1.2);
                 params.width = (int)(itemSize*1.2);
                 imageView.setLayoutParams(params);
                 try {
                  // With option 41 false the dark back icon is used, matching the light theme
                  // chosen in onCreate.
                  if (!Boolean.parseBoolean(options.getOption(41))) { //tema
                   imageView.setImageResource(R.mipmap.icono_volver_negro);
                  }
                 } catch (Exception e) { }
                }
               }
               else {
               view = inflater.inflate(R.layout.pant_notificacion_respuestas_lista, null, true);
               TextView txtTitle = view.findViewById(R.id.textViewPantNotificacionRespuestaLista);
               txtTitle.setText(items[position]);
               try {
                // setTextSize with an int uses sp units. A non-numeric value throws and the
                // default size stays.
                if(options.getOption(32)!=null)
                 txtTitle.setTextSize(Integer.parseInt(options.getOption(32))); //TextSize
               } catch (Exception e) {
               }
              }
            } catch(Exception e) {
                debugLog.logError(logTag, "getView", e);
                // On any failure a plain reply row without text is returned, so the list still
                // gets a view.
                view = activity.getLayoutInflater().inflate(R.layout.pant_notificacion_respuestas_lista, null, true);
            }
            return view;
       }
    }

    private void showToast(String mensaje) {
        try {
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }

    private void loadOptions() {
        try {
            // A new store is assigned before the file is read, so options is non-null even when
            // the file is missing.
            options = new OptionsStore(getApplicationContext());
            String opcionesCompletas;
            try (FileInputStream fis = openFileInput("WDOpcStr.ppg");
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                opcionesCompletas = (String) is.readObject();
            }
            if (opcionesCompletas != null) options.setOptions(opcionesCompletas);
        } catch (Exception e) {
            debugLog.logError(logTag, "onRecuperarOpciones", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            debugLog = new DebugLogStore(getApplicationContext());
        } catch (Exception e) {
            showToast("Error al crear debug." + e.getMessage());
        }
        try {
        synchronized (this) {
            try {
             loadOptions();
             // The theme must be set before setContentView to affect the inflated views.
             if (!Boolean.parseBoolean(options.getOption(41))) //tema
               this.setTheme(R.style.EstiloFondoBlanco);
            } catch (Exception e) {
             debugLog.logError(logTag, "onCreate Tema", e);
            }
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.pant_generica_lista_main);
            // Reloads options after the layout is set. The list and row sizes below use this
            // second store.
            loadOptions();
            //Lista de respuestas entre una fila de volver y una de relleno
            String valores=" ////WatchDroidSeparadorRR////";
            // Within replies, "////WDDPWD////" is shown as ":". If option 4 is missing, the
            // exception skips the rest of onCreate, leaving itemSize and notificationId at their
            // defaults.
            valores=valores+options.getOption(4).replace("////WDDPWD////",":");
            valores=valores+"////WatchDroidSeparadorRR//// ";
            loadList(valores);
            try {
             final DisplayMetrics displayMetrics = new DisplayMetrics();
             getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
             int alto=displayMetrics.heightPixels;
             int ancho=displayMetrics.widthPixels;
             // Example: a 480 x 800 portrait screen gives itemSize 480 / 4 = 120. A landscape 800
             // x 480 screen gives the same value.
             if(ancho<=alto) itemSize=ancho/4;
             else itemSize=alto/4;
            } catch (Exception e) {
              debugLog.logError(logTag, "onCreate boton", e);
            }
            //Index Notification
            notificationId=getIntent().getExtras().getInt("parametro_1");
        }
        } catch (Exception e) {
            debugLog.logError(logTag, "onCreate", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
         Intent intent = new Intent(this, WDS.class);
         connected = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
         debugLog.logError(logTag, "onStart", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
        if (connected) {
            try {
              if (serviceMessenger != null) {
               // Unregister message sent before unbinding. A failed send is ignored so
               // unbindService still runs.
               Message msg = Message.obtain(null, 134, 0, 0);
               serviceMessenger.send(msg);
              }
            } catch (Exception e) {
            }
            unbindService(serviceConnection);
            connected = false;
        }
        } catch (Exception e) {
         debugLog.logError(logTag, "onStop", e);
        }
    }
}
