package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PrincipalActivity extends com.ralveren.watchdroidassistant.LocaleBaseActivity
{
    //Etiqueta para log
    private String logTag = "PantPrincipal";

    //Objeto para manejar el log de errores
    private com.ralveren.watchdroidassistant.DebugLogStore debugLog;

    //Objeto para almacenar arreglo de las opciones
    private com.ralveren.watchdroidassistant.OptionsStore options;

    //Objeto mensaje de msn para enviar mensajes al servicio
    private Messenger serviceMessenger = null;

    //Objeto mensaje de msn para recibir mensajes del servicio
    private Messenger replyMessenger = new Messenger(new ReplyHandler());

    //Objeto estado de conexion servicio
    private Boolean serviceConnectionsOn = true;

    //Objeto estado de conexion bluetooth
    private int connectionState = 50;

    //Objeto estado de notificacion de servicio de conexion apagado
    private Boolean serviceOffNotified = false;

    //Objeto estado bluetooth, true=encendido, false=apagado
    private Boolean bluetoothEnabled = false;

    //Estado serivcio, true enlazado, false no enlazado
    private boolean serviceBound;

    //objeto estado notificaciones no enviadas al reloj
    private Map<Integer, String> unsentNotifications = new HashMap<>();

    ///////////////////////////////////////////////////////////////////////////////////
    //Evento ciclo de vida: se llama al crear la activity
    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            //Inicializar objeto para manejo de log de errores
            try
            {
                // Created first because every later catch block in this class logs through
                // debugLog.
                debugLog = new com.ralveren.watchdroidassistant.DebugLogStore(getApplicationContext());
            }
            catch(Exception ex)
            {
                showToast("Error al crear debug." + ex.getMessage());
            }

            //Verificar si es dia de expiracion
            synchronized (this)
            {
                // Expiry only shows a message and startup continues either way. The toast cuts the
                // yyyyMMdd constant at positions 0-4, 4-6 and 6-8 to show it as yyyy/MM/dd.
                if (isPastMaxDate())
                {  //Si la fecha actual es mayor a la fecha maxima
                    //Mostrar mensaje de expiracion
                    showToast(getString(R.string.txt_fecha_maxima, String.valueOf(20250801).substring(0, 4) + "/" + String.valueOf(20250801).substring(4, 6) + "/" + String.valueOf(20250801).substring(6, 8)));

                }
                // Notifications load before options and warnings because checkWarnings reads its
                // shown-once flags from this map.
                loadNotifications();
                //Leer array opciones del archivo, si no hay cargadas mostrar dialogo de primera vez
                if (!loadOptions())
                {
                    // loadOptions returns false when the options file is missing, unreadable or
                    // holds null. The warnings are then skipped for this launch.
                    showFirstTimeDialog();
                }
                else
                {
                    //Verificar avisos
                    checkWarnings();
                }
                //Obtener estado de Bluetooth
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Without an adapter, the Bluetooth icon is drawn as off.
                if (mBluetoothAdapter == null)
                {
                    showToast(getString(R.string.txt_dispositivo_no_soporta_bt));
                    bluetoothEnabled = false;
                }
                else
                {
                    // Read before drawScreen, which picks the Bluetooth and connection icons from
                    // it. Later changes arrive through bluetoothReceiver.
                    bluetoothEnabled = mBluetoothAdapter.isEnabled();
                }
                //Sin barra superior
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                //Cargar Layout Xml
                setContentView(R.layout.pant_generica);
                //Dibujar pantalla
                drawScreen();
                //Llamar al receptor WDIS
                new WDIS().onReceive(getApplicationContext(), null);
            }
        }
        catch (Exception ex)
        {
            debugLog.logError(logTag, "onCreate", ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Evento ciclo de vida: se llamar al iniciar la activity
    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onStart()
    {
        super.onStart();

        try
        {
            //Conexion con servicio
            Intent intent = new Intent(this, WDS.class);
            // The binding and the receiver registered here are undone in onStop, so the two
            // methods must stay paired.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        }
        catch(Exception ex)
        {
            debugLog.logError(logTag, "onStart", ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Evento ciclo de vida: se llama al detener la activity
    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onStop()
    {
        super.onStop();

        try
        {
            //Quitar receptor para el bluetoh
            unregisterReceiver(bluetoothReceiver);
            //Desconectar, si estba cconectado
            if (serviceBound)
            {
                // serviceBound turns true only in onServiceConnected. If the connection never
                // completed, nothing is sent and nothing is unbound.
                try
                {
                    // Send failures are ignored so that unbinding still happens.
                    if (serviceMessenger != null)
                    {
                        //Crear mensaje y enviar
                        Message msg = Message.obtain(null, 112, 0, 0);
                        serviceMessenger.send(msg);
                    }
                }
                catch (Exception ex)
                {
                }
                unbindService(serviceConnection);
                // Cleared here because onServiceDisconnected is not called for a normal unbind.
                serviceBound = false;
            }

        }
        catch (Exception ex)
        {
            debugLog.logError(logTag, "onStop", ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Preguntar si desea abrir la pantalla WDPQRC
    ///////////////////////////////////////////////////////////////////////////////////
    private void showFirstTimeDialog()
    {
        // Shown when no options could be loaded. Cancel only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getString(R.string.txt_pant_principal_primera_vez));

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Abrir pantalla WDPQRC
                Intent i = new Intent(getApplicationContext(), com.ralveren.watchdroidassistant.WDPQRC.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alert.setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Obtiene las medidas de pantalla y dibuja la pantalla
    ///////////////////////////////////////////////////////////////////////////////////
    private void drawScreen()
    {
        // Centers a square content area on the screen, sizes every icon to a third of its side,
        // then saves the sizes. Any failure is logged and leaves the screen partly drawn.
        try
        {
            //Obtener tamañp de pantalla
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int mPantAlto = dm.heightPixels;
            int mPantAncho = dm.widthPixels;

            //Crear Layout Params para arreglar el recuadro al centro si la pantalla no es perfectamente cuadrada
            FrameLayout mFrameLayoutNoQuadrado = findViewById(R.id.frameLayoutPantGenerica);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mFrameLayoutNoQuadrado.getLayoutParams();

            //Dejar alto el menor y ancho mayor, dejar maximo quadrado
            int mNuevoPantAlto = mPantAlto;

            // A square screen needs no margins, and its height is used as the side.
            if (mPantAlto != mPantAncho)
            {
                if (mPantAlto <= mPantAncho)
                {
                    mNuevoPantAlto = mPantAlto;

                    // When the screen is wider than tall, the height becomes the side of the
                    // square and the extra width is split into equal left and right margins. For
                    // 480 wide by 320 high the margins are 80 each, and the icon size later
                    // becomes 320 / 3 = 106.
                    int mMarginLef = (mPantAncho - mPantAlto) / 2;
                    if (mMarginLef > 0)
                    {
                        layoutParams.setMargins(mMarginLef, 0, mMarginLef, 0);
                        //Al hacer esto el contenido se distribuye correctamente
                        mFrameLayoutNoQuadrado.setLayoutParams(layoutParams);
                    }
                }
                else
                {
                    mNuevoPantAlto = mPantAncho;

                    // When the screen is taller than wide, the width becomes the side of the
                    // square and the extra height is split into top and bottom margins. For 1080
                    // wide by 1920 high the margins are 420 each, and the icon size becomes 360.
                    int mMarginRight = (mPantAlto - mPantAncho) / 2;
                    if (mMarginRight > 0)
                    {
                        layoutParams.setMargins(0, mMarginRight, 0, mMarginRight);
                        //Al hacer esto el contenido se distribuye correctamente
                        mFrameLayoutNoQuadrado.setLayoutParams(layoutParams);
                    }
                }
            }

            // Icons sit in three rows and three columns inside the square, so each gets one third
            // of the side. Integer division drops the remainder.
            mNuevoPantAlto = mNuevoPantAlto / 3;
            AppHelper appHelper  = new AppHelper(getApplicationContext());
            //Lin 1, Col 1
            //Poner icono bluetooth con estado encendio apagado
            if(bluetoothEnabled)
                appHelper.configureImageView((ImageView)findViewById(R.id.imageViewPantGenericaLinSupIzq) , false, 13, true, R.mipmap.icono_bluetooth, mNuevoPantAlto);
            else
                appHelper.configureImageView((ImageView)findViewById(R.id.imageViewPantGenericaLinSupIzq) , false, 13, true, R.mipmap.icono_bluetooth_apagado, mNuevoPantAlto);

            //Lin 1, Col 3
            if(connectionState == 51)
            {
                appHelper.configureImageView((ImageView)findViewById(R.id.imageViewPantGenericaLinSupDer) , false, 13, true, R.mipmap.icono_musica, mNuevoPantAlto);
            }
            else
            {
                appHelper.configureImageView((ImageView)findViewById(R.id.imageViewPantGenericaLinSupDer) , false, 14, false, R.mipmap.icono_musica, mNuevoPantAlto);
            }

            //Lin 2, Col 1
            appHelper.configureImageView((ImageView)findViewById(R.id.imageViewPantGenericaLinCentIzq) , false, 11, true, R.mipmap.icono_notificaciones, mNuevoPantAlto);

            //Lin 2, Col 2
            //Si el servicio de escuchar mensajes del bluetooth no esta activo, mostrar icono apagado, si no, mostrar icono estado conexion
            if(serviceConnectionsOn)
            {
                // The service-off icon overrides the Bluetooth state. With the service on but
                // Bluetooth off, the connection icon uses one fixed style whatever connectionState
                // holds.
                if(bluetoothEnabled)
                {
                    // States other than 50, 51 and 52 leave the center icon as it was.
                    switch (connectionState)
                    {
                        case 50:
                            appHelper.configureImageView((ImageView) findViewById(R.id.imageViewPantGenericaLinCentCent), false, 16, true, R.mipmap.icono_estado_conexion, mNuevoPantAlto);
                            break;
                        case 51:
                            appHelper.configureImageView((ImageView) findViewById(R.id.imageViewPantGenericaLinCentCent), false, 17, true, R.mipmap.icono_estado_conexion, mNuevoPantAlto);
                            break;
                        case 52:
                            appHelper.configureImageView((ImageView) findViewById(R.id.imageViewPantGenericaLinCentCent), false, 10, true, R.mipmap.icono_estado_conexion, mNuevoPantAlto);
                            break;
                    }
                }
                else
                {
                    appHelper.configureImageView((ImageView) findViewById(R.id.imageViewPantGenericaLinCentCent), false, 14, true, R.mipmap.icono_estado_conexion, mNuevoPantAlto);
                }
            }
            else
            {
                appHelper.configureImageView((ImageView)findViewById(R.id.imageViewPantGenericaLinCentCent) , false, 16, true, R.mipmap.icono_serv_apagado, mNuevoPantAlto);
            }

            //Lin 2, Col 3
            appHelper.configureImageView((ImageView)findViewById(R.id.imageViewPantGenericaLinCentDer) , false, 11, true, R.drawable.icono_corazon_blanco, mNuevoPantAlto);

            //Lin 3, Col 1
            appHelper.configureImageView((ImageView)findViewById(R.id.imageViewPantGenericaLinInfIzq) , false, 18, true, R.mipmap.icono_mas_opciones, mNuevoPantAlto);

            //Lin 3, Col 3
            appHelper.configureImageView((ImageView)findViewById(R.id.imageViewPantGenericaLinInfDer) , false, 18, true, R.mipmap.icono_salir, mNuevoPantAlto);


            //Guardar en archivo alto, ancho y tamaño de icono
            try
            {
                // Stored as height:width:iconSize, for example "1920:1080:360". The first two are
                // the raw screen sizes, not the squared side.
                saveDimensions(String.valueOf(mPantAlto) + ":" + String.valueOf(mPantAncho) + ":" + String.valueOf(mNuevoPantAlto));
            }
            catch (Exception ex)
            {
                debugLog.logError(logTag, "onDibujarPantalla onGuardarmDimenciones", ex);
            }
        }
        catch (Exception ex)
        {
            debugLog.logError(logTag, "onDibujarPantalla", ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Recibe mensajes del servicio
    ///////////////////////////////////////////////////////////////////////////////////
    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try
            {
                // Message codes not listed here are ignored.
                switch (msg.what)
                {
                    case 2://Estado servidores del servicio
                        //Guardar estado conexion servicio
                        serviceConnectionsOn = msg.getData().getBoolean("mEstadoServicioConexiones");
                        //Guardar estado conexion bt
                        connectionState = msg.getData().getInt("mEstadoConexion");
                        //Si los servicios estan apagados y no se noifico las primera vez, mostarar mensaje
                        //Si los servicios estan encendidos, termina las notificacion
                        if(serviceConnectionsOn)
                        {
                            //Encendidas es true, Dejar de mostar mensaje
                            serviceOffNotified = false;
                        }
                        else
                        {
                            //Apagadas es false, mostrar mensaje solo una vez
                            if(!serviceOffNotified)
                            {
                                // The toast appears once per off period. serviceOffNotified resets
                                // when the service reports on, so the next off period shows it
                                // again.
                                showToast(getString(R.string.txt_pant_principal_servicio_conex_apagado));
                                serviceOffNotified = true;
                            }
                        }
                        // Redrawn on every status reply so the connection and Bluetooth icons
                        // follow the new state.
                        drawScreen();
                        break;
                    case 301://Volver a cargar opciones y dibujar
                        synchronized (this)
                        {
                            // A failed reload still replaces options with a fresh store before the
                            // screen is redrawn.
                            loadOptions();
                            drawScreen();
                        }
                        break;
                }
            }
            catch (Exception ex)
            {
                debugLog.logError(logTag, "HandlerReplyMsg", ex);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Cargar notificaciones no enviadas de archivo
    ///////////////////////////////////////////////////////////////////////////////////
    private void loadNotifications()
    {
        try
        {
            //Leer datos almacenados de MapNotificacionesNoEnviadas
            Map<Integer, String> savedMap;
            // Any failure, including a missing file on first run or content of another type, keeps
            // the current map. The cast is unchecked.
            try (FileInputStream fis = openFileInput("WDDatosGuar.ppg");
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                savedMap = (Map<Integer, String>) is.readObject();
            }
            //Cargar los datos guardados
            if(savedMap != null) unsentNotifications = savedMap;
        }
        catch(Exception ex)
        {
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Guardar dimensiones de pant
    ///////////////////////////////////////////////////////////////////////////////////
    private void saveDimensions(String dimentions)
    {
        try
        {
            // MODE_PRIVATE replaces the file each time, so only the latest dimensions are kept.
            FileOutputStream fos = openFileOutput("WDmDim.ppg", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(dimentions);
            os.close();
            fos.close();
        }
        catch(Exception ex)
        {
            debugLog.logError(logTag, "onGuardarmDimenciones", ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Guardar notificaciones no enviadas del archivo
    ///////////////////////////////////////////////////////////////////////////////////
    private void saveNotifications()
    {
        // The whole map is rewritten each time, including the shown-once flags at keys 100 and
        // 102.
        try
        {
            //Crear archivo
            FileOutputStream fos = openFileOutput("WDDatosGuar.ppg", Context.MODE_PRIVATE);
            //Crear objeto para almacenar
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(unsentNotifications);
            os.close();
            fos.close();
        }
        catch(Exception ex)
        {
            debugLog.logError(logTag, "GuardarMapNotificacionesNoEnviadas", ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Mostrar mensaje sencillo
    ///////////////////////////////////////////////////////////////////////////////////
    private void showToast(String message)
    {
        try
        {
            // Errors are swallowed so a failed toast never stops the caller.
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
        catch (Exception ex)
        {
            //No mostrar mensaje de error
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Cargar arreglo opciones de archivo
    ///////////////////////////////////////////////////////////////////////////////////
    private boolean loadOptions()
    {
        // Returns true only when the file holds a non-null string. A missing file on first run, a
        // read error or a wrong type all return false. options is replaced before the read, so
        // after a failure it holds a fresh store without the previous values.
        try
        {
            //Crear objeto para almacenar arreglo de las opciones
            options = new com.ralveren.watchdroidassistant.OptionsStore(getApplicationContext());

            //Leer datos almacenados
            String Opciones;
            try (FileInputStream fis = openFileInput("WDOpcStr.ppg");
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                Opciones = (String) is.readObject();
            }

            //Cargar los datos guardados
            if(Opciones != null)
            {
                options.setOptions(Opciones);
                return true;
            }
        }
        catch(Exception ex)
        {
        }
        //No se cargaron opciones
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Verificar Avisos
    ///////////////////////////////////////////////////////////////////////////////////
    private void checkWarnings()
    {
        //Variable para saber si ya mostró algún mensaje y no mostrar mas mensajes al mismo tiempo
        boolean wasShown = false;
        //Version API Nivel Actual
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        //Android Nivel 29+
        if (currentapiVersion >= Build.VERSION_CODES.Q)
        {
            // At most one notice is shown per launch, in this order: the overlay permission
            // request on API 29+, then the one-time background cleanup notice on API 25+, then the
            // silent-mode notice. wasShown stops the later ones until a following launch.
            try
            {
                /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                //Permisos para ejecutar activitys desde eel servicio
                /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                //Si no tiene permisos, entonce abrir ajustes dieclo para que de permiso
                if (!Settings.canDrawOverlays(this))
                {
                    //Ya se mostró un mensaje, no mostrar mas
                    wasShown = true;
                    //Mensaje
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(getString(R.string.txt_permisos_ejec_acti_service_explicacion));

                    //Boton ACEPTAR
                    alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                //Crear intent para abrir ajustes de permiso
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(intent, 2308);
                            }
                            catch (Exception ex)
                            {
                                debugLog.logError(logTag, "onClick-onVerificarPermisosEjecutarActivityDesdeServicio", ex);
                            }
                        }
                    });
                    //Boton CANCELAR
                    alertDialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    //Icono
                    alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                    //Mostrar
                    alertDialog.show();
                    wasShown = true;
                }
            }
            catch (Exception ex)
            {
                debugLog.logError(logTag, "onVerificarAvisos-Version-Permisos", ex);
            }
        }

        //si alguna vez aparecio el mensaje de limpiar en segundo plano, no aparecerá mas
        //Android Nivel 25+
        if(!wasShown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            //Verificar si se ha mostrado el aviso de limpiar memoria en segundo plano
            //si se mostro wasShown=true, asi no se muestra al mismo tiempo, sino hasta la siguiente ejecución
            boolean yaMostradoAviso = false;

            //Verificar si la opcion ya esta guardada, si no esta, se toma como no mostrado
            try
            {
                // Boolean.parseBoolean returns false for a missing key, so an absent flag means
                // not yet shown. Key 102 lives in the same map and file as the unsent
                // notifications.
                yaMostradoAviso = Boolean.parseBoolean(unsentNotifications.get(102));
            }
            catch (Exception ex)
            {
            }

            if (!yaMostradoAviso)
            {
                try
                {
                    //Guardar en memoria y Ya se mostró un mensaje, no mostrar mas
                    unsentNotifications.put(102, String.valueOf(true));
                    // The flag is saved before the dialog is built. This notice therefore counts
                    // as shown even if the dialog fails or is dismissed, and it never returns on
                    // later launches.
                    wasShown = true;
                    saveNotifications();
                    //Mensaje sobre limpiar memoria de dispositivos con Android 25 o mayor
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(getString(R.string.txt_limpieza_fondo));

                    //Boton ACEPTAR
                    alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            //Solo mostrar el mensaje
                        }
                    });

                    //Icono
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    //Mostrar
                    alertDialog.show();
                    //Ya se mostró un mensaje, no mostrar mas
                    wasShown = true;

                }
                catch (Exception ex)
                {
                    debugLog.logError(logTag, "onVerificarAvisos", ex);
                }
            }
        }

        //Mostrar mensaje de modo silencio hasta que se acepte
        if(!wasShown)
        {
            //Verificar si la opcion ya esta guardada, si no esta, se toma como no mostrado
            boolean yaMostradoAviso = false;
            try
            {
                // Key 100 follows the same rule: a missing entry means the notice was never
                // accepted.
                yaMostradoAviso = Boolean.parseBoolean(unsentNotifications.get(100));
            }
            catch (Exception ex)
            {
            }

            //Si no se ha mostarado el mensaje mostrarlo
            if (!yaMostradoAviso)
            {
                //Verificar si el dispositivo esta en modo silencio
                try
                {
                    //Obtener el modo
                    int mModoAudio = AudioManager.RINGER_MODE_NORMAL;
                    try
                    {
                        // If the ringer mode cannot be read it stays normal, and the notice is
                        // skipped.
                        mModoAudio = ((AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
                    }
                    catch (Exception ex)
                    {
                        debugLog.logError(logTag, "onVerificarAvisos ModoAudio Obtener", ex);
                    }

                    //Verificar si se vibrará en modo silencio
                    boolean mVibrarEnModoSilencio = true;
                    try
                    {
                        // If the option cannot be read, the default true keeps the notice hidden.
                        // The notice appears only when vibration in silent mode is off and the
                        // ringer is silent.
                        mVibrarEnModoSilencio = Boolean.parseBoolean(options.getOption(49));

                    }
                    catch (Exception ex)
                    {
                        debugLog.logError(logTag, "onCreate mVibrarEnModoSilencio", ex);
                    }

                    //Si esta la opcion vibrar en modo silencio en falso y el modo es silencioso
                    if(!mVibrarEnModoSilencio && mModoAudio == AudioManager.RINGER_MODE_SILENT)
                    {
                        //Crear mensaje
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setMessage(getString(R.string.txt_pant_principal_modo_silencio));

                        alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //Guardar array que ya se mostró el aviso 1 vez
                                unsentNotifications.put(100, String.valueOf(true));
                                saveNotifications();
                            }
                        });

                        //Icono
                        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        //Mostrar mensaje
                        alertDialog.show();
                    }
                }
                catch (Exception ex)
                {
                    debugLog.logError(logTag, "onVerificarAvisos", ex);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Verificar si ya paso la fecha maxima
    ///////////////////////////////////////////////////////////////////////////////////
    private boolean isPastMaxDate()
    {
        boolean isExpired = false;
        try
        {
            //Fecha Max
            int maxDate = (20250731 + 1);
            //Obtener fecha de hoy con estilo yyyyMMdd
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            // A yyyyMMdd value read as an int orders the same as the calendar, since the year
            // digits lead, then month, then day. On any error the method returns false and the app
            // runs on.
            int hoy = Integer.parseInt(dateFormat.format(Calendar.getInstance().getTime()));
            // Strictly greater, so the day equal to maxDate still counts as not expired.
            if(hoy > maxDate)
                isExpired = true;
        }
        catch(Exception ex)
        {
            debugLog.logError(logTag, "onVerificarFechaMaxima", ex);
        }

        return isExpired;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Evento clic en las imagenes
    ///////////////////////////////////////////////////////////////////////////////////
    public void onClick(View v)
    {
        //Verificar estado del servicio
        if(!serviceBound) return;

        // Clicks are ignored until the service is bound. This applies to every icon, including
        // those that only open a screen or exit.
        try
        {
            //Mensaje
            Message msg_send;
            Intent intent_new;

            //Segun el icono dado clic, abre una pantalla
            switch(v.getId())
            {
                case R.id.imageViewPantGenericaLinCentIzq:
                    // Notificaciones
                    intent_new = new Intent(getApplicationContext(), WDPNL.class);
                    intent_new.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_new);
                    break;
                case R.id.imageViewPantGenericaLinCentCent:
                    // mostar mensaje para apagar
                    if(serviceConnectionsOn)
                    {
                        //caso: true
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        //Titulo del mensaje
                        alert.setTitle(getString(R.string.txt_pant_principal_titulo_aviso));
                        alert.setMessage(getString(R.string.txt_pant_principal_consulta_apagar_servicio_conex));

                        // Turning the connection services off asks for confirmation first. The
                        // request to turn them on below is sent without asking.
                        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Pedir al servicio apagar los servicios de conexion
                                Message msg = Message.obtain(null, 200, 0, 0);
                                try
                                {
                                    serviceMessenger.send(msg);
                                }
                                catch(Exception ex)
                                {
                                }
                            }
                        });
                        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        alert.setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                    else
                    {
                        //Caso: false,Pedir al servicio Encender los servicios de conexion
                        msg_send = Message.obtain(null, 201, 0, 0);
                        try
                        {
                            serviceMessenger.send(msg_send);
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                    break;
                case R.id.imageViewPantGenericaLinCentDer:
                    intent_new = new Intent(getApplicationContext(), WDPDe.class);
                    intent_new.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_new);
                    break;
                case R.id.imageViewPantGenericaLinSupIzq:
                    // bluetooth
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // No redraw happens here; the icon changes when bluetoothReceiver gets
                    // STATE_ON or STATE_OFF. Without an adapter the click does nothing.
                    if (mBluetoothAdapter != null)
                    {
                        //Si esta encendifo, apagarlo
                        if (mBluetoothAdapter.isEnabled())
                        {
                            //false si no pudo
                            mBluetoothAdapter.disable();
                        }
                        else
                        {
                            //false si no pudo
                            mBluetoothAdapter.enable();
                        }
                    }
                    break;
                case R.id.imageViewPantGenericaLinSupDer:
                    // Control de musica
                    //Verificar que pantalla de control de musica abrir
                    boolean mEnviarMusicaDesdePantControlMusica = false;
                    try
                    {
                        // If the option cannot be read, the default false opens WDPCRM.
                        mEnviarMusicaDesdePantControlMusica = Boolean.parseBoolean(options.getOption(450));
                    }
                    catch (Exception ex)
                    {
                        debugLog.logError(logTag, "onClick NuevoEst Musica", ex);
                    }

                    //Si la opcion esta activa, abrir WDPCRMC, si no WDPCRM
                    if(mEnviarMusicaDesdePantControlMusica)
                    {
                        intent_new = new Intent(getApplicationContext(), WDPCRMC.class);
                    }
                    else
                    {
                        intent_new = new Intent(getApplicationContext(), WDPCRM.class);
                    }
                    intent_new.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_new);
                    break;
                case R.id.imageViewPantGenericaLinInfIzq:
                    // Mas Opciones
                    intent_new = new Intent(getApplicationContext(), WDPMOL.class);
                    intent_new.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_new);
                    break;
                // finish closes this screen, and onStop then unbinds from the service and removes
                // the Bluetooth receiver.
                case R.id.imageViewPantGenericaLinInfDer:
                    //Salir de la aplicacion
                    this.finish();
                    break;
            }
        }
        catch(Exception ex)
        {
            debugLog.logError(logTag, "onClick", ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Evento para establecer estado servicio	: conectatdo, desconectado
    ///////////////////////////////////////////////////////////////////////////////////
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            try
            {
                // The messenger is stored before serviceBound is set, so onClick never sees a
                // bound state without a messenger.
                serviceMessenger = new Messenger(service);
                serviceBound = true;
                // Pedir datos al servicio el estado de conex servidor, y conexion bt
                Message msg = Message.obtain(null, 111, 1, 1);
                // replyTo lets the service answer to ReplyHandler.
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
            catch (Exception ex)
            {
                debugLog.logError(logTag, "mConnection", ex);
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // This is called when the connection with the service has been unexpectedly disconnected - process crashed
            serviceMessenger = null;
            // Called only when the connection is lost, not after unbindService. Clearing
            // serviceBound makes onClick ignore clicks and onStop skip the unbind.
            serviceBound = false;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////
    //Evento para establecer estado bluetooth		: apagado, encendido, etc
    ///////////////////////////////////////////////////////////////////////////////////
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            try
            {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Intermediate states such as turning on or turning off are ignored, so the
                    // icon changes only at the final state.
                    switch (state)
                    {
                        case BluetoothAdapter.STATE_OFF:
                            //Cambiar variable de estado de bluetooth a apagado
                            bluetoothEnabled = false;
                            //Dibujar pantalla
                            drawScreen();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            //Cambiar variable de estado de bluetooth a encendido
                            bluetoothEnabled = true;
                            //Dibujar pantalla
                            drawScreen();
                            break;
                    }
                }
            }
            catch (Exception ex)
            {
                debugLog.logError(logTag, "mBTReceiver", ex);
            }
        }
    };
}
