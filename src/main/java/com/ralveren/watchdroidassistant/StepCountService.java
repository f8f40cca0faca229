/*
 * Takes one reading of the device step counter, records it and stops itself. onStartCommand loads
 * options, may start a foreground notification, checks the body-sensor and activity-recognition
 * permissions, and then listens on the step counter. onSensorChanged records the first value and
 * calls onTerminoServicio. A one-minute alarm broadcasts an action that stopReceiver catches,
 * ending the service if no reading has arrived by then. registrationActive chooses between
 * recording every reading and recording only changes, while forcedRegistration adds start and end
 * events around each run.
 */
package com.ralveren.watchdroidassistant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class StepCountService extends Service implements SensorEventListener {

	private String logTag="WatchDroidServiceDeporteRegistroDiarioPasos";

	private DebugLogStore logger;

	private EventRecordStore recorder;

	private AppHelper appHelper;

	/**
	 * sensorManager is assigned only when both permission checks pass. stepSensor is set to null
	 * after the first reading, so the later cleanup skips unregistering.
	 */
	private SensorManager sensorManager;
	private Sensor stepSensor;

	//Manejo de bloqueo de procesador
	private PowerManager.WakeLock wakeLock;

	/**
	 * Read from option 1540 of the stored settings. When true, a 300/0 event is recorded at start
	 * and a 310/0 event at termination.
	 */
	private boolean forcedRegistration = false;
	/**
	 * Starts true. On each start command it is replaced by the extra "mRegistroForzado", which
	 * reads false when extras exist without that key.
	 */
	private boolean registrationActive = true;
	/**
	 * Set only after startForeground succeeds, so onTerminoServicio calls stopForeground only when
	 * a notification was actually posted.
	 */
	private boolean foregroundStarted = false;

	/**
	 * Returns null, so the service can only be started, never bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			logger = new DebugLogStore(getApplicationContext());
			recorder = new EventRecordStore(getApplicationContext());
			appHelper = new AppHelper(getApplicationContext());

			//Filtro para recibir el aviso de terminación del registro.
			IntentFilter mensajer = new IntentFilter();
			mensajer.addAction("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PASOS_AUTOMATICO");
			// The receiver is registered once per service instance and is unregistered in
			// onDestroy.
			registerReceiver(stopReceiver, mensajer);

		} catch (Exception e) {
			// printStackTrace is used because logger may not exist yet when this constructor chain
			// fails.
			e.printStackTrace();

		}

	}

	//Incio del servicio.
	@Override
	@SuppressLint("InlinedApi")
	public  int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (this) {
			// A null intent or null extras throws here and keeps the previous value, which is true
			// on the first start.
			try {
				//Configuración forzada de registro
				registrationActive=intent.getExtras().getBoolean("mRegistroForzado");

			}catch (Exception e){
				logger.logError(logTag, "onStartCommand mRegistroForzado", e);

			}

			try {
				//Bloqueo de procesador
				if (registrationActive){
					// The 30000 ms timeout makes the lock release itself even if onDestroy never
					// runs.
					wakeLock=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag); wakeLock.acquire(30000);

				}
			}catch (Exception e){
				logger.logError(logTag, "onStartCommand mRegistroForzado WL", e);

			}

			// Options are loaded first because forcedRegistration, set there, decides the start
			// event recorded further down.
			try {

				//Cargo las preferencias.
				onCargoParametros();

				//Inicio servicio persistente.
				onInicioServicioPersistente(getString(R.string.txt_servicio_registro_pasos));

			}catch (Exception e){
				logger.logError(logTag, "onStartCommand Carga Parametros", e);

			}

			try {
				//Verificador de actividad de registro

				boolean mActivoSensor = true;

				//Verifico liberacion de uso permiso.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_DENIED) {
						mActivoSensor=false;
					}

				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_DENIED) {
						mActivoSensor=false;
					}

				}

				// The sensor is used only when no permission check above reported a denial; older
				// API levels skip those checks.
				if (mActivoSensor){
					sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

					//Registro de sensor de actividad fisica.
					stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);


					// Without a step counter, code 300 with value 1 is recorded and the service
					// ends immediately, skipping the alarm.
					if (stepSensor != null){
						sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);

					}else{
						//Cuando no existen sensores de actividad física.
						recorder.registerEvent(false, 300, 1, "");

						//Cierro y salgo.
						onTerminoServicio();
						return START_STICKY;

					}

					// After the start event, an alarm is set 60000 ms ahead. Its broadcast carries
					// the action stopReceiver listens for, which caps a run at one minute when no
					// sensor event arrives.
					if (forcedRegistration){
						recorder.registerEvent(false, 300, 0, "");

					}

					//Inicio timer para apagar servicio
					((AlarmManager)getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1 * 60 * 1000), (PendingIntent.getBroadcast(getApplicationContext(), 0,
							(new Intent("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PASOS_AUTOMATICO")), 0)));


				}else {
					//Cuando no hay permiso para usar los sensores.
					recorder.registerEvent(false, 400, 0, "");

					//Cierro y salgo.
					onTerminoServicio();

				}

			}catch (Exception e){
				//Cierro y salgo.
				onTerminoServicio();

				// Termination runs before logging, so the service still stops even if a later step
				// fails.
				logger.logError(logTag, "onStartCommand mActivoSensor", e);

			}

		}
		
		// START_STICKY lets the system restart the service with a null intent, which is handled by
		// the catch around the extras read.
		return START_STICKY;
		
	}

	//Terminación del servicio
	@Override
	public void onDestroy() {
		super.onDestroy();
		// isHeld is checked because the 30 s timeout may already have released the lock.
		try {

			//Cierre de mensajeria
			unregisterReceiver(stopReceiver);

			//cierro el bloqueo.
			if (wakeLock != null) {
				if (wakeLock.isHeld()) {
					wakeLock.release();

				}

				wakeLock = null;
			}
		}catch (Exception e){
			logger.logError(logTag, "onDestroy", e);

		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent evento) {
		try {
			if (evento.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
				// The step counter reports a cumulative float total, which is truncated to int
				// here.
				int mDiaActividadPasosNum = (int) evento.values[0];

				//Registro de numero de pasos
				if (registrationActive){//Cuando existe el permiso para registrar de forma forzada.
					recorder.registerEvent(false, 600, mDiaActividadPasosNum, "");

				}else{
					recorder.registerStepEventIfChanged(false, 600, mDiaActividadPasosNum, "");

				}

				// The listener is dropped after the first reading, so each start records a single
				// value.
				if (stepSensor != null) {
					sensorManager.unregisterListener(this, stepSensor);
					stepSensor = null;

				}

				//Cierro y salgo.
				onTerminoServicio();

			}
		} catch (Exception e) {
			logger.logError(logTag, "onSensorChanged", e);

		}

	}

	//Carga las preferencias del servicio
	private void onCargoParametros() {
		// Reads a serialized String from the private file "WDOpcStr.ppg". Any failure, including a
		// missing file, leaves forcedRegistration unchanged.
		try {

			//Asigno instancia del registro de opciones
			OptionsStore options = new OptionsStore(getApplicationContext());

			//Leo las opciones guardadas.
			String optionsData;
			try (FileInputStream fileInput = openFileInput("WDOpcStr.ppg");
				 ObjectInputStream objectInput = new ObjectInputStream(fileInput)) {
				optionsData = (String) objectInput.readObject();
			}

			if (optionsData != null) {
				options.setOptions(optionsData);

				//Extraigo el valor de forzado de Booleano.
				forcedRegistration = Boolean.parseBoolean(options.getOption(1540));
			}

		} catch (Exception ignored) {

		}

	}

	//Terminación
	private void onTerminoServicio(){
		// Steps run in order: unregister the sensor, record the end event, close the recorder,
		// cancel the alarm, stop the foreground notification and stop the service. Each step is
		// guarded separately so stopSelf is still reached when an earlier step fails.
		try{
			try{
				if (stepSensor != null) {
					sensorManager.unregisterListener(this, stepSensor);

				}

			}catch (Exception e){
				logger.logError(logTag, "onTerminoServicio mSensorManager", e);

			}

			if (forcedRegistration) {
				recorder.registerEvent(false, 310, 0, "");
			}

			recorder.close();

		}catch (Exception e){
			logger.logError(logTag, "onTerminoServicio", e);

		}

		// PendingIntent matching compares action, request code and target, not flags, so this
		// matches the alarm set in onStartCommand.
		try{
			((AlarmManager)getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(getApplicationContext(), 0, (new Intent("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PASOS_AUTOMATICO")), PendingIntent.FLAG_UPDATE_CURRENT));

		}catch (Exception e){
			logger.logError(logTag, "onTerminoServicio stopForeground", e);

		}

		try{
			//Detengo la notificacion permanete
			if (foregroundStarted){
				stopForeground(true);

			}

		}catch (Exception e){
			logger.logError(logTag, "onTerminoServicio stopForeground", e);

		}

		try{
			stopSelf();

		}catch (Exception e){
			logger.logError(logTag, "onTerminoServicio stopSelf", e);

		}

	}

	/**
	 * Runs only when option 1770 parses true. Both branches post ongoing notification 927, which
	 * opens WDPP in a fresh task when tapped. On Oreo and later a channel with IMPORTANCE_NONE is
	 * created first, because notifications there require a channel.
	 */
	private void onInicioServicioPersistente(String mTexto) {
		try {
			Intent notificationIntent;
			PendingIntent pendingIntent;
			NotificationCompat.Builder builder;

			//Configuro como servicio persistente.
			if (Boolean.parseBoolean(appHelper.getSettings().getOption(1770))) {
				//Añado el texto al campo persistente.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					//Android Oreo
					String channelId = "com.ralveren.watchdroidphone";

					NotificationChannel channel = new NotificationChannel(channelId, "Watch Droid Service", NotificationManager.IMPORTANCE_NONE);
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					notificationManager.createNotificationChannel(channel);

					notificationIntent = new Intent(getApplicationContext(), WDPP.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					// Creo una instancia del constructor de notificaciones.
					builder = new NotificationCompat.Builder(getApplicationContext(), channelId);

					//Notificación permanente
					builder.setSmallIcon(R.mipmap.icono_reloj_blanco);
					builder.setContentTitle(getString(R.string.app_name));
					builder.setContentText(mTexto);
					builder.setContentIntent(pendingIntent);
					builder.setOngoing(true);

					//Inicio servicio persistente.
					startForeground(927, builder.build());
					foregroundStarted=true;

				} else {
					// Below Oreo, NotificationCompat ignores the channel id.
					String channelId = "com.ralveren.watchdroidphone";

					notificationIntent = new Intent(getApplicationContext(), WDPP.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					// Creo una instancia del constructor de notificaciones.
					builder = new NotificationCompat.Builder(getApplicationContext(), channelId);

					//Notificación permanente
					builder.setSmallIcon(R.mipmap.icono_reloj_blanco);
					builder.setContentTitle(getString(R.string.app_name));
					builder.setContentText(mTexto);
					builder.setContentIntent(pendingIntent);
					builder.setOngoing(true);

					//Inicio servicio persistente.
					startForeground(927, builder.build());
					foregroundStarted=true;

				}

			}

		} catch (Exception e) {
			logger.logError(logTag, "onInicioServicioPersistente",e);

		}

	}

	/**
	 * Fires when the alarm from onStartCommand goes off and runs the same termination path as a
	 * sensor reading.
	 */
	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();

				if(action.equals("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PASOS_AUTOMATICO")) {
					//Cierro y salgo.
					onTerminoServicio();

				}

			}catch (Exception ignored){
			}

		}

	};

}
