/*
 * Builds the SQL condition for step events: tipo_evento must be one of the codes in the list, and
 * valor must be positive. The result is "tipo_evento IN (0, 600, 610) AND (valor > 0)". The
 * leading 0 keeps the IN list valid even if the code list is empty.
 */
package com.ralveren.watchdroidassistant;

import android.content.Context;

import java.util.ArrayList;

public class SportEventSql {

	private String logTag = "EventosDeportePulsoPropiedades";

	private ArrayList<Integer> mEventosDeportePasos;

	private Context context;

	private DebugLogStore debugLog;

	public SportEventSql(Context context) {
		try {
			this.context = context;
			debugLog = new DebugLogStore(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mEventosDeportePasos = new ArrayList<Integer>();

			// Eventos de pasos
			mEventosDeportePasos.add(600);
			mEventosDeportePasos.add(610);
		} catch (Exception ex) {
			debugLog.logError(logTag, "EventosDeportePulsoPropiedades", ex);
		}
	}

	public String buildSqlCondition() {
		String query = null;
		try {
			query = "tipo_evento IN (0";
			for (Integer i : mEventosDeportePasos) {
				query += ", " + i;
			}
			query += ") AND (valor > 0)";
		} catch (Exception ex) {
			debugLog.logError(logTag, "onCondicionSQLPasos", ex);
		}
		return query;
	}
}
