package com.ralveren.watchdroidassistant;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Shared helper for screens and services: button icon styling, reading options, toasts, broadcasts
 * to the phone, system notifications and line widths. Every method catches its own exceptions and
 * logs them, so callers never see a failure.
 */
class AppHelper {
	//Ayudante de las pantallas y servicios: iconos con estilo de boton, opciones, mensajes al telefono.
	private Context context;
	private DebugLogStore logger;
	private String logTag = "ImageLoader";

	AppHelper(Context context) {
		try {
			this.context = context;
			logger = new DebugLogStore(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//region ---------------ICONO CON ESTILO DE BOTON (COMO WDWidget.styleButton)-------------

	// La palabra de un boton que solo muestra su icono: la cadena txt_ con el nombre del icono (0 si no hay).
	static int wordOf(Context context, int imageResourceId) {
		// For an image entry named icono_x this looks up the string txt_icono_x.
		return context.getResources().getIdentifier("txt_" + context.getResources().getResourceEntryName(imageResourceId), "string", context.getPackageName());
	}

	/**
	 * Styles an icon as a button. Options 200 (style), 220 (outer percent) and 221 (inner percent)
	 * are read on every call. A missing or non-numeric option keeps the default of 201, 50 or 20.
	 * Type picks the enabled colour only when it is between 10 and 18.
	 */
	void configureImageView(ImageView imageView, boolean listItem, int type, boolean enabled, int imageResourceId, int iIconSize) {
		// tipo: color del fondo cuando el boton esta habilitado
		// 10 = amarillo, 11 = azul, 12 = blanco, 13 = celeste, 14 = gris,
		// 15 = negro, 16 = rojo, 17 = verde, 18 = violeta
		try {
			int buttonStyle = 201;
			int outerPaddingPercent = 50;
			int innerPaddingPercent = 20;
			OptionsStore options = getSettings();
			try { buttonStyle = Integer.parseInt(options.getOption(200)); } catch (Exception ex) {}
			try { outerPaddingPercent = Integer.parseInt(options.getOption(220)); } catch (Exception ex) {}
			try { innerPaddingPercent = Integer.parseInt(options.getOption(221)); } catch (Exception ex) {}

			imageView.setEnabled(enabled);
			imageView.setImageResource(imageResourceId);
			// En la pantalla de 3x3 el boton lleva su palabra.
			TextView word = ((View) imageView.getParent()).findViewById(R.id.textViewPantGenericaPalabra);
			if (word != null) word.setText(wordOf(context, imageResourceId));

			// En la pantalla de 3x3 el margen exterior separa los botones; en las listas el tamaño lo da la fila.
			int iPadding = (100 - outerPaddingPercent) / 3;
			// Worked numbers: outer 50 gives (100-50)/3 = 16 percent, so an 80 px icon gets a 12
			// px margin on each side and 80-24 = 56 px left for the inner padding. Integer
			// division makes any outer percent from 98 up give 0, so no margin is set.
			if (!listItem && iPadding > 0 && imageView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				iPadding = (iIconSize * iPadding) / 100;
				((ViewGroup.MarginLayoutParams) imageView.getLayoutParams()).setMargins(iPadding, iPadding, iPadding, iPadding);
				iIconSize -= (iPadding * 2);
			}

			iPadding = (100 - innerPaddingPercent) / 2;
			// With inner 20, (100-20)/2 = 40 percent of 56 px is 22 px on each side. An inner
			// percent of 100 or more gives 0 padding rather than a negative value.
			iPadding = iPadding > 0 ? (iIconSize * iPadding) / 100 : 0;
			imageView.setPadding(iPadding, iPadding, iPadding, iPadding);

			int[] redondo3d = {R.drawable.estilo_boton_redondo_3d_amarillo, R.drawable.estilo_boton_redondo_3d_azul, R.drawable.estilo_boton_redondo_3d_blanco,
					R.drawable.estilo_boton_redondo_3d_celeste, R.drawable.estilo_boton_redondo_3d_gris, R.drawable.estilo_boton_redondo_3d_negro,
					R.drawable.estilo_boton_redondo_3d_rojo, R.drawable.estilo_boton_redondo_3d_verde, R.drawable.estilo_boton_redondo_3d_violeta};
			int[] plano = {R.drawable.estilo_boton_redondo_plano_amarillo, R.drawable.estilo_boton_redondo_plano_azul, R.drawable.estilo_boton_redondo_plano_blanco,
					R.drawable.estilo_boton_redondo_plano_celeste, R.drawable.estilo_boton_redondo_plano_gris, R.drawable.estilo_boton_redondo_plano_negro,
					R.drawable.estilo_boton_redondo_plano_rojo, R.drawable.estilo_boton_redondo_plano_verde, R.drawable.estilo_boton_redondo_plano_violeta};
			// This guard keeps type-10 inside 0..8 for both colour arrays. Any other type leaves
			// the background as it is in styles 201 and 203.
			boolean hasColor = type >= 10 && type <= 18;

			// Styles 201 and 203 colour by type. Styles 202 and 204 are always blue when enabled.
			// A disabled button is grey in every style except 206. An unknown style number changes
			// no background.
			switch (buttonStyle) {
				case 201: // Redondos 3D
					if (!enabled) imageView.setBackgroundResource(R.drawable.estilo_boton_redondo_3d_gris);
					else if (hasColor) imageView.setBackgroundResource(redondo3d[type - 10]);
					break;
				case 202:
					imageView.setBackgroundResource(enabled ? R.drawable.estilo_boton_redondo_3d_azul : R.drawable.estilo_boton_redondo_3d_gris);
					break;
				case 203: // Planos
					if (!enabled) imageView.setBackgroundResource(R.drawable.estilo_boton_redondo_plano_gris);
					else if (hasColor) imageView.setBackgroundResource(plano[type - 10]);
					break;
				case 204:
					imageView.setBackgroundResource(enabled ? R.drawable.estilo_boton_redondo_plano_azul : R.drawable.estilo_boton_redondo_plano_gris);
					break;
				case 205: // Solo contornos
					imageView.setBackgroundResource(enabled ? R.drawable.estilo_boton_redondo_contorno_blanco : R.drawable.estilo_boton_redondo_contorno_gris);
					break;
				case 206: // Solo el icono
					imageView.setBackgroundResource(R.drawable.estilo_boton_redondo_solo_icono);
					break;
			}
		} catch (Exception e) {
			logger.logError(logTag, "onBuscoEstiloBoton", e);
		}
	}

	//endregion

	//region -------------OPCIONES-------------

	OptionsStore getSettings() {
		// Never returns null. If the file is missing or unreadable, the store keeps the values
		// OptionsStore starts with.
		OptionsStore options = new OptionsStore(context);

		try {
			//LEE Y ARMA EL ARCHIVO DE OPCIONES.
			String data;
			try (FileInputStream fis = context.openFileInput("WDOpcStr.ppg");
				 ObjectInputStream ois = new ObjectInputStream(fis)) {
				data = (String) ois.readObject();
			}

			if (data != null) {
				options.setOptions(data);
			}
		} catch (Exception e) {
			//MENSAJE DE ERROR DE LECTURA DEL ARCHIVO.
		}

		return options;
	}

	//endregion

	//region -------------MENSAJES-------------

	void showMessage(String txt) {
		try {
			Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			logger.logError(logTag, "onMostrarMensaje", e);
		}
	}

	/**
	 * Only the string is sent, under the extra "mMensaje". Whatever listens for this action must
	 * read that key.
	 */
	void sendMessage(String mensaje) {
		try {
			//ENVIA LA CADENA AL TELEFONO POR BROADCAST.
			Intent iBroadcast = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
			iBroadcast.putExtra("mMensaje", mensaje);
			context.sendBroadcast(iBroadcast);
		} catch (Exception e) {
			logger.logError(logTag, "onEnviarMensaje", e);
		}
	}

	//endregion

	boolean isServiceRunning(Class<?> serviceClass) {
		// Returns false both when the service is not found and when the lookup fails.
		boolean resultado = false;

		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> mLista = manager.getRunningServices(Integer.MAX_VALUE);

			if (mLista != null) {
				for (ActivityManager.RunningServiceInfo service : mLista) {
					if (serviceClass.getName().equals(service.service.getClassName())) {
						resultado = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.logError(logTag, "isServiceRunning", e);
		}

		return resultado;
	}

	/**
	 * The notification id is both the PendingIntent request code and the notify id. Each stored
	 * notification therefore gets its own entry and its own extras. Posting the same id again
	 * replaces the shown entry, and FLAG_UPDATE_CURRENT refreshes its extras.
	 */
	void executeAction(StoredNotification notification) {
		//OPCION 66: LA NOTIFICACION NUEVA SE PRESENTA COMO NOTIFICACION DEL SISTEMA, AL TOCARLA ABRE SU PANTALLA.
		try {
			String channelId = "com.ralveren.watchdroidphone.notificaciones";
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Channels are required from Android 8. Creating one again with the same id does
				// not add a second channel.
				notificationManager.createNotificationChannel(new NotificationChannel(channelId, "Watch Droid Notificaciones", NotificationManager.IMPORTANCE_HIGH));
			}

			boolean multimedia = "CLAVE_NOTIF_MULTIMEDIA".equals(notification.key);
			String from = notification.sender;
			String text = notification.message;
			if (multimedia) {
				// desde////WD_SEPARADOR_CADENAS////aviso////WD_SEPARADOR_CADENAS////nombre////WD_SEPARADOR_CADENAS////tipo
				String[] datos = notification.message.split("////WD_SEPARADOR_CADENAS////");
				// split always returns at least one element, so part 0 is safe. With fewer than
				// three parts the raw message stays as the text.
				from = datos[0];
				if (datos.length >= 3) {
					// The format string receives part 2 first and part 1 second.
					text = context.getString(R.string.txt_pant_notif_mult_texto_notif_multimedia, datos[2], datos[1]);
				}
			}

			Intent intent = new Intent(context, multimedia ? WDPNM.class : WDPN.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			Bundle mParametrosMensaje = new Bundle();
			mParametrosMensaje.putInt("parametro_1", notification.id);
			mParametrosMensaje.putBoolean("parametro_2", false);
			intent.putExtras(mParametrosMensaje);
			// parametro_2 false opens the screen in its normal mode. Opening from the voice path
			// passes true elsewhere.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notification.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
			builder.setSmallIcon(R.mipmap.icono_reloj_blanco);
			builder.setContentTitle(from);
			builder.setContentText(text);
			if (notification.icon != null) builder.setLargeIcon(notification.icon);
			builder.setContentIntent(pendingIntent);
			builder.setAutoCancel(true);

			notificationManager.notify(notification.id, builder.build());
		} catch (Exception e) {
			logger.logError(logTag, "onEjecutarAccion", e);
		}
	}

	//region -------------GROSOR DE LINEA DE LOS ARCOS-------------

	float computeLineWidth(int alto, int ancho) {
		//GROSOR EN dp: 1/16 DEL LADO MENOR DE LA PANTALLA.
		float grosor = 13;
		try {
			// Worked numbers: a 480 px smaller side at density 1.5 gives 480/1.5/16 = 20 dp. If
			// the metrics cannot be read, the width stays at 13.
			grosor = Math.min(alto, ancho) / context.getResources().getDisplayMetrics().density / 16f;
		} catch (Exception e) {
			logger.logError(logTag, "onBuscarGruesoLinea", e);
		}
		return grosor;
	}

	float scaleLineWidth(float grosor) {
		//DE dp A PIXELES DE LA PANTALLA.
		try {
			// Worked numbers: 20 dp at density 1.5 gives 30 px. On failure the value is returned
			// unscaled.
			grosor = grosor * context.getResources().getDisplayMetrics().density;
		} catch (Exception e) {
			logger.logError(logTag, "onEscalarGruesoLinea", e);
		}
		return grosor;
	}

	//endregion

	//region -------------BORRAR NOTIFICACION LOCAL-------------

	void deleteNotification(StoredNotification notification) {
		//BORRA LA NOTIFICACION Y SUS ARCHIVOS (OPCIONES EXTRA Y MULTIMEDIA).
		try {
			// The row is deleted before the files. If the database step throws, the catch skips
			// all three file deletions. deleteFile only returns false for a file that does not
			// exist.
			NotificationDatabase database = new NotificationDatabase(context);
			database.deleteNotification(notification.id);
			database.close();

			context.deleteFile("WDListExtNot" + String.valueOf(notification.id) + ".ppg");
			context.deleteFile("WDMultim" + String.valueOf(notification.id) + ".ppg");
			context.deleteFile("WDMultim" + String.valueOf(notification.id) + ".ppgest");
		} catch (Exception e) {
			logger.logError(logTag, "onEliminarNotificacion", e);
		}
	}

	//endregion
}
