/*
 * Runs one manual heart-rate session as a started service. onCreate loads the options, stamps a
 * session id from the clock and registers a receiver for two stop broadcasts. onStartCommand reads
 * the duration and the reading count from the intent, may go foreground, starts the heart-rate
 * listener, arms a no-data alarm and an optional duration alarm, and logs the start event.
 * onSensorChanged stores readings through EventRecordStore, either every reading up to a count or
 * throttled by a minimum interval. Every ending path (either alarm, passing the count, or
 * onDestroy) goes through onTerminarServicio, which logs the end of the session once and cancels
 * both alarms.
 */
package com.ralveren.watchdroidassistant;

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
import android.content.SharedPreferences;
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
import java.util.Calendar;

public class ManualPulseRecordService extends Service implements SensorEventListener {

    //region   VARIABLES

	private DebugLogStore mDebugLog;
    /**
     * Partial wake lock, taken only when option 1405 is true; it is acquired with a timeout and
     * released in onDestroy if still held.
     */
    private PowerManager.WakeLock wakeLock;
	private SensorManager mSensorManager;
	/**
	 * Non-null only between registering the listener in onStartCommand and onTerminarServicio,
	 * whose end-of-session block tests it.
	 */
	private Sensor mSensor;
	private OptionsStore mOpciones;
	private EventRecordStore mRegistroEventos;
	private String mTag = "WatchDroidServiceDeporteRegistroPulsoManual";
    private AppHelper mMensajero;
    /**
     * Read from option 1540; when true, events 220 and 230 are logged as well at start and end.
     */
    private boolean mSecuencial = false;
    /**
     * Session id: the creation time in epoch milliseconds, set in onCreate and attached to every
     * event, to the 1557 message and to shared preferences.
     */
    private long mIdSeccion = 0;
    /**
     * Set on the first reading, so the no-data alarm is cancelled once rather than on every sensor
     * event.
     */
    private boolean mAlarmaSinDatosCancelada = false;
    /**
     * Option 1410, in milliseconds; in time mode a reading is stored only if at least this long
     * has passed since the last stored one.
     */
    private long mTiempoMinimoRegistroPulso = 0;
	/**
	 * Time of the last stored reading; starting at 0 makes the first reading always pass the
	 * interval check.
	 */
	private long mUltimoRegistroPulso=0;
	/**
	 * Session length in milliseconds from the start intent; 0 means no duration alarm is set.
	 */
	private long mTiempoRegistrarPulso=0;
    /**
     * Readings to store, from the start intent; 0 selects time mode with throttling, and the
     * default 10 remains only if the intent extras cannot be read.
     */
    private int mCantidadVecesTomarPulso = 10;
    /**
     * Counts positive readings in both modes; compared with mCantidadVecesTomarPulso to end a
     * counted session.
     */
    private int mCantidadVecesTomarPulsoActual=0;
	
	//endregion

	//region -----------CREAR UNA NOTIFICACION PARA MANTENER ACTIVO EL SERVICIO----------

