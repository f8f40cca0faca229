/*
 * Builds an SQL condition that matches the tipo_evento column against a fixed set of battery event
 * and property codes. The constructor fills two code lists, and buildSqlCondition joins them into
 * one IN clause. The two lists are not changed after construction, so every call returns the same
 * text.
 */
package com.ralveren.watchdroidassistant;

import android.content.Context;

import java.util.ArrayList;

public class BatteryEventSql {

	/**
	 * Tag passed to DebugLogStore.logError so that failures from this class can be grouped
	 * together.
	 */
	private String logTag = "EventosBateriaPropiedades";

	/**
	 * Event codes that come first in the IN list, ahead of the property codes.
	 */
	private ArrayList<Integer> mEventosBateria;
	private ArrayList<Integer> mPropsBateria;

	private Context context;

	private DebugLogStore debugLog;

	/**
	 * Creating the logger has its own try, so a failure there still lets the lists be built. If
	 * the logger does fail, debugLog stays null.
	 */
	public BatteryEventSql(Context context) {
		try {
			this.context = context;
			debugLog = new DebugLogStore(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mEventosBateria = new ArrayList<Integer>();
			mPropsBateria = new ArrayList<Integer>();

			// Eventos bateria
			mEventosBateria.add(10);
			mEventosBateria.add(11);
			mEventosBateria.add(12);
			mEventosBateria.add(14);
			mEventosBateria.add(19);

			// Props bateria
			mPropsBateria.add(5);
			mPropsBateria.add(100);
			mPropsBateria.add(110);
			mPropsBateria.add(150);
			mPropsBateria.add(160);
			mPropsBateria.add(170);
			mPropsBateria.add(171);
			mPropsBateria.add(200);
			mPropsBateria.add(210);
			mPropsBateria.add(220);
			mPropsBateria.add(230);
			mPropsBateria.add(300);
			mPropsBateria.add(310);
			mPropsBateria.add(320);
			mPropsBateria.add(330);
			mPropsBateria.add(700);
			mPropsBateria.add(710);
			mPropsBateria.add(800);
			mPropsBateria.add(810);
			mPropsBateria.add(820);
			mPropsBateria.add(900);
			mPropsBateria.add(910);
			mPropsBateria.add(1000);
			mPropsBateria.add(1010);

		} catch (Exception ex) {
			debugLog.logError(logTag, "EventosBateriaPropiedades", ex);
		}
	}

	/**
	 * Starts from a literal 0 and appends every event code and then every property code, so the
	 * result reads "tipo_evento IN (0, 10, 11, 12, 14, 19, 5, 100, …, 1010)". The leading 0 keeps
	 * the parentheses valid even when both lists are empty. Returns null only if the first
	 * assignment itself fails.
	 */
	public String buildSqlCondition() {
		String query = null;
		try {

			query = "tipo_evento IN (0";
			for (Integer i : mEventosBateria) {
				query += ", " + i;
			}
			for (Integer i : mPropsBateria) {
				query += ", " + i;
			}
			query += ")";

		} catch (Exception ex) {
			debugLog.logError(logTag, "onCondicionSQLBateria", ex);
		}
		return query;
	}
}
