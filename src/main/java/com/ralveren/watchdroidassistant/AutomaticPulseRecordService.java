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

/**
 * Started by the WDAgendaRegistroPulsos alarm. It stores the first valid pulse as event 500 and
 * stops. It also stops after a time limit, or at once when there is no permission or no sensor.
 */
public class AutomaticPulseRecordService extends Service implements SensorEventListener {

	//Registro automatico de pulso: lo inicia la alarma WDAgendaRegistroPulsos, guarda el primer pulso valido (evento 500) y termina.

	private String logTag="WatchDroidServiceDeporteRegistroDiarioPulso";

	private DebugLogStore logger;

	private EventRecordStore recorder;

	private AppHelper appHelper;

	private SensorManager sensorManager;
	private Sensor heartRateSensor;

	//Manejo de bloqueo de procesador
	private PowerManager.WakeLock wakeLock;

	private boolean foregroundStarted = false;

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
			// This action is used both by the time-limit alarm and by outside senders. The
			// receiver is registered here and unregistered in onDestroy.
			mensajer.addAction("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_AUTOMATICO");
			registerReceiver(stopReceiver, mensajer);

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	//Incio del servicio.
	@Override
	@SuppressLint("InlinedApi")
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (this) {
			try {
				OptionsStore options = appHelper.getSettings();

				//Inicio servicio persistente.
				onInicioServicioPersistente(options, getString(R.string.txt_registro_automatico_de_pulso));

				//Tiempo maximo sin recibir pulsos.
				long maxTime = 10000;
				try {
					// Option 1402 is in milliseconds. A missing or bad value, or anything under
					// 10000, ends up as 10 seconds.
					maxTime = Long.parseLong(options.getOption(1402));
				} catch (Exception ignored) {
				}
				if (maxTime < 10000) {
					maxTime = 10000;
				}

				//Bloqueo de procesador
				if (Boolean.parseBoolean(options.getOption(1405))) {
					// The lock is taken with a timeout of maxTime, so it lapses even if onDestroy
					// never runs. Option 1405 turns it on.
					wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
					wakeLock.acquire(maxTime);
				}

				//Verifico liberacion de uso permiso.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_DENIED) {
					//Cuando no hay permiso para usar los sensores: cierro y salgo.
					onTerminoServicio();

				} else {
					sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

					//Registro de sensor de pulso.
					heartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);

					if (heartRateSensor != null) {
						// After registering, an RTC_WAKEUP alarm at now + maxTime sends the stop
						// broadcast, which ends the run if no pulse above 0 arrives.
						// onTerminoServicio cancels it by building the same action with request
						// code 0.
						sensorManager.registerListener(this, heartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);

						//Inicio timer para apagar servicio
						((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + maxTime, (PendingIntent.getBroadcast(getApplicationContext(), 0,
								(new Intent("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_AUTOMATICO")), 0)));

					} else {
						//Cuando no existe sensor de pulso: cierro y salgo.
						onTerminoServicio();

					}

				}

			} catch (Exception e) {
				//Cierro y salgo.
				onTerminoServicio();

				logger.logError(logTag, "onStartCommand", e);

			}

		}

		return START_STICKY;

	}

	//Terminación del servicio
	@Override
	public void onDestroy() {
		super.onDestroy();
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
		} catch (Exception e) {
			logger.logError(logTag, "onDestroy", e);

		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent evento) {
		try {
			// heartRateSensor is null after termination, so late events are dropped and only one
			// pulse is stored.
			if (evento.sensor.getType() == Sensor.TYPE_HEART_RATE && heartRateSensor != null) {
				// Readings are truncated to whole beats. Zero readings, which can come while the
				// sensor settles, are skipped.
				int pulso = (int) evento.values[0];

				//Registro el primer pulso valido.
				if (pulso > 0) {
					recorder.registerEvent(false, 500, pulso, "");

					//Cierro y salgo.
					onTerminoServicio();

				}

			}
		} catch (Exception e) {
			logger.logError(logTag, "onSensorChanged", e);

		}

	}

	//Terminación
	private void onTerminoServicio() {
		// This can run several times: from the sensor, from the stop broadcast, or from an error
		// path. Each step has its own try so that one failure does not skip stopSelf. The null
		// check makes the unregister happen only once.
		try {
			if (heartRateSensor != null) {
				sensorManager.unregisterListener(this, heartRateSensor);
				heartRateSensor = null;

			}

			recorder.close();

		} catch (Exception e) {
			logger.logError(logTag, "onTerminoServicio mSensorManager", e);

		}

		try {
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(getApplicationContext(), 0, (new Intent("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_AUTOMATICO")), PendingIntent.FLAG_UPDATE_CURRENT));

		} catch (Exception e) {
			logger.logError(logTag, "onTerminoServicio mAlarmManager", e);

		}

		try {
			//Detengo la notificacion permanete
			if (foregroundStarted) {
				stopForeground(true);

			}

		} catch (Exception e) {
			logger.logError(logTag, "onTerminoServicio stopForeground", e);

		}

		try {
			stopSelf();

		} catch (Exception e) {
			logger.logError(logTag, "onTerminoServicio stopSelf", e);

		}

	}

	private void onInicioServicioPersistente(OptionsStore options, String mTexto) {
		try {
			//Configuro como servicio persistente.
			if (Boolean.parseBoolean(options.getOption(1770))) {
				// Only with option 1770 does the service go to the foreground, and
				// foregroundStarted records it so stopForeground runs only then. The channel uses
				// IMPORTANCE_NONE, and 928 is this notification's id.
				String channelId = "com.ralveren.watchdroidphone";

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					//Android Oreo
					NotificationChannel channel = new NotificationChannel(channelId, "Watch Droid Service", NotificationManager.IMPORTANCE_NONE);
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

				}

				Intent notificationIntent = new Intent(getApplicationContext(), WDPP.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Creo una instancia del constructor de notificaciones.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);

				//Notificación permanente
				builder.setSmallIcon(R.mipmap.icono_reloj_blanco);
				builder.setContentTitle(getString(R.string.app_name));
				builder.setContentText(mTexto);
				builder.setContentIntent(pendingIntent);
				builder.setOngoing(true);

				//Inicio servicio persistente.
				startForeground(928, builder.build());
				foregroundStarted = true;

			}

		} catch (Exception e) {
			logger.logError(logTag, "onInicioServicioPersistente", e);

		}

	}

	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_AUTOMATICO")) {
					//Cierro y salgo.
					onTerminoServicio();

				}

			} catch (Exception ignored) {
			}

		}

	};

}
