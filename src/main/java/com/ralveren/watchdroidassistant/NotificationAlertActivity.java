/*
 * Full-screen alert for a stored notification, loaded by the id in extra parametro_1. When
 * parametro_2 is true it vibrates, plays the default notification sound, can wake the screen over
 * the keyguard, and arms an auto-exit timer. The body is a ViewPager with a details page, an
 * optional quick-response page and an actions page. Selecting any page after the first calls
 * onCancelarTimerSalir, so the alert stops ringing and no longer closes itself. Options come from
 * the serialized string in WDOpcStr.ppg and are read by numeric index through OptionsStore. Most
 * steps catch and log their own exceptions, so one failure does not stop the rest.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationAlertActivity extends LocaleBaseActivity {

    /**
     * Partial wake lock taken in onCreate with a 5 s timeout. It is released by a delayed handler
     * or by onDestroy.
     */
    private PowerManager.WakeLock wakelock;
    /**
     * Default notification ringtone. It is stopped by ExitTimerTask or by onCancelarTimerSalir.
     */
    private Ringtone ringtone;
    private Vibrator vibrator;
    private StoredNotification notification;
    /**
     * Auto-exit timer. It stays null in never-exit mode and is reset to null once cancelled.
     */
    private Timer timer;
    private DebugLogStore debugLog;
    private OptionsStore options;
    /**
     * Screen tag written into the class column of every debug row logged here.
     */
    private String nombrePantalla = "PantNotificacionDeslizaDerecha";
    /**
     * Decides whether the pager has three pages or two, and how the page listener maps indexes to
     * fragments.
     */
    private boolean hasResponses =false;
    private NotificationBodyFragment detailsFragment;
    private NotificationResponsesFragment responsesFragment;
    private NotificationActionsFragment returnFragment;
    /**
     * Three slots by default. onCreate replaces it with a two-slot array before placing fragments
     * when the notification has no responses.
     */
    private Fragment[] pages = new Fragment[3];
    /**
     * Serves fragments straight from the outer pages array, so its count follows whichever array
     * is current.
     */
    private class NotificationPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        NotificationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Fragment getItem(int pos) {
            return pages[pos];
        }
    }

    private void showToast(String text){
        try{
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }catch(Exception e){}
    }
    /**
     * Always creates a fresh OptionsStore, then loads the serialized options string into it. If
     * the file is missing or unreadable, the store is left as constructed and nothing is logged.
     */
    private void onRecuperarOpciones(){
        try{
            this.options=new OptionsStore(getApplicationContext());
            String options=null;
            try (FileInputStream fis = openFileInput("WDOpcStr.ppg");
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                options = (String) ois.readObject();
            }
            if(options!=null) {
                this.options.setOptions(options);
            }
        }
        catch(Exception e){
        }

    }
    /**
     * Silences the alert and stops auto-exit by stopping the ringtone, cancelling vibration and
     * the timer, and removing the wake and lock-screen window flags. Each part has its own guard,
     * so a null ringtone does not block the rest. It can run repeatedly because the timer is reset
     * to null.
     */
    public void onCancelarTimerSalir() {

        try{if (ringtone.isPlaying()) {
                ringtone.stop();
            }}catch(Exception e){}

        try{if(vibrator!=null){vibrator.cancel();}}catch(Exception e){}

        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            debugLog.logError(nombrePantalla, "onCancelarTimerSalir", e);
        }
    }

    /**
     * Order matters here. Options must be loaded and setTheme called before super.onCreate so the
     * chosen style applies; the notification, alerts and pager come after. The whole setup runs
     * while holding this activity's monitor.
     */
    @SuppressLint({"WakelockTimeout", "InvalidWakeLockTag"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // debugLog is created first because every later catch block logs through it.
        try{debugLog =new DebugLogStore(getApplicationContext());}catch(Exception e){showToast("Error al crear debug." + e);}

        synchronized (this) {
            try{
                // Recuperar opciones
                onRecuperarOpciones();
                //Seteo el tema en caso de que sea tema claro desde opciones
                try {
                    // When option 41 is "false" or null (parseBoolean treats null as false), the
                    // white-background style is used. An exception here is logged and the default
                    // theme stays.
                    if (!(Boolean.parseBoolean(options.getOption(41)))) {//Tema
                        setTheme(R.style.EstiloFondoBlanco);
                    }
                } catch (Exception e) {
                    debugLog.logError(nombrePantalla, "onCreate Tema", e);
                }
                super.onCreate(savedInstanceState);
                try {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WD");
                    // The handler releases the lock after the same 5000 ms. It may find the lock
                    // already released by its timeout, and the resulting exception is swallowed.
                    wakelock.acquire( 5000 );
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (wakelock != null) {
                                    wakelock.release();
                                    wakelock = null;
                                }
                            } catch (Exception e) {}
                        }
                    }, 5000);
                }catch(Exception e){
                            debugLog.logError(nombrePantalla,"onCreate WL",e);
                }
                try {
                    Bundle extras = getIntent().getExtras();
                    NotificationDatabase db=new NotificationDatabase(getApplicationContext());
                    // If the record's key is null, the notification no longer exists: a toast is
                    // shown and the activity finishes.
                    notification =db.getNotification(extras.getInt("parametro_1"));
                    db.close();
                        if(notification.key ==null){
                            showToast(getString(R.string.txt_error_notificacion_inexistente));
                            finish();
                        }else {

                            // The timer, vibration and sound run only when parametro_2 is true.
                            if (extras.getBoolean("parametro_2")) {
                                // Si hay timer lo creo
                                int tiempoSalir = 10000;
                                try {
                                    // Option 48 is the exit delay in milliseconds. An unparsable
                                    // value keeps the 10000 ms default.
                                    tiempoSalir = Integer.parseInt(options.getOption(48));
                                } catch (Exception e) {
                                }

                                // The value 60000 means never exit: no timer is scheduled, and the
                                // screen flags are only cleared after 10 s.
                                if (tiempoSalir == 60000) {
                                    // Opcion "nunca salir": mantengo los flags de pantalla 10 segundos
                                    // y luego los quito.
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                        }
                                    }, 10000);
                                } else {
                                    timer = new Timer();
                                    // Fires once on the Timer thread. For example, 10000 closes
                                    // the alert after 10 seconds unless onCancelarTimerSalir
                                    // cancels it first.
                                    timer.schedule(new ExitTimerTask(), tiempoSalir);
                                }
                                // Si se vibra Obtengo el tiempo de vibracion de las opciones
                                int tiempoVibrar = 0;
                                try {
                                    // Option 45 is the vibration length in ms. Zero or a parse
                                    // failure means no vibration.
                                    tiempoVibrar = Integer.parseInt(options.getOption(45));
                                } catch (Exception e) {
                                    debugLog.logError(nombrePantalla, "onCreate mTiempoVibrar", e);
                                }
                                if (tiempoVibrar > 0) {
                                    //obtengo el modo de timbre. Normal = 2, Silencio = 0, Vibrar = 1

                                    int modoAudio = AudioManager.RINGER_MODE_NORMAL;
                                    try {
                                        AudioManager audioManager = (AudioManager) this.getApplication().getSystemService(Context.AUDIO_SERVICE);
                                        modoAudio = audioManager.getRingerMode();
                                    } catch (Exception e) {
                                        debugLog.logError(nombrePantalla, "onCreate mModoAudio", e);
                                    }
                                    boolean mVibrarEnModoSilencio = true;
                                    try {
                                        mVibrarEnModoSilencio = Boolean.parseBoolean(options.getOption(49));
                                    } catch (Exception e) {
                                        debugLog.logError(nombrePantalla, "onCreate mVibrarEnModoSilencio", e);
                                    }

                                    //Si vibro crear el vibrador y  vibramos
                                    if (mVibrarEnModoSilencio == true || modoAudio != AudioManager.RINGER_MODE_SILENT) {
                                        // Vibrates when option 49 is true or the ringer is not
                                        // silent. For example, a silent ringer with option 49
                                        // false skips vibration.
                                        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                        if (vibrator != null) {
                                            vibrator.vibrate(tiempoVibrar);
                                        }
                                    }
                                }

                                try {  //SI TENGO EL SONIDO ACTIVADO
                                    // The ringtone is fetched whether or not sound is enabled, so
                                    // the stop paths can reach it. It plays only when option 42 is
                                    // true.
                                    Uri sonidoMensaje = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    ringtone = RingtoneManager.getRingtone(getApplicationContext(), sonidoMensaje);
                                    if (Boolean.parseBoolean(options.getOption(42))) {
                                        if (ringtone != null)
                                            ringtone.play(); //reproduzco el sonido
                                    }
                                } catch (Exception e) {
                                    debugLog.logError(nombrePantalla, "onCreate Reproducir sonido", e);
                                }
                            }
                        }
                }catch(Exception e){
                        debugLog.logError(nombrePantalla,"onCreate Reproducir sonido", e);
                    }
                try {
                    // Guardo el bundle
                    Bundle extras = getIntent().getExtras();
                    //si es la opcion hacer aparecer
                    if (Boolean.parseBoolean(options.getOption(40))) {
                        // The wake flags are added only when option 40 is true and parametro_2 is
                        // set. They are removed by onCancelarTimerSalir or, in never-exit mode, by
                        // the 10 s handler.
                        if(extras.getBoolean("parametro_2")) {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                    // Mostramos la GUI
                    setContentView(R.layout.pant_generica_view_pager);

                    NotificationDatabase db=new NotificationDatabase(getApplicationContext());
                    // hasResponses must be known before the fragments are placed, because it fixes
                    // the page count and each fragment's index.
                    hasResponses=db.hasResponses(extras.getInt("parametro_1"));
                    db.close();

                    if(!hasResponses){//Hay que mantener el orden detalles-respuesta-retorno
                        // Two slots drop the responses page, leaving details at index 0 and
                        // actions at index 1.
                        pages=new Fragment[2];
                    }
                    ViewPager pager = (ViewPager) findViewById(R.id.viewPagerPantallaGenerica);
                    NotificationPagerAdapter pagerAdapter = new NotificationPagerAdapter(getSupportFragmentManager());
                    pager.setAdapter(pagerAdapter);
                    //creo un fragmet solo una vez
                    detailsFragment = new NotificationBodyFragment();
                    pages[0] = detailsFragment;
                    returnFragment= new NotificationActionsFragment();
                    // With responses the layout is 0 details, 1 responses, 2 actions. Without
                    // responses it is 0 details, 1 actions.
                    if(hasResponses) {
                        responsesFragment = new NotificationResponsesFragment();
                        pages[1] = responsesFragment;
                        pages[2] = returnFragment;
                    }
                    else{
                        pages[1] = returnFragment;
                    }
                    // Añado el listener de cambio de página
                    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                        // Cuando el usuario cambia de página ejecuto las funciones según corresponda
                            if(position==0){
                                // Returning to details reloads its list but does not restart the
                                // exit timer.
                                detailsFragment.loadNotificationList();
                            }
                            if(hasResponses){
                                if(position==1){
                                    // Leaving details stops sound, vibration and the exit timer
                                    // before the selected page refreshes.
                                    onCancelarTimerSalir();
                                    responsesFragment.refreshList();
                                }
                                if(position==2) {
                                    onCancelarTimerSalir();
                                    returnFragment.loadNotificationList();
                                }
                            }else{
                                if(position==1) {
                                    onCancelarTimerSalir();
                                    returnFragment.loadNotificationList();
                                }
                            }
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                        @Override
                        public void onPageScrollStateChanged(int state) {}
                    });
                    //Iniciar el view pager en la primera página
                    pager.setCurrentItem(0);

                } catch (Exception e) {
                    debugLog.logError(nombrePantalla, "onCreate", e);
                }
            }catch(Exception e){
                debugLog.logError(nombrePantalla,"onCreate",e);
            }

        }

    }
    /**
     * Runs on the Timer's background thread. It stops the sound, may delete the notification
     * through AppHelper, then finishes the activity.
     */
    private class ExitTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (ringtone != null && ringtone.isPlaying()) {
                    ringtone.stop();
                }
            } catch (Exception e) {}
            try {
                //borro la alerta segun las opciones
                if (Boolean.parseBoolean(options.getOption(64))) {
                    AppHelper appHelper = new AppHelper(getApplicationContext());
                    appHelper.deleteNotification(notification);
                }
                else {
                    int valorBorrarAlerta = 0;
                    try {
                        valorBorrarAlerta = Integer.parseInt(options.getOption(65));
                    } catch (Exception e) {}
                    if (valorBorrarAlerta >= 1) {
                        AppHelper appHelper = new AppHelper(getApplicationContext());
                        appHelper.deleteNotification(notification);
                    }
                }
            } catch (Exception ebis) {
                // If logging the failure itself throws, the inner catch returns, so finish() is
                // skipped and the alert stays open.
                try {
                    Log.e("WD", ebis.getMessage());
                } catch (Exception et) {
                    Log.e("WD", et.getMessage());
                    return;
                }
            }
            try {
                // Closes the alert whether or not the notification was deleted.
                finish();
            } catch (Exception e) {Log.e("WD", e.getMessage());}
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels again so sound, vibration and the timer do not outlive the screen. It also
        // releases the wake lock if the handler has not already done so.
        super.onDestroy();
        try{onCancelarTimerSalir();}catch(Exception e){debugLog.logError(nombrePantalla,"onDestroy",e);}
        try{if(wakelock!=null){wakelock.release();wakelock=null;}}catch(Exception e){}
    }
}
