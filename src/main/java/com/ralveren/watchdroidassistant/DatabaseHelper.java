/*
 * Creates the local SQLite schema, with one table for stored notifications and one for debug
 * entries. onUpgrade does nothing, so a higher version number keeps the existing tables and rows
 * as they are.
 */
package com.ralveren.watchdroidassistant;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

	// --------------------------------------------------
	// Constructor
	// --------------------------------------------------
	DatabaseHelper(Context context, String nombre, SQLiteDatabase.CursorFactory cursor, int version) {
		// SQLiteOpenHelper opens the database lazily and calls onCreate only when the database
		// file does not exist yet.
		super(context, nombre, cursor, version);
	}

	// --------------------------------------------------
	// Crear tabla
	// --------------------------------------------------
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id autoincrements, and every other column is TEXT, so callers store numbers and icons
		// as strings.
		db.execSQL("CREATE TABLE Notificaciones (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_notificacion TEXT, paquete TEXT, id_respuesta TEXT, icono TEXT, icono_paquete TEXT, de TEXT, mensaje TEXT)");
		// Column names must be used exactly as they are declared here, including errror, by any
		// query that reads or writes this table.
		db.execSQL("CREATE TABLE Debug (_id INTEGER PRIMARY KEY AUTOINCREMENT, fecha_hora TEXT, clase TEXT, locacion TEXT, errror TEXT)");
	}

	// --------------------------------------------------
	// Actualizar tabla
	// --------------------------------------------------
	@Override
	public void onUpgrade(SQLiteDatabase db, int versionOld, int versionNew) {

	}
}// DatabaseHelper
