package com.ralveren.watchdroidassistant;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * All access to the RegistrosDeEventos table. Most methods catch and log their own errors and
 * return defaults instead of throwing.
 */
class EventRecordStore {
	//Gestiona todas las operaciones a la B de datos SQLite de registros de eventos.
	private Context context;
	private SQLiteDatabase database;
	private EventDatabaseHelper dbHelper;
	private String tableName = "RegistrosDeEventos";
	private DebugLogStore logger;
	/**
	 * Used only if options never load; a loaded value is always doubled and is at least 10.
	 */
	private int batchLimit = 5;
	private boolean useWakeLock = false;
	
	EventRecordStore(Context context) {
		//CLASE PARA LA GESTION DE TODAS LAS OPERACIONES A LA B DE DATOS SQLITE DE REGISTROS DE EVENTOS.

		try {
			//ASIGNACION DE OBJETOS.
			this.context=context;
			logger=new DebugLogStore(context);

			//ABRE LA B DE DATOS.
			openDatabase();
			
			//CARGA LAS OPCIONES.
			loadOptions();
			
		} catch (Exception e) {
			// Cleanup on failure. Any error from close(), such as on a database that never opened,
			// is ignored here.
			try {
				//REGISTRO EL ERROR.
				logger.logError(tableName, "RegistrosDeEventos DB", e);
				
				//CERRAR AL ABRIR LA B DE DATOS.
				close();
			} catch (Exception e1) {
			}
        }
	}
	
	private void openDatabase () {
		try {
			dbHelper = new EventDatabaseHelper(context,"RegEventos.LS",null,1);
		} catch (Exception e) {
			logger.logError(tableName,"onAbrirBD",e);
        }

  		try {
  			database=dbHelper.getReadableDatabase();
		} catch (Exception e) {
			logger.logError(tableName,"onAbrirBD mSQLiteDatabase",e);
        }
	}
	
	private void ensureOpen () {
		try {
			// Reopens after close(), or when an earlier open attempt left database null.
			if (database==null || database.isOpen()==false) {
  	      		openDatabase();
  	      	}
		} catch (Exception e) {
			logger.logError(tableName,"onVerificarAbrirBD",e);
        }
	}

	public synchronized int getStepCountToday (int currentSteps) {
		//CUENTA LOS PASOS DE HOY DESDE LAS 00:00:00 COMPARANDO CADA VALOR CON EL ANTERIOR.
		Cursor tableCursor = null;
		int result = 0;
		
		try {
			//REGISTRA UN EVENTO CON LA CANTIDAD DE PASOS ACTUAL.
	        registerEvent(false, 610, currentSteps, "");
	        
			SportEventSql lSportEventSql = new SportEventSql(context);  			//CARGA LA ESTRUCTURA Y PROPIEDADES DE LOS EVENTOS DE DEPORTES.
			
	        long dateInicio;
	        long dateFin;
	        String lWhere;
			
			Calendar calendar = Calendar.getInstance();
			Date date = new Date();
			calendar.setTime(date);
			
			// Local midnight of today; year is offset by 1900 and month is zero-based, as this
			// Date constructor expects.
			dateInicio = new Date (calendar.get(Calendar.YEAR)-1900,calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0).getTime();
			// Inclusive end of the day for BETWEEN: start + 86,399,999 ms.
			dateFin = dateInicio + 86400000L - 1L;
	        
			lWhere = " AND (fecha_hora BETWEEN " + dateInicio + " AND " + dateFin + ")";
			
  			ensureOpen();
			// Aggregate query, so it always returns exactly one row; getValueOrNegativeOne turns
			// the no-match case (max_fecha NULL, read as 0) into -1. SQLite takes the bare valor
			// from the row holding the MAX, so this is the last reading before midnight.
			int ultimoPasos = getValueOrNegativeOne("SELECT MAX(fecha_hora) as max_fecha, valor  FROM " + tableName + " WHERE "  + lSportEventSql.buildSqlCondition() + " AND fecha_hora < " + dateInicio);

			tableCursor=database.rawQuery("SELECT valor FROM " + tableName + " WHERE "  + lSportEventSql.buildSqlCondition() + lWhere + " ORDER BY fecha_hora",null);
			
	    	//BUSCO Y RECORRO LOS REGISTROS.
			if (tableCursor.moveToFirst()) {
				// With no reading before today, the first reading of today is the baseline and
				// adds 0 steps.
				if (ultimoPasos==-1) {
					ultimoPasos = tableCursor.getInt(tableCursor.getColumnIndex("valor")); //El más viejo de hoy para comparar.
				}
				do {
					//SI EL VALOR BAJO (CONTADOR REINICIADO) SUMA EL VALOR COMPLETO, SI NO LA DIFERENCIA.
					result = result + (tableCursor.getInt(tableCursor.getColumnIndex("valor")) >= ultimoPasos ? tableCursor.getInt(tableCursor.getColumnIndex("valor")) - ultimoPasos : tableCursor.getInt(tableCursor.getColumnIndex("valor")));
					ultimoPasos = tableCursor.getInt(tableCursor.getColumnIndex("valor"));
	        	} while (tableCursor.moveToNext());
	        }
		} catch (Exception e) {
			logger.logError(tableName,"onBuscarCantidadPasosHoy",e);
		} finally {
			try {
				if (tableCursor!=null && !tableCursor.isClosed()) {
					tableCursor.close();
		        }
			} catch (Exception e) {
				//EXCEPTOR POR SI FALLA EL CLOSE DE LA TABLA!
			}
		}
		
		return result;
	}
	
