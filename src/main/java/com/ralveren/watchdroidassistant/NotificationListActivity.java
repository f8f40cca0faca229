/*
 * Shows the notifications kept in NotificationDatabase as a list framed by fixed rows: a back row
 * first, a delete-all row when there are notifications, and an invisible filler row last. onCreate
 * sets the layout and loads options from a private file. onStart sizes icons from the screen and
 * loads the list, then binds to WDS and registers replyMessenger; onStop sends a closing message
 * and unbinds. The list reloads on focus gain and on service message 514, but the adapter is
 * rebuilt only when the stored ids differ; items and itemTypes are shared by the click listener
 * and the adapter.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lista las notificaciones almacenadas en la base local.
 *
 * Responsabilidades:
 * - Mostrar notificaciones guardadas.
 * - Vaciar la base local.
 * - Recargar la lista cuando el servicio avisa que cambió.
 * - Navegación a detalle.
 */
@SuppressLint("UseSparseArrays")
public class NotificationListActivity extends LocaleBaseActivity {

    /**
     * Holds this activity so the anonymous click listener can give the dialog builder an activity
     * context, because inside the listener this refers to the listener.
     */
    private NotificationListActivity activity;
    private DebugLogStore logger;
    /**
     * Filled by loadOptions in onCreate, then read by loadNotifications, the click listener and
     * the adapter through numbered options.
     */
    private OptionsStore options;

    private String tag = "PantNotificacionesLista";

    /**
     * Set from the result of bindService in onStart and again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean bound;

    /**
     * Mensajería con el servicio WDS.
     */
    private Messenger serviceMessenger = null;

    /**
     * Receptor de respuestas desde el servicio.
     */
    private Messenger replyMessenger = new Messenger(new ReplyHandler());

    /**
     * Tipo de cada fila de la lista (0 para las filas de notificación).
     */
    private int [] itemTypes;

    /**
     * Tamaño calculado para iconos de la lista.
     */
    private int iconSize = 80;

    /**
     * Ítems visibles obtenidos desde la base local.
     */
    private List<StoredNotification> items = new ArrayList<StoredNotification>();

