package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.rd.PageIndicatorView;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Calendar;

/**
 * Navigation screen that binds to WDS and pages between two or three fragments. It also dims the
 * window after the inactivity time set in option 502.
 */
public class NavigationActivity extends LocaleBaseActivity {
    /**Log de errores*/
    private DebugLogStore logger;
    private Messenger remoteMessenger = null;
    /**
     * Passed to the service as msg.replyTo, so service replies arrive on ReplyHandler on the main
     * thread.
     */
    private Messenger replyMessenger = new Messenger(new ReplyHandler());

    //Variables
    /**&Uacute;ltima vez que el usuario hizo una pulsaci&oacute;n en la pantalla para reestablecer el tiempo de baja de brillo por inactividad del usuario el cual es definido como opci&oacute;n*/
    private long lastTouchTime;
    /**Opciones de la aplicaci&oacute;n*/
    private OptionsStore options;
    /**Manejador que programa la baja de brillo de la pantalla*/
    private Handler uiHandler;
    /**Controlador de simple bool para saber si se realizo el primer inicio luego de crear la actividad*/
    private boolean adaptersSet = false;
    /**Etiqueta usada para identificar esta clase en los logs*/
    private String tag = "PantNotificacionNavegacion";
    private NotificationNavigationDirectionFragment dataFragment;
    private DestinationFragment destinationFragment;
    private ExitActionFragment exitActionFragment;
    //Cantidad de viewpagers utilizados [dos fragmentos (0 y 1) y un fragmento opcional (2)]
    private Fragment[] fragments = new Fragment[3];
    //Indica cual es el fragmento actual, se coloca en una valor no valido
    private int selectedFragment = 9999;
    //Indica si ya se arrancaron los fragmentos
    private boolean fragmentsStarted;
    private String navigationAction = "";
    /**
     * Starts at 0, so the first loadOptions with a non-zero option 502 restarts the dim timer once
     * and records the value.
     */
    private int lastBrightnessTimeout = 0;
    // Estado de la conexión con el Smartwatch.
    private int connectionState = 0;
    //Indica si el bindService se hizo y falta el unbindService
    private boolean serviceBound;

