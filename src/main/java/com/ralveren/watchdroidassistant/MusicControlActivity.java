/*
 * Shows a square grid of music buttons and passes taps to the bound WDS service as message code
 * 600 with a "parametro_1" command string. Reply messages from the service keep the play/pause
 * icon, the volume buttons and a now-playing toast in step. onCreate reads the stored options to
 * learn whether media control is permitted and draws the grid. onStart binds the service and
 * onServiceConnected sends code 117 with a reply messenger; onStop sends code 118 and unbinds. The
 * playing flag, the volume flags and iconSize are shared by layoutScreen and ControlReplyHandler,
 * so a redraw from either side uses the same state.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class MusicControlActivity extends LocaleBaseActivity {

    /**
     * Tag passed to every debugLog.logError call in this activity.
     */
    private String screenTag="PantControlRepMusica";
    private Messenger serviceMessenger = null;
    /**
     * Set from the result of bindService in onStart and again by the connection callbacks. onClick
     * does nothing while it is false, and onStop only sends code 118 and unbinds while it is true.
     */
    private boolean connected;
    /**
     * Handed to the service as replyTo, so the service's answers reach ControlReplyHandler.
     */
    private Messenger replyMessenger = new Messenger(new ControlReplyHandler());
    private DebugLogStore debugLog;
    /**
     * These two flags record whether the volume-down and volume-up buttons are currently drawn
     * enabled. A 616 reply reconfigures a button back to enabled only when its flag says it was
     * disabled.
     */
    private boolean volumeDownEnabled=true;
    private boolean volumeUpEnabled=true;
    /**
     * Last text shown in the now-playing toast. A 616 reply shows a toast only when the text it
     * builds differs from this, so repeated status updates for the same track stay silent.
     */
    private String lastText="";
    /**
     * Picks the centre icon: pause while true, play while false. Every 616 reply updates it.
     */
    private Boolean playing=false;
    /**
     * One third of the shorter side of the square, computed in layoutScreen and reused when the
     * handler reconfigures buttons.
     */
    private int iconSize=0;
    /**
     * Read from option 92. The previous, play/pause and next buttons are configured with this
     * value; the volume and bottom-row buttons always get true.
     */
    private Boolean hasControlPermission=false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try{
                serviceMessenger = new Messenger(service);
                connected = true;
                Message msg = Message.obtain(null, 117, 1,1);
                msg.replyTo = replyMessenger; // Para recibir la respuesta al registro
                serviceMessenger.send(msg);
            }catch (Exception e){
                debugLog.logError(screenTag,"mConnection", e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the messenger makes onStop skip the code 118 message once the service has
            // gone away.
            serviceMessenger = null;
            connected = false;
        }
    };

    /**
     * Centres a square frame on a non-square screen by giving the longer side equal margins, then
     * sizes all seven icons to a third of the square's side. For a 320x360 portrait display, h >
     * w, so margin = (360-320)/2 = 20 above and below, alto = 320 and iconSize = 106. On a square
     * display no margins are set and alto is the width.
     */
    private void layoutScreen(){
        try
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int h = metrics.heightPixels;
            int w=metrics.widthPixels;
            int alto=h;
            FrameLayout frameLayout=findViewById(R.id.frameLayoutPantGenerica);
            FrameLayout.LayoutParams params_lay_frame=(FrameLayout.LayoutParams)frameLayout.getLayoutParams();
            if (h != w)
            {
                if (h > w)
                {
                    int margin=(h-w)/2;
                    if (margin > 0)
                    {
                        params_lay_frame.setMargins(0, margin, 0, margin);
                        frameLayout.setLayoutParams(params_lay_frame);
                    }

                    alto = w;
                }
                else
                {
                    int margin=(w-h)/2;
                    if (margin > 0)
                    {
                        params_lay_frame.setMargins(margin, 0, margin, 0);
                        frameLayout.setLayoutParams(params_lay_frame);
                    }
                    alto=h;
                }
            }
            else alto = w;
            // Uses integer division for a grid three icons across, so a remainder of one or two
            // pixels is left unused.
            iconSize=alto/3;
            AppHelper appHelper=new AppHelper(getApplicationContext());
            ImageView imageView;
            imageView =  findViewById(R.id.imageViewPantGenericaLinSupIzq);
            appHelper.configureImageView(imageView, false, 13, true,R.mipmap.icono_musica_vol_menos, iconSize);
            imageView=  findViewById(R.id.imageViewPantGenericaLinSupDer);
            appHelper.configureImageView(imageView, false, 13, true,R.mipmap.icono_musica_vol_mas, iconSize);
            imageView=  findViewById(R.id.imageViewPantGenericaLinCentIzq);
            // These three buttons reflect hasControlPermission, so recoverOptions has to run
            // before this method.
            appHelper.configureImageView(imageView, false, 11, hasControlPermission,R.mipmap.icono_musica_anterior, iconSize);
            imageView=  findViewById(R.id.imageViewPantGenericaLinCentCent);
            int icon;
            // Makes the same icon choice as the 616 handler, so a redraw after an options change
            // keeps the current play state.
            if(playing) icon=R.mipmap.icono_musica_pausa;
            else icon=R.mipmap.icono_musica_play;
            appHelper.configureImageView(imageView, false, 11, hasControlPermission,icon, iconSize);
            imageView=  findViewById(R.id.imageViewPantGenericaLinCentDer);
            appHelper.configureImageView(imageView, false, 11, hasControlPermission,R.mipmap.icono_musica_proximo, iconSize);
            imageView=  findViewById(R.id.imageViewPantGenericaLinInfIzq);
            appHelper.configureImageView(imageView, false, 18, true,R.mipmap.icono_musica, iconSize);
            imageView=  findViewById(R.id.imageViewPantGenericaLinInfDer);
            appHelper.configureImageView(imageView, false, 18, true,R.mipmap.icono_salir, iconSize);
            // The warning appears on every redraw without permission, including redraws triggered
            // by a 301 reply.
            if (!hasControlPermission) showToast(getString(R.string.txt_pant_rep_musica_sin_permiso_control_musica));
        }catch(Exception exc){
            debugLog.logError(screenTag,"onDibujarPantalla", exc);
        }
    }

    /**
     * Any failure to show the toast is swallowed, so it never interrupts a redraw or a status
     * update.
     */
    private void showToast(String text){
        try{
            Toast toast = Toast.makeText(getApplicationContext(), text,Toast.LENGTH_LONG);
            toast.show();
        }catch(Exception exc){

        }
    }

    /**
     * Loads the options string serialized into the app-private file WDOpcStr.ppg and reads option
     * 92 as the media-control permission. Boolean.parseBoolean yields true only for "true"
     * (ignoring case), so any other value, including null, turns the permission off. If the file
     * is missing or unreadable, the outer catch logs it and hasControlPermission keeps its
     * previous value.
     */
    private void recoverOptions(){
        try{
            OptionsStore options=new OptionsStore(getApplicationContext());
            String rutaEstado="WDOpcStr.ppg";
            String savedOptions;
            // try-with-resources closes both streams even when readObject or the String cast
            // throws.
            try (FileInputStream fis = openFileInput(rutaEstado);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                savedOptions=(String)ois.readObject();
            }
            if (savedOptions!=null)
                options.setOptions(savedOptions);

            try
            {
                hasControlPermission=Boolean.parseBoolean(options.getOption(92));
            }
            catch (Exception exc)
            {
                debugLog.logError(screenTag,"onDibujarPantalla RecuperoPermisos", exc);
            }
        }catch(Exception exc){
            debugLog.logError(screenTag,"onRecuperarOpciones",exc);
        }
    }

    /**
     * Maps each tapped view to a command string sent under message code 600. The exit icon
     * finishes the activity without sending anything. Nothing is sent while not connected, and a
     * send failure is only logged.
     */
    public void onClick(View view) {
        try {
            if (!connected) return;
            String stringOrdenMensaje="";
            Message msg = Message.obtain(null, 600);
            Bundle datos=new Bundle();
            switch(view.getId())
            {
                case R.id.imageViewPantGenericaLinSupIzq:
                    // Command strings go to the service unchanged in "parametro_1". The top row
                    // uses the 610 prefix, the centre row the 602 prefix, and the music icon sends
                    // 601 alone.
                    stringOrdenMensaje="610:613";
                    datos.putString("parametro_1",stringOrdenMensaje);
                    break;
                case R.id.imageViewPantGenericaLinSupDer:
                    stringOrdenMensaje="610:614";
                    datos.putString("parametro_1",stringOrdenMensaje);
                    break;
                case R.id.imageViewPantGenericaLinCentIzq:
                    stringOrdenMensaje="602:621";
                    datos.putString("parametro_1",stringOrdenMensaje);
                    break;
                case R.id.imageViewPantGenericaLinCentCent:
                    stringOrdenMensaje="602:622";
                    datos.putString("parametro_1",stringOrdenMensaje);
                    break;
                case R.id.imageViewPantGenericaLinCentDer:
                    stringOrdenMensaje="602:623";
                    datos.putString("parametro_1",stringOrdenMensaje);
                    break;
                case R.id.imageViewPantGenericaLinInfIzq:
                    stringOrdenMensaje="601";
                    datos.putString("parametro_1",stringOrdenMensaje);
                    break;
                case R.id.imageViewPantGenericaLinInfDer:
                    finish();
                    return;
            }
            msg.setData(datos);
            serviceMessenger.send(msg);
        } catch (Exception exc) {
            debugLog.logError(screenTag,"onClick", exc);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            debugLog =new DebugLogStore(getApplicationContext());
        }
        catch (Exception exc)
        {
            showToast("Error al crear debug." + exc.getMessage());
        }

        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.pant_generica);
            // Options must be loaded before layoutScreen because the transport buttons and the
            // permission toast depend on hasControlPermission.
            synchronized (this) {
                recoverOptions();
                layoutScreen();
            }
        } catch (Exception exc) {
            debugLog.logError(screenTag,"onCreate", exc);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Intent intent = new Intent(this, WDS.class);
            // connected only reflects whether the bind was accepted; serviceMessenger is set
            // later, in onServiceConnected.
            connected = bindService(intent,serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception exc) {
            debugLog.logError(screenTag,"onStart", exc);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        try {
            if (connected){
                try{
                    if (serviceMessenger!=null){
                        // Code 118 is sent before unbinding, while the binding still exists. A
                        // send failure is ignored so that unbinding still happens.
                        Message msg = Message.obtain(null,118, 0, 0);
                        serviceMessenger.send(msg);
                    }
                }catch(Exception exc){

                }
                this.unbindService(serviceConnection);
                connected=false;
            }
        }
        catch (Exception exc){
            debugLog.logError(screenTag,"onStop", exc);
        }
    }

    //**************************************************************************************************************************
    // Manejadores de mensajes
    //**************************************************************************************************************************

    @SuppressLint("HandlerLeak")
    private class ControlReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data;
            String valores;
            try{
                switch (msg.what)
                {
                    // Code 4 shows a prompt to connect the smartwatch and closes the screen.
                    case 4:
                    {
                        showToast(getString(R.string.txt_conecte_smartwatch));
                        finish();
                    }
                    break;

                    // Code 301 reloads the stored options and redraws the grid, so a permission
                    // change takes effect without reopening the screen.
                    case 301:
                    {
                        synchronized(this){
                            recoverOptions();
                            layoutScreen();
                        }
                    }
                    break;
                    // Code 616 carries a colon-separated status in "parametro_1": field 2 is the
                    // current volume, field 3 the maximum, field 4 the playing flag, and fields 5
                    // to 7 are up to three text lines for the toast. A short array or a
                    // non-numeric volume throws before anything is updated, and the exception is
                    // logged.
                    case 616:
                    {
                        data =  msg.getData();
                        valores=data.getString("parametro_1");
                        if (valores==null) break;
                        String[] splitData=valores.split(":");
                        int volActual=Integer.parseInt(splitData[2]);
                        int volMax=Integer.parseInt(splitData[3]);
                        playing=Boolean.parseBoolean(splitData[4]);
                        //Se actualiza el texto del toast si procede
                        if (splitData.length>=7) //Puede ser null
                        {
                            String l1,l2,l3;
                            String txt;
                            l1=splitData[5];
                            l2=splitData[6];
                            l3=splitData.length>7 ? splitData[7] : "null"; //Sin título split no deja el octavo campo
                            // The non-null lines are joined with the platform line separator. For
                            // "a:b:5:15:true:Artist:Album:Title" the toast shows Artist, Album and
                            // Title on three lines. For "a:b:5:15:true:null:null:Title", l1
                            // becomes null, l2 copies it and the toast shows only Title.
                            if (l1.equals("null") || l1.equals(""))l1=null;
                            if (l2.equals("null"))
                            {
                                l2=l1;
                            }
                            else
                            {
                                if (l1!=null) l2=l1+System.getProperty("line.separator")+l2;
                            }
                            if (l3.equals("null"))
                                txt=l2;
                            else{
                                txt=l3;
                                if (l2!=null) txt=l2+System.getProperty("line.separator")+l3;
                            }
                            // The toast shows only while playing, so pausing does not repeat the
                            // title. lastText stays unchanged when nothing is shown.
                            if (txt!=null && !txt.equals(lastText) && playing)
                            {
                                showToast(txt);
                                lastText=txt;
                            }
                        }
                        int icon;
                        if(playing) icon=R.mipmap.icono_musica_pausa;
                        else icon=R.mipmap.icono_musica_play;
                        ImageView imageView;
                        AppHelper appHelper=new AppHelper(getApplicationContext());
                        imageView=  findViewById(R.id.imageViewPantGenericaLinCentCent);
                        appHelper.configureImageView(imageView, false, 11, hasControlPermission,icon, iconSize);
                        //Se actualizan los botones de volumen si procede
                        if (volActual==0)
                        {
                            volumeDownEnabled=false;
                            imageView=  findViewById(R.id.imageViewPantGenericaLinSupIzq);
                            appHelper.configureImageView(imageView, false, 13, false,R.mipmap.icono_musica_vol_menos, iconSize);
                        }
                        else {
                            if (!volumeDownEnabled) {
                                volumeDownEnabled=true;
                                imageView = findViewById(R.id.imageViewPantGenericaLinSupIzq);
                                appHelper.configureImageView(imageView, false, 13, true, R.mipmap.icono_musica_vol_menos, iconSize);
                            }
                        }
                        // Volume up follows the same rule at the maximum: with volMax 15, a reply
                        // reporting 15 disables it and a later reply reporting 14 enables it
                        // again.
                        if (volActual==volMax)
                        {
                            volumeUpEnabled=false;
                            imageView=  findViewById(R.id.imageViewPantGenericaLinSupDer);
                            appHelper.configureImageView(imageView, false, 13, false,R.mipmap.icono_musica_vol_mas, iconSize);
                        }
                        else{
                            if (!volumeUpEnabled) {
                                volumeUpEnabled=true;
                                imageView = findViewById(R.id.imageViewPantGenericaLinSupDer);
                                appHelper.configureImageView(imageView, false, 13, true, R.mipmap.icono_musica_vol_mas, iconSize);
                            }
                        }
                    }
                    break;
                }
            }catch(Exception exc){
                debugLog.logError(screenTag,"HandlerReplyMsg", exc);
            }
        }
    }
}
