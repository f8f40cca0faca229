/*
 * Opens a screen selected by the number passed from a widget, then closes itself straight away.
 * onCreate reads parametro_1 and loads options from WDOpcStr.ppg. If option 62 is "true", it
 * starts the activity that matches the number; otherwise it shows the premium message. finish runs
 * in both cases, unless an exception skips it.
 */
package com.ralveren.watchdroidassistant;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class WidgetLaunchActivity extends LocaleBaseActivity {

	private String logTag = "WDLlamadaWidget";
	private DebugLogStore debugLog;

	private void showToast(String texto) {
		try {
			Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
		}
	}

	private OptionsStore options;

	/**
	 * try-with-resources closes both streams. A read failure is logged, and options keeps whatever
	 * the OptionsStore constructor set.
	 */
	private void loadOptions() {
		try {
			options = new OptionsStore(getApplicationContext());
			String mNombreArchivo = "WDOpcStr.ppg";
			String archivoLeido;
			try (FileInputStream fis = openFileInput(mNombreArchivo);
				 ObjectInputStream ois = new ObjectInputStream(fis)) {
				archivoLeido = (String) ois.readObject();
			}
			if (archivoLeido != null) {
				options.setOptions(archivoLeido);
			}
		} catch (Exception e) {
			debugLog.logError(logTag, "onRecuperarOpciones", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			debugLog = new DebugLogStore(getApplicationContext());
		} catch (Exception ex) {
			showToast("Error al crear debug." + ex.getMessage());
		}
		try {
			int mWidgetAction;
			synchronized (this) {
				// If the intent has no extras, the exception reaches the outer catch, and neither
				// an activity start nor finish happens.
				mWidgetAction = getIntent().getExtras().getInt("parametro_1");

				loadOptions();

				if (Boolean.parseBoolean(options.getOption(62))) {
					boolean mUsarMusica;
					Intent mIntent;
					switch (mWidgetAction) {
					// Option 450 chooses between the music and non-music control screens. If the
					// option cannot be read, the non-music screen is used. FLAG_ACTIVITY_NEW_TASK
					// is set on every start because the intents use the application context.
					case 2:
						mUsarMusica = false;
						try {
							mUsarMusica = Boolean.parseBoolean(options.getOption(450));
						} catch (Exception ex) {
							debugLog.logError(logTag, "onClick NuevoEst Musica", ex);
						}
						if (mUsarMusica) {
							// Control con musica
							mIntent = new Intent(getApplicationContext(), WDPCRMC.class);
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						} else {
							// Control normal
							mIntent = new Intent(getApplicationContext(), WDPCRM.class);
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						startActivity(mIntent);
						break;

					case 3:
						mIntent = new Intent(getApplicationContext(), WDPNL.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(mIntent);
						break;

					// Action numbers 4 and 9 open the same screen.
					case 4:
					case 9:
						mIntent = new Intent(getApplicationContext(), WDPIf.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(mIntent);
						break;

					// Numbers 5 and 7 only show a message. Numbers not listed in the switch, such
					// as 1, start nothing.
					case 5:
					case 7:
						showToast(getString(R.string.txt_widget_opcion_inexistente));
						break;

					case 6:
						mIntent = new Intent(getApplicationContext(), WDPMOL.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(mIntent);
						break;

					case 8:
						mIntent = new Intent(getApplicationContext(), WDPLi.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(mIntent);
						break;

					case 10:
						mIntent = new Intent(getApplicationContext(), WDPDe.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(mIntent);
						break;
					}
				} else {
					showToast(getString(R.string.txt_widget_premium));
				}
				// Closes this activity after the switch or the premium message, so it never stays
				// on screen.
				finish();
			}
		} catch (Exception ex) {
			debugLog.logError(logTag, "onCreate", ex);
		}
	}
}
