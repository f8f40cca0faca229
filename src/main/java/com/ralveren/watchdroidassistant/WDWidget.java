/*
 * Drives a home-screen widget with seven buttons. onUpdate rebuilds each widget instance through
 * updateWidget, which reads stored dimensions, options and connection state from private files and
 * styles every button with styleButton. A tap on any button sends a broadcast back to this class
 * with the button's view name as its action. onReceive then toggles Bluetooth, starts WDLW with an
 * integer extra, or asks for a redraw. The first update broadcast also registers one instance,
 * kept in a static field, for Bluetooth and two custom actions, so those events call
 * sendUpdateBroadcast, which re-enters onUpdate for every widget id; onDisabled removes that
 * registration.
 */
package com.ralveren.watchdroidassistant;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

// CICLO DE VIDA (WIDEGET) (INICIO)

    public class WDWidget extends AppWidgetProvider 
    {
        private String logTag = "WDWidget";
        /**
         * Background style code, replaced by option 200 in updateWidget; styleButton handles 201
         * to 206 and sets no background for any other value. Because each broadcast is handled by
         * a new instance, every redraw starts from these defaults until the files are read.
         */
        private int buttonStyle = 201;
        /**
         * Percent turned by styleButton into (100 - value) / 3 percent of the icon size for the
         * frame padding; the default 50 gives 16 percent per side.
         */
        private int outerPaddingPercent = 50;
        /**
         * Percent turned into (100 - value) / 2 percent of the size left after the outer padding,
         * used for the image padding; the default 20 gives 40 percent.
         */
        private int innerPaddingPercent = 20;
        /**
         * Picks the centre button colour when Bluetooth is on; only a positive value read from
         * WDEstCon.ppg replaces it, so an instance that cannot read that file uses 50.
         */
        private int connectionState = 50;
        
        @Override
        public void onDisabled(Context context) 
        {
            super.onDisabled(context);
            
            // The log helper is built on each call and stays null if its constructor throws, so
            // the log calls guarded by a null check are then skipped.
            DebugLogStore debugLog = null;
            try
            {
                debugLog = new DebugLogStore(context);
            }
            catch(Exception ex) { }
            
            // Removes the registration made in onReceive and clears the static field, so a later
            // update broadcast registers a new instance; any failure here is only logged.
            try
            {
                context.getApplicationContext().unregisterReceiver(registeredReceiver);
                registeredReceiver = null;
            } 
            catch (Exception ex) 
            {
                if (debugLog != null) {debugLog.logError(logTag, "onDisabled", ex);}
            }
        }

        
        @Override
        public void onEnabled(Context context) 
        {
            super.onEnabled(context);
        }

        
        //Cada broadcast llega a una instancia nueva: la registrada se guarda para toda la app
        private static WDWidget registeredReceiver = null;
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            // The base class turns widget broadcasts such as ACTION_APPWIDGET_UPDATE into onUpdate
            // calls, so redraw requests from sendUpdateBroadcast reach updateWidget here, before
            // the action checks below run.
            super.onReceive(context, intent);

            DebugLogStore debugLog = null;
            try
            {
                debugLog = new DebugLogStore(context);
            }
            catch(Exception ex) { }
            
            try
            {
                // Only the first update broadcast registers, because the static field is non-null
                // afterwards. Registering on the application context keeps the receiver alive
                // beyond this one broadcast, and later instances skip this block instead of adding
                // duplicate registrations.
                if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) && registeredReceiver == null)
                {
                    registeredReceiver = this;
                    IntentFilter iConnectionWatchReceiverIntentFilter = new IntentFilter();
                    iConnectionWatchReceiverIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    iConnectionWatchReceiverIntentFilter.addAction("com.ralveren.watchdroidphone.FILTER_DE_OPCIONES_CAMBIADAS");
                    iConnectionWatchReceiverIntentFilter.addAction("com.ralveren.watchdroidphone.FILTER_DE_CAMBIO_ESTADO_CONEXION");
                    // From now on this instance also receives the three actions added above, and
                    // they come back into this method and reach the checks below.
                    context.getApplicationContext().registerReceiver(this, iConnectionWatchReceiverIntentFilter);
                }

                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    // ERROR is the default when the extra is missing, and it matches neither of
                    // the two states tested next, so no redraw happens.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    // Transitional states such as turning on or off are ignored. The widget
                    // redraws once the adapter has settled, so isEnabled in updateWidget reports
                    // the final state.
                    if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON)
                    {
                        sendUpdateBroadcast(context);
                    }
                }

                // Option changes need a redraw because updateWidget reads WDOpcStr.ppg again on
                // every pass.
                if (intent.getAction().equals("com.ralveren.watchdroidphone.FILTER_DE_OPCIONES_CAMBIADAS"))
                {
                    sendUpdateBroadcast(context);
                }

                // A connection state change triggers a redraw so updateWidget reads WDEstCon.ppg
                // again and recolours the centre button.
                if (intent.getAction().equals("com.ralveren.watchdroidphone.FILTER_DE_CAMBIO_ESTADO_CONEXION"))
                {
                    sendUpdateBroadcast(context);
                }

                // The actions from here on are the view names that createActionIntent gives each
                // button's click broadcast, one name per button.
                if (intent.getAction().equals("imageViewPantWidgetLinSupIzq"))
                {
                    try
                    {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (mBluetoothAdapter != null)
                        {
                            // Toggles the adapter and asks for a redraw at once. Enabling and
                            // disabling finish asynchronously, so the final icon comes from the
                            // later STATE_ON or STATE_OFF broadcast handled above.
                            if (mBluetoothAdapter.isEnabled() == true)
                            {
                                mBluetoothAdapter.disable();
                            } else
                            {
                                mBluetoothAdapter.enable();
                            }
                        }

                        sendUpdateBroadcast(context);
                    } 
                    catch (Exception ex) 
                    {
                        debugLog.logError(logTag, "onVerificoReceive Bot 1", ex);
                    }
                }
                
                // Each launch button opens WDLW with a different value in parametro_1: 2 here,
                // then 3, 4, 10, 6 and 8 for the buttons below.
                if (intent.getAction().equals("imageViewPantWidgetLinSupDer"))
                {
                    Intent launchIntent = new Intent(context, WDLW.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // receiver's context, not from an activity.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    Bundle bundle = new Bundle();
                    bundle.putInt("parametro_1", 2);
                    launchIntent.putExtras(bundle);

                    context.startActivity(launchIntent);
                }

                if (intent.getAction().equals("imageViewPantWidgetLinCentIzq"))
                {
                    Intent launchIntent = new Intent(context, WDLW.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    Bundle bundle = new Bundle();
                    bundle.putInt("parametro_1", 3);
                    launchIntent.putExtras(bundle);

                    context.startActivity(launchIntent);
                }

                if (intent.getAction().equals("imageViewPantWidgetLinCentCent"))
                {
                    Intent launchIntent = new Intent(context, WDLW.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    Bundle bundle = new Bundle();
                    bundle.putInt("parametro_1", 4);
                    launchIntent.putExtras(bundle);

                    context.startActivity(launchIntent);
                }

                if (intent.getAction().equals("imageViewPantWidgetLinCentDer"))
                {
                    Intent launchIntent = new Intent(context, WDLW.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    Bundle bundle = new Bundle();
                    bundle.putInt("parametro_1", 10);
                    launchIntent.putExtras(bundle);

                    context.startActivity(launchIntent);
                }

                if (intent.getAction().equals("imageViewPantWidgetLinInfIzq"))
                {
                    Intent launchIntent = new Intent(context, WDLW.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    Bundle bundle = new Bundle();
                    bundle.putInt("parametro_1", 6);
                    launchIntent.putExtras(bundle);

                    context.startActivity(launchIntent);
                }

                if (intent.getAction().equals("imageViewPantWidgetLinInfDer"))
                {
                    Intent launchIntent = new Intent(context, WDLW.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    Bundle bundle = new Bundle();
                    bundle.putInt("parametro_1", 8);
                    launchIntent.putExtras(bundle);

                    context.startActivity(launchIntent);
                }
            }
            catch(Exception ex)
            {
                if(debugLog != null){debugLog.logError(logTag, "onVerificoReceive", ex);}
            }
        }

        
        @Override
        public void onUpdate(Context contexto, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
        {
            // The base call is made first; each id in the array is then drawn on its own by
            // updateWidget.
            super.onUpdate(contexto, appWidgetManager, appWidgetIds);

            DebugLogStore debugLog = null;
            try
            {
                debugLog = new DebugLogStore(contexto);
            }
            catch(Exception ex) { }
            
            try
            {
                // An empty id array draws nothing, and an exception for one id stops the loop, so
                // the remaining ids are skipped and the error is logged.
                final int N = appWidgetIds.length;

                // Perform this loop procedure for each App Widget that belongs to this provider
                for (int i = 0; i < N; i++) 
                {
                    int appWidgetId = appWidgetIds[i];
                    
                    updateWidget(contexto, appWidgetManager, appWidgetId);
                }
            }
            catch (Exception ex) 
            {
                if(debugLog != null){debugLog.logError(logTag, "onUpdate", ex);}
            }
        }

        /**
         * Does not draw directly. It sends an explicit ACTION_APPWIDGET_UPDATE to this class with
         * every current widget id, so the redraw runs through onReceive and onUpdate in a new
         * instance that reads all stored files again.
         */
        private void sendUpdateBroadcast(Context context)
        {
            DebugLogStore debugLog = null;
            try
            {
                debugLog = new DebugLogStore(context);
            }
            catch(Exception ex) { }
            
            try
            {
                // Force send a broadcast to myself to redraw the widget
                Intent iUpdate = new Intent(context, WDWidget.class);
                iUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Asks the manager for every placed instance of this provider, so one redraw
                // request refreshes all of them.
                int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WDWidget.class));

                iUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(iUpdate);
            }
            catch (Exception ex) 
            {
                if (debugLog != null) {debugLog.logError(logTag, "onActualizoIconos", ex);}
            }
        }
        
        /**
         * Steps run in this order: layout, dimension padding, options, connection state, click
         * intents, button styling, then one updateAppWidget push. Options must load before
         * styleButton, which reads the padding and style fields. Each step has its own catch, so a
         * failure is logged and the later steps still run.
         */
        private void updateWidget(Context contexto, AppWidgetManager appWidgetManager, int appWidgetId)
        {
            DebugLogStore debugLog = null;
            try
            {
                debugLog = new DebugLogStore(contexto);
            }
            catch(Exception ex) { }
            
            RemoteViews views = null;
            try
            {
                // Construct the RemoteViews object
                views = new RemoteViews(contexto.getPackageName(), R.layout.pant_widget);
            } catch (Exception ex)
            {
                if(debugLog != null){debugLog.logError(logTag, "updateAppWidget mDimenciones", ex);}
            }
            
            // Stays 0 when the dimensions file is missing or malformed, and then every padding
            // computed in styleButton is 0.
            int mIconSize = 0;

            try //mDimenciones
            {
                String dimenciones = readDimensions(contexto);

                int mAlto = 0;
                int mAncho = 0;

                // Expected format is height:width:iconSize. For example, "300:200:120" gives mAlto
                // 300, mAncho 200 and mIconSize 120; fewer than three fields leaves all three at
                // 0.
                if (dimenciones.trim().equals("") == false)
                {
                    String[] dimencionesX = dimenciones.split(":");
                    if (dimencionesX.length >= 3)
                    {
                        mAlto = Integer.parseInt(dimencionesX[0]);
                        mAncho = Integer.parseInt(dimencionesX[1]);
                        mIconSize = Integer.parseInt(dimencionesX[2]);
                    }
                }

                // Centres the grid in a non-square widget by padding the longer side. With 300 and
                // 200 the padding is (300 - 200) / 2 = 50 at top and bottom; a difference of 1
                // gives 0, and no padding is set.
                if (mAlto != mAncho)
                {
                    if (mAlto > mAncho)
                    {
                        int mPadAl = (mAlto - mAncho) / 2;
                        if (mPadAl > 0)
                        {
                            views.setViewPadding(R.id.frameLayoutPantWidget, 0, mPadAl, 0, mPadAl);
                        }
                    } else
                    {
                        int mPadAl = (mAncho - mAlto) / 2;
                        if (mPadAl > 0)
                        {
                            views.setViewPadding(R.id.frameLayoutPantWidget, mPadAl, 0, mPadAl, 0);
                        }
                    }
                }
                
            }
            catch(Exception ex)
            {
                if(debugLog != null){debugLog.logError(logTag, "updateAppWidget mDimenciones", ex);}
            }

            // OPCIONES *************************************************************************************************************************************
            
            try//Opciones
            {
                // The options are stored as one serialized String. A missing file or another
                // stored type ends in the catch, and the style fields keep their defaults.
                FileInputStream fis = contexto.openFileInput("WDOpcStr.ppg");
                ObjectInputStream ois = new ObjectInputStream(fis);

                String opciones = (String) ois.readObject();

                ois.close();
                fis.close();
                
                if(opciones != null)
                {
                    OptionsStore oOpciones = new OptionsStore(contexto);
                    oOpciones.setOptions(opciones);
                    
                    // Each option is parsed on its own, so one missing or non-numeric value leaves
                    // only that field at its default.
                    try { this.buttonStyle = Integer.parseInt(oOpciones.getOption(200)); } catch(Exception ex) {}
                    try { this.outerPaddingPercent = Integer.parseInt(oOpciones.getOption(220)); } catch(Exception ex) {}
                    try { this.innerPaddingPercent = Integer.parseInt(oOpciones.getOption(221)); } catch(Exception ex) {}
                }
            }
            catch(Exception ex)
            {
                if(debugLog != null){debugLog.logError(logTag, "updateAppWidget opciones", ex);}
            }

            // *************************************************************************************************************************************
            
            try //Estado conexion
            {
                FileInputStream fis = contexto.openFileInput("WDEstCon.ppg");
                ObjectInputStream ois = new ObjectInputStream(fis);

                // The state is stored as a serialized Integer; zero or negative values are
                // ignored.
                int estado = (Integer) ois.readObject();

                ois.close();
                fis.close();

                if(estado > 0)
                {
                    connectionState = estado;
                }
            }
            catch(Exception ex)
            {
                if(debugLog != null){debugLog.logError(logTag, "updateAppWidget estado", ex);}
            }
            
            try
            {
                // Every button gets a broadcast whose action is its own view name, which onReceive
                // matches. These intents must be set on the same RemoteViews that is pushed at the
                // end.
                views.setOnClickPendingIntent(R.id.imageViewPantWidgetLinSupIzq, createActionIntent(contexto, "imageViewPantWidgetLinSupIzq"));
                views.setOnClickPendingIntent(R.id.imageViewPantWidgetLinSupDer, createActionIntent(contexto, "imageViewPantWidgetLinSupDer"));
                views.setOnClickPendingIntent(R.id.imageViewPantWidgetLinCentIzq, createActionIntent(contexto, "imageViewPantWidgetLinCentIzq"));
                views.setOnClickPendingIntent(R.id.imageViewPantWidgetLinCentCent, createActionIntent(contexto, "imageViewPantWidgetLinCentCent"));
                views.setOnClickPendingIntent(R.id.imageViewPantWidgetLinCentDer, createActionIntent(contexto, "imageViewPantWidgetLinCentDer"));
                views.setOnClickPendingIntent(R.id.imageViewPantWidgetLinInfIzq, createActionIntent(contexto, "imageViewPantWidgetLinInfIzq"));
                views.setOnClickPendingIntent(R.id.imageViewPantWidgetLinInfDer, createActionIntent(contexto, "imageViewPantWidgetLinInfDer"));

                // Stays false when there is no adapter or the query throws, so the widget then
                // shows the off icon and a grey centre button.
                boolean isBluetoothEnabled = false;
                try
                {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBluetoothAdapter != null){isBluetoothEnabled = mBluetoothAdapter.isEnabled();}
                }
                catch (Exception ex)
                {
                    debugLog.logError(logTag, "onRefreshView BT", ex);
                }

                if (isBluetoothEnabled == true)
                {
                    // Only the first button's icon depends on the adapter state; its colour type
                    // is 13 either way.
                    styleButton(contexto, views, R.id.imageViewPantWidgetLinSupIzq, R.id.frameLayoutPantWidgetLinSupIzq, 13, true, R.mipmap.icono_bluetooth, mIconSize);
                } 
                else
                {
                    styleButton(contexto, views, R.id.imageViewPantWidgetLinSupIzq, R.id.frameLayoutPantWidgetLinSupIzq, 13, true, R.mipmap.icono_bluetooth_apagado, mIconSize);
                }
                styleButton(contexto, views, R.id.imageViewPantWidgetLinSupDer, R.id.frameLayoutPantWidgetLinSupDer, 13, true, R.mipmap.icono_musica, mIconSize);
                styleButton(contexto, views, R.id.imageViewPantWidgetLinCentIzq, R.id.frameLayoutPantWidgetLinCentIzq, 11, true, R.mipmap.icono_notificaciones, mIconSize);

                // el color del boton central indica el estado de la conexion
                if (isBluetoothEnabled == true)
                {
                    // With Bluetooth on, states 50, 51 and 52 give the centre button types 16, 17
                    // and 10, red, green and yellow by the table in styleButton. Any other value
                    // skips styleButton for that button.
                    switch (connectionState)
                    {
                        case 50:
                            styleButton(contexto, views, R.id.imageViewPantWidgetLinCentCent, R.id.frameLayoutPantWidgetLinCentCent, 16, true, R.mipmap.icono_estado_conexion, mIconSize);
                            break;
                        case 51: 
                            styleButton(contexto, views, R.id.imageViewPantWidgetLinCentCent, R.id.frameLayoutPantWidgetLinCentCent, 17, true, R.mipmap.icono_estado_conexion, mIconSize);
                            break;
                        case 52: 
                            styleButton(contexto, views, R.id.imageViewPantWidgetLinCentCent, R.id.frameLayoutPantWidgetLinCentCent, 10, true, R.mipmap.icono_estado_conexion, mIconSize);
                            break;
                    }
                } 
                else
                {
                    // With Bluetooth off, the connection state is not consulted and the centre
                    // button is always grey (type 14).
                    styleButton(contexto, views, R.id.imageViewPantWidgetLinCentCent, R.id.frameLayoutPantWidgetLinCentCent, 14, true, R.mipmap.icono_estado_conexion, mIconSize);
                }

                styleButton(contexto, views, R.id.imageViewPantWidgetLinCentDer, R.id.frameLayoutPantWidgetLinCentDer, 11, true, R.drawable.icono_corazon_blanco, mIconSize);
                styleButton(contexto, views, R.id.imageViewPantWidgetLinInfIzq, R.id.frameLayoutPantWidgetLinInfIzq, 18, true, R.mipmap.icono_mas_opciones, mIconSize);
                styleButton(contexto, views, R.id.imageViewPantWidgetLinInfDer, R.id.frameLayoutPantWidgetLinInfDer, 18, true, R.mipmap.icono_linterna, mIconSize);
                
                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
            catch 
            (
                Exception ex
            )
            {
                if(debugLog != null){debugLog.logError(logTag, "updateAppWidget", ex);}
            }
        }
        
        /**
         * Every button uses request code 0, yet their PendingIntents stay distinct, because the
         * intents differ in action and intent matching compares actions. The fallback in the catch
         * builds an intent with no action, which onReceive matches to no button.
         */
        protected PendingIntent createActionIntent(Context contexto, String action) 
        {
            
            DebugLogStore debugLog = null;
            try
            {
                debugLog = new DebugLogStore(contexto);
            }
            catch(Exception ex)
            {
                // Shows the failure to the user, since no log helper exists to record it.
                Toast.makeText(contexto, "Error al crear debug." + ex, Toast.LENGTH_LONG).show();
            }
            
            PendingIntent pendingIntent = null;
            try {
                // Targets this.getClass() explicitly, so the click broadcast is delivered only to
                // this provider.
                final Intent intent = new Intent(contexto, this.getClass());
                intent.setAction(action);

                pendingIntent = PendingIntent.getBroadcast(
                        contexto, /*context*/
                        0, /*requestCode*/
                        intent, /*intent*/
                        0      /*flags*/);
            } catch (Exception ex) 
            {
                if(debugLog != null){debugLog.logError(logTag, "getPendingSelfIntent", ex);}
                final Intent intent = new Intent(contexto, this.getClass());
                pendingIntent = PendingIntent.getBroadcast(contexto, 0, intent, 0);
            }

            return pendingIntent;
        }

        /**
         * Applies the enabled state, icon, label, two layers of padding and a background to one
         * button. type selects the colour only in styles 201 and 203, and every padding size is
         * derived from iIconSize.
         */
        private void styleButton(Context contexto, RemoteViews views, int idImageView, int idFrameLayout, int type, boolean enabled, int imageResourceId, int iIconSize)
        {
            DebugLogStore debugLog = null;
            try
            {
                debugLog = new DebugLogStore(contexto);
            }
            catch(Exception ex) { }
            
            try 
            {
                // setEnabled and setImageResource are called by name through RemoteViews, since
                // the view lives in the launcher's process.
                views.setBoolean(idImageView, "setEnabled", enabled);
                views.setInt(idImageView, "setImageResource", imageResourceId);
                // Palabra del boton (AppHelper.wordOf), en el textView de su celda.
                int idTextView = contexto.getResources().getIdentifier(contexto.getResources().getResourceEntryName(idFrameLayout).replace("frameLayout", "textView"), "id", contexto.getPackageName());
                int wordId = AppHelper.wordOf(contexto, imageResourceId);
                if (idTextView != 0 && wordId != 0) views.setTextViewText(idTextView, contexto.getString(wordId));

                // tipo: color del fondo cuando el boton esta habilitado
                // 10 = amarillo, 11 = azul, 12 = blanco, 13 = celeste, 14 = gris,
                // 15 = negro, 16 = rojo, 17 = verde, 18 = violeta
                
                int iPadding = (100 - this.outerPaddingPercent) / 3;
                // Outer padding is a share of the icon size. With outerPaddingPercent 50 and
                // iIconSize 120, (100 - 50) / 3 = 16 and 120 * 16 / 100 = 19 pixels per side,
                // leaving 120 - 38 = 82 for the inner step. At 100 or above the frame gets no
                // padding.
                if (iPadding > 0) 
                {
                    iPadding = (iIconSize * iPadding) / 100;
                    views.setViewPadding(idFrameLayout, iPadding, iPadding, iPadding, iPadding);
                    iIconSize -= (iPadding * 2);
                }
                else
                {
                    views.setViewPadding(idFrameLayout, 0, 0, 0, 0);
                }
                
                iPadding = (100 - this.innerPaddingPercent) / 2;
                // Inner padding uses the size left after the outer step: with innerPaddingPercent
                // 20, (100 - 20) / 2 = 40 and 82 * 40 / 100 = 32 pixels on each side of the image.
                if (iPadding > 0) 
                {
                    iPadding = (iIconSize * iPadding) / 100;
                    views.setViewPadding(idImageView, iPadding, iPadding, iPadding, iPadding);
                } 
                else 
                {
                    views.setViewPadding(idImageView, 0, 0, 0, 0);
                }
                
                // Redondos 3D --------------------------------------------
                if (buttonStyle == 201)
                {
                    if (enabled == true)
                    {
                        switch (type)
                        {
                            case 10: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_3d_amarillo); break;
                            case 11: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_3d_azul); break;
                            case 12: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_3d_blanco); break;
                            case 13: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_3d_celeste); break;
                            case 14: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_3d_gris); break;
                            case 15: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_3d_negro); break;
                            case 16: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_3d_rojo); break;
                            case 17: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_3d_verde); break;
                            case 18: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_3d_violeta); break;
                        }

                    } 
                    else
                    {
                        views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_3d_gris);
                    }
                }
                // Style 202 ignores type: every enabled button is blue 3D and every disabled one
                // grey.
                if (buttonStyle == 202)
                {
                    if (enabled == true)
                    {
                        views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_3d_azul);
                    }
                    else
                    {
                        views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_3d_gris);
                    }
                }

                // Planos -------------------------------------------
                if (buttonStyle == 203)
                {
                    if (enabled == true)
                    {
                        switch (type)
                        {
                        case 10: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_plano_amarillo); break;
                        case 11: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_plano_azul); break;
                        case 12: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_plano_blanco); break;
                        case 13: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_plano_celeste); break;
                        case 14: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_plano_gris); break;
                        case 15: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_plano_negro); break;
                        case 16: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_plano_rojo); break;
                        case 17: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_plano_verde); break;
                        case 18: views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_plano_violeta); break;
                        }

                    } 
                    else
                    {
                        views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_plano_gris);
                    }                                    
                }

                // Style 204 ignores type: flat blue when enabled, flat grey otherwise.
                if (buttonStyle == 204)
                {
                    if (enabled == true)
                    {
                        views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_plano_azul);
                    }
                    else
                    {
                        views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_plano_gris);
                    }
                }

                // Solo Contornos ------------------------------------------------------------------------
                if (buttonStyle == 205)
                {
                    if (enabled == true)
                    {
                        views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_contorno_blanco);
                    }
                    else
                    {
                        views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_contorno_gris);
                    }
                }

                // Solo el iconos -------------------------------------------------------------------------
                if (buttonStyle == 206)
                {
                    views.setInt(idImageView, "setBackgroundResource", R.drawable.estilo_boton_redondo_solo_icono);
                }
            } 
            catch (Exception ex) 
            {
                if(debugLog != null){debugLog.logError(logTag, "onBuscoEstiloBoton", ex);}
            }
        }
        
        /**
         * Returns the String serialized in WDmDim.ppg, or an empty string on any failure, which
         * updateWidget treats as having no dimensions.
         */
        private String readDimensions(Context contexto)
        {
            String r = "";
            
            try
            {
                FileInputStream fis = contexto.openFileInput("WDmDim.ppg");
                ObjectInputStream ois = new ObjectInputStream(fis);

                r = (String) ois.readObject();

                ois.close();
                ois = null;
                
                fis.close();
                fis = null;
            } catch (Exception ex)
            {
                r = "";
            }
            
            return r;
        }
    }
    // CICLO DE VIDA (WIDEGET) (FIN)
