/*
 * Builds SQL conditions for the heart-rate event codes and also holds the most recent pulse
 * reading. The constructor fills the code list, and the build methods read it. The reading is
 * separate state: setPulse writes it, and the two getters read it back.
 */
package com.ralveren.watchdroidassistant;

import android.content.Context;

import java.util.ArrayList;

public class HeartRateEventSql {

	private String logTag = "EventosDeportePulsoPropiedades";

	private ArrayList<Integer> mEventosDeportePulso;
	/**
	 * Both values stay 0 until setPulse is first called.
	 */
	private int mPulso = 0;
	private long mTime = 0;

	private Context context;

	private DebugLogStore debugLog;

	public HeartRateEventSql(Context context) {
		try {
			this.context = context;
			debugLog = new DebugLogStore(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mEventosDeportePulso = new ArrayList<Integer>();

			// Eventos de pulso
			mEventosDeportePulso.add(500);
			mEventosDeportePulso.add(505);
			mEventosDeportePulso.add(510);
			mEventosDeportePulso.add(515);
		} catch (Exception ex) {
			debugLog.logError(logTag, "EventosDeportePulsoPropiedades", ex);
		}
	}

	public long getTimestamp() {
		return mTime;
	}

	public int getHeartRate() {
		return mPulso;
	}

	/**
	 * Produces "tipo_evento IN (0, 500, 505, 510, 515)". The leading 0 keeps the clause valid even
	 * if the list is empty.
	 */
	public String buildPulseSql() {
		String query = null;
		try {
			query = "tipo_evento IN (0";
			for (Integer i : mEventosDeportePulso) {
				query += ", " + i;
			}
			query += ")";
		} catch (Exception ex) {
			debugLog.logError(logTag, "onCondicionSQLPulso", ex);
		}
		return query;
	}

	/**
	 * Matches code 500 only, which is a narrower subset of the list used by buildPulseSql.
	 */
	public String buildAutomaticPulseSql() {
		String query = "";
		try {
			query = "tipo_evento = 500";
		} catch (Exception ex) {
			debugLog.logError(logTag, "onCondicionSQLPulsoAutomatico", ex);
		}
		return query;
	}

	/**
	 * Overwrites the timestamp and the pulse value together, so the getters always return a
	 * matched pair.
	 */
	public void setPulse(long mTimestamp, int mValor) {
		this.mTime = mTimestamp;
		this.mPulso = mValor;
	}
}
