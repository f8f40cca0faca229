package com.ralveren.watchdroidassistant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method catches and logs its own exceptions and returns a default value (-1, an empty item,
 * an empty list or false), so callers never see an exception.
 */
class NotificationDatabase {
	//Gestiona las notificaciones recibidas del telefono en la tabla Notificaciones de la B de datos WatchDroid.db.
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	private String tableName = "Notificaciones";
	private DebugLogStore logger;
	private int limit = 0;

	NotificationDatabase(Context context) {
		try {
			logger = new DebugLogStore(context);

			//ABRE LA B DE DATOS.
			dbHelper = new DatabaseHelper(context, "WatchDroid.db", null, 1);
			database = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			logger.logError(tableName, "NotificationDatabase", e);
		}
	}

	int insertNotification(String idNotificacion, String paquete, String idRespuesta, String icono, String iconoPaquete, String de, String mensaje) {
		//GUARDA LA NOTIFICACION Y DEVUELVE SU _id.
		int id = -1;

		try {
			ContentValues values = new ContentValues();
			values.put("id_notificacion", idNotificacion);
			values.put("paquete", paquete);
			values.put("id_respuesta", idRespuesta);
			values.put("icono", icono);
			values.put("icono_paquete", iconoPaquete);
			values.put("de", de);
			values.put("mensaje", mensaje);

			// insert returns -1 when the row cannot be written, and id also stays -1 if an
			// exception is thrown, so -1 always means nothing was saved.
			id = (int) database.insert(tableName, null, values);
		} catch (Exception e) {
			logger.logError(tableName, "onInsertarNotificacion", e);
		}

		return id;
	}

	StoredNotification getNotification(int id) {
		//BUSCA LA NOTIFICACION POR SU _id, SI NO EXISTE DEVUELVE UNA VACIA (key EN null).
		StoredNotification item = new StoredNotification();
		Cursor tableCursor = null;

		try {
			tableCursor = database.rawQuery("SELECT * FROM " + tableName + " WHERE _id = " + id, null);
			if (tableCursor.moveToFirst()) {
				item = readItem(tableCursor);
			}
		} catch (Exception e) {
			logger.logError(tableName, "onBuscarNotificacion", e);
		} finally {
			try {
				// The cursor is closed in finally so it is released even when reading fails.
				// Errors from close are swallowed so the item already read is still returned.
				if (tableCursor != null && !tableCursor.isClosed()) {
					tableCursor.close();
				}
			} catch (Exception e) {
				//EXCEPTOR POR SI FALLA EL CLOSE DE LA TABLA!
			}
		}

		return item;
	}

	boolean hasResponses(int id) {
		//VERIFICA SI LA NOTIFICACION TRAE RESPUESTAS RAPIDAS.
		boolean result = false;

		try {
			// Quick replies are stored as Base64 text, and only a non-blank decoded value counts
			// as having replies. A missing row or a decode error gives false.
			String respuestas = new String(Base64.decode(getNotification(id).replyId, Base64.DEFAULT));
			result = !respuestas.trim().equals("");
		} catch (Exception e) {
			logger.logError(tableName, "onTieneRespuestas", e);
		}

		return result;
	}

	void setLimit(int limit) {
		this.limit = limit;
	}

	List<Integer> getIds() {
		//LOS _id DE LA LISTA, EN EL MISMO ORDEN QUE getItems.
		List<Integer> ids = new ArrayList<Integer>();

		// This runs the full getItems query, icon decoding included, so it uses the same limit and
		// order as getItems.
		for (StoredNotification item : getItems()) {
			ids.add(item.id);
		}

		return ids;
	}

	List<StoredNotification> getItems() {
		//LAS NOTIFICACIONES, LA MAS NUEVA PRIMERO, HASTA EL LIMITE SI HAY UNO.
		List<StoredNotification> items = new ArrayList<StoredNotification>();
		Cursor tableCursor = null;

		try {
			// The LIMIT clause is added only for a positive limit, so 0 or a negative value
			// returns every row. For example, a limit of 5 appends " LIMIT 5". The highest _id
			// values come first.
			tableCursor = database.rawQuery("SELECT * FROM " + tableName + " ORDER BY _id DESC" + (limit > 0 ? " LIMIT " + limit : ""), null);
			if (tableCursor.moveToFirst()) {
				do {
					items.add(readItem(tableCursor));
				} while (tableCursor.moveToNext());
			}
		} catch (Exception e) {
			logger.logError(tableName, "onBuscarNotificaciones", e);
		} finally {
			try {
				if (tableCursor != null && !tableCursor.isClosed()) {
					tableCursor.close();
				}
			} catch (Exception e) {
				//EXCEPTOR POR SI FALLA EL CLOSE DE LA TABLA!
			}
		}

		return items;
	}

	void deleteNotification(int id) {
		try {
			database.execSQL("DELETE FROM " + tableName + " WHERE _id = " + id);
		} catch (Exception e) {
			logger.logError(tableName, "onEliminarNotificacion", e);
		}
	}

	void deleteByKey(String key) {
		//ELIMINA LAS NOTIFICACIONES CON ESA CLAVE (DESCARTADAS EN EL TELEFONO).
		try {
			// This deletes every row that has this key, not just the first match.
			database.delete(tableName, "id_notificacion = ?", new String[]{key});
		} catch (Exception e) {
			logger.logError(tableName, "onEliminarNotificacionPorClave", e);
		}
	}

	void deleteAll() {
		try {
			database.execSQL("DELETE FROM " + tableName);
		} catch (Exception e) {
			logger.logError(tableName, "onEliminarNotificaciones", e);
		}
	}

	void close() {
		try {
			if (database.isOpen()) {
				//CERRAR LA B DE DATOS.
				database.close();
			}
			dbHelper.close();
		} catch (Exception e) {
			logger.logError(tableName, "onCierroBD", e);
		}
	}

	private StoredNotification readItem(Cursor tableCursor) {
		//ARMA LA NOTIFICACION CON CADA COLUMNA.
		StoredNotification item = new StoredNotification();

		item.id = tableCursor.getInt(tableCursor.getColumnIndex("_id"));
		item.key = tableCursor.getString(tableCursor.getColumnIndex("id_notificacion"));
		item.packageName = tableCursor.getString(tableCursor.getColumnIndex("paquete"));
		item.replyId = tableCursor.getString(tableCursor.getColumnIndex("id_respuesta"));
		item.icon = decodeIcon(tableCursor.getString(tableCursor.getColumnIndex("icono")));
		item.packageIcon = decodeIcon(tableCursor.getString(tableCursor.getColumnIndex("icono_paquete")));
		item.sender = tableCursor.getString(tableCursor.getColumnIndex("de"));
		item.message = tableCursor.getString(tableCursor.getColumnIndex("mensaje"));

		return item;
	}

	private Bitmap decodeIcon(String iconBase64) {
		Bitmap bitmap = null;

		try {
			// A null or empty icon gives a null bitmap without decoding. Bytes that are not an
			// image also end up as null.
			if (iconBase64 != null && !iconBase64.equals("")) {
				byte[] decoded = Base64.decode(iconBase64, Base64.DEFAULT);
				bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
			}
		} catch (Exception e) {
			logger.logError(tableName, "onRecuperarIcono", e);
		}

		return bitmap;
	}
}
