/*
 * Shows the progress of a media file transfer carried out by the WDS service. onCreate fills the
 * labels from the intent extras and binds to the service. Once connected, the activity registers
 * mMsgReceiver through message 181, and onResume broadcasts the file request once. HandlerReplyMsg
 * turns what=353 replies into a percentage, and finishes the activity on the completion or
 * disconnect codes. onDestroy sends 182 and unbinds, but only if a bind was recorded in mBound.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MediaDownloadActivity extends LocaleBaseActivity {

	private TextView mPorcentajeTextView;
	private ProgressBar progressBar;
	/**
	 * Stays null until onServiceConnected runs, and goes back to null on disconnect; senders must
	 * cope with that.
	 */
	private Messenger mService = null;
	/**
	 * Set from the result of bindService, not only on connection, so onDestroy unbinds even when
	 * the connection never arrives.
	 */
	private boolean mBound = false;
	private String logTag = "PantNotificacionMultimediaDescarga";
	/**
	 * Set in onCreate and passed on unchanged inside the broadcast message in onResume.
	 */
	private String mRutaOrigenBase64;
	private String mNombreArchivoMultimediaBase64;
	/**
	 * Passed as replyTo so that the service's progress messages arrive in
	 * HandlerReplyMsg.handleMessage.
	 */
	private final Messenger mMsgReceiver = new Messenger(new HandlerReplyMsg());

	private DebugLogStore debugLog;

	/**
	 * Swallows every failure, because it is also the fallback used when the debug logger could not
	 * be created.
	 */
	private void showToast(String texto) {
		try {
			Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
		}
	}

	/**
	 * Handles only the exit button: it sends what=350 with parametro_1=352, then finishes. If
	 * mService is still null, the send throws, the inner catch absorbs it, and finish still runs.
	 */
	public void onClick(View v) {
		try {
			// Variables Globales
			Bundle b;
			Message mensajeCH;
			b = new Bundle();

			if (v.getId() == R.id.imageButtonPantNotificacionMultimediaSalir) {
				// Salir
				mensajeCH = Message.obtain(null, 350, 0, 0);
				b.putInt("parametro_1", 352);
				mensajeCH.setData(b);
				try {
					mService.send(mensajeCH);
				} catch (Exception e) {
				}// try
				finish();
			}// if

		} catch (Exception ex) {
			debugLog.logError(logTag, "onClick", ex);
		}// try
	}// onClick

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Created before anything else, so that the later catch blocks have a logger to write
			// to.
			debugLog = new DebugLogStore(getApplicationContext());
		} catch (Exception ex) {
			showToast("Error al crear debug." + ex.getMessage());
		}

		try {

			// Cargar layout
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.pant_notificacion_multimedia_descarga);

			// Variables Locales
			String mNombreArchivoMultimedia;
			String mTipoArchivoMultimedia;

			// Recuperar
			mNombreArchivoMultimedia = getIntent().getExtras().getString("mNombreArchivoMultimedia");
			mTipoArchivoMultimedia = getIntent().getExtras().getString("mTipoArchivoMultimedia");
			mRutaOrigenBase64 = getIntent().getExtras().getString("mRutaOrigenBase64");
			mNombreArchivoMultimediaBase64 = getIntent().getExtras().getString("mNombreArchivoMultimediaBase64");

			// Etiqueta 1
			((TextView) findViewById(R.id.textViewPantNotificacionMultimediaLinea1)).setText(getIntent().getExtras().getString("mNombrePaquete"));
			// Etiqueta 2
			((TextView) findViewById(R.id.textViewPantNotificacionMultimediaLinea2)).setText(getIntent().getExtras().getString("mFechaArchivo"));
			// Etiqueta 3
			((TextView) findViewById(R.id.textViewPantNotificacionMultimediaLinea3)).setText(getIntent().getExtras().getString("mTamaArchvio"));
			// Etiqueta 4 - Porcentaje
			mPorcentajeTextView = (TextView) findViewById(R.id.textViewPantNotificacionMultimediaPorcentaje);
			// Barra de progreso
			progressBar = (ProgressBar) findViewById(R.id.progressBarPantNotificacionMultimedia);
			// The bar runs from 0 to 100, matching the integer percentage computed in the handler.
			progressBar.setMax(100);
			progressBar.setProgress(0);

			// --------------------------------------------------------
			// Conectar con el Servicio
			// --------------------------------------------------------
			try {
				Intent i = new Intent(this, WDS.class);
				// BIND_AUTO_CREATE starts the service if it is not running. A false result leaves
				// mBound false, so onDestroy will not call unbindService.
				mBound = bindService(i, mConnectionEnvioMensajeBluetooth, this.BIND_AUTO_CREATE);
			} catch (Exception ex1) {
				debugLog.logError(logTag, "onStart", ex1);
			}// try
		} catch (Exception ex) {
			debugLog.logError(logTag, "onCreate", ex);
		}// try
	}// onCreate

	// --------------------------------------------------------
	// Conexion con el Servicio
	// --------------------------------------------------------
	private ServiceConnection mConnectionEnvioMensajeBluetooth = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				// Variable Local
				Message mensajeCH = null;

				mService = new Messenger(service);
				mBound = true;

				// Intercambiar mensajes/Identificar
				mensajeCH = Message.obtain(null, 181, 1, 1);
				mensajeCH.replyTo = mMsgReceiver;
				mService.send(mensajeCH);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Clearing both fields makes onDestroy skip sending 182 on a dead connection.
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			mBound = false;
		}
	};

	@SuppressLint("HandlerLeak")
	private class HandlerReplyMsg extends Handler {

		@SuppressLint("SetTextI18n")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {

				Bundle b;
				// Only what=353 is handled; the mQueHago value inside the bundle then chooses the
				// action.
				switch (msg.what) {

				case 353:
					b = msg.getData();
					switch (b.getInt("mQueHago")) {
					case 353:
					case 354:
						// Actualizar % obtenido

						// Obtener porcentage
						int mLargoTotal = b.getInt("mEnvioArchCantidadPartesTotales");
						int mLargoActualIndica = b.getInt("mEnvioArchCantidadPartesIndi");
						if (mLargoActualIndica > 0) {
							try {
								int mPercent = (mLargoActualIndica * 100) / mLargoTotal;
								// Actualizar barra de progreso
								progressBar.setProgress(mPercent);
								mPorcentajeTextView.setText(String.valueOf(mPercent) + "%");
							} catch (Exception e) {
							}// try

						}// if

						break;
					// Forces the bar to 100% and pauses 500 ms on the handler's thread before
					// finish.
					case 355:
						// Envio satisfactorio
						// Actualizar % obtenido
						progressBar.setProgress(100);
						mPorcentajeTextView.setText("100%");
						// Dormir por
						try {
							Thread.sleep(500);
						} catch (Exception e12) {
						}// try
						finish();
						break;
					// Closes without touching the progress display.
					case 1056:
						// Conexion finalizada
						finish();
						break;
					}// switch

					break;
				}

			} catch (Exception ex) {
				debugLog.logError(logTag, "HandlerReplyMsg", ex);
			}// try
		}

	}// HanderReplyMsg

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {

			// 182 is sent before unbindService, while the Messenger still refers to a live binder.
			// Any send failure is ignored so the unbind still happens.
			if (mBound) {
				// If we have bound to the service, now is the time to unregister (if it connected) and unbind.
				try {
					Message mensajeCH = null;
					if (mService != null) {
						mensajeCH = Message.obtain(null, 182, 0, 0);
						mService.send(mensajeCH);
					}// if
				} catch (Exception ex) {
				}// try

				unbindService(mConnectionEnvioMensajeBluetooth);
				mBound = false;
			}// if
		} catch (Exception ex) {
			debugLog.logError(logTag, "onDestroy", ex);
		}// try
	}// onDestroy

	// Variables Globales
	private boolean mBroadcastYaEnviado = false;

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (!mBroadcastYaEnviado) {
				// Variables Locales
				Intent in;

				// Enviar Mensaje Para Solicitar Archivo y Procesar
				mBroadcastYaEnviado = true;
				in = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
				// Colon-separated payload, for example "1050:1054:<path>:<name>" using the Base64
				// strings taken from onCreate. If those extras were missing, the text "null" is
				// inserted in their place.
				in.putExtra("mMensaje", "1050:1054:" + mRutaOrigenBase64 + ":" + mNombreArchivoMultimediaBase64);
				getApplicationContext().sendBroadcast(in);

			}// if
		} catch (Exception e) {
			debugLog.logError(logTag, "onResume", e);
		}
	}// onResume

}// MediaDownloadActivity