    /**
     * Reads ids and items from a new NotificationDatabase. Only when isListChanged reports a
     * difference does it rebuild itemTypes and set a new adapter and click listener. The body runs
     * under this activity's monitor, and the database is closed on both paths; any failure is
     * logged rather than thrown.
     */
    private void loadNotifications() {
        synchronized ( this ) {
            try {
                synchronized ( this ) {
                    NotificationDatabase notifdatabase = new NotificationDatabase( getApplicationContext() );
                    // Tomamos el parámetro de opciones
                    try {
                        if( options != null ) {
                            // Option 12 is parsed as a row limit; zero, a negative value or text
                            // that does not parse leaves setLimit uncalled.
                            int limit = Integer.parseInt( options.getOption( 12 ) );
                            if( limit > 0 ) {
                                notifdatabase.setLimit( limit );
                            }
                        }
                    } catch( Exception tomarlimit ) {
                        // Nada
                    }
                    // Verificar si cambio
                    if( isListChanged( notifdatabase.getIds() ) ) {
                        items = notifdatabase.getItems();
                        // Inicio el numero de items
                        int i = items.size();
                        // Sumo las filas fijas: "volver" y la fila final de relleno
                        i = i + 2;
                        // Botón borrar si hay elementos.
                        if( items.size() > 0 ) {
                            i = i + 1;
                        }
                        // Ya sé la cantidad de elementos, entonces inicializo
                        itemTypes = new int[i];
                        // The strings stay null, because the adapter only needs the array length;
                        // getView draws each row from itemTypes and items.
                        String [] data = new String[i];
                        // Defino que el primer item es la opcion de volver
                        itemTypes[0] = 149;
                        // Defino la opcion borrar si hay elementos
                        if( items.size() > 0 ) {
                            itemTypes[i-2] = 137;
                        }
                        // La última fila es de relleno
                        itemTypes[i-1] = 150;
                        final NotificationAdapter adapter = new NotificationAdapter(this, data);
                        final ListView listView = findViewById( R.id.listViewPantGenericaLista );
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View v,
                                                            int position, long id) {
                                        try {
                                            Intent intent = null;
                                            // The row type decides the action; notification rows
                                            // keep type 0 and fall through to default.
                                            switch( itemTypes[position] ) {
                                                // Volver
                                                case 149:
                                                    finish();
                                                    break;
                                                // Borrar notificaciones
                                                case 137: {
                                                    AlertDialog.Builder altdial = new AlertDialog.Builder( activity );
                                                    altdial.setMessage( getString( R.string.txt_borrar_notificaciones ) );
                                                    altdial.setPositiveButton( getString( android.R.string.ok ), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick( DialogInterface dialog, int which ) {
                                                            try {
                                                                // A separate database instance is opened for the
                                                                // delete, because the one used to build the list is
                                                                // closed before loadNotifications returns.
                                                                NotificationDatabase notifdatabase = new NotificationDatabase( getApplicationContext() );
                                                                notifdatabase.deleteAll();
                                                                notifdatabase.close();
                                                            } catch( Exception problemas_limpiando ) {
                                                                logger.logError(tag, "onCargoLista limpiar", problemas_limpiando);
                                                            }
                                                        }
                                                    } );
                                                    altdial.setNegativeButton( getString( android.R.string.cancel ), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick( DialogInterface dialog, int which ) {
                                                            // Nada
                                                        }
                                                    } );
                                                    altdial.setIcon( android.R.drawable.ic_dialog_alert ).show();
                                                }
                                                break;
                                                default:
                                                    // Si hay items
                                                    if( items.size() >= 1 ) {
                                                        if( items.get( position-1 ).key.equals( "CLAVE_NOTIF_MULTIMEDIA" ) ) {
                                                            intent = new Intent( getApplicationContext(), WDPNM.class);
                                                        } else if( Boolean.parseBoolean( options.getOption( 63 ) ) ) {
                                                            intent = new Intent( getApplicationContext(), WDPNDD.class );
                                                        } else {
                                                            int modo_lento = 0;
                                                            try {
                                                                modo_lento = Integer.parseInt( options.getOption( 65 ) );
                                                            } catch( Exception errorCarga ) {
                                                                // Nada
                                                            }
                                                            if( modo_lento >= 1 ) {
                                                                intent = new Intent( getApplicationContext(), WDPNDD.class);
                                                            } else {
                                                                intent = new Intent( getApplicationContext(), WDPN.class);
                                                            }
                                                        }
                                                        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                                        Bundle b = new Bundle();
                                                        // The detail screen receives the stored notification
                                                        // id rather than the row position, and parametro_2
                                                        // is sent as false.
                                                        b.putInt("parametro_1", items.get( position-1 ).id);
                                                        b.putBoolean("parametro_2", false);
                                                        intent.putExtras( b );
                                                        startActivity( intent );
                                                    }
                                                    break;
                                            }
                                        } catch( Exception problemas_pantalla ) {
                                            logger.logError(tag, "cargo_lista-onItemClick", problemas_pantalla);
                                        }
                                    }
                                }
                        );
                    }
                    // Closed whether or not the list was rebuilt.
                    notifdatabase.close();
                }
            } catch( Exception problemas_pantalla ) {
                logger.logError(tag, "cargo_lista", problemas_pantalla);
            }
        }
    }

    /**
     * Computes iconSize from the screen, then loads the list. The size is set first because the
     * adapter reads iconSize each time it draws a row.
     */
    private void refreshScreen() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Obtengo el lado más corto
            int tam = dm.widthPixels;
            if( dm.heightPixels <= dm.widthPixels ) {
                tam = dm.heightPixels;
            }
            // Uso una fracción de ese lado para los iconos del adaptador
            iconSize = ( tam / 4 );
        } catch( Exception problemas_pantalla ) {
            logger.logError(tag, "onDibujarPantalla", problemas_pantalla);
        }
        try {
            loadNotifications();
        } catch( Exception problemas_pantalla ) {
            logger.logError(tag, "onDibujarPantalla cargo", problemas_pantalla);
        }
    }

    private void showNotifToast(String message) {
        try {
            Toast aviso = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            aviso.show();
        } catch( Exception problemas_toast) {
            // Nada
        }
    }

    /**
     * Creates OptionsStore, then replaces its values with a String read through Java serialization
     * from the private file WDOpcStr.ppg. A missing file or an object of another type is ignored
     * and leaves the store as constructed, so options is non-null unless its constructor throws.
     */
    private void loadOptions() {
        try {
            options = new OptionsStore( getApplicationContext() );
            String opciones;
            // try-with-resources closes both streams, including when readObject throws.
            try( FileInputStream fis = openFileInput( "WDOpcStr.ppg" );
                 ObjectInputStream ois = new ObjectInputStream( fis ) ) {
                opciones = (String) ois.readObject();
            }
            if( opciones != null ) {
                options.setOptions( opciones );
            }
        } catch( Exception problemas_opciones ) {
            // Nada
        }
    }

    /**
     * Returns false only when both lists are non-empty, have the same size and hold the same ids
     * in the same order. Every other case returns true, including both lists empty, so the list is
     * rebuilt. Example: new ids 5,7 against stored 5,7 gives false; 5,8 or 5,7,9 gives true.
     */
    private boolean isListChanged(List<Integer> newlist) {
        boolean changed = true;
        try {
            if( items != null ) {
                if( newlist.size() > 0 && items.size() > 0 ) {
                    if( newlist.size() == items.size() ) {
                        boolean cambio = false;
                        int i = 0;
                        // The loop stops at the first position whose ids differ.
                        while( i < items.size() && !cambio ) {
                            if( newlist.get( i ) != items.get( i ).id ) {
                                cambio = true;
                            }
                            i++;
                        }
                        changed = cambio;
                    }
                }
            }
        } catch( Exception problema ) {
            // On an exception the result stays true, so a failed check forces a reload.
            logger.logError(tag, "onVerificarSiCargo", problema);
        }
        return changed;
    }

    /**
     * Adaptador simple de la lista de notificaciones para esta pantalla.
     */
    private class NotificationAdapter extends ArrayAdapter<String>{
        /**
         * Used only to obtain the layout inflater for each row.
         */
        private final Activity context;

        NotificationAdapter(Activity context, String[] what) {
            super(context, R.layout.pant_notificaciones_lista, what);
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {
                View rowView;
                int newsize;
                double resize;
                LayoutInflater init = context.getLayoutInflater();
                // Each call inflates a fresh row whose layout is chosen by itemTypes[position];
                // the recycled view argument is not reused.
                switch( itemTypes[position] ) {
                    // Volver
                    case 149:
                        rowView = init.inflate(R.layout.pant_volver_generico_lista, null, true);
                        ImageView txtImgv = rowView.findViewById( R.id.imageViewPantVolverGenericoLista );
                        ViewGroup.LayoutParams params;
                        params = txtImgv.getLayoutParams();
                        newsize = iconSize;
                        // The back and delete icons are drawn at 1.2 times iconSize; with iconSize
                        // 270 that is 324 pixels per side.
                        resize = newsize * 1.2;
                        params.height = (int) resize;
                        newsize = iconSize;
                        resize = newsize * 1.2;
                        params.width = (int) resize;
                        txtImgv.setLayoutParams( params );
                        break;
                    // Borrar notificaciones
                    case 137:
                        rowView = init.inflate(R.layout.pant_volver_generico_lista, null, true);
                        txtImgv = rowView.findViewById( R.id.imageViewPantVolverGenericoLista );
                        params = txtImgv.getLayoutParams();
                        newsize = iconSize;
                        resize = newsize * 1.2;
                        params.height = (int) resize;
                        newsize = iconSize;
                        resize = newsize * 1.2;
                        params.width = (int) resize;
                        txtImgv.setLayoutParams( params );
                        // The delete row reuses the back-row layout and swaps in its own icon and
                        // text.
                        txtImgv.setImageResource( R.mipmap.icono_borrar_notificaciones );
                        ((TextView) rowView.findViewById(R.id.textViewPantVolverGenericoLista)).setText(R.string.txt_icono_borrar_notificaciones);
                        break;
                    // Fila final de relleno: el ícono queda invisible
                    case 150:
                        rowView = init.inflate(R.layout.pant_volver_generico_lista, null, true);
                        txtImgv = rowView.findViewById( R.id.imageViewPantVolverGenericoLista );
                        // The filler hides its icon and text but keeps them in the layout at 0.7
                        // times iconSize, 189 pixels for 270, so the row still takes space at the
                        // end of the list.
                        txtImgv.setVisibility( View.INVISIBLE );
                        rowView.findViewById(R.id.textViewPantVolverGenericoLista).setVisibility(View.INVISIBLE);
                        params = txtImgv.getLayoutParams();
                        newsize = iconSize;
                        resize = newsize * 0.7;
                        params.height = (int) resize;
                        newsize = iconSize;
                        resize = newsize * 0.7;
                        params.width = (int) resize;
                        txtImgv.setLayoutParams( params );
                        break;
                    default:
                        rowView = init.inflate(R.layout.pant_notificaciones_lista, null, true);
                        TextView de = rowView.findViewById(R.id.textViewPantNotifListaDe);
                        TextView texto = rowView.findViewById(R.id.textViewPantNotifListaTexto);
                        ImageView icono = rowView.findViewById(R.id.imageViewPantNotifLista);
                        ImageView paquete = rowView.findViewById(R.id.imageViewPantNotifListaPaquete);
                        // Leo el tamaño de texto por si quiero cambiar la opcion
                        try {
                            if( options != null ) {
                                // Options 30 and 31 set the sender and body text sizes in the
                                // scaled units that setTextSize(float) uses; a parse failure is
                                // logged and leaves the layout sizes in place.
                                int tamdetexto = Integer.parseInt( options.getOption( 30 ) );
                                de.setTextSize( tamdetexto );
                                tamdetexto = Integer.parseInt( options.getOption( 31 ) );
                                texto.setTextSize( tamdetexto );
                            }
                        } catch( Exception problemas_pantalla ) {
                            logger.logError(tag, "gedtView", problemas_pantalla);
                        }
                        // Defino el tamaño de los iconos
                        params = icono.getLayoutParams();
                        newsize = iconSize;
                        params.height = newsize;
                        params.width = newsize;
                        icono.setLayoutParams( params );
                        // Obtengo una fraccion del tamaño asignado a icono para el ícono paquete
                        params = paquete.getLayoutParams();
                        newsize = iconSize;
                        // The package badge is iconSize / 2.5, which is 108 pixels for 270, and it
                        // is applied only when the quotient is positive.
                        resize = newsize / 2.5;
                        // Si el resultado es positivo
                        if( resize > 0 ) {
                            // Uso ese resultado para definir el ancho y alto
                            params.height = (int) resize;
                            params.width = (int) resize;
                            paquete.setLayoutParams( params );
                        }
                        // Si es una notificación multimedia
                        if( items.get( position-1 ).key.equals( "CLAVE_NOTIF_MULTIMEDIA" ) ) {
                            // Multimedia messages hold up to four fields joined by the separator,
                            // read in order as desde, aviso, nombre and tipo; any missing field
                            // stays an empty string.
                            String datos [] = items.get( position-1 ).message.split( "////WD_SEPARADOR_CADENAS////" );
                            String desde = "";
                            String aviso = "";
                            String nombre = "";
                            String tipo = "";
                            if( datos.length >= 1 ) {
                                desde = datos[0];
                            }
                            if( datos.length >= 2 ) {
                                aviso = datos[1];
                            }
                            if( datos.length >= 3 ) {
                                nombre = datos[2];
                            }
                            if( datos.length >= 4 ) {
                                tipo = datos[3];
                            }
                            de.setText( desde );
                            texto.setText( getString( R.string.txt_pant_notif_mult_texto_notif_multimedia, nombre, aviso ) );
                            // Defino el ícono según el tipo de archivo
                            if( tipo.equals( String.valueOf( 1051 ) ) ) {
                                icono.setImageResource( R.mipmap.icono_multimedia_imagen );
                            }
                            if( tipo.equals( String.valueOf( 1053 ) ) ) {
                                icono.setImageResource( R.mipmap.icono_multimedia_video );
                            }
                            if( tipo.equals( String.valueOf( 1052 ) ) ) {
                                icono.setImageResource( R.mipmap.icono_multimedia_audio );
                            }
                            // For multimedia rows the stored icon goes into the small package
                            // view, leaving the large view for the media-type icon.
                            if( items.get( position-1 ).icon != null ) {
                                paquete.setImageBitmap(items.get( position-1 ).icon);
                            }
                        } else {
                            de.setText( items.get( position-1 ).sender );
                            texto.setText( items.get( position-1 ).message );
                            if( items.get( position-1 ).icon != null ) {
                                icono.setImageBitmap( (items.get( position-1 ).icon) );
                            }
                            if( items.get( position-1 ).packageIcon != null ) {
                                paquete.setImageBitmap( (items.get( position-1 ).packageIcon) );
                            }
                        }
                        break;
                }
                return rowView;
            } catch( Exception problemas_pantalla ) {
                logger.logError(tag, "getView", problemas_pantalla);
            }
            // Reached only after an exception, and returns a plain notification row so the list
            // still receives a view.
            LayoutInflater init = context.getLayoutInflater();
            return init.inflate(R.layout.pant_notificaciones_lista, null, true);
        }
    }

    /**
     * ServiceConnection mantiene el enlace con el servicio central.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // A Messenger over the binder lets this screen send numbered messages to WDS.
                serviceMessenger = new Messenger(service);
                bound = true;
                // Registro la pantalla para recibir avisos cuando se actualiza la lista
                Message msg = Message.obtain(null, 131, 1, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch( Exception problema ) {
                logger.logError(tag, "mConnection", problema);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Runs when the connection is lost; clearing bound makes onStop skip the unbind.
            serviceMessenger = null;
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Created first so later failures can be logged; if this fails, only a toast reports
            // it.
            logger = new DebugLogStore( getApplicationContext() );
        } catch( Exception problema_debug ) {
            showNotifToast( "Error al crear debug." + problema_debug.getMessage() );
        }
        try {
            // Requested before setContentView, which Android requires for window features.
            requestWindowFeature( Window.FEATURE_NO_TITLE );
            setContentView(R.layout.pant_generica_lista_main );
            // activity and options are set here, before onStart draws the list and the click
            // listener needs them.
            activity = this;
            loadOptions();
        } catch( Exception problemas_pantalla ) {
            logger.logError(tag, "onCreate", problemas_pantalla);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The list is drawn before binding, so stored data appears without waiting for the
            // service.
            refreshScreen();
            // The result of bindService is the first value of bound; onServiceConnected sets it
            // true again once the connection exists.
            bound = bindService( new Intent( this, WDS.class ), connection, Context.BIND_AUTO_CREATE );
        } catch( Exception problemas_pantalla ) {
            logger.logError(tag, "onStart", problemas_pantalla);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Si el servicio esta enlazado
            if( bound ) {
                try {
                    // Informo que ya no muestro notificaciones
                    if( serviceMessenger != null ) {
                        // Sent before unbinding, while the messenger can still reach the service;
                        // a send failure is ignored so the unbind still happens.
                        Message msg = Message.obtain( null, 132, 0, 0 );
                        serviceMessenger.send( msg );
                    }
                } catch( Exception problema ) {
                    // Nada
                }
                unbindService(connection);
                bound = false;
            }
        } catch( Exception problemas_pantalla ) {
            logger.logError(tag, "onStop", problemas_pantalla);
        }
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reloads each time the window regains focus, for example after a dialog or a detail
        // screen closes; isListChanged avoids rebuilding the adapter when nothing changed.
        if( hasFocus ) {
            try {
                loadNotifications();
            } catch( Exception problemas_pantalla ) {
                logger.logError(tag, "onWindowFocusChanged", problemas_pantalla);
            }
        }
    }

    /**
     * ReplyHandler - handler comunicación del servicio con la pantalla
     */
    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {

        /**
         * The handler is created with the activity on its thread, so loadNotifications can update
         * views from here; message 514 is the only one acted on.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 514:
                        // Vuelvo a cargar la lista
                        loadNotifications();
                        break;
                    default:
                        // Nada
                }
            } catch (Exception problema) {
                logger.logError(tag, "HandlerReplyMsg", problema );
            }
        }
    }

}
