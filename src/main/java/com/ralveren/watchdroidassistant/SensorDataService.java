package com.ralveren.watchdroidassistant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

/**Servicio que consulta los sensores de pasos y de pulso y envía los resultados al reloj.*/
public class SensorDataService extends Service implements SensorEventListener {
    private String tag = "WatchDroidServiceDeporteDatosOnLine";
    /**Log de errores*/
    private DebugLogStore logger;
    /**Constante que identifica el tipo de servicio que se solicito ejecutar*/
    private int requestedAction = 0;
    /**Sensor manager for heart rate or steps counter*/
    private SensorManager sensorManager;
    /**Sensor consultado*/
    private Sensor stepSensor;
    /**Controla si ya se ha registrado el sensor*/
    private boolean sensorRegistered = false;
    /**Controla si ya se establecio un Foreground service*/
    private boolean underForeground = false;
    /**Acceso a las opciones y envío de mensajes al reloj*/
    private AppHelper appHelper;
    /**Registro de eventos del sensor*/
    private EventRecordStore eventStore;

    /**Establish a Foreground service*/
    private void startPersistentNotification(String mensaje) {
        try {
            // Goes foreground only when option 1770 parses as true. Otherwise underForeground
            // stays false and releaseSensor skips stopForeground.
            if (Boolean.parseBoolean(appHelper.getSettings().getOption(1770))) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A channel is required from Android O onward. Creating a channel id that
                    // already exists does not create a second one.
                    NotificationChannel notificationChannel = new NotificationChannel("com.ralveren.watchdroidphone", "Watch Droid Service", NotificationManager.IMPORTANCE_NONE);
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                }
                Intent openActivityIntent = new Intent(getApplicationContext(), WDPP.class);
                openActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK  | Intent.FLAG_ACTIVITY_NEW_TASK);
                //noinspection InlinedApi
                PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, openActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(getApplicationContext(), "com.ralveren.watchdroidphone");
                builder.setSmallIcon(R.mipmap.icono_reloj_blanco);
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(mensaje);
                builder.setContentIntent(activityPendingIntent);
                //Fijada
                builder.setOngoing(true);
                // startForeground requires a non-zero notification id.
                startForeground(2308, builder.build());
                underForeground = true;
            }
        } catch (Exception e) {
            logger.logError(tag, "onInicioServicioPersistente" , e);
        }
    }

    /**Libera el sensor, quita el servicio de primer plano y detiene el servicio. */
    private void releaseSensor(){
        try {
            if (stepSensor != null) {
                sensorManager.unregisterListener(this, stepSensor);
                // Event 330 is written only when a listener was registered, pairing it with the
                // 320 written at registration.
                if (sensorRegistered) eventStore.registerEvent(false,330,0,"");
            }
        } catch (Exception e) {
            try {
                logger.logError(tag, "onTerminoServicio mSensorManager", e);
            } catch (Exception e1) {
                logger.logError(tag, "onTerminoServicio", e1);
            }
        }
        try {
            if (underForeground) stopForeground(true);
        } catch (Exception e) {
            logger.logError(tag, "onTerminoServicio stopForeground", e);
        }
        // stopSelf ends the service even though onStartCommand returns START_STICKY.
        try {stopSelf();
        } catch (Exception e) {
            logger.logError(tag, "onTerminoServicio stopSelf", e);
        }
    }

    /**Crea los objetos usados por el servicio*/
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            logger = new DebugLogStore(getApplicationContext());
            eventStore = new EventRecordStore(getApplicationContext());
            appHelper = new AppHelper(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            releaseSensor();
        } catch (Exception e) {
            logger.logError(tag, "onDestroy", e);
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            //Recupero el servicio solicitado
            requestedAction = intent.getExtras().getInt("mAccionSolicitada");
            //Si se inicio el servicio de pasos es para obtener los mismos
            boolean stepService = requestedAction == 1520 || requestedAction == 1521;
            //Establece una notificación permanente
            startPersistentNotification(stepService ?
                    getString(R.string.txt_registro_automatico_de_pasos)
                    : getString(R.string.txt_registro_automatico_de_pulso));
        } catch (Exception e) {
            logger.logError(tag, "onStartCommand Carga Parametros", e);
        }
        try {
            //check permission
            boolean activityRecognitionGranted = true;
            boolean bodySensorsGranted = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Counts as granted for any result other than PERMISSION_DENIED.
                bodySensorsGranted = (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_DENIED);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // && binds tighter than ||. Non-step actions pass without ACTIVITY_RECOGNITION,
                // and step actions 1520 and 1521 need it granted.
                activityRecognitionGranted = requestedAction != 1520
                        && requestedAction != 1521
                        || (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_DENIED);
            }
            if (bodySensorsGranted && activityRecognitionGranted) {
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                switch(requestedAction){
                    case 1520:
                        //Verifica si existe el contador de pasos
                        boolean hasStepCounter = (stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)) != null;
                        appHelper.sendMessage("1500:1520:" + hasStepCounter);
                        // 1520 only probes and replies. The service stays running only if an
                        // earlier 1521 registration is still waiting for a reading.
                        if (!sensorRegistered) releaseSensor(); // Termina salvo que espere la lectura de un 1521.
                        return START_STICKY;
                    case 1521:
                        if ((stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)) != null) {
                            //Registro al listener
                            sensorRegistered = sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
                        } else appHelper.sendMessage("1500:1520:false");
                        // With no sensor or a failed registration no reading can arrive, so the
                        // service stops at once.
                        if (sensorRegistered) eventStore.registerEvent(false,320,0,"");
                        else releaseSensor(); // Sin sensor o sin registro no llegara ninguna lectura.
                        return START_STICKY;
                    case 1530:
                        //Verifica si existe el sensor de pulso
                        boolean hasHeartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE) != null;
                        appHelper.sendMessage("1500:1530:" + hasHeartRateSensor);
                        // The heart rate action only probes, then falls through to releaseSensor
                        // below.
                        break;
                    default:
                        return START_STICKY;
                }
            } else appHelper.sendMessage("1500:1510:false");
            releaseSensor();
        } catch (Exception e) {
            e.printStackTrace();
            releaseSensor();
            logger.logError(tag, "onStartCommand mActivoSensor", e);
        }
        return START_STICKY;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**Envía el valor del contador de pasos y libera el sensor*/
    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        try {
            int nuevoValor;
            if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                // TYPE_STEP_COUNTER reports a float total of steps since the last reboot. One
                // reading is stored as event 610 and the sensor is then released, so each 1521
                // yields a single value.
                nuevoValor = (int)sensorEvent.values[0];
                eventStore.registerEvent(true,610,nuevoValor,"");
                releaseSensor();
            }
        } catch (Exception e) {
            logger.logError(tag, "onSensorChanged",e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