    /**Conexión con el servicio WatchService*/
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                //Save connection
                remoteMessenger = new Messenger(service);
                serviceBound = true;
                //Set as active
                Message msg = Message.obtain(null, 183, 1, 1);
                // replyTo must be set before sending, or the service has no messenger to answer
                // through.
                msg.replyTo = replyMessenger;
                remoteMessenger.send(msg);
            } catch (Exception e) {
                logger.logError(tag, "mConnection", e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing serviceBound here means onDestroy skips both the closing message and
            // unbindService.
            remoteMessenger = null;
            serviceBound = false;
        }
    };

    /**
     * Baja el brillo de la pantalla luego de inactividad del usuario. Puerde ser interrumpido volviendo a modificar el
     * brillo nuevamene.*/
    private final Runnable dimScreenRunnable = new Runnable()
    {
        // Posted on uiHandler by resetDimTimer. The next touch puts the brightness back to -1
        // (system default).
        public void run() {
            try {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = 0; //Set at lowest brightness
                getWindow().setAttributes(lp);
            } catch (Exception e) {
                logger.logError(tag, "mIngresarModoReposo", e);
            }
        }
    };

    /**
     * Reseta el timer que reduce el brillo de la pantalla
     */
    private void resetDimTimer() {
        // Timeouts of 60000 ms or more never schedule dimming; only the brightness restore runs.
        // Example: option "15000" dims 15500 ms after the last accepted touch. If option 502 does
        // not parse, the restore and the lastTouchTime update are both skipped.
        try {
            //Si la opción es de un minuto o más no se hace nada con el timer
            int milis_bajar_brillo_pantalla = Integer.parseInt(options.getOption(502));
            //Bajar brillo < 1 min
            if (milis_bajar_brillo_pantalla<60000) {
                //Se ignoran las pulsaciones separadas por menos de 500 milis
                long diferencia = Calendar.getInstance().getTime().getTime() - lastTouchTime;
                // lastTouchTime is updated on every call, so the 500 ms gap is measured from the
                // previous touch, not from the last reschedule.
                if ( diferencia > 500) { //Tiempo en milisegundos
                    if (uiHandler != null){
                        // The pending dim is removed before the handler is replaced; otherwise the
                        // old one would still fire. new Handler() binds to the calling thread's
                        // looper.
                        uiHandler.removeCallbacks(dimScreenRunnable);
                        uiHandler = null;
                    }
                    uiHandler = new Handler();
                    // Se agregan 500 milis al valor de la opción
                    uiHandler.postDelayed(dimScreenRunnable, Integer.parseInt(options.getOption(502)) + 500);
                }
            }
            //Recuperar brillo
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            //Si el brillo fue modificado se restaura el predeterminado
            if (lp.screenBrightness != -1.0f ) {
                // -1.0f is the window default meaning "follow the system brightness".
                lp.screenBrightness = -1.0f; // Set at original brightness
                getWindow().setAttributes(lp);
            }
            lastTouchTime = Calendar.getInstance().getTime().getTime();
        } catch (Exception e) {
            logger.logError(tag, "onCreoTimerDisminurBrilloPantalla", e);
        }
    }

    /**
     * Inicia el fragmento seleccionado
     * @param fragmento ViewPager del que se desea mostrar, dataFragment(0) ||destinationFragment(1) ||exitActionFragment(2)
     */
    private void startFragment(int fragmento) {
        try {
            // Recorded before starting, so onStop, onStart and the next page change all act on
            // this index even if starting throws.
            selectedFragment = fragmento;
            switch (fragmento) {
                case 0:
                    dataFragment.onIniciarFragmento();
                    break;
                case 1:
                    destinationFragment.onIniciarFragmento();
                    break;
                case 2:
                    exitActionFragment.onIniciarFragmento();
                    break;
            }
        } catch (Exception e) {
            logger.logError(tag, "onFragmentoIniciar", e);
        }
    }

    /**
     * Detiene el fragmento seleccionado
     * @param fragmento ViewPager del que se desea mostrar, dataFragment(0) ||destinationFragment(1) ||exitActionFragment(2)
     */
    private void stopFragment(int fragmento) {
        try {
            // Any index other than 0, 1 or 2 matches no case. The initial 9999 therefore makes the
            // first stop a no-op.
            switch (fragmento) {
                case 0:
                    dataFragment.onPausarFragmento();
                    break;
                case 1:
                    destinationFragment.onPausarFragmento();
                    break;
                case 2:
                    exitActionFragment.onPausarFragmento();
                    break;
            }
        } catch (Exception e) {
            logger.logError(tag, "onFragmentoTerminar" , e);
        }
	}

	/**Carga la lista de acciones de navegación recibida cargadas en el extra*/
	private void loadNavigationActions(String mNavegacionAccionesBase64){
        boolean cargoAccion = false;
        try {
            if (mNavegacionAccionesBase64 != null) {
                if (!mNavegacionAccionesBase64.equals("S/D")) {
                    // Only the first entry with at least two parts is used, and its first part
                    // becomes navigationAction. Example:
                    // "A////WD_SEPARADOR_CADENAS////x////WD_SEPARADOR_ACCIONES////B" gives "A". A
                    // null value, "S/D", or no qualifying entry leaves cargoAccion false.
                    String[] navigationActions = mNavegacionAccionesBase64.split("////WD_SEPARADOR_ACCIONES////");
                    for (String navigationActionInfo : navigationActions) {
	                    //Separa las partes de la acción
	                    String[] notificationParts = navigationActionInfo.split("////WD_SEPARADOR_CADENAS////");
	                    //Tiene al menos dos partes
	                    if (notificationParts.length >= 2) {
	                        try {
	                            navigationAction = notificationParts[0]; //Acción
	                            cargoAccion = true;
	                            break;
	                        } catch (Exception e) {
	                            cargoAccion = true;
	                            logger.logError(tag, "cargo_lista mAccionBase64", e);
	                        }
	                    }
                    }
                }
            }
        } catch (Exception e) {
	        logger.logError(tag, "mNavegacionAccionesBase64", e);
        }

        try {
            // The pager is built only once per activity instance. Later onStart calls only re-read
            // the action and reset the dim timer, so an action that arrives later never adds the
            // third page.
            if (!adaptersSet) {
                // Indicador de página para el ViewPager
                adaptersSet = true;
                // The array is sized before the adapter is attached because getCount returns
                // fragments.length. The exit page exists only when an action was loaded.
                if (cargoAccion) fragments = new Fragment[3];
                else fragments = new Fragment[2];

                // Declaración del ViewPager para deslizar entre las distintas pantallas de la app.
                ViewPager pager = findViewById(R.id.viewPagerPantallaGenericaIndicator);
                pager.setAdapter(new FragmentsPagerAdapter(getSupportFragmentManager()));

                // Asigno los puntos indicadores de página.
                PageIndicatorView pageIndicatorView = findViewById(R.id.pageIndicatorPantallaGenerica);
                pageIndicatorView.setViewPager(pager);
                // Radio de los indicadores
                pageIndicatorView.setRadius(3);

                // Fragmentos mostrados por el ViewPager
                fragments[0] = dataFragment;
                fragments[1] = destinationFragment;
                if (cargoAccion) fragments[2] = exitActionFragment;

                // Se coloca como página inicial la página Principal (0)
                pager.setCurrentItem(0);

                //Al cambiar de página se detiene el fragmento anterior y se inicia el seleccionado
                pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    //Seleccion pagina
                    @Override
                    public void onPageSelected(int position) {
                        try {
                            // Stops the page recorded in selectedFragment, then starts the new
                            // one. Page 0 is first started from onDataFragmentLoaded, not here.
                            onFragmentSelected(position);
                        } catch (Exception e) {
                            logger.logError(tag, "onPageSelected", e);
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
            //Arranca el brillo
            resetDimTimer();
        } catch (Exception e) {
            logger.logError(tag, "onInicioActividad", e);
        }
	}

    /**
     * Muestra un mensaje al usuario como modo abreviado
     */
    private void showToast(String mensaje){
        try {
            Toast toast = Toast.makeText(getApplicationContext(),
                    mensaje, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception ignored) {
        }
    }

    /**Recupera las opciones guardadas en una muestra para
     * usarla en la notificación dentro de esta actividad.*/
    private void loadOptions(){
        try {
            // options is replaced before the file is read. If the file is missing or unreadable,
            // options stays as this new store and setOptions is skipped.
            options = new OptionsStore(getApplicationContext());
            String opcionesRecibidas;
            try (FileInputStream fis = openFileInput("WDOpcStr.ppg");
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                // The file holds one serialized String containing every option.
                opcionesRecibidas = (String) ois.readObject();
            }
            if (opcionesRecibidas != null) {
                options.setOptions(opcionesRecibidas);
	            try {
	                //La opción de tiempo para bajar el brillo fue modificada por el usuario
		            if (Integer.parseInt(options.getOption(502))!=lastBrightnessTimeout) {
		                //Reseteo el contador con el valor
			            resetDimTimer();
			            lastBrightnessTimeout = Integer.parseInt(options.getOption(502));
		            }
	            } catch (Exception e) {
		            logger.logError(tag, "onRecuperarOpciones-NAVEGACION_PANTALLA_TIEMPO_BAJAR_BRILLO", e);
	            }
            }
        } catch (Exception e) {
            logger.logError(tag, "onRecuperarOpciones", e);
        }

    }

    /**
     * Se cambio de Fragment, se termina el actual y se inicia el seleccionado
     * fragmento ViewPager del que se desea mostrar, dataFragment(0) ||destinationFragment(1) ||exitActionFragment(2)
     */
    private void onFragmentSelected(int fragmento){
        try {
            //Termina el anterior
            stopFragment(selectedFragment);
            //Inicia el seleccionado
            startFragment(fragmento);
        } catch (Exception e) {
            logger.logError(tag, "onSeleccionoFragmentoIniciar", e);
        }
    }

    /**
     * Es invocado desde el primer Fragment una vez termina de hacer su carga (todo su OnStart ya se termino)
     */
    public void onDataFragmentLoaded(){
        try {
            //Si no se indico que ya se cargo el primer fragmento es el momento de iniciarlo
            if (!fragmentsStarted) onFragmentSelected(0);
            //Ya se indico que cargo al menos el primero, el resto es opcional
            fragmentsStarted = true;
        } catch (Exception e) {
            logger.logError(tag, "onTerminoCargarFragmentoDatos", e);
        }
    }

    /**
     *Resetea el timer para bajar el brillo por paso del tiempo
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        try {
            resetDimTimer();
        } catch (Exception e) {
            logger.logError(tag, "dispatchTouchEvent", e);
        }
	    // The timer reset runs for every touch, and the event is always passed on.
	    return super.dispatchTouchEvent(ev);
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    public void onClick(View view){
        try {
            switch (view.getId()) {
                case R.id.linearLayoutNotificacionNavegacionSalir:
                    finish();
                    break;

                case R.id.linearLayoutNotificacionNavegacionAccionSalir:
                    //Se solicito salir de la navegación
                    if (connectionState == 51) {
                        Intent intent = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
                        intent.putExtra("mMensaje", "1100:1110:" + navigationAction);
                        sendBroadcast(intent);
                    } else showToast(getString(R.string.txt_conecte_smartwatch));
                    break;
            }
        } catch (Exception e){
            logger.logError(tag, "onClick", e);
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        try {
            logger = new DebugLogStore(getApplicationContext());
        } catch (Exception e) {
            showToast("Error al crear debug." + e);
        }
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            setContentView(R.layout.pant_generica_view_pager_indicator);
            dataFragment = new NotificationNavigationDirectionFragment() ;
            destinationFragment = new DestinationFragment();
            exitActionFragment = new ExitActionFragment();
        } catch (Exception e) {
            logger.logError(tag, "onCreate", e);
        }
        //Conexion con el servicio
        try {
            // serviceBound comes from the bind result, so onDestroy unbinds even if
            // onServiceConnected never arrived.
            serviceBound = bindService(new Intent(this,WDS.class),serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            logger.logError(tag, "onCreate bindService", e);
        }
        try {
            synchronized (this) {
                //Cargar opciones
                loadOptions();
                //Vibrar
                try {
                    int mCantVecesVibrar = 0;
                    try {
                        //Si la opción es inválida no se vibra
                        mCantVecesVibrar = Integer.parseInt(options.getOption(506));
                    } catch (Exception e) {
                        logger.logError(tag, "onComandosNotificacionNavegacion mCantVecesVibrar", e);
                    }
                    Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (mVibrator != null) {
                        //Apaga / enciende / apaga / enciende ...
                        long[] mVibrarPatron = new long[mCantVecesVibrar*2+1];
                        int cont = 0;
                        mVibrarPatron[cont] = 0; //Apagado
                        while (cont + 1 < mVibrarPatron.length) {
                            cont++;
                            mVibrarPatron[cont] = 200; //Prendido
                            cont++;
                            mVibrarPatron[cont] = 100; //Apagado
                        }
                        //Vibrar un patrón determinado una un solo ciclo
                        mVibrator.vibrate(mVibrarPatron, -1);
                    }
                } catch (Exception e){
                    logger.logError(tag, "onCreate mVibrator", e);
                }
            }
        } catch (Exception e) {
            logger.logError(tag, "onCreate bindService", e);
        }
    }

    @Override
	protected void onDestroy(){
        super.onDestroy();
        try {
            //Desconexion con el servicio
            //Set as closing
            if (serviceBound){
                try {
                    if (remoteMessenger != null){
                        Message msg = Message.obtain(null, 184, 0, 0);
                        remoteMessenger.send(msg);
                    }
                } catch (Exception ignored) {
                }
                //Terminar la conexión, ya vamos a reconectar si es que vuelve a ser necesario
                unbindService(serviceConnection);
                //Indico que ya no est? conectado
                serviceBound = false;
            }
            //La baja de brillo pendiente no debe correr sobre la ventana destruida
            if (uiHandler != null) uiHandler.removeCallbacks(dimScreenRunnable);

            // Clears every flag onStart may have added, whichever branch added them.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        } catch (Exception e) {
            logger.logError(tag, "onDestroy", e);
        }
    }

    @Override
	protected void onStart()
    {
        super.onStart();
        try {
            // Before the first fragment has loaded, starting is left to onDataFragmentLoaded.
            if (fragmentsStarted) startFragment(selectedFragment);
        } catch (Exception e) {
            logger.logError(tag, "onStart mYaCarguePrimerFragmento", e);
        }
        try {
            try {
                //La opción de pantalla encendida
                if (Boolean.parseBoolean(options.getOption(501))){
                    //Enciende la pantalla para que se visualilce aún cuando el celular esté bloqueado y sea prioridad
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON/*NO APAGAR PREDETERMINADO PARA ACTIVIDAD*/|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                } else {//Se muestra sin mantener la pantalla encendida
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
            } catch (Exception e) {
                logger.logError(tag, "onVerificarOpcionesPantalla",e);
            }
            //Recuperar extras para mNavegacionAccionesBase64
            loadNavigationActions(getIntent().getExtras().getString("mNavegacionAccionesBase64"));
        } catch (Exception e) {
            logger.logError(tag, "onStart", e);
        }
    }

	@Override
	protected void onStop()
	{
		super.onStop();
		try {
            // Pausing applies only after the first fragment has loaded, matching onStart.
            if (fragmentsStarted) stopFragment(selectedFragment);
        } catch (Exception e) {
		    logger.logError(tag, "onStop", e);
        }
	}

	/**Inner class that defines the adapter for the viewpager*/
	private class FragmentsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        FragmentsPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions range from 0 to getCount()-1, so index 2 is requested only when the array has
         * three slots.
         */
        @Override
        public Fragment getItem(int position) {
            // Devuelve el fragmento de la posición indicada
            return fragments[position];
        }
        @Override
        public int getCount() {
            // Número de fragmentos a deslizar
            return fragments.length;
        }
    }

	/**
	 * Created in a field initializer, so it runs on the main looper and may touch views and
	 * activity state directly.
	 */
	@SuppressLint("HandlerLeak")
	private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 2:
                        //Estado de conexion
                        connectionState = msg.getData().getInt("mEstadoConexion");
                        break;
                    case 301:
                        //Si se actualizaron las opciones se recuperan las mismas
                        loadOptions();
                        break;
                    case 1102:
                        //Si viene la orden de terminar se lo hace
                        finish();
                        break;
                    case 1108:
                        //Estado de conexion - Informa datos de navegación recibidos luego de solicitar la lista nuevamente o luego de enviarla
                        try {
                            // Same selection rule as loadNavigationActions: the first entry with
                            // two or more parts wins. It only updates navigationAction and never
                            // adds a pager page.
                            if (msg.getData().getString("mNavegacionAccionesBase64") != null) {
                                if (!msg.getData().getString("mNavegacionAccionesBase64").equals("S/D")) {
                                    String mNavegacionAccionesBase64 = msg.getData().getString("mNavegacionAccionesBase64");
                                    String[] navigationActions = mNavegacionAccionesBase64.split("////WD_SEPARADOR_ACCIONES////");
                                    int cantidadAcciones = navigationActions.length;
                                    String navigationActionInfo;
                                    for (int i = 0; i < cantidadAcciones; i++) {
                                        navigationActionInfo = navigationActions[i];
                                        //Separa las partes de la acción
                                        String[] navigationActionDetails = navigationActionInfo.split("////WD_SEPARADOR_CADENAS////");
                                        //Si tiene al menos dos parametros
                                        if (navigationActionDetails.length >= 2) {
                                            try {
                                                navigationAction = navigationActionDetails[0];
                                                break;
                                            } catch (Exception e) {
                                                logger.logError(tag, "cargo_lista mAccionBase64", e);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.logError(tag, "mNavegacionAccionesBase64", e);
                        }
                        //Actualizo el estado
                        connectionState = msg.getData().getInt("mEstadoConexion");
                        break;
                    case 1109:
                        //Reinicia el timer para bajar el brillo
                        resetDimTimer();
                        break;
                }
            } catch (Exception e) {
                logger.logError(tag, "HandlerReplyMsg",e);
            }
        }
    }
}