	private boolean mInicioPersistente=false;
	private void onInicioServicioPersistente(String mMensaje) {

		// hacer el servicio persistente con notificacion
		
		try {
			
			// Goes foreground only when option 1770 is true; otherwise mInicioPersistente stays
			// false and onTerminarServicio skips stopForeground.
			if(Boolean.parseBoolean(mOpciones.getOption(1770))){

                //region CREAR CANAL

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    // Channels exist only from Android O; the channel is created with the lowest
                    // importance, IMPORTANCE_NONE.
                    NotificationChannel chan = new NotificationChannel("com.ralveren.watchdroidphone", "Watch Droid Service", NotificationManager.IMPORTANCE_NONE);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(chan);
                }

                //endregion

                //region PENDING INTENT

                Intent notificationIntent = new Intent(getApplicationContext(), WDPP.class);
                // Tapping the notification opens WDPP in a new task, clearing any existing one.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                //endregion

                //region CONSTRUIR LA NOTIFICACION

                NotificationCompat.Builder builderM;

                builderM = new NotificationCompat.Builder(getApplicationContext(), "com.ralveren.watchdroidphone");
                builderM.setSmallIcon(R.mipmap.icono_reloj_blanco);
                builderM.setContentTitle(getString(R.string.app_name));
                builderM.setContentText(mMensaje);
                builderM.setContentIntent(pendingIntent);
                builderM.setOngoing(true);

                // Id 1312 names the foreground notification; the flag is set only after
                // startForeground returns without throwing.
                startForeground(1312, builderM.build());
                mInicioPersistente=true;

                //endregion
				
			}
		
		} catch (Exception e) {
			mDebugLog.logError(mTag,"onInicioServicioPersistente",e);
		}
		
	}

    //endregion

    //region -------------CARGO LAS OPCIONES-------------

	private void onCargarOpciones() {

		// Reads one serialized String from the private file WDOpcStr.ppg and hands it to
		// OptionsStore; any failure (missing file, wrong object type, bad number) is swallowed
		// without logging.
		try {

            // Created before the file is read, so later getOption calls still work, returning
            // empty strings, when loading fails.
            mOpciones = new OptionsStore(getApplicationContext());

            String linea;
            try (FileInputStream fstream = openFileInput("WDOpcStr.ppg");
                 ObjectInputStream ois = new ObjectInputStream(fstream)) {
                linea = (String) ois.readObject();
            }
            
            if(linea != null){
            	mOpciones.setOptions(linea);

                // If option 1410 is empty or not a number, the parse below throws,
                // mTiempoMinimoRegistroPulso stays 0, and in time mode every reading is then
                // stored.
                mSecuencial = Boolean.parseBoolean(mOpciones.getOption(1540));
                mTiempoMinimoRegistroPulso  = Long.parseLong(mOpciones.getOption(1410));
            	
            }
			
			
		} catch (Exception e) {
		}

	}

	//endregion
	
	//region ---------------ID SERVICIO-------------

    //region PARAR REGISTRO

    private BroadcastReceiver mStopReceiver = new BroadcastReceiver() {

		// Both stop actions lead to the same shutdown; the alarms armed in onStartCommand send
		// them.
		@Override
		public void onReceive(Context context, Intent intent) {
		
            try {
				
                //region FILTRO DE REGISTRAR POR TIEMPO SIN RECIBIR DATOS DEPORTE

                if(intent.getAction().equals("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_POR_NO_RECIBIR_DATOS")){

                    onTerminarServicio();

                }

                //endregion

                //region FILTRO DE REGISTRAR POR TIEMPO

                if(intent.getAction().equals("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_POR_TIEMPO")){

                    onTerminarServicio();

                }

                //endregion

				
			} catch(Exception e) { }
			
		}

	};

    //endregion

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding is not supported.
		return null;
	}

    //endregion

    //region ENTRADA DE SERVICIO

	@SuppressLint("InlinedApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        //region CARGAR PARAMETROS

		try {

			// Duration in milliseconds and number of readings. With START_STICKY a recreated
			// service can get a null intent; the exception is then logged and both fields keep
			// their values, initially 0 and 10.
			mTiempoRegistrarPulso = intent.getExtras().getLong("mTiempoRegistrarPulso");
            mCantidadVecesTomarPulso = intent.getExtras().getInt("mCantidadVecesTomarPulso");

		} catch (Exception e) {
			mDebugLog.logError(mTag,"onStartCommand Parametros",e);
		}

		//endregion

		//region PROCESO DE INICIO DE REGISTRO DE PULSO

		try {

			//region VARIABLES

			int mTiempoRegistrarPulsoEnSegundos = (int)mTiempoRegistrarPulso/1000;

			//endregion

			//region HACER PERSISTENTE.
			
			String mMensaje;
			// Count mode shows a fixed text; time mode shows the duration in whole seconds, so
			// 90000 ms gives "90".
			if(mCantidadVecesTomarPulso > 0){
                mMensaje=getString(R.string.txt_registro_manual_de_pulso);
            }else{
                mMensaje=getString(R.string.txt_registrando_pulso_durante,String.valueOf(mTiempoRegistrarPulsoEnSegundos));
            }

			onInicioServicioPersistente(mMensaje);

			//endregion

            //region CREAR IDENTIFICADOR DE SEGUIMIENTO DE CAPTURA DE PULSO.

            mMensajero.sendMessage("1500:1551:1557:" + mIdSeccion);

            //endregion
			
			//region ID SECCION
			
			SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			// The session id is also saved in the app's private shared preferences under
			// ID_SECION_TOMA_MANUAL_PULSO.
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putLong("ID_SECION_TOMA_MANUAL_PULSO", mIdSeccion);
			
			editor.apply();
			
			//endregion

			//region INSTANCIAR EL SENSOR DE PULSO

			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			// The listener is registered before the alarms, so if a later step of this block
			// throws, readings still arrive.
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
			mSensorManager.registerListener(this, mSensor,SensorManager.SENSOR_DELAY_NORMAL);
			
			//endregion

			//region INICIAR ALARMA DE OFF SI NO HAY DATOS

			long mBajarTiempoSinRecibirDatos = Long.parseLong(mOpciones.getOption(1402));

			// Option 1402 is the no-data timeout, floored at 10 s, so 4000 becomes 10000. If the
			// option is empty or not a number, the parse above throws and the alarms, wake lock
			// and start events below are skipped.
			if(mBajarTiempoSinRecibirDatos<10000)
                mBajarTiempoSinRecibirDatos=10000;
			
			AlarmManager mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);;
			Intent intentSinRecibirDatos = new Intent("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_POR_NO_RECIBIR_DATOS");
			PendingIntent pIntent=null;
			// Both stop alarms use request code 0 but differ by action, so their PendingIntents
			// are distinct and each can be cancelled by rebuilding the same intent.
			pIntent=PendingIntent.getBroadcast(getApplicationContext(), 0, intentSinRecibirDatos, 0);
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mBajarTiempoSinRecibirDatos, pIntent);

			//endregion

			//region INICIAR ALARMA DE FINALIZACION POR TIEMPO

			if(mTiempoRegistrarPulso > 0) {
                // Only a positive duration arms the time-limit alarm; without one, the session
                // ends by count, by the no-data alarm, or by onDestroy.
                AlarmManager mAlarmManagerTiempo = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent intentParaEnviarTiempo = new Intent("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_POR_TIEMPO");
                PendingIntent pIntentParaEnviarTiempo = PendingIntent.getBroadcast(getApplicationContext(), 0, intentParaEnviarTiempo, 0);
                mAlarmManagerTiempo.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mTiempoRegistrarPulso, pIntentParaEnviarTiempo);
            }

			//endregion
			
			//region MANTENER EL DISPOSITIVO ACTIVO
			
			if(Boolean.parseBoolean(mOpciones.getOption(1405))) {
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
				// The wake lock expires by itself after the session length, or after the no-data
				// timeout when there is none; a length of 0 with a 15000 ms timeout holds it for
				// 15 s.
				if(mTiempoRegistrarPulso>0){
                    wakeLock.acquire(mTiempoRegistrarPulso);
                }else{
                    wakeLock.acquire(mBajarTiempoSinRecibirDatos);
                }
			}
			
			//endregion

            //region INICIO DE REGISTRO DE PULSO

            mRegistroEventos.registerEvent(false, 505, mTiempoRegistrarPulsoEnSegundos, String.valueOf(mIdSeccion));
            // Event 505, logged just above, carries the duration in seconds and the session id; in
            // sequential mode event 220 follows.
            if(mSecuencial) {
                mRegistroEventos.registerEvent(false, 220, 0,"");
            }

            //endregion
			
		} catch (Exception e) {
			mDebugLog.logError(mTag,"onStartCommand mActivoSensor",e);
		}
		
		//endregion

		return START_STICKY;

	}

    //endregion
	
	//region ----------FINALIZACION-----------------
	
	private void onTerminarServicio() {
		
		// Shutdown used by both stop broadcasts, by the count limit and by onDestroy. The sensor
		// block, with events 515 and 230 and the 1500:1550 message, runs only while mSensor is
		// set; alarm cancelling, stopForeground and stopSelf run on every call, each in its own
		// try so one failure does not stop the rest.
		try {
			
			//region APAGAR SENSORES
			
			try {
				
				if (mSensor != null) {
	                
					//region TERMINAR REGISTRO
					
					mSensorManager.unregisterListener(this, mSensor);
					mSensor = null; // onDestroy vuelve a llamar: el fin de sesion se registra una vez.
					// Event 515 closes the session under the same id as event 505.
					mRegistroEventos.registerEvent(false, 515, 0, String.valueOf(mIdSeccion));
					if(mSecuencial) {
	                    mRegistroEventos.registerEvent(false, 230, 0,"");
	                }
					
					//endregion
					
					//region BORRAR ID DE SECCION

					mMensajero.sendMessage("1500:1550");

					//endregion
					
				}
			
			} catch(Exception e) {
				mDebugLog.logError(mTag,"onTerminoServicio mSensorManager",e);
			}
			
			//endregion
		
		} catch(Exception e) {
			mDebugLog.logError(mTag,"onTerminoServicio",e);
		}
		
		//region PARAR ALARMAS
		
		try {
			
			// Intents are rebuilt with the same actions so they match the alarms armed in
			// onStartCommand; the differing flags do not affect matching.
			AlarmManager mAlarmManagerTiempo = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			Intent intentParaEnviarTiempo = new Intent("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_POR_TIEMPO");
            PendingIntent pIntentParaEnviarTiempo = PendingIntent.getBroadcast(getApplicationContext(), 0, intentParaEnviarTiempo, PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmManagerTiempo.cancel(pIntentParaEnviarTiempo);
            Intent intentSinRecibirDatos = new Intent("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_POR_NO_RECIBIR_DATOS");
            PendingIntent pIntentSinRecibirDatos = PendingIntent.getBroadcast(getApplicationContext(), 0, intentSinRecibirDatos, PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmManagerTiempo.cancel(pIntentSinRecibirDatos);
			
		} catch(Exception e) {
			mDebugLog.logError(mTag,"onTerminoServicio mAlarmManager",e);
		}
		
		//endregion
		
		//region DES-HACER PERSISTENTE SI LO ES
		
		try {
			if(mInicioPersistente){
                // Passing true removes the notification as well as leaving the foreground state.
                stopForeground(true);
            }
		} catch(Exception e) {
			mDebugLog.logError(mTag,"onTerminoServicio stopForeground",e);
		}
		
		//endregion
		
		//region FINALIZAR SERVICIO
		
		try {
			// stopSelf leads to onDestroy, which calls this method again; that second pass finds
			// mSensor null.
			stopSelf(); 
		} catch(Exception e) {
			mDebugLog.logError(mTag,"onTerminoServicio stopSelf",e);
		}
		
		//endregion
		
	}

	//endregion
	
	//region -----------CANCELAR LOS ENVIOS-----------
	
	@Override
	public void onDestroy() {
		
		// Runs the shutdown again for the case where the system destroys the service without a
		// stop broadcast, then drops the receiver and any wake lock still held.
		super.onDestroy();
		
		try {
			
			onTerminarServicio();
			unregisterReceiver(mStopReceiver);
			
			//region APAGAR CPU
			
            if (wakeLock != null) {
                // A timed wake lock may already have expired, and releasing one that is not held
                // throws, hence the isHeld check.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = null;
            }
            
			//endregion
			
		} catch (Exception e) {
			mDebugLog.logError(mTag,"onDestroy",e);
		}

	}
	
	//endregion
	
	@Override
	public void onCreate() {
		
		// The stores and the messenger are created first because later catches log through
		// mDebugLog; this method's own catch prints instead, since mDebugLog may not exist yet.
		super.onCreate();
		
		try 
		{
			
				//region CREAR DEBUG.
	        	
				mDebugLog = new DebugLogStore(getApplicationContext());
				mRegistroEventos = new EventRecordStore(getApplicationContext());
				mMensajero = new AppHelper(getApplicationContext());
                
	        	//endregion
	        	
				//region CARGAR OPCIONES.
            	
            	onCargarOpciones();
	        	
	        	//endregion
	        	
	        	//region TIEMPO PARA REGISTRAR DATOS.

            	mIdSeccion = Calendar.getInstance().getTime().getTime();
            	 
	        	//endregion
	        	
				//region INICIAR CODIGO PARA DETENER REGISTROS MANUALES

				IntentFilter iFiltroDetener = new IntentFilter();

				iFiltroDetener.addAction("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_POR_TIEMPO");
				iFiltroDetener.addAction("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_POR_NO_RECIBIR_DATOS");
				// onCreate always runs before onStartCommand, so the receiver listens before
				// either alarm is armed.
				registerReceiver(mStopReceiver, iFiltroDetener);
	        	
	        	//endregion
	        	
		} catch(Exception e)
        {
			e.printStackTrace();
        }
		
	}

	//region ---------------ACCION SI CAMBIA LA PRECISION-----------
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int precision) {
	}
	
	//endregion
	
	//region -------------RECIBIR NOVEDADES DEL SENSOR-----------
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		//region ENVIAR VALOR PULSO AL TELEFONO
		
		try {

			// Only heart-rate events are handled; readings of 0 or less are neither counted nor
			// stored.
			if(event.sensor.getType() == Sensor.TYPE_HEART_RATE){
				
				//region APAGAR EL ENVIO SI NO RECIBE DATOS POR UN TIEMPO

				try {

					// With a duration set, the first reading cancels the no-data alarm and the
					// session runs until the duration alarm; without one, the no-data alarm stays
					// armed and ends the session when it fires.
					if(mTiempoRegistrarPulso>0){
						if(!mAlarmaSinDatosCancelada) {
							
				    		mAlarmaSinDatosCancelada = true;
							
							AlarmManager mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
							
							Intent intentSinRecibirDatos = new Intent("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_POR_NO_RECIBIR_DATOS");
				            
				            PendingIntent pIntentSinRecibirDatos = null;
				    		
				    		// Same action as the armed alarm's intent, so cancel matches it
				    		// despite the different flags.
				    		pIntentSinRecibirDatos = PendingIntent.getBroadcast(getApplicationContext(), 0, intentSinRecibirDatos,
				    				PendingIntent.FLAG_UPDATE_CURRENT);
				    		
				    		
				    		mAlarmManager.cancel(pIntentSinRecibirDatos);
						}
					}
					
				} catch(Exception e) {
					mDebugLog.logError(mTag,"onSensorChanged BajarTiempoSinRecibirDatos",e);
				}
				
				//endregion
				
				//region RECIBIR PULSO
				
				int mValorHeartRate = (int)event.values[0];
				
				if(mValorHeartRate>0){
                    
                    //region CONTADOR DE PULSOS
                    
                    mCantidadVecesTomarPulsoActual++;

                    // Time mode: a reading within mTiempoMinimoRegistroPulso of the last stored
                    // one is only sent live as 1500:1542, otherwise it is stored as event 510.
                    // With a 5000 ms interval, readings at 0, 2000 and 5000 ms give stored, sent,
                    // stored.
                    if(mCantidadVecesTomarPulso == 0){

                        long mTiempoActual = Calendar.getInstance().getTime().getTime();
                        if((mTiempoActual-mUltimoRegistroPulso)<mTiempoMinimoRegistroPulso){
                            mMensajero.sendMessage("1500:1542:" + mValorHeartRate);
                        }else{
                            mUltimoRegistroPulso=Calendar.getInstance().getTime().getTime();
                            mRegistroEventos.registerEvent(true, 510, mValorHeartRate, String.valueOf(mIdSeccion));
                        }
                    }else{
                        // Count mode stores every positive reading without throttling.
                        mRegistroEventos.registerEvent(true, 510, mValorHeartRate, String.valueOf(mIdSeccion));
                    }

					//endregion
					
					//region APAGAR EL SENSOR SI REALIZO LA REPETICION

					if(mCantidadVecesTomarPulso>0 && mCantidadVecesTomarPulsoActual>mCantidadVecesTomarPulso){
					    // The counter is incremented before a strictly-greater test, and the
					    // reading is stored before it, so a limit of 10 stores 11 readings and
					    // then ends the session.
					    onTerminarServicio();
                    }

                    //endregion
                }

				//endregion
				
			}

		} catch (Exception e) {
			mDebugLog.logError(mTag,"onSensorChanged",e);
		}
		
		//endregion
		
	}

	//endregion

}
