/*
 * Keeps app options in memory as strings keyed by integer id. setOptions parses a colon-separated
 * string into the map, and getOption returns the stored value or "" when the id is absent, so
 * callers parsing numbers or booleans from a missing option get "" rather than null.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

class OptionsStore {
	
	//region -------------VARIABLES--------------------

	@SuppressLint("UseSparseArrays")
	private Map<Integer, String> mOpciones = new HashMap<Integer, String>();
	private String mTag = "Opciones";
	private DebugLogStore mDebugLog;
	private Context mContext;

	//endregion
	
	//region -------------CREAR--------------------
	
	OptionsStore(Context context) {
		
		try
        {
			mContext = context;
			mDebugLog = new DebugLogStore(context);
        } catch(Exception e) {
        	mostrarMensajeEnPantalla("Error al crear debug."+e.getMessage());
        }
        
	}
	
	//endregion
	
	//region ------------TOAST---------------------

    private void mostrarMensajeEnPantalla(String txt) {
        
        try{
        	Toast.makeText(mContext,txt, Toast.LENGTH_LONG).show();
        } catch (Exception e) {	}
        
    }

    //endregion

	//region ---------------LEER OPCION-------------------------

	String getOption(int idOpcion){
		
		String mValorOpcion = "";
		
		try {
			
			String mTemp = mOpciones.get(idOpcion);
			
			if(mTemp != null) {
				mValorOpcion=mTemp;
			}
				
		} catch(Exception e) {
			mDebugLog.logError(mTag,"getOpcion",e);
		}
		
		return mValorOpcion;
	}

	String getValue(int idOpcion) { return getOption(idOpcion); }

	//endregion

	//region -------------INGRESAR VALOR----------------------

	void setOptions(String mValores){

		// cargar valores.

		String[] separated = mValores.split(":");

		try
		{
			// Index 0 is skipped and the rest is read as id, value pairs: "h:1402:15000:1405:true"
			// stores 1402 as "15000" and 1405 as "true". A later duplicate id overwrites an
			// earlier one, and values cannot contain colons.
			for(int i=1;i<separated.length;i=i+2)
			{
				
				try
				{
					
					// A non-numeric id, or a trailing id with no value, throws here; the error is
					// logged and only that pair is skipped.
					int idOpcion = Integer.parseInt(separated[i]);
					 // insertar datos		
					
					mOpciones.put(idOpcion, separated[i + 1]);
					
				} 
				catch(Exception e) 
				{
					mDebugLog.logError(mTag,"setOpciones",e);
				}
				
			}
			
		} 
		catch(Exception e) 
		{
			mDebugLog.logError(mTag,"setOpciones 1",e);
		}

	}

	//endregion
	
}
