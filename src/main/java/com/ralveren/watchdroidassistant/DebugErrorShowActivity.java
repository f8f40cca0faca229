/*
 * Shows the full text of one error in a single TextView, taken from the string extra parametro_1,
 * and the close button finishes the screen.
 */
package com.ralveren.watchdroidassistant;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Muestra el detalle completo de un error persistido en el log local.
 */
public class DebugErrorShowActivity extends LocaleBaseActivity {

	private void showDebugToast( String aviso_mostrar ) {
		try {
			Toast aviso = Toast.makeText(getApplicationContext(), aviso_mostrar, Toast.LENGTH_LONG);
			aviso.show();
		} catch( Exception problemas_toast ) {
			// Nada
		}
	}

	public void onClick(View v) {
		if( v.getId() == R.id.buttonPantDebugMostrarError) {
			finish();
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		try {
			// Requested before setContentView, which Android requires for window features.
			requestWindowFeature( Window.FEATURE_NO_TITLE );
			setContentView(R.layout.pant_debug_mostrar_error );
			// Tomo el mensaje
			String mensaje = getIntent().getExtras().getString( "parametro_1" );
			TextView errorText = findViewById( R.id.textViewPantDebugMostrarError );
			errorText.setText( mensaje );
		} catch( Exception problemas_pantalla ) {
			// Also reached when the intent carries no extras, since getExtras then returns null;
			// the problem is shown as a toast because this screen keeps no logger.
			showDebugToast( "Problemas en pantalla error\n" + problemas_pantalla.toString() );
		}
	}

}
