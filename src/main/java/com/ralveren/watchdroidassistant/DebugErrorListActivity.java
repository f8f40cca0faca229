/*
 * Shows the errors stored by DebugLogStore as a list, one row per message. onCreate builds the
 * logger, sets the layout and passes the result of readErrors to showErrorList. Tapping a row
 * opens WDPDME with that row's message, and the clear button empties the store and closes the
 * screen. The logger field is shared by every handler to record its own failures.
 */
package com.ralveren.watchdroidassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Muestra la lista de errores guardados en el log de depuración local.
 */
public class DebugErrorListActivity extends LocaleBaseActivity {

	private DebugLogStore logger;
	/**
	 * Tag written with every error this screen logs.
	 */
	private String tag = "PantDebugErrorLista";

	/**
	 * Construye un ArrayAdapter con los mensajes de error y lo asigna al ListView.
	 */
	private void showErrorList(String [] messages) {
		try {
			// The adapter and the click listener both index the same messages array, so row
			// position N always maps to messages[N].
			DebugErrorAdapter adapter = new DebugErrorAdapter(this, messages);
			final ListView listView = findViewById( R.id.list_debug_error );
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,
												int position, long id) {
							Intent intent = new Intent( getApplicationContext(), WDPDME.class);
							intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
							Bundle b = new Bundle();
							// The tapped message travels under the key parametro_1, the same key
							// DebugErrorShowActivity reads.
							b.putString("parametro_1", messages[position]);
							intent.putExtras( b );
							startActivity( intent );
						}
					}
			);
		} catch( Exception problemas_pantalla ) {
			logger.logError(tag, "Cargo_lista", problemas_pantalla);
		}
	}

	private void showErrorToast(String message) {
		try {
			Toast aviso = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
			aviso.show();
		} catch( Exception problemas_toast) {
			// Nada
		}
	}

	public void onClick(View v) {
		try {
			if( v.getId() == R.id.buttonPantDebugErrorListaBorrar ) {
				// Errors are cleared before finish, so the list starts empty the next time it is
				// opened.
				logger.clearErrors();
				finish();
			}
		} catch( Exception problemas_pantalla ) {
			logger.logError(tag, "onClick", problemas_pantalla);
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		try {
			// Created first so that failures while building the layout below can be logged; if
			// this fails, the toast is the only report.
			logger = new DebugLogStore( getApplicationContext() );
		} catch( Exception problema_debug ) {
            showErrorToast( "Error al crear debug." + problema_debug.getMessage() );
		}
		try {
			// Must run before setContentView, because Android rejects window features requested
			// after content is set.
			requestWindowFeature( Window.FEATURE_NO_TITLE );
			setContentView(R.layout.pant_debug_error_lista_main );
			showErrorList( logger.readErrors());
		} catch( Exception problemas_pantalla ) {
			logger.logError(tag, "onCreate", problemas_pantalla);
		}
	}

	/**
	 * Adaptador simple que dibuja cada error como una fila en la lista.
	 *
	 * Cada fila usa el layout pant_debug_error_lista y reemplaza únicamente
	 * el texto del TextView definido para mostrar el contenido del error.
	 */
	private class DebugErrorAdapter extends ArrayAdapter<String>{
		private final Activity context;
		private final String[] message;

		DebugErrorAdapter(Activity context, String[] message) {
			super(context,R.layout.pant_debug_error_lista, message);
			this.context = context;
			this.message = message;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			LayoutInflater inflater = context.getLayoutInflater();
			// A new row is inflated for every position, and the recycled view argument is not
			// reused; only the message text is replaced.
			View rowView = inflater.inflate(R.layout.pant_debug_error_lista, null, true);
			TextView txtMessage = rowView.findViewById(R.id.textViewPantDebugErrorLista);
			txtMessage.setText( message[position] );
			return rowView;
		}
	}

}
