package com.ralveren.watchdroidassistant;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the RegistrosDeEventos table. onUpgrade does nothing, so a version bump keeps the existing
 * table unchanged.
 */
class EventDatabaseHelper extends SQLiteOpenHelper {

	// --------------------------------------------------
	// Constructor
	// --------------------------------------------------
	EventDatabaseHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, nombre, factory, version);
	}

	// --------------------------------------------------
	// Crear tabla (fecha_hora en milisegundos, se compara como numero)
	// --------------------------------------------------
	@Override
	public void onCreate(SQLiteDatabase db) {
		// fecha_hora is stored in milliseconds as INTEGER, so date ranges compare as numbers.
		db.execSQL("CREATE TABLE RegistrosDeEventos (_id INTEGER PRIMARY KEY AUTOINCREMENT, fecha_hora INTEGER, tipo_evento INTEGER, valor INTEGER, extras TEXT, sincronizado INTEGER)");
	}

	// --------------------------------------------------
	// Actualizar tabla
	// --------------------------------------------------
	@Override
	public void onUpgrade(SQLiteDatabase db, int versionOld, int versionNew) {

	}
}// EventDatabaseHelper