	public synchronized int countUnsynced (String extraFilter) {
		//BUSCA LA CANTIDAD DE REGISTROS SIN SINCRONIZAR.
		Cursor tableCursor = null; 
		PowerManager.WakeLock mWakeLock = null;
		
		int result = 0;
		
		try {
			//CREA UN WAKELOCK PARA MANTENER ACTIVA LA CPU, NO LO USA SI NO LO ACTIVAN LAS OPCIONES.
			try {
				if (useWakeLock) {
					mWakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tableName);  
			    	// The 10-second timeout releases the lock on its own if this method stalls.
			    	mWakeLock.acquire(10000); // 10 SEGUNDOS.
				}
			} catch (Exception e) {
				logger.logError(tableName,"onBuscarCantidadRegistrosSinSincronizar mWakeLock",e);
			}
			
  			ensureOpen();
  			
			// extraFilter is appended right after the condition, so it must be empty or start with
			// " AND ".
			tableCursor = database.rawQuery("SELECT COUNT(*) AS cant_reg_sincronizar FROM " + tableName + " WHERE (sincronizado = 0)" + extraFilter, null);
			 
	    	//BUSCO Y RECORRO LOS REGISTROS.
	        if (tableCursor.moveToFirst()) {
				result = tableCursor.getInt(tableCursor.getColumnIndex("cant_reg_sincronizar"));
			}
		} catch (Exception e) {
			logger.logError(tableName,"onBuscarCantidadRegistrosSinSincronizar",e);
		} finally {
			try {
				if (tableCursor!=null && !tableCursor.isClosed()) {
				    tableCursor.close();
		        }
			} catch (Exception e) {
				//EXCEPTOR POR SI FALLA EL CLOSE DE LA TABLA!
			}
		}

		//CUANDO TERMINA, LIBERO EL WAKELOCK.
		try {
			if (mWakeLock!=null) {
				// isHeld is checked because the timeout may already have released the lock, and
				// releasing an unheld lock throws.
				if (mWakeLock.isHeld()==true) {
					mWakeLock.release();
				}
			}
		} catch (Exception e) {
			logger.logError(tableName,"onBuscarCantidadRegistrosSinSincronizar mWakeLock",e);
		}
		
