package com.ralveren.watchdroidassistant;

import android.content.Context;

import java.util.ArrayList;

public class SportEventSql {

	private String logTag = "EventosDeportePulsoPropiedades";

	private ArrayList<Integer> mEventosDeportePulso;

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
			mEventosDeportePulso = new ArrayList<Integer>();

			// Eventos de pasos
			mEventosDeportePulso.add(600);
			mEventosDeportePulso.add(610);
		} catch (Exception ex) {
			debugLog.logError(logTag, "EventosDeportePulsoPropiedades", ex);
		}
	}

	public String buildSqlCondition() {
		String query = null;
		try {
			query = "tipo_evento IN (0";
			for (Integer i : mEventosDeportePulso) {
				query += ", " + i;
			}
			query += ") AND (valor > 0)";
		} catch (Exception ex) {
			debugLog.logError(logTag, "onCondicionSQLPasos", ex);
		}
		return query;
	}
}
