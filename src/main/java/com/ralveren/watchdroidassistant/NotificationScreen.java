/*
 * Shows one stored notification on a full-screen, square-centred layout. onCreate loads options,
 * reads the notification by the id in the intent from NotificationDatabase and fills the views.
 * When the intent asks for auto-close, it also wakes the screen, vibrates, plays the notification
 * sound and schedules closing. stopAlerts cancels sound, vibration, the close timer and the window
 * wake flags; it runs on a click, on a touch of the text and on destroy. onStart binds WDS and
 * registers with message 125, and onStop sends 126 before unbinding.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationScreen extends LocaleBaseActivity {

	/**
	 * Used both as the log tag and as the wake lock tag.
	 */
	private String logTag = "PantNotificacion";
	private DebugLogStore logger;
	/**
	 * Assigned only on the auto-close path in onCreate.
	 */
	private Ringtone alarmTone;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Assigned only when a vibration is actually started.
	 */
	private Vibrator vibrator;
	/**
	 * Non-null only while an auto-close is pending; stopAlerts cancels it and sets it to null, so
	 * AutoCloseTask no longer runs after a tap or touch.
	 */
	private Timer closeTimer;
	private OptionsStore options;
	private int notificationId;
	private StoredNotification notification;

	/**
	 * Starts from the result of bindService in onStart, becomes true on connect, and goes back to
	 * false on disconnect or in onStop.
	 */
	private boolean serviceBound;
	private Messenger serviceMessenger = null;
	/**
	 * Handed to the service as replyTo in the registration message, so replies arrive in
	 * ReplyHandler.
	 */
	private final Messenger replyMessenger = new Messenger(new ReplyHandler());

	/**
	 * Integer-keyed extras of the notification; key 11 holds a time in epoch milliseconds as text.
	 */
	private Map<Integer, String> extrasMap = new HashMap<>();

	/**
	 * The switch has no cases, so every reply only reaches the base handler; any exception is
	 * logged.
	 */
	@SuppressLint("HandlerLeak")
	private class ReplyHandler extends Handler {

		@Override
		public void handleMessage(final Message incomingMessage) {
			super.handleMessage(incomingMessage);

			try {

				switch (incomingMessage.what) {
				}

			} catch (Exception exception) {
				logger.logError(logTag, "HandlerReplyMsg", exception);
			}

		}

	}

	/**
	 * Each step has its own try, so a failure in one still lets the others run. Clearing the
	 * window flags lets the screen turn off and the keyguard return.
	 */
	private void stopAlerts() {
		
		try {
			if (alarmTone.isPlaying())
				alarmTone.stop();
		} catch (Exception ignore) {
		}

		try {
			if (vibrator != null) vibrator.cancel();
		} catch (Exception ignore) {
		}

		try {
			if (closeTimer != null) {
				closeTimer.cancel();
				closeTimer = null;
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		} catch (Exception exception) {
			logger.logError(logTag, "onCancelarTimerSalir", exception);
		}
		
	}
	
	/**
	 * Alerts stop before the bound check, so any tap silences the screen even when the service is
	 * not bound.
	 */
	public void onClick(View view) {

		try {

			stopAlerts();

			if (!serviceBound) return;

			switch (view.getId()) {

			case R.id.buttonNotificacionAccion:
				
				// Opens WDPNOL for this notification, passing its id under "parametro_1", then
				// closes this screen; the icon area only closes it.
				Intent i = new Intent(getApplicationContext(), WDPNOL.class);
				// NEW_TASK is set because the intent is built from the application context.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bData = new Bundle();
				bData.putInt("parametro_1", notificationId);
				i.putExtras(bData);
				startActivity(i);
				finish();
				break;

			case R.id.relativeLayoutPantNotificacionIcono:
				finish();
				break;

			default:
				break;

			}

		} catch (Exception exception) {
			logger.logError(logTag, "onClick", exception);
		}

	}


	/**
	 * The logger is created before super.onCreate so that later catch blocks can log; if its
	 * creation fails, logger stays null.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			logger = new DebugLogStore(getApplicationContext());
		} catch (Exception exception) {
			showToast("Error al crear debug." + exception);
		}

		try {

			synchronized (this) {

				super.onCreate(savedInstanceState);


				try {
					// Partial wake lock with a 5 s timeout; the delayed runnable also releases it
					// after 5 s and nulls it so onDestroy does not release it twice.
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,logTag);
					wakeLock.acquire(5000);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								if (wakeLock != null) {
									wakeLock.release();
									wakeLock = null;
								}
							} catch (Exception ignore) {
							}
						}
					}, 5000);
				} catch (Exception exception) {
					logger.logError(logTag, "onCreate WL", exception);
				}


				Intent iIntent = getIntent();
				Bundle bData = iIntent.getExtras();
				// "parametro_2" selects auto-close mode; getBoolean gives false when the key is
				// missing.
				Boolean autocerrar = bData.getBoolean("parametro_2");

				try {
					this.loadOptions();
					// If option 41 is "true", the default theme is kept; otherwise, including when
					// it is null, the white theme is applied, before setContentView as setTheme
					// requires.
					boolean bOscuroSistema = !Boolean.parseBoolean(options.getOption(41));
					if (bOscuroSistema) setTheme(R.style.EstiloFondoBlanco);
				}catch (Exception exception){
					logger.logError(logTag, "onCreate Tema", exception);
				}

				// Must come before setContentView, or the window feature cannot be requested.
				requestWindowFeature(Window.FEATURE_NO_TITLE);

				// Wake and show-over-lock flags are set only when option 40 is true and the screen
				// is in auto-close mode.
				if (Boolean.parseBoolean(options.getOption(40)) &&  autocerrar)
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
							WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );

				setContentView(R.layout.pant_notificacion);

				final TextView textViewMensajeDe =
						findViewById(R.id.textViewPantNotificacionDe);
				// Runs adjustLayout once, after the first layout pass gives real sizes, and then
				// removes itself; removeGlobalOnLayoutListener is the older API name for the same
				// call.
				textViewMensajeDe.getViewTreeObserver()
						.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								try {
									adjustLayout();
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
										textViewMensajeDe.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									else
										textViewMensajeDe.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								} catch (Exception exception) {
									logger.logError(logTag, "onGlobalLayout", exception);
								}
							}
						});

                // Before the first layout the frame is 0 by 0, so this call returns early at the
                // size check.
                adjustLayout();

				notificationId = bData.getInt("parametro_1");
				NotificationDatabase database = new NotificationDatabase(getApplicationContext());

				notification = database.getNotification(notificationId);
				database.close();

				// A missing notification shows up as a null key; the screen shows an error toast
				// and closes.
				if (notification.key == null) {
					showToast(
							getString(R.string.txt_error_notificacion_inexistente));
					finish();
				} else {

					ImageView imageViewIcono =
							findViewById(R.id.imageViewPantNotificacionIcono);
					ImageView imageViewIconoPaquete =
							findViewById(R.id.imageViewPantNotificacionIconoPaquete);
					TextView textViewDe =
							findViewById(R.id.textViewPantNotificacionDe);
					TextView textViewMensajeMensaje =
							findViewById(R.id.textViewPantNotificacionTexto);

					imageViewIcono.setImageBitmap(notification.icon);
					if (notification.packageIcon != null)
						imageViewIconoPaquete.setImageBitmap(notification.packageIcon);
					textViewDe.setText(notification.sender);

					String fechaMensaje = "";
					try {
						boolean soportaNotiExpandida = false;
						try {
							// Both option 62 and option 69 must be true to read the extras file
							// "WDListExtNot<id>.ppg"; if reading fails, the map stays empty and no
							// date is shown.
							soportaNotiExpandida = Boolean.parseBoolean(options.getOption(62));
						} catch (Exception ignore){ }

						if (soportaNotiExpandida && options.getOption(69) != null &&
								Boolean.parseBoolean(options.getOption(69))) {
							try {
								try (FileInputStream fis = openFileInput("WDListExtNot" +
										String.valueOf(notification.id) + ".ppg");
									 ObjectInputStream ois = new ObjectInputStream(fis)) {
									extrasMap = (Map<Integer, String>) ois.readObject();
								}
							} catch (Exception ignore) {
							}

							// The millisecond value becomes a date line, a time line and a blank
							// line, which are put in front of the message text.
							if (extrasMap.get(11) != null) {
								SimpleDateFormat formateadorFecha =
										new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
								SimpleDateFormat formateadorHora =
										new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
								fechaMensaje = formateadorFecha.format(new Date(
										Long.parseLong(extrasMap.get(11)))) +
										"\n" +
										formateadorHora.format(new Date(
												Long.parseLong(extrasMap.get(11)))) +
										"\n\n";
							}

						}
					}catch (Exception exception){
						logger.logError(logTag, "onCreate recuperarFechaHora", exception);
					}

					textViewMensajeMensaje.setText(fechaMensaje + notification.message);

					applyTextSizes();

					if (autocerrar) {
						// Close delay in ms, 10000 when option 48 is not a number.
						int mTiempoEspera = 10000;
						try{
							mTiempoEspera = Integer.parseInt(options.getOption(48));
						}catch (Exception ignore){

						}

						// A value of 60000 means the screen is never auto-closed: only the wake
						// flags are cleared after 10 s, and the screen stays open. Any other value
						// schedules AutoCloseTask after that many ms.
						if (mTiempoEspera == 60000){
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
											WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
											WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
											WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
								}
							}, 10000);
						}else {
							closeTimer = new Timer();
							closeTimer.schedule(new AutoCloseTask(), mTiempoEspera);
						}

						// Vibration length in ms from option 45; 0 or an unparsable value means no
						// vibration.
						int mTiempoVibrar = 0;
						try{
							mTiempoVibrar = Integer.parseInt(options.getOption(45));
						}catch (Exception exception){
							logger.logError(logTag, "onCreate mTiempoVibrar", exception);
						}
						if (mTiempoVibrar > 0) {
							int mModoAudio = AudioManager.RINGER_MODE_NORMAL;
							try {
								mModoAudio = ((AudioManager) getApplication().
										getSystemService(Context.AUDIO_SERVICE)).
										getRingerMode();
							}catch (Exception exception){
								logger.logError(logTag, "onCreate mModoAudio", exception);
							}

							boolean mVibrarEnModoSilencio = true;
							try{
								mVibrarEnModoSilencio =  Boolean.parseBoolean(options.getOption(49));
							}catch (Exception exception){
								logger.logError(logTag, "onCreate mVibrarEnModoSilencio", exception);
							}

							// Vibrates unless the ringer is silent and option 49 is false; a null
							// option parses as false.
							if (mVibrarEnModoSilencio || mModoAudio != AudioManager.RINGER_MODE_SILENT) {
								vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								if (vibrator != null) vibrator.vibrate(mTiempoVibrar);
							}
						}

						try {
							// The tone is always prepared in auto-close mode, so stopAlerts can
							// stop it, but it plays only when option 42 is true.
							Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							alarmTone = RingtoneManager.getRingtone(getApplicationContext(), sonido);
							if (Boolean.parseBoolean(options.getOption(42))) {
								if (alarmTone != null) alarmTone.play();
							}
						}catch (Exception exception){
							logger.logError(logTag, "onCreate Reproducir sonido", exception);
						}

						ScrollView  scrollViewTexto =
								findViewById(R.id.scrollViewPantNotificacionTexto);
						// Returning false still lets the ScrollView scroll after the touch has
						// stopped the alerts.
						scrollViewTexto.setOnTouchListener(new View.OnTouchListener() {
							@SuppressLint("ClickableViewAccessibility")
							public boolean onTouch(@SuppressWarnings("unused") View view,
													@SuppressWarnings("unused") MotionEvent event) {
								stopAlerts();
								return false;
							}
						});
					}
				}
			}
		} catch (Exception exception) {
			logger.logError(logTag, "onCreate", exception);
		}

	}

	/**
	 * Releases the wake lock here only if the 5 s runnable has not already released it.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		try {
			stopAlerts();
		} catch (Exception exception) {
			logger.logError(logTag, "onDestroy", exception);
		}

		try{
			if(null != wakeLock){
				wakeLock.release();
				wakeLock = null;
			}
		}catch (Exception ignore){
		}

	}

	@Override
	protected void onStart() {

		super.onStart();

		try {
			serviceBound = bindService(new Intent(this, WDS.class), serviceConnection,
					Context.BIND_AUTO_CREATE);
		} catch (Exception exception) {
			logger.logError(logTag, "onStart", exception);
		}

	}

	@Override
	protected void onStop() {

		super.onStop();

		try {

			// Sends 126 before unbinding; a send failure is ignored so that the unbind still
			// happens.
			if (!serviceBound) return;

			try {
				if (serviceMessenger != null) {

					Message message = Message.obtain(null,
							126,
							0,
							0);
					serviceMessenger.send(message);

				}
			} catch (Exception ignore) {
			}
			unbindService(serviceConnection);
			serviceBound = false;

		} catch (Exception exception) {
			logger.logError(logTag, "onStop", exception);
		}

	}

	/**
	 * Connects to WDS through a Messenger.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			try {

				serviceMessenger = new Messenger(binder);
				serviceBound = true;
				// Registers with the service using what 125, arg1 1, arg2 1, and the reply
				// messenger as replyTo.
				Message message = Message.obtain(null, 125,
						1, 1);
				message.replyTo = replyMessenger;
				serviceMessenger.send(message);

			} catch (Exception exception) {
				logger.logError(logTag, "mConnection", exception);
			}

		}

		@Override
		public void onServiceDisconnected(@SuppressWarnings("unused") ComponentName name) {

			serviceMessenger = null;
			serviceBound = false;

		}

	};


	/**
	 * Squares the frame by adding margins on its longer side, then sizes the children from the
	 * square's side. For example, with width 320 and height 400, the side becomes 320 and top and
	 * bottom margins of 40 are set. If the sender text is taller than 30% of the side (say 120 px,
	 * 37%), it is cut to 20% (64 px) and 80% of the side (256) is left; otherwise the side minus
	 * the text height is left. The icon takes peso_icono_notificacion percent of that height, the
	 * text area 55% and the button 26%.
	 */
	private void adjustLayout(){
		try {

			FrameLayout frameLayoutPantNotificacion = 
					findViewById(R.id.frameLayoutPantNotificacion);
			int iAlturaPantalla = frameLayoutPantNotificacion.getHeight();
			int anchoPantalla = frameLayoutPantNotificacion.getWidth();
			int iAlturaPantallaCompleta = frameLayoutPantNotificacion.getHeight();
			FrameLayout.LayoutParams linearParams =
					(FrameLayout.LayoutParams) frameLayoutPantNotificacion.getLayoutParams();
			if (iAlturaPantalla != anchoPantalla) {
				if (iAlturaPantalla > anchoPantalla) {
					iAlturaPantalla = anchoPantalla;
					int espacio = (iAlturaPantallaCompleta - iAlturaPantalla) / 2;
					if (espacio > 0) {
						linearParams.setMargins(0, espacio, 0, espacio);
						frameLayoutPantNotificacion.setLayoutParams(linearParams);
					}
				} else {
					int espacio = (anchoPantalla - iAlturaPantalla) / 2;
					if (espacio > 0) {
						linearParams.setMargins(espacio, 0, espacio, 0);
						frameLayoutPantNotificacion.setLayoutParams(linearParams);
					}
				}
			}
			// iAlturaPantalla ahora hace referencia a la altura real de la
			// pantalla

			if (iAlturaPantalla <= 0) return;

			TextView textViewA = findViewById(R.id.textViewPantNotificacionDe);

			int iAltura = iAlturaPantalla - (iAlturaPantalla * 20) / 100;
			if ((textViewA.getHeight() * 100) / iAlturaPantalla > 30) {
				ViewGroup.LayoutParams layoutParams = textViewA.getLayoutParams();
				layoutParams.height = (iAlturaPantalla * 20) / 100;
				textViewA.setLayoutParams(layoutParams);
			} else
				iAltura = iAlturaPantalla - textViewA.getHeight();

			int lAltura = (getResources()
					.getInteger(R.integer.peso_icono_notificacion) * iAltura) /
					100;

			ImageView icono =
					findViewById(R.id.imageViewPantNotificacionIcono);
			ViewGroup.LayoutParams layoutParams = icono.getLayoutParams();
			layoutParams.height = lAltura;
			layoutParams.width = lAltura;
			icono.setLayoutParams(layoutParams);

			ImageView iconoPaquete = 
					findViewById(R.id.imageViewPantNotificacionIconoPaquete);
			ViewGroup.LayoutParams layoutParamsPix =
					iconoPaquete.getLayoutParams();

			// The package icon is the main icon divided by 2.5 and truncated; an icon of 100 px
			// gives 40 px.
			Double dAltura = lAltura / 2.5;
			if (dAltura > 0) {
				layoutParamsPix.height = dAltura.intValue();
				layoutParamsPix.width = dAltura.intValue();
				iconoPaquete.setLayoutParams(layoutParamsPix);
			}


			RelativeLayout relativeLayoutAncho = 
					findViewById(R.id.relativeLayoutPantNotificacionIcono);
			ViewGroup.LayoutParams linearParamsAncho = relativeLayoutAncho.getLayoutParams();
			linearParamsAncho.height = lAltura;
			relativeLayoutAncho.setLayoutParams(linearParamsAncho);

			int iAlturaTexto = (iAltura * 55) / 100;
			ScrollView scrollView =
					findViewById(R.id.scrollViewPantNotificacionTexto);
			ViewGroup.LayoutParams layoutParamsS = scrollView.getLayoutParams();
			layoutParamsS.height = iAlturaTexto;
			scrollView.setLayoutParams(layoutParamsS);

			iAltura = (iAltura * 26) / 100;
			Button button = findViewById(R.id.buttonNotificacionAccion);
			ViewGroup.LayoutParams layoutParamsB = button.getLayoutParams();
			layoutParamsB.height = iAltura;
			button.setLayoutParams(layoutParamsB);

		} catch (Exception exception) {
			logger.logError(logTag, "onDibujarPantalla", exception);
		}
	}

	/**
	 * Any failure to show the toast is ignored.
	 */
	private void showToast(String text) {
		try {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}catch (Exception ignore){
		}
	}

	/**
	 * Reads one serialized String from "WDOpcStr.ppg" and passes it to OptionsStore.setOptions; if
	 * the file is missing, the store stays as it was constructed and the error is logged.
	 */
	private void loadOptions() {
		try {
			options = new OptionsStore(getApplicationContext());
			String sTemp;
			try (FileInputStream fis = openFileInput("WDOpcStr.ppg");
				 ObjectInputStream ois = new ObjectInputStream(fis)) {
				sTemp = (String) ois.readObject();
			}
			if( null != sTemp ){
				options.setOptions(sTemp);
			}
		}catch(Exception exception){
			logger.logError(logTag, "onRecuperarOpciones", exception);
		}
	}

	/**
	 * Options 30, 31 and 32 give the sender, text and button sizes in sp; a value that is not a
	 * number throws, and the sizes after it are skipped.
	 */
	private void applyTextSizes(){
		try {
			if( options != null ) {

				TextView textViewDe =
						findViewById(R.id.textViewPantNotificacionDe);
				TextView textViewTexto =
						findViewById(R.id.textViewPantNotificacionTexto);

				textViewDe.setTextSize(Integer.parseInt(options.getOption(30)));
				textViewTexto.setTextSize(Integer.parseInt(options.getOption(31)));
				Button b =
						findViewById(R.id.buttonNotificacionAccion);
				b.setTextSize(Integer.parseInt(options.getOption(32)));

			}
		}catch (Exception exception){
			logger.logError(logTag, "onRedimensionoTextos", exception);
		}

	}


	/**
	 * Runs on the Timer thread after the close delay. It stops the tone, deletes the notification
	 * through AppHelper when option 64 is true, and then closes the screen.
	 */
	private class AutoCloseTask extends TimerTask {

        @Override
        public void run() {
        	
        	try {

        		try{
					if (alarmTone != null && alarmTone.isPlaying())
						alarmTone.stop();
				}catch (Exception ignore){
				}

        		try {
					if (Boolean.parseBoolean(options.getOption(64))) {
						AppHelper appHelper = new AppHelper(getApplicationContext());
						appHelper.deleteNotification(notification);
					}
				} catch (Exception exception) {
					Log.e("WD", exception.getMessage());
				}

				finish();

        	} catch (Exception ignore) { }
        	
        }  

    }
	


}