		return result;
	}

	public HeartRateEventSql getLastValidRecord () {
		//BUSCA EL ULTIMO VALOR MAYOR A 0 DE LOS EVENTOS DE PULSO.
		Cursor tableCursor = null;
		HeartRateEventSql lHeartRateEventSql = null;
		
		try {  			
				lHeartRateEventSql = new HeartRateEventSql(context);
			
	  			ensureOpen();
	  			// The MAX aggregate always yields a row, so setPulse is reached even when nothing
	  			// matches, with fecha_hora and valor read as 0.
	  			tableCursor=database.rawQuery("SELECT MAX(fecha_hora) AS fecha_hora, valor  FROM " + tableName + " WHERE valor > 0 AND "  + lHeartRateEventSql.buildAutomaticPulseSql(), null);
				      
		    	//BUSCO Y RECORRO LOS REGISTROS.
		         if (tableCursor.moveToFirst()) {
		        	 lHeartRateEventSql.setPulse(tableCursor.getLong(tableCursor.getColumnIndex("fecha_hora")), tableCursor.getInt(tableCursor.getColumnIndex("valor")));
				}
		} catch (Exception e) {
			logger.logError(tableName,"onBuscarValorRegistro",e);
		} finally {
			try {
				if (tableCursor!=null && !tableCursor.isClosed()) {
					  tableCursor.close();
		         }
			} catch (Exception e) {
				//EXCEPTOR POR SI FALLA EL CLOSE DE LA TABLA!
			}
		}
		
		return lHeartRateEventSql;
		
	}
	
	/**
	 * The query must alias its columns as max_fecha and valor. Returns -1 when there is no row or
	 * max_fecha is not above 0.
	 */
	public synchronized int getValueOrNegativeOne (String lQuery) {
		//EJECUTA LA CONSULTA Y DEVUELVE EL VALOR DEL REGISTRO ENCONTRADO, O -1 SI NO HAY.
		Cursor tableCursor = null;
		int resultado = -1;
		
		try {
			ensureOpen();
			tableCursor=database.rawQuery(lQuery,null);
		      
	    	//BUSCO Y RECORRO LOS REGISTROS.
	        if (tableCursor.moveToFirst()) {
	        	// An aggregate over no matching rows still yields one row with NULL, which reads
	        	// as 0 here.
	        	if (tableCursor.getLong(tableCursor.getColumnIndex("max_fecha"))>0) {
	        		resultado=tableCursor.getInt(tableCursor.getColumnIndex("valor"));
	        	}
	        }
			 
		} catch (Exception e) {
			logger.logError(tableName,"onBuscarValorRegistroPorDefectoNegativo",e);
		} finally {
			try {
				if (tableCursor!=null && !tableCursor.isClosed()) {
				  	tableCursor.close();
		        }
			} catch (Exception e) {
				//EXCEPTOR POR SI FALLA EL CLOSE DE LA TABLA!
			}
		}
		
		return resultado;
	}

	public void close () {
		try {
			if (database.isOpen()) {
				//CERRAR LA B DE DATOS.
				database.close();
	      	}
	        dbHelper.close();
		} catch (Exception e) {
			logger.logError(tableName,"onCierroBD",e);
		}
	}
	
	public synchronized void deleteSynced (String extraFilter) {
		//ELIMINA LOS QUE SE ENVIARON Y SE CONFIRMARON DEL TELEFONO DE LA SQLITE.
		try {
			ensureOpen();
			// Unlike countUnsynced, extraFilter is joined with " AND " here, so it must be a
			// non-empty condition.
			database.execSQL("DELETE FROM " + tableName + " WHERE sincronizado = 1 AND " + extraFilter);
		} catch (Exception e) {
			logger.logError(tableName,"onEliminarSincronizadosOk",e);
		}
	}
	
	public synchronized void sendUnsyncedEvents (String extraFilter, String requestedFilter) {
		//ENVIA TODOS LOS REGISTROS DE LA BASE DE DATOS SIN SINCRONIZAR AL TELEFONO.
		Cursor tableCursor = null;
		
		String mensaje;
		
		boolean enviando = false;
		
	   	try {
	   		ensureOpen();
  			
	        // Calling the synchronized countUnsynced from here is fine because the monitor is
	        // reentrant.
	        int acumulado = countUnsynced(extraFilter);
	        
	        boolean hayFiltro = requestedFilter.trim().equals("")==false && requestedFilter.trim().equals("S/C")==false;
	        
	        if (hayFiltro) {
	        	acumulado = acumulado + countUnsynced(" AND " + requestedFilter);
	        }
	        
	        // Header: 1150:1152, the Base64 of extraFilter, then the unsynced total. Records
	        // follow, with fields separated by ";SDE;" and each record ending in ";SRE;".
	        mensaje = "1150:1152:" + Base64.encodeToString(extraFilter.getBytes("UTF-8"),Base64.DEFAULT) + ":" + acumulado + ":";
	        
	        if (hayFiltro) { //Si hay un filtro envia tambien los registros que cumplen ese filtro.
	    		// Rows matching requestedFilter are sent whatever their sincronizado state and are
	    		// not limited by batchLimit.
	    		tableCursor=database.rawQuery("SELECT _id, fecha_hora, tipo_evento, valor, extras FROM " + tableName + " WHERE " + requestedFilter + " ORDER BY _id ",null);
	    
		    	//BUSCO Y RECORRO LOS REGISTROS.
		        if (tableCursor.moveToFirst()) {
		        	enviando = true;
		        	do {
	        			mensaje = mensaje + String.valueOf(tableCursor.getLong(tableCursor.getColumnIndex("_id"))) + ";SDE;" + String.valueOf(tableCursor.getLong(tableCursor.getColumnIndex("fecha_hora"))) + ";SDE;" + String.valueOf(tableCursor.getInt(tableCursor.getColumnIndex("tipo_evento"))) + ";SDE;" + String.valueOf(tableCursor.getInt(tableCursor.getColumnIndex("valor"))) + ";SDE;" + tableCursor.getString(tableCursor.getColumnIndex("extras")) + ";SRE;"; 
	        		} while (tableCursor.moveToNext());
		        }

		        // Closed here because tableCursor is reassigned below; otherwise the first cursor
		        // would stay open.
		        if (tableCursor.isClosed()==false) {
				  	tableCursor.close();
		        }
	        }	        
	        
  			// At most batchLimit unsynced rows, oldest _id first. The rest go out on later calls
  			// after markSynced.
  			tableCursor=database.rawQuery("SELECT _id, fecha_hora, tipo_evento, valor, extras FROM " + tableName + " WHERE (sincronizado = 0) " + extraFilter + " ORDER BY _id LIMIT " + batchLimit,null);
	        
	    	//BUSCO Y RECORRO LOS REGISTROS.
	        if (tableCursor.moveToFirst()) {
	        	enviando = true;
	        	do {
        			mensaje = mensaje + String.valueOf(tableCursor.getLong(tableCursor.getColumnIndex("_id"))) + ";SDE;" + String.valueOf(tableCursor.getLong(tableCursor.getColumnIndex("fecha_hora"))) + ";SDE;" + String.valueOf(tableCursor.getInt(tableCursor.getColumnIndex("tipo_evento"))) + ";SDE;" + String.valueOf(tableCursor.getInt(tableCursor.getColumnIndex("valor"))) + ";SDE;" + tableCursor.getString(tableCursor.getColumnIndex("extras")) + ";SRE;"; 
        		} while (tableCursor.moveToNext());
	        }

	        if (tableCursor.isClosed()==false) {
			  	tableCursor.close();
	        }
	        
	        // Neither query returned rows, so the phone gets 1150:1156 instead of an empty record
	        // list.
	        if (enviando==false) {
	  			mensaje = "1150:1156";
	        }

		} catch (Exception e) {
			logger.logError(tableName,"onEnviarEventosSinSincronizar",e);
			// On any failure the phone gets 1150:1157, which replaces any partly built message.
			mensaje = "1150:1157";
		} finally {
			try {
				if (tableCursor!=null && !tableCursor.isClosed()) {
					  tableCursor.close();
		         }
			} catch (Exception e) {
				//EXCEPTOR POR SI FALLA EL CLOSE DE LA TABLA!
			}
		}
		
		try {
			//ENVIA LA CADENA POR BROADCAST.
	    	Intent iBroadcast = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
	    	iBroadcast.putExtra("mMensaje", mensaje);
	    	context.sendBroadcast(iBroadcast);
	    	
		} catch (Exception e) {
			logger.logError(tableName,"onBuscarRegistrosSinSincronizar EnvioMensaje",e);
		}
		
	}
	
	public synchronized void resetSyncFlags (String pTiposEventos) {
		//MARCA LOS REGISTROS COMO NO SINCRONIZADOS PARA QUE SE VUELVAN A ENVIAR AL TELEFONO.
		String mensaje;
		boolean status;
		
		PowerManager.WakeLock mWakeLock = null;
		
		try {
			//CREA UN WAKELOCK PARA MANTENER ACTIVA LA CPU.
			try {
				mWakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tableName);  
		       	mWakeLock.acquire(10000); // 10 SEGUNDOS.
			} catch (Exception e) {
				logger.logError(tableName,"onLimpiarSincronizadosOk mWakeLock",e);
			}
	
	  		ensureOpen();
	  		
	  		// An empty list resets every row; otherwise pTiposEventos must be a comma-separated
	  		// list of event types for the IN clause.
	  		if (pTiposEventos.trim().equals("")==true) {
		        database.execSQL("UPDATE " + tableName + " SET sincronizado = 0");
			} else {
		        database.execSQL("UPDATE " + tableName + " SET sincronizado = 0 WHERE (tipo_evento IN (" + pTiposEventos + "))");
			}
			
	        status = true;
	        
	  	} catch (Exception e) {
			logger.logError(tableName,"onLimpiarSincronizadosOk",e);
			status = false;
		}

		try {
			//ENVIA LA CADENA POR BROADCAST.
			mensaje = "1150:1159:" + status;
	    	
	    	Intent iBroadcast = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
	    	iBroadcast.putExtra("mMensaje", mensaje);
	    	context.sendBroadcast(iBroadcast);
	    	
		} catch (Exception e) {
			logger.logError(tableName,"onLimpiarSincronizadosOk EnvioMensaje",e);
		}

		//CUANDO TERMINA, LIBERO EL WAKELOCK.
		try {
			if (mWakeLock!=null) {
				if (mWakeLock.isHeld()==true) {
					mWakeLock.release();
				}
			}
		} catch (Exception e) {
			logger.logError(tableName,"onLimpiarSincronizadosOk mWakeLock",e);
		}
	}
	
	public synchronized void markSynced (String pSincronizados) {
		//MARCA COMO SINCRONIZADOS TODOS LOS REGISTROS ENVIADOS AL TELEFONO.
		try {
	  		ensureOpen();
    		// pSincronizados must be a comma-separated list of _id values.
    		database.execSQL("UPDATE " + tableName + " SET sincronizado = 1 WHERE _id IN (" + pSincronizados + ")");
	  	} catch (Exception e) {
			logger.logError(tableName,"onMarcarSincronizadosOk",e);
		}
	}
	
	public void loadOptions () {
		FileInputStream fis;
		ObjectInputStream ois;
		
        try {
        	OptionsStore optionsStore = new OptionsStore(context);
        	
			//LEE Y ARMA EL ARCHIVO DE OPCIONES.
			fis = context.openFileInput("WDOpcStr.ppg");
			ois = new ObjectInputStream(fis);
			String data = (String)ois.readObject();
			ois.close();
			fis.close();
			
			if (data != null) {
	        	optionsStore.setOptions(data);
	        	
	    		// A non-numeric option throws before clamping, leaving batchLimit and useWakeLock
	    		// at their current values. Otherwise the option is clamped to 5..100 and doubled,
	    		// giving 10..200 rows per batch. For example, 50 becomes 100.
	    		batchLimit = Integer.parseInt(optionsStore.getOption(1560));
	    		if (batchLimit < 5) {
	    			batchLimit = 5;
	    		}
	    		if (batchLimit > 100) {
	    			batchLimit = 100;
	    		}
	    		batchLimit = batchLimit * 2;
	    		
	    		useWakeLock = Boolean.parseBoolean(optionsStore.getOption(1562));
	    		
			}
			
        } catch (Exception e) {
        	//MENSAJE DE ERROR DE LECTURA DEL ARCHIVO.
		}
	}

	public synchronized void registerEvent (boolean sincronizarRegistroManual, int pTipoEvento, int pValor, String pExtras) { 
		//REGISTRA UN EVENTO EN LA B DE DATOS SQLITE DEL DISPOSITIVO.
		long id = 0;
		long fecha_hora = 0; 
		ContentValues values;
		String mensaje;
		
		try {
			//OBTIENE LA FECHA Y HORA DEL SISTEMA.
	        Calendar calendar = Calendar.getInstance();
	        fecha_hora = calendar.getTime().getTime();
			
  			ensureOpen();
  			
  			values = new ContentValues();
	      	values.clear();
	      	values.put("fecha_hora", fecha_hora);
	      	values.put("tipo_evento", pTipoEvento);
	      	values.put("valor",pValor);
	      	values.put("extras", pExtras);
	      	values.put("sincronizado",0);

	      	// insert returns -1 on failure, and that -1 is still sent as the id below.
	      	id = database.insert(tableName,"fecha_hora, tipo_evento, valor, extras, sincronizado",values);
		    
	        if (sincronizarRegistroManual==true) {
	        	
  				mensaje = "1150:1153:";
  				
  				// A single record, with fields separated by ";SDE;" and no trailing ";SRE;",
  				// unlike sendUnsyncedEvents.
  				mensaje = mensaje + String.valueOf(id) + ";SDE;" + String.valueOf(fecha_hora) + ";SDE;" + String.valueOf(pTipoEvento) + ";SDE;" + String.valueOf(pValor) + ";SDE;" + pExtras;
        		
        		//ENVIA LA CADENA POR BROADCAST.
    	    	Intent iBroadcast = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
    	    	iBroadcast.putExtra("mMensaje", mensaje);
    	    	context.sendBroadcast(iBroadcast);
	        }
	        
	  	} catch (Exception e) {
			logger.logError(tableName,"onRegistrarEvento",e);
		}
	}
	
	public synchronized void vacuum() {
		//PEQUENIA LIMPIEZA EN DB DE REGISTROS, RECUPERA EL ESPACIO DE LOS REGISTROS ELIMINADOS.
		try {
  			ensureOpen();
  			database.execSQL("VACUUM");
		} catch (Exception e) {
			logger.logError(tableName,"onVacuum",e);
		}
	}
	
	public void registerStepEventIfChanged(boolean sincronizarRegistroManual, int eventType, int pasos, String extra) {
		//REGISTRA UN EVENTO DE PASOS SOLO SI EL VALOR CAMBIO DESDE EL ULTIMO REGISTRADO.
		int ultimoValor;

		try {
			//VERIFICA Y GUARDA EN PREFERENCIAS EL ULTIMO VALOR REGISTRADO.
			SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			
			// -1 means nothing is stored yet, so a reading of -1 is always recorded.
			ultimoValor = preferences.getInt("DEPORTE_ULTIMO_VALOR_PASOS",-1);
			
			if (ultimoValor==-1 || pasos!=ultimoValor) {
				//SI ES DISTINTO AL ULTIMO REGISTRADO O ES LA PRIMERA VEZ LO GRABO.
				registerEvent(sincronizarRegistroManual, eventType, pasos, extra);
			}
			
			preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = preferences.edit();

    		// Always stored, even when the event was skipped as unchanged.
    		editor.putInt("DEPORTE_ULTIMO_VALOR_PASOS",pasos);

    		editor.apply();
    		
        } catch (Exception e) {
        	// If the preferences cannot be read or written, the event is recorded without the
        	// change check.
        	registerEvent(sincronizarRegistroManual, eventType, pasos, extra);
        	logger.logError(tableName,"onVerificarYRegistraEventoPasos",e);
		}

	}
}
