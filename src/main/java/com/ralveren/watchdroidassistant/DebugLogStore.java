/*
 * Persists diagnostic rows into the Debug table of the WatchDroid.db SQLite database, and reads or
 * wipes them for display. Each call builds its own DatabaseHelper, opens a connection, runs one
 * statement and closes it. Instances hold only the Context, so calls need no open or close order.
 * Writes stay silent on failure, while reads and clears report problems with a toast.
 */
package com.ralveren.watchdroidassistant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DebugLogStore {
    private Context context;
    public DebugLogStore(Context context)
    {
        this.context=context;
    }
    /**
     * Stamps the row with the local time in yyyy-MM-dd HH:mm:ss form. It maps the method name to
     * the locacion column and the text to the errror column.
     */
    public void logMessage(String clase, String metodo, String log){
        //Lo llaman servicios, timers e hilos: guarda la fila sin mostrar ni lanzar nada.
        SQLiteDatabase db = null;
        try {
            final DatabaseHelper dbHelper = new DatabaseHelper(context,
                    "WatchDroid.db",
                    null,
                    1);
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("fecha_hora", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            values.put("clase", clase);
            values.put("locacion", metodo);
            values.put("errror", log);
            db.insert("Debug", null, values);
        } catch (Exception ignored) {
        } finally {
            // The finally block runs even when insert throws, so the connection is still closed. A
            // null db means opening failed and there is nothing to close.
            try {
                if (db != null) db.close();
            } catch (Exception ignored) {
            }
        }
    }
    public void logError(String where, String method,Exception e)
    {
        // Only e.getMessage() is stored, so the stack trace is not kept. An exception with no
        // message stores a null errror value.
        logMessage(where,method, e.getMessage());
    }

    /**
     * Returns rows newest first by _id, each joining time, class, location and message with
     * newlines. On a failure a toast is shown, and the result may be null or partly filled, so
     * callers must handle both.
     */
    String[] readErrors() {
        SQLiteDatabase db = null;
        try {
            final DatabaseHelper dbHelper = new DatabaseHelper(context,
                    "WatchDroid.db",
                    null,
                    1);
            db = dbHelper.getReadableDatabase();
        } catch (Exception edb) {
            Toast.makeText(context, "Problema al crear BD:" + edb.getMessage(), Toast.LENGTH_LONG).show();
        }
        String[] data = null;
        try {
            String select = "SELECT * FROM Debug ORDER BY _id DESC";
            Cursor c = db.rawQuery(select, null);
            // The array is sized from the row count, so an empty table yields a zero-length array
            // rather than null.
            data = new String[c.getCount()];
            int count = 0;
            if (c.moveToFirst()) {
                do {
                    data[count] = c.getString(c.getColumnIndex("fecha_hora")) + "\n" +
                            c.getString(c.getColumnIndex("clase")) + "\n" +
                            c.getString(c.getColumnIndex("locacion")) + "\n" +
                            c.getString(c.getColumnIndex("errror"));
                    count++;
                } while (c.moveToNext());
            }
            if (!c.isClosed()) {
                c.close();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(context, "Problema al obtener errores " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return data;
    }

    void clearErrors() {
        try {
            final DatabaseHelper dbHelper = new DatabaseHelper(context,
                    "WatchDroid.db",
                    null,
                    1);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Removes every row of Debug in one statement; the table itself remains.
            db.execSQL("DELETE FROM Debug");
            db.close();
        } catch (Exception edb) {
            Toast.makeText(context, "Problema al crear BD:" + edb.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
