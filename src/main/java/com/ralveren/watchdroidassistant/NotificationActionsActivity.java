/*
 * Shows an alert screen for a notification passed in as Base64 extras and lets the user send one
 * of its actions back as a broadcast. onCreate loads stored options, sets the theme and the
 * screen-on flags, and starts vibration, the ringtone and an optional auto-close timer. It then
 * hands the extras to loadNotification, which decodes them into fields and installs
 * ActionsAdapter. ActionsAdapter draws row 0 as the message body, one row per action, and a back
 * row last. Between onStart and onStop the activity is bound to WDS through a pair of Messengers,
 * so incoming message 1001 replaces the content and 1003 closes the screen. stopAlertEffects is
 * shared by scrolling, taps on the body and onDestroy, and it silences every effect.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.emoji.widget.EmojiAppCompatTextView;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationActionsActivity extends LocaleBaseActivity {
    /**
     * Log tag passed to every logger.logError call in this class.
     */
    private String tag = "PantNotificacionLlamada";

    private Bitmap iconBitmap;
    private Bitmap packageIconBitmap;
    private String messageText;
    /**
     * Only the length of this array matters: the entries stay null, and the adapter picks a row
     * layout from the position alone.
     */
    private String[] listItems;
    /**
     * Entry i belongs to list position i + 1 and holds the first field of an action exactly as
     * received, still in Base64.
     */
    private String[] actionPayloads;
    private String[] actionLabels;
    /**
     * Filled through decodeIcon, so an empty or undecodable icon becomes the launcher icon rather
     * than null.
     */
    private Bitmap[] actionIcons;

    /**
     * Set only when auto-close is enabled; stopAlertEffects cancels it and nulls it, so any
     * interaction stops the pending close.
     */
    private Timer timeoutTimer;

    // Messenger usado para enviar mensajes al service.
    private Messenger serviceMessenger = null;
    /**
     * Handed to the service in the replyTo of message 177; the no-argument Handler binds to the
     * Looper of the constructing thread, which is the main thread for an activity.
     */
    private Messenger replyMessenger = new Messenger(new ReplyHandler());
    // Flag que indica si nos hemos podido conectar al service.
    private boolean serviceBound;

    /**
     * Created first in onCreate because every later catch block logs through it.
     */
    private DebugLogStore logger;

    private Ringtone ringtone;
    private Vibrator vibrator;

    /**
     * Options are read by number as strings and parsed at each use; a value that does not parse is
     * caught at that spot.
     */
    private OptionsStore settings;

    /**
     * Handler usado para recibir los mensajes del Service.
     */
    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Code 1001 rebuilds the screen from four Base64 strings in the message bundle,
                // 1003 closes it, and any other code is ignored.
                switch (msg.what) {
                    case 1001:
                        // Replaces the decoded fields and installs a fresh adapter, so the new
                        // notification fully replaces the one on screen.
                        loadNotification(
                                msg.getData().getString("mIconoBase64"),
                                msg.getData().getString("mIconoPaqueteBase64"),
                                msg.getData().getString("mTextoEnviarBase64"),
                                msg.getData().getString("mAccionesBase64"));
                        break;
                    case 1003:
                        finish();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                logger.logError(tag, "HandlerReplyMsg", e);
            }
        }
    }

    /**
     * Clase que representa la conexion con el service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            try {
                // Nos conectamos a traves del messenger.
                serviceMessenger = new Messenger(iBinder);
                serviceBound = true;

                // Al conectar avisamos al service indicando nuestro messenger de respuesta.
                Message msg = Message.obtain(null, 177, 1, 1);
                msg.replyTo = replyMessenger;

                // Enviamos el mensaje.
                serviceMessenger.send(msg);
            } catch (Exception e) {
                logger.logError(tag, "mConnection", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the messenger makes onStop skip the 178 message after a lost connection.
            serviceMessenger = null;
            serviceBound = false;
        }
    };

    /**
     * Decodes the four strings into fields, then builds the list. packageIconBase64, messageBase64
     * and actionsBase64 must not be null: a null throws, the outer catch only logs it, and no
     * adapter is set.
     */
    private void loadNotification(String iconBase64, String packageIconBase64, String messageBase64, String actionsBase64) {
        try {
            iconBitmap = decodeIcon(iconBase64);
            // A blank package icon leaves packageIconBitmap as it was, which is null on a first
            // load, and getView then keeps the layout's own image.
            if (!packageIconBase64.trim().equals("")) {
                packageIconBitmap = decodeIcon(packageIconBase64);
            }

            // Decoded bytes become text with the platform default charset.
            messageText = new String(Base64.decode(messageBase64, Base64.DEFAULT));

            int actionCount = 0;
            // Asignamos las acciones al array que mostrara la actividad.
            if (!actionsBase64.equals("S/D")) {
                // split takes a regex, but the separator is only slashes, letters and underscores,
                // so it matches literally; "A////WD_SEPARADOR_ACCIONES////B" gives two actions.
                String[] actions = actionsBase64.split("////WD_SEPARADOR_ACCIONES////");

                actionCount = actions.length;

                actionPayloads = new String[actionCount];
                actionLabels = new String[actionCount];
                actionIcons = new Bitmap[actionCount];

                int nActionsRcvd = 0;

                for (String accion : actions) {
                    // Each action splits into payload and icon. Actions with fewer than two parts
                    // are skipped without advancing nActionsRcvd, so the filled entries stay
                    // packed at the start of the arrays.
                    String[] values = accion.split("////WD_SEPARADOR_CADENAS////");
                    if (values.length >= 2) {
                        try {
                            actionPayloads[nActionsRcvd] = values[0];
                            actionIcons[nActionsRcvd] = decodeIcon(values[1]);

                            // The payload is itself Base64. Once decoded it splits on the same
                            // string separator, and its second field is the label; with fewer
                            // fields the label stays null and getView keeps the layout text.
                            String[] action_values = (new String(Base64.decode(values[0], Base64.DEFAULT))).split("////WD_SEPARADOR_CADENAS////");

                            if (action_values.length >= 2) {
                                actionLabels[nActionsRcvd] = action_values[1];
                            }
                        } catch (Exception e) {
                            // A failure inside one action is logged, but nActionsRcvd still
                            // advances, so later actions keep their index.
                            logger.logError(tag, "cargo_lista mAccionBase64", e);
                        }
                        nActionsRcvd++;
                    }
                }
            }

            // With 3 actions this gives 5 rows: 0 is the body, 1 to 3 are the actions and 4 is the
            // back row.
            listItems = new String[actionCount + 2]; //1icono notificacion + N-acciones + 1 volver atras

            // Creamos el adapter que se encargara de mostrar los elementos del array en la lista.
            ActionsAdapter adapter = new ActionsAdapter(this, listItems);
            // Obtenemos la referencia hacia la lista.
            ListView list = (ListView) findViewById(R.id.listViewPantGenericaLista);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int posicion,
                                        long id) {
                    try {
                        // The last position closes without sending anything; position 0 is the
                        // body and ignores clicks.
                        if (posicion == (listItems.length - 1)) {
                            finish();
                            return;
                        } else if (posicion <= 0) { //se pulsa en el icono, en principio no se hace nada
                            return;
                        }

                        Intent filterMessageIntent = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
                        // Position p maps to actionPayloads[p - 1]; clicking row 2 sends
                        // "1000:1002:" followed by actionPayloads[1].
                        filterMessageIntent.putExtra("mMensaje", "1000:1002:" + actionPayloads[posicion - 1]);

                        getApplicationContext().sendBroadcast(filterMessageIntent);

                        finish();

                    } catch (Exception e) {
                        logger.logError(tag, "onItemClick", e);
                    }
                }
            });

            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Any scroll state change, including the start of a drag, silences the alert
                    // but leaves the screen open.
                    stopAlertEffects();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

        } catch (Exception e) {
            logger.logError(tag, "cargo_lista", e);
        }
    }

    /**
     * Metodo para mostrar un mensaje en la parte inferior de la pantalla
     *
     * @param mensaje Texto a mostrar
     */
    private void showToast(String mensaje) {
        // Called only when the logger cannot be created, which is why a failure here is swallowed
        // instead of logged.
        try {
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG)
                    .show();
        } catch (Exception e) {
        }
    }

    /**
     * Adaptador para la lista de opciones.
     */
    private class ActionsAdapter extends ArrayAdapter<String> {
        /**
         * getView ignores the recycled view and inflates a new layout on each call, choosing it by
         * position.
         */
        private final Activity activity;
        private final String[] items;

        ActionsAdapter(Activity activity, String[] items) {
            super(activity, R.layout.pant_opciones_lista, items);
            this.activity = activity;
            this.items = items;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View item, imageViewLayout;
            ImageView image;

            // Icon size is a quarter of the smaller screen side, with 80 px if the metrics fail;
            // on 1080x1920 this gives 270.
            int tamano_imagen = 80;
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay()
                        .getMetrics(metrics);
                // Obtenemos los 1/4 de la resolucion de la pantalla.
                int alto = metrics.heightPixels;
                int ancho = metrics.widthPixels;

                // Si el alto de pantalla es mayor que el ancho.
                if (alto > ancho) {
                    tamano_imagen = ancho / 4;
                } else {
                    tamano_imagen = alto / 4;
                }
            } catch (Exception e) {
                logger.logError(tag, "getView mDimencionesBoton", e);
            }

            try {
                LayoutInflater inflater = activity.getLayoutInflater();

                // Position 0 falls through to the body layout below, the last position is the back
                // row and the rest are actions.
                if (position > 0) {
                    if (position == (items.length - 1)) {
                        // Creamos el layout para este elemento.
                        imageViewLayout = inflater.inflate(R.layout.pant_volver_generico_lista, null, true);
                        // Obtenemos el elemento imageview.
                        image = (ImageView) imageViewLayout
                                .findViewById(R.id.imageViewPantVolverGenericoLista);

                        ViewGroup.LayoutParams layoutParams = image
                                .getLayoutParams();

                        // Asignamos nuevos parametros.
                        double anchoImagen = tamano_imagen * 1.2;
                        // The back icon is 1.2 times the action icon size, so 270 becomes 324.
                        layoutParams.width = (int) (anchoImagen);
                        layoutParams.height = (int) (anchoImagen);
                        image.setLayoutParams(layoutParams);

                        try {
                            // This is the same test on option 41 that makes onCreate apply the
                            // white theme, and here it picks the black back icon.
                            if (!Boolean.parseBoolean(settings.getOption(41))) {
                                image.setImageResource(R.mipmap.icono_volver_negro);
                            }
                        }catch (Exception e){
                        }

                        return imageViewLayout;
                    } else {

                        // Creamos un contenedor para este elemento en la lista.
                        item = inflater.inflate(R.layout.pant_opciones_lista, null, true);

                        TextView txtTitulo = (TextView) item
                                .findViewById(R.id.textViewPantOpcionesLista);

                        image = (ImageView) item
                                .findViewById(R.id.imageViewPantOpcionesLista);

                        // configureImageView gets the launcher icon resource and tamano_imagen;
                        // the action bitmap is set afterwards, so it takes precedence when
                        // present.
                        new AppHelper(getApplicationContext())
                                .configureImageView(image, true, 11, true, R.mipmap.ic_launcher_round, tamano_imagen);

                        if (actionIcons[position - 1] != null) {
                            image.setImageBitmap(actionIcons[position - 1]);
                        }

                        if (actionLabels[position - 1] != null) {
                            txtTitulo.setText(actionLabels[position - 1]);
                        }

                        try {
                            // A null option keeps the layout's text size, and a non-number is
                            // swallowed here; setTextSize with a plain number uses sp units.
                            String tam_texto = settings.getOption(32);

                            if (tam_texto != null) {
                                txtTitulo.setTextSize(Integer.parseInt(tam_texto));
                            }
                        }catch (Exception e){
                        }

                        return item;
                    }
                }

                // Creamos un layout y lo inflamos.
                View layoutMain = inflater.inflate(R.layout.pant_notificacion_des_der_fragm_cuerpo, null, true);

                // Obtenemos las referencias hacia las imagenes.
                ImageView imagenNotificacion = (ImageView) layoutMain.findViewById(R.id.imageViewPantNotificacionCompletaIcono);
                // The body row is built anew on every call, so it always shows the current
                // iconBitmap and messageText.
                ImageView iconoPaqueteLayout = (ImageView) layoutMain.findViewById(R.id.imageViewPantNotificacionIconoCompletaPaquete);
                EmojiAppCompatTextView mensaje = (EmojiAppCompatTextView) layoutMain.findViewById(R.id.textViewPantNotificacionCompletaTexto);

                // Asignamos las imagenes a los controles.
                imagenNotificacion.setImageBitmap(iconBitmap);
                if (packageIconBitmap != null) {
                    iconoPaqueteLayout.setImageBitmap(packageIconBitmap);
                }

                //ajustar el tamaño del icono
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay()
                        .getMetrics(metrics);
                // Obtenemos los 1/4 de la resolucion de la pantalla como tamano del icono.
                int alto = metrics.heightPixels;

                //ajustamos el tamaño del icono
                double z_icono = (alto * 0.25);
                ViewGroup.LayoutParams params = imagenNotificacion.getLayoutParams();
                params.height = (int) z_icono;
                params.width = (int) z_icono;
                imagenNotificacion.setLayoutParams(params);

                //icono paquete
                params = iconoPaqueteLayout.getLayoutParams();
                double z_icono_paquete = (z_icono / 2.5);
                // If the metrics report a height of 0 the badge keeps its layout size.
                if (z_icono_paquete > 0) {
                    params.height = (int) z_icono_paquete;
                    params.width = (int) z_icono_paquete;
                    iconoPaqueteLayout.setLayoutParams(params);
                }

                // Obtenemos el layout del icono para poder definir las intenciones de pulsacion.
                RelativeLayout layoutIcono = (RelativeLayout) layoutMain.findViewById(R.id.relativeLayoutPantNotificacionCompletaIcono);

                // The icon container is set to the icon's height so the body row does not clip or
                // pad it.
                params = layoutIcono.getLayoutParams();
                params.height = (int) z_icono;
                layoutIcono.setLayoutParams(params);

                mensaje.setText(messageText);

                // Obtenemos el tamano del texto de estas opciones.
                if (settings != null) {
                    // Unlike option 32, a null or non-number here throws to the outer catch, and
                    // the body row is replaced by the empty fallback row.
                    String tam_texto = settings.getOption(31);
                    mensaje.setTextSize(Integer.parseInt(tam_texto));
                }

                // Tapping the icon or the text silences the alert but does not close the screen.
                layoutIcono.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopAlertEffects();
                    }
                });

                mensaje.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopAlertEffects();
                    }
                });

                // Devolvemos la vista.
                return layoutMain;
            } catch (Exception e) {
                logger.logError(tag, "getView", e);
            }
            // Si lo anterior no funciona mostramos este por encima.
            return activity.getLayoutInflater().inflate(R.layout.pant_opciones_lista, null, true);
        }

    }

    /**
     * Returns the decoded bitmap, or the launcher icon when the input is null or empty or
     * BitmapFactory returns null; the result is null only if both steps fail.
     */
    private Bitmap decodeIcon(String notificationIconBase64) {
        Bitmap bitmap = null;

        try {
            if (notificationIconBase64 != null && !notificationIconBase64.equals("")) {
                byte[] decoded = Base64.decode(notificationIconBase64,
                        Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decoded, 0,
                        decoded.length);
            }
        } catch (Exception e) {
            logger.logError(tag, "onRecuperarIcono", e);
        }

        try {
            if (bitmap == null) {
                // Si no tenemos una imagen valida asignamos la predeterminada.
                bitmap = BitmapFactory.decodeResource(
                        getApplicationContext().getResources(), R.mipmap.ic_launcher_round);
            }
        } catch (Exception e) {
            logger.logError(tag, "onRecuperarIconoNull", e);
        }

        return bitmap;
    }

    /**
     * Runs on the Timer's own thread after the delay. It stops only the ringtone before finishing,
     * and vibration and window flags are cleared later when onDestroy calls stopAlertEffects.
     */
    private class CloseTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                if (ringtone != null && ringtone.isPlaying()) {
                    ringtone.stop();
                }
            } catch (Exception e) {
            }

            try {
                finish();
            } catch (Exception e) {
                Log.e("WD", e.getMessage());
            }
        }
    }

    /**
     * The options file in app-private storage holds one serialized String that is handed to
     * OptionsStore. A missing or unreadable file is swallowed after settings has been created, so
     * readers then get OptionsStore's own values.
     */
    private void loadSettings() {
        try {
            settings = new OptionsStore(getApplicationContext());

            String configuracionesJSON;
            try (FileInputStream fis = openFileInput("WDOpcStr.ppg");
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                configuracionesJSON = (String) ois.readObject();
            }

            if (configuracionesJSON != null) {
                settings.setOptions(configuracionesJSON);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each effect is stopped in its own try, so one failure does not skip the rest. Because the
     * timer is nulled, repeated calls from scrolling, taps and onDestroy only repeat the cancels.
     */
    public void stopAlertEffects() {
        try {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
        } catch (Exception e) {
        }

        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception e) {
        }

        try {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

            // Quitamos las banderas de pantalla activadas al crear la actividad.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } catch (Exception e) {
            logger.logError(tag, "onCancelarTimerSalir", e);
        }
    }


    /**
     * Funcion llamada al crearse la actividad.
     *
     * @param savedInstanceState datos retenidos al destruirse el estado de la aplicacion
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            logger = new DebugLogStore(getApplicationContext());
        } catch (Exception e) {
            showToast("Error al crear debug." + e.getMessage());
        }

        try {
            // Options, theme, window setup, effects and content loading all run inside this one
            // block, in this order.
            synchronized (this) {
                // Asignamos las opciones que hay que aplicar.
                try {
                    // Cargamos los ajustes.
                    loadSettings();

                    // Ponemos de manera dinamica el tema del activity.
                    if (!Boolean.parseBoolean(settings.getOption(41))) {
                        // setTheme has to run before super.onCreate and setContentView for the
                        // style to apply to the window.
                        setTheme(R.style.EstiloFondoBlanco);
                    }
                } catch (Exception e) {
                    logger.logError(tag, "onCreate Tema", e);
                }

                super.onCreate(savedInstanceState);
                // Mostramos la ventana sin barra de accion.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.pant_generica_lista_main);

                //mantener la pantalla encendida mientras se muestra el aviso
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                //cerrado automatico
                if (!Boolean.parseBoolean(settings.getOption(51))) {
                    timeoutTimer = new Timer();
                    timeoutTimer.schedule(new CloseTimerTask(), 10000);
                }

                // Vibración
                int milisegundos_vibracion = 0;
                try {
                    // Option 53 gives the vibration length in milliseconds; if it cannot be read
                    // or parsed it stays 0 and the device does not vibrate.
                    milisegundos_vibracion = Integer.parseInt(settings.getOption(53));
                } catch (Exception e) {
                    logger.logError(tag, "onCreate mTiempoVibrar", e);
                }
                //Si el tiempo de vibracion es mayor a 0
                if (milisegundos_vibracion > 0) {
                    int modo_audio = AudioManager.RINGER_MODE_NORMAL;
                    try {
                        Application aplicacion = this.getApplication();
                        AudioManager audioManager = (AudioManager) aplicacion
                                .getSystemService(Context.AUDIO_SERVICE);
                        modo_audio = audioManager.getRingerMode();
                    } catch (Exception e) {
                        logger.logError(tag, "onCreate mModoAudio", e);
                    }

                    //Aqui comprobamos el modo sonido para ver si algo tenemos activado el modo silencio o solo vibracion
                    boolean vibrar_en_silencio = true;
                    try {
                        vibrar_en_silencio = Boolean.parseBoolean(settings.getOption(49));
                    } catch (Exception e) {
                        logger.logError(tag, "onCreate mVibrarEnModoSilencio", e);
                    }
                    // Vibration is skipped only when option 49 is false and the ringer is silent;
                    // vibrate-only mode still vibrates.
                    if (!vibrar_en_silencio && modo_audio == AudioManager.RINGER_MODE_SILENT) {
                    } else {
                        // Creamos un objeto vibrator para generar una vibración corta.
                        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            try {
                                // One 600 ms cycle per iteration, at least one: 1500 ms gives 2
                                // cycles, and 500 ms rounds down to 0 and is raised to 1.
                                int iteraciones = milisegundos_vibracion / 600;
                                if (iteraciones <= 0) {
                                    iteraciones = 1;
                                }

                                // Intervalos de pulso y pausa
                                long pulso = 400;
                                long pausa = 200;

                                // Leading zero delay plus a pulse and a pause per cycle; for 2
                                // cycles the pattern is {0, 400, 200, 400, 200}.
                                long pulsos[] = new long[iteraciones * 2 + 1];

                                // No hay pausa al iniciar el efecto.
                                pulsos[0] = 0;

                                for (int i = 1; i < pulsos.length - 1; i++) {
                                    pulsos[i] = pulso;
                                    pulsos[i + 1] = pausa;
                                    // This extra increment plus the loop's own makes i advance by
                                    // two, so each pass fills one pulse and its pause.
                                    i++;
                                }

                                // Indica al vibrador que no hay que repetir el efecto.
                                vibrator.vibrate(pulsos, -1);
                            } catch (Exception e) {
                                logger.logError(tag, "onCreate mVibrator", e);
                                try {
                                    // If the pattern call fails, a single continuous vibration of
                                    // the full length is used instead.
                                    vibrator.vibrate(milisegundos_vibracion);
                                } catch (Exception ex) {
                                    logger.logError(tag, "onCreate mVibrator cont", ex);
                                }
                            }
                        }
                    }
                }

                try {
                    //Preparamos el sonido
                    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    ringtone = RingtoneManager.getRingtone(getApplicationContext(), notificationSound);

                    // The ringtone plays only when option 52 parses as true.
                    if (Boolean.parseBoolean(settings.getOption(52))) {
                        if (ringtone != null) {
                            ringtone.play();
                        }
                    }
                } catch (Exception e) {
                    logger.logError(tag, "onCreate Reproducir sonido", e);
                }

                // Recuperamos los parametros recibios y los cargamos en el control.
                Bundle extras = getIntent().getExtras();

                loadNotification(
                        extras.getString("mIconoBase64"),
                        extras.getString("mIconoPaqueteBase64"),
                        extras.getString("mTextoEnviarBase64"),
                        extras.getString("mAccionesBase64"));
            }
        } catch (Exception e) {
            logger.logError(tag, "onCreate", e);
        }
    }

    /**
     * Cuando se cierra completamente
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stops anything still running after the timer or the back row finishes the activity,
            // including vibration and the window flags.
            stopAlertEffects();
        } catch (Exception e) {
            logger.logError(tag, "onDestroy", e);
        }
    }

    /**
     * Cuando se muestra la pantalla.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Cuando se muestra la pantalla nos conectamos con el service.
            Intent intent = new Intent(NotificationActionsActivity.this, WDS.class);
            // Nos conectamos con el service.
            serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            logger.logError(tag, "onStart", e);
        }
    }

    /**
     * Funcion llamada al permanecer la pantalla oculta
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Cuando se oculta la pantalla nos desconectamos del service.
            if (serviceBound) {
                try {
                    // Previamente informamos al servicio que se cierra la actividad.
                    if (serviceMessenger != null) {
                        // Enviamos un mensaje informando del cierre.
                        Message msg = Message.obtain(null, 178, 0, 0);

                        // Enviamos el mensaje.
                        serviceMessenger.send(msg);
                    }
                } catch (Exception ignored) {
                }

                // Le indicamos el bloqueo de conexion.
                unbindService(serviceConnection);
                // Informamos de la liberacion del puntero.
                serviceBound = false;
            }
        } catch (Exception e) {
            logger.logError(tag, "onStop", e);
        }
    }
}
