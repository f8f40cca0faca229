/*
 * Displays one stored notification in a single-page ViewPager backed by NotificationMediaFragment.
 * onCreate loads options from a private file, picks the theme, and takes a 5-second wake lock. It
 * then looks the notification up by position. When parametro_2 is true it also sets up the
 * auto-exit timer, vibration and sound. ExitTimerTask stops the sound, may delete the
 * notification, and finishes. onResume re-checks that the notification still exists. onDestroy
 * stops the timer, sound and vibration, and releases the wake lock. The option store, the
 * notification, the ringtone, the vibrator and the timer are shared by these paths.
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
import androidx.viewpager.widget.ViewPager;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MediaNotificationActivity extends LocaleBaseActivity {

	// WakeLock
	private PowerManager.WakeLock wakeLock;

	// timer
	private Timer mTimerSalir;

	private String logTag = "PantNotificacionMultimedia";

	// View Pager
	private Fragment[] fragments = new Fragment[1];
	private class FragmentsAdapter extends androidx.fragment.app.FragmentPagerAdapter {

		FragmentsAdapter(androidx.fragment.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return (fragments[position]);
		}

		@Override
		public int getCount() {
			return (fragments.length);
		}
	}

	// Opciones
	private OptionsStore opciones;

	// Fragmento
	private NotificationMediaFragment mNotificationMediaFragment;

	// Notificacion
	private StoredNotification mNotifi;
	/**
	 * Taken from parametro_1 in onCreate and reused in onResume to fetch the same notification
	 * again.
	 */
	private int mPosi;

	// sonido
	private Ringtone ringtone;

	// vibrador
	private Vibrator vibrator;

	private DebugLogStore debugLog;

	private void showToast(String texto) {
		try {
			Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads one serialized String from WDOpcStr.ppg and passes it to OptionsStore. Any failure,
	 * such as a missing file, is ignored and leaves opciones as the OptionsStore constructor made
	 * it.
	 */
	private void loadOptions() {
		// Recupera las opciones
		try {
			opciones = new OptionsStore(getApplicationContext());
			// Abre el archivo con las opciones
			String mNombreArchivo = "WDOpcStr.ppg";
			FileInputStream fis = openFileInput(mNombreArchivo);
			ObjectInputStream ois = new ObjectInputStream(fis);
			String archivoLeido = (String) ois.readObject();
			ois.close();
			fis.close();
			if (archivoLeido != null) {
				opciones.setOptions(archivoLeido);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Stops sound, vibration and the exit timer, then clears the screen flags. Each step has its
	 * own try, so a null ringtone, for example, does not stop the timer from being cancelled.
	 */
	public void cancelExitTimer() {
		try {
			// sonido
			if (ringtone.isPlaying()) {
				ringtone.stop();
			}
		} catch (Exception ex) {
		}
		try {
			// vibrador
			if (vibrator != null) {
				vibrator.cancel();
			}
		} catch (Exception ex) {
		}
		// Cancelar el Timer
		try {
			if (mTimerSalir != null) {
				mTimerSalir.cancel();
				mTimerSalir = null;
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		} catch (Exception ex) {
			debugLog.logError(logTag, "onCancelarTimerSalir", ex);
		}
	}

	// --------------------------------------------------------
	// onCreate
	// --------------------------------------------------------
	@SuppressLint("InvalidWakeLockTag")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			debugLog = new DebugLogStore(getApplicationContext());
		} catch (Exception ex) {
			showToast("Error al crear debug." + ex);
		}
		try {
			synchronized (this) {
				// Recuperar opciones
				try {
					loadOptions();

					// Option 41 must parse as "true" to keep the default theme. The theme is set
					// before super.onCreate and setContentView so that the layout is inflated with
					// it.
					if (!Boolean.parseBoolean(opciones.getOption(41))) {
						setTheme(R.style.EstiloFondoBlanco);
					}
				} catch (Exception ex) {
					debugLog.logError(logTag, "onCreate Tema", ex);
				}

				super.onCreate(savedInstanceState);


				// WakeLock, mantener despierto el telefono
				try {
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					// A partial wake lock keeps the CPU running while the screen may stay off.
					// acquire(5000) times out on its own, and the delayed release below covers the
					// same 5 s window.
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WD");
					wakeLock.acquire(5000);
					// Liberar el wake lock despues de 5 segundos como minimo
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								if (wakeLock != null) {
									wakeLock.release();
									wakeLock = null;
								}
							} catch (Exception ex) {
							}
						}
					}, 5000);
				} catch (Exception ex) {
					debugLog.logError(logTag, "onCreate WL", ex);
				}

				// Recuperar extras
				boolean mMostrar;
				try {
					Bundle extras = getIntent().getExtras();
					mPosi = extras.getInt("parametro_1");

					NotificationDatabase mDatabase = new NotificationDatabase(getApplicationContext());
					mNotifi = mDatabase.getNotification(mPosi);
					mDatabase.close();

					// A null key means the position has no stored notification. finish() does not
					// return from onCreate, so the layout is still built further down.
					if (mNotifi.key == null) {
						showToast(getString(R.string.txt_error_notificacion_inexistente));
						finish();
					} else {
						mMostrar = extras.getBoolean("parametro_2");

						if (mMostrar) {
							// Crear timer de salida
							int mTiemoMuestra = 10000;
							try {
								mTiemoMuestra = Integer.parseInt(opciones.getOption(48));
							} catch (Exception ex) {
							}// try
							// The value 60000 means the screen stays visible: no exit timer is
							// created, and the screen-on flags are cleared after 10 s. Any other
							// value, for example 30000, schedules ExitTimerTask after that many
							// milliseconds.
							if (mTiemoMuestra == 60000) {
								// Permanecer visible
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
									}
								}, 10000);
							} else {
								// Mostrar y ocultar automaticamente
								mTimerSalir = new Timer();
								// java.util.Timer runs the task on its own background thread, not
								// on the UI thread.
								mTimerSalir.schedule(new ExitTimerTask(), mTiemoMuestra);
							}// if-else

							// Vibrador
							int mTiempoVibrar = 0;
							try {
								mTiempoVibrar = Integer.parseInt(opciones.getOption(45));
							} catch (Exception ex) {
								debugLog.logError(logTag, "onCreate mTiempoVibrar", ex);
							}// try
							if (mTiempoVibrar > 0) {
								// Modo Audio
								int mModoAudio = AudioManager.RINGER_MODE_NORMAL;
								try {
									AudioManager audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
									mModoAudio = audioManager.getRingerMode();
								} catch (Exception ex) {
									debugLog.logError(logTag, "onCreate mModoAudio", ex);
								}// try

								// Vibrar en Silencio
								boolean mVibrarEnModoSilencio = true;
								try {
									mVibrarEnModoSilencio = Boolean.parseBoolean(opciones.getOption(49));
								} catch (Exception ex) {
									debugLog.logError(logTag, "onCreate mVibrarEnModoSilencio", ex);
								}// try

								// Vibrates unless the ringer is silent and option 49 is "false".
								// Vibrate-only ringer mode counts as not silent, so the device
								// vibrates in that mode.
								if ((mVibrarEnModoSilencio) || (mModoAudio != AudioManager.RINGER_MODE_SILENT)) {
									vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
									// Vibrar durante mTiempoVibrar milisegundos
									if (vibrator != null) {
										vibrator.vibrate(mTiempoVibrar);
									}
								}// if-else
							}// if

							// Reproducir sonido
							try {
								// The default notification sound is loaded whatever option 42
								// says. It is played only when option 42 is "true", and
								// ExitTimerTask and cancelExitTimer later check whether it is
								// playing.
								Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
								if (Boolean.parseBoolean(opciones.getOption(42))) {
									if (ringtone != null) {
										ringtone.play();
									}
								}
							} catch (Exception ex) {
								debugLog.logError(logTag, "onCreate Reproducir sonido", ex);
							}// try
						}// if
					}// if-else
				} catch (Exception ex) {
					debugLog.logError(logTag, "onCreate Reproducir sonido", ex);
				}// try

				try {
					// Extras
					Bundle extras = getIntent().getExtras();
					// Encender pantalla segun opciones
					if (Boolean.parseBoolean(opciones.getOption(40)) && extras.getBoolean("parametro_2")) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
					}

					setContentView(R.layout.pant_generica_view_pager);
					
					final ViewPager pager = (ViewPager) findViewById(R.id.viewPagerPantallaGenerica);
					// The adapter reads from the fragments array, and that array's single slot is
					// filled just below.
					pager.setAdapter(new FragmentsAdapter(getSupportFragmentManager()));
		
					mNotificationMediaFragment = new NotificationMediaFragment();
					fragments[0] = mNotificationMediaFragment;
		
					pager.setCurrentItem(0);

				} catch (Exception ex) {
					debugLog.logError(logTag, "onCreate", ex);
				}// try


			}// sinc
		} catch (Exception e) {
			debugLog.logError(logTag, "onCreate", e);
		}

	}
	

	@Override
	protected void onDestroy() {
		// cancelExitTimer also clears the window flags. The wake lock is released here if neither
		// its timeout nor the delayed handler has already done so.
		super.onDestroy();
		try {
			cancelExitTimer();
		} catch (Exception ex) {
			debugLog.logError(logTag, "onDestroy", ex);
		}// try

		// WakeLock
		try {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Exception ex) {
		}// try
	}// s

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the notification on every resume, including the first one after onCreate. It
		// refreshes the fragment's actions, or closes the screen if the notification has been
		// removed.
		try {
			/////////////////////////////////////////
			// Recuperar notificacion si se cargo exitosamente
			/////////////////////////////////////////
			try {
				NotificationDatabase mDatabase = new NotificationDatabase(getApplicationContext());
				StoredNotification mNoti = mDatabase.getNotification(mPosi);
				mDatabase.close();
				if (mNoti.key != null) {
					/////////////////////////////////////////
					// Actualizar fragment
					/////////////////////////////////////////
					if (mNotificationMediaFragment != null) {
						mNotificationMediaFragment.buildActionList();
					}// if
				} else {
					// Se debio haber eliminado o no existe, cerrar
					finish();
				}// if-else
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
			/////////////////////////////////////////
		} catch (Exception e) {
			e.printStackTrace();
		}// try
	}// onResume

	// --------------------------------------------------------
	// ExitTimerTask
	// --------------------------------------------------------
	private class ExitTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				if (ringtone != null) {
					if (ringtone.isPlaying()) {
						ringtone.stop();
					}// if
				}// if
			} catch (Exception ex) {
			}// try

			try {
				if (Boolean.parseBoolean(opciones.getOption(64))) {
					// Eliminar mensaje
					AppHelper appHelper = new AppHelper(getApplicationContext());
					appHelper.deleteNotification(mNotifi);
				} else {
					int mEliminarIntentos = 0;
					try {
						mEliminarIntentos = Integer.parseInt(opciones.getOption(65));
					} catch (Exception ex) {
					}// try
					if (mEliminarIntentos >= 1) {
						// Eliminar mensaje
						AppHelper appHelper = new AppHelper(getApplicationContext());
						appHelper.deleteNotification(mNotifi);
					}// if
				}// if-else

			} catch (Exception ex) {
				// If logging the first failure also throws, run returns early and finish is never
				// reached.
				try {
					Log.e("WD", ex.getMessage());
				} catch (Exception ex1) {
					Log.e("WD", ex1.getMessage());
					return;
				}// try
			}// try

			try {
				finish();
			} catch (Exception ex) {
				Log.e("WD", ex.getMessage());
			}// try
		}// run
	}// ExitTimerTask
}// MediaNotificationActivity
