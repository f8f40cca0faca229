/*
 * Asks the user to confirm a reply to a stored notification. onCreate loads the notification whose
 * id arrives in the intent extras, shows its icons, the sender and the reply text, and binds WDS.
 * While the screen is started, a timer advances the progress bar by 1 every 30 ms. After about 3
 * seconds, at 100, it sends message code 500 with the reply target and text. Tapping the progress
 * bar or the icon area first cancels that timer and closes the screen. The service's 503 answer
 * picks an ok or error background and starts a second timer that closes the screen.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class WatchConfirmActivity extends LocaleBaseActivity {

    /**
     * Tag for all debugLog.logError calls in this activity.
     */
    private String screenTag="PantNotificacionRespuestaConfirma";
    private OptionsStore optionsStore;
    private DebugLogStore debugLog;
    /**
     * Reply text from the "parametro_2" extra. It is shown on screen and sent as "parametro_3"
     * when the countdown completes.
     */
    private String messageText;
    private ProgressBar progressBar;
    /**
     * Countdown timer that drives ProgressTask. It is cancelled on stop, on a cancel tap, or by
     * ProgressTask itself at 100.
     */
    private Timer autoCloseTimer;
    /**
     * Started by a 503 reply to close the screen, and cancelled in onDestroy.
     */
    private Timer replyCloseTimer;
    /**
     * Reply identifier of the stored notification, sent as "parametro_2" with the reply.
     */
    private String replyTarget;
    private Messenger serviceMessenger = null;
    /**
     * Set from the result of bindService and by the connection callbacks. Taps are ignored while
     * it is false, so the countdown can only be cancelled once the bind has been accepted.
     */
    private boolean connected;
    private Messenger replyMessenger = new Messenger(new ReplyHandler());

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try{
                serviceMessenger = new Messenger(service);
                connected = true;

                // Code 137 carries replyTo so the service can answer through ReplyHandler.
                // onDestroy sends code 138 before unbinding.
                Message msg = Message.obtain(null, 137, 1,1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }catch (Exception e){
                debugLog.logError(screenTag,"mConnection", e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
            connected = false;
        }
    };

    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try{
                switch (msg.what) {
                    // Code 503 reports the send result: a "parametro_1" equal to 504 selects the
                    // ok background and any other value the error background. The progress is
                    // reset to 0 so the result background replaces the filled bar.
                    case 503: {
                        ProgressBar progressBarState=findViewById(R.id.progressBarNotificacionRespuestaConfirmaCancelar);
                        progressBar.setProgress(0);
                        Bundle ret =  msg.getData();
                        int n=ret.getInt("parametro_1");
                        if(n==504)
                        {
                            progressBarState.setBackgroundResource(R.drawable.icono_envio_ok);
                        }
                        else progressBarState.setBackgroundResource(R.drawable.icono_envio_error);
                        replyCloseTimer=new Timer();
                        // The first run comes after 3 s, and the timer keeps repeating until
                        // onDestroy cancels it.
                        replyCloseTimer.scheduleAtFixedRate(new FinishTask(), 3000, 3000);
                    }
                    break;
                }
            }catch(Exception exc){
                debugLog.logError(screenTag,"HandlerReplyMsg", exc);
            }
        }
    }

    /**
     * Makes the frame square by adding equal margins on its longer side, then shares the square's
     * side among the title, the icon row, the text area and the bottom row. It reads measured view
     * sizes, so it only does work after layout: before that every size is 0, alto ends at 0 and
     * the method returns early. For a 320x360 frame, the margin is 20 at top and bottom and alto =
     * 320.
     */
    private void layoutScreen(){
        try
        {
            FrameLayout frameLayout=findViewById(R.id.frameLayoutPantNotificacionRespuestaConfirma);
            int aux=frameLayout.getHeight();
            int w = frameLayout.getWidth();
            int h_adj=frameLayout.getHeight();
            int alto=aux;
            FrameLayout.LayoutParams params_lay_frame=(FrameLayout.LayoutParams)frameLayout.getLayoutParams();
            if (aux != w)
            {
                if (aux > w)
                {
                    int margin=(aux-w)/2;
                    if (margin > 0)
                    {
                        params_lay_frame.setMargins(0, margin, 0, margin);
                        frameLayout.setLayoutParams(params_lay_frame);
                    }
                    alto = w;
                }
                else
                {
                    int margin=(w-aux)/2;
                    if (margin > 0)
                    {
                        params_lay_frame.setMargins(margin, 0, margin, 0);
                        frameLayout.setLayoutParams(params_lay_frame);
                    }
                    alto=aux;
                }
            }
            else alto = h_adj;
            if (alto<=0) return;
            TextView textView = findViewById(R.id.textViewPantNotificacionRespuestaConfirmaTitulo);
            // Gives the title height as a percentage of alto. A 200-pixel title in a 320 square
            // gives 62, so the title is forced to 320*40/100 = 128 and h_izq = 192 remains below
            // it; otherwise h_izq is whatever space the title leaves.
            int hi_titulo = textView.getHeight()*100/alto;
            int h_izq=alto;
            if (hi_titulo > 50)
            {
                //Si la altura del titulo ocupa mas del 50% se fija en un 40% de la del layout padre
                //Si no se deja que el layout ponga su tamaño natural
                h_izq=alto*40/100;
                ViewGroup.LayoutParams params_titulo=textView.getLayoutParams();
                params_titulo.height=h_izq;
                textView.setLayoutParams(params_titulo);
                h_izq=alto-h_izq;
            }
            else h_izq=alto-textView.getHeight();
            //El tamaño del icono depende del factor configurado sobre el tamaño disponible
            int val=getResources().getInteger(R.integer.peso_icono_notificacion);
            int t=h_izq*val/100;
            ImageView imageView =  findViewById(R.id.imageViewPantNotificacionRespuestaConfirmaIcono);
            ViewGroup.LayoutParams params_icon1=imageView.getLayoutParams();
            params_icon1.height=t;
            params_icon1.width=t;
            imageView.setLayoutParams(params_icon1);
            ImageView imageViewg = findViewById(R.id.imageViewPantNotificacionRespuestaConfirmaIconoPaquete);
            ViewGroup.LayoutParams params_icon2=imageViewg.getLayoutParams();
            //El tamaño del icono del paquete es el del icono principal dividido entre 2.5
            Double dob = t/2.5;
            if (dob>0)
            {
                params_icon2.height=dob.intValue();
                params_icon2.width=dob.intValue();
                imageViewg.setLayoutParams(params_icon2);
            }
            RelativeLayout relativeLayout=findViewById(R.id.relativeLayoutPantNotificacionRespuestaConfirmaIcono);
            ViewGroup.LayoutParams params_rel_lay=relativeLayout.getLayoutParams();
            params_rel_lay.height=t;
            relativeLayout.setLayoutParams(params_rel_lay);
            // The text area gets 51% and the bottom row 30% of h_izq, so with h_izq 192 they get
            // 97 and 57 pixels. The progress bar is then sized square to the bottom row's height.
            t=(h_izq*51/100);
            ScrollView scrollView=findViewById(R.id.scrollViewPantNotificacionRespuestaConfirmaTexto);
            ViewGroup.LayoutParams params_scroll=scrollView.getLayoutParams();
            params_scroll.height=t;
            scrollView.setLayoutParams(params_scroll);
            t=(h_izq*30/100);
            RelativeLayout relativeLayoutp=findViewById(R.id.relativeLayoutPantNotificacionRespuestaConfirma);
            ViewGroup.LayoutParams params_rel_layp=relativeLayoutp.getLayoutParams();
            params_rel_layp.height=t;
            relativeLayoutp.setLayoutParams(params_rel_layp);
            ProgressBar progressBarState=findViewById(R.id.progressBarNotificacionRespuestaConfirmaCancelar);
            ViewGroup.LayoutParams params_progress_layp=progressBarState.getLayoutParams();
            params_progress_layp.height=t;
            params_progress_layp.width=t;
            progressBarState.setLayoutParams(params_progress_layp);
        }catch(Exception exc){
            debugLog.logError(screenTag,"onDibujarPantalla", exc);
        }
    }


    /**
     * Failures to show a toast are ignored.
     */
    private void showToast(String txt){
        try{
            Toast toast = Toast.makeText(getApplicationContext(),txt,Toast.LENGTH_LONG);
            toast.show();
        }catch(Exception exc){

        }
    }

    /**
     * Loads the options string serialized into the app-private file WDOpcStr.ppg into a new
     * OptionsStore. optionsStore is assigned before the read, so a read failure is logged and the
     * freshly constructed store is kept.
     */
    private void recoverOptions(){
        try{
            optionsStore =new OptionsStore(getApplicationContext());
            String rutaEstado="WDOpcStr.ppg";
            String sout;
            try (FileInputStream fis = openFileInput(rutaEstado);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                sout=(String)ois.readObject();
            }
            if (sout!=null)
                optionsStore.setOptions(sout);
        }catch(Exception exc){
            debugLog.logError(screenTag,"onRecuperarOpciones",exc);
        }
    }

    /**
     * Options 30 and 31 are parsed as whole numbers and applied as scaled-pixel text sizes to the
     * title and the body. A non-numeric value throws and is logged, and every size from that point
     * on stays at its default.
     */
    private void resizeTexts(){
        try{
            if (optionsStore!=null){
                TextView textView=findViewById(R.id.textViewPantNotificacionRespuestaConfirmaTitulo);
                textView.setTextSize(Integer.parseInt(optionsStore.getOption(30)));
                textView=findViewById(R.id.textViewPantNotificacionRespuestaConfirmaTexto);
                textView.setTextSize(Integer.parseInt(optionsStore.getOption(31)));
            }
        }catch(Exception exc){
            debugLog.logError(screenTag,"onRedimensionoTextos",exc);
        }
    }

    /**
     * Only the progress bar and the icon area cancel. Cancelling the countdown timer before finish
     * keeps ProgressTask from sending the reply after the screen closes.
     */
    public void onClick(View view) {
        try {
            if (!connected) return;
            int id=view.getId();
            if (id==R.id.progressBarNotificacionRespuestaConfirmaCancelar ||
                    id==R.id.relativeLayoutPantNotificacionRespuestaConfirmaIcono )
            {
                if (autoCloseTimer!=null)
                {
                    autoCloseTimer.cancel();
                    autoCloseTimer=null;
                }
                finish();
            }
        } catch (Exception exc) {
            debugLog.logError(screenTag,"onClick", exc);
        }
    }


    @Override
    protected void onCreate(Bundle bundle) {
        // debugLog and the options are set up before super.onCreate, so setTheme can still change
        // the theme before the window content is created.
        try {
            debugLog =new DebugLogStore(getApplicationContext());
        }
        catch (Exception exc)
        {
            showToast("Error al crear debug." + exc.getMessage());
        }
        try
        {
            recoverOptions();
            // Any value other than "true" (ignoring case) selects the white-background style.
            if (!Boolean.parseBoolean(optionsStore.getOption(41))) setTheme(R.style.EstiloFondoBlanco);
        }
        catch (Exception exc)
        {
            debugLog.logError(screenTag,"onCreate Tema",exc);
        }
        super.onCreate(bundle);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.pant_notificacion_respuesta_confirma);
            final TextView textView = findViewById(R.id.textViewPantNotificacionRespuestaConfirmaTitulo);
            // layoutScreen needs measured sizes, which exist only after the first layout pass. The
            // listener runs it at that point and removes itself, so later layouts do not resize
            // the views again.
            final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        layoutScreen();
                        // ensure you're using the appropriate method depending on your target API level

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                    catch(Exception exc){
                        debugLog.logError(screenTag,"onGlobalLayout",exc);
                    }
                }
            };
            textView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
            // This direct call happens before layout, so every size is 0 and layoutScreen returns
            // without changing anything.
            layoutScreen();
            //Se toman los parametros
            Bundle extras = getIntent().getExtras();
            // If the intent has no extras, the exception is logged and the rest of this setup is
            // skipped, though the service is still bound below.
            int notificationId=extras.getInt("parametro_1");
            messageText=extras.getString("parametro_2");
            //Se obtiene el elemento de la base de datos
            NotificationDatabase database=new NotificationDatabase(getApplicationContext());
            StoredNotification notification =database.getNotification(notificationId);
            // The database is closed as soon as the one record has been read; everything after
            // this uses the StoredNotification fields.
            database.close();
            //Se obtienen los iconos
            Bitmap icon=notification.icon;
            Bitmap packageIcon=notification.packageIcon;
            String nombre=notification.sender;
            replyTarget=notification.replyId;
            //Obtenemos las referencias
            ImageView imageView =  findViewById(R.id.imageViewPantNotificacionRespuestaConfirmaIcono);
            ImageView imageViewg = findViewById(R.id.imageViewPantNotificacionRespuestaConfirmaIconoPaquete);
            TextView titleView=findViewById(R.id.textViewPantNotificacionRespuestaConfirmaTitulo);
            TextView messageView=findViewById(R.id.textViewPantNotificacionRespuestaConfirmaTexto);
            //Redimensionamos los textos
            resizeTexts();
            //Se inicializa el progress bar
            progressBar =  findViewById(R.id.progressBarNotificacionRespuestaConfirmaCancelar);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            try {
                // Devices whose model name contains this string get a dedicated progress drawable.
                // A failure here is logged and the default drawable stays.
                if (Build.MODEL.toUpperCase().contains("AMAZFIT")) {
                    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.estilo_circular_progress_bar_amazfit));
                }
            }catch (Exception exc){
                debugLog.logError(screenTag,"WakeLock",exc);
            }
            //Se colocan los textos y el icono
            imageView.setImageBitmap(icon);
            // The package icon is optional, and the view is left as laid out when there is none.
            if (packageIcon!=null) imageViewg.setImageBitmap(packageIcon);
            String tit=getString(R.string.txt_pant_notif_respuesta_confirma_enviar_respuesta)+"\n"+nombre;
            titleView.setText(tit);
            messageView.setText(messageText);
        } catch (Exception exc) {
            debugLog.logError(screenTag,"onCreate", exc);
        }
        try
        {
            // The service is bound once here and unbound in onDestroy, so the binding survives a
            // stop and start even though the countdown does not.
            Intent intent = new Intent(this, WDS.class);
            connected = bindService(intent,serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception exc)
        {
            debugLog.logError(screenTag,"onCreate-bindService", exc);
        }
    }


    @Override
    protected void onDestroy() {
        // Code 138 is sent before unbinding, while the messenger is still usable. Its failure is
        // ignored so that unbinding still runs.
        super.onDestroy();
        try {
            if (connected){
                try{
                    if (serviceMessenger!=null){
                        Message msg = Message.obtain(null,138, 0, 0);
                        serviceMessenger.send(msg);
                    }
                }catch(Exception exc){

                }
                this.unbindService(serviceConnection);
                connected=false;
            }
            if (replyCloseTimer!=null){
                replyCloseTimer.cancel();
                replyCloseTimer=null;
            }
        }
        catch (Exception exc){
            debugLog.logError(screenTag,"onDestroy", exc);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        try{
            if (autoCloseTimer!=null)
            {
                autoCloseTimer.cancel();
                autoCloseTimer=null;
            }
            autoCloseTimer=new Timer();
            autoCloseTimer.scheduleAtFixedRate(new ProgressTask(), 30, 30);
        }
        catch (Exception exc){
            debugLog.logError(screenTag,"onStart", exc);
        }
    }

    @Override
    protected void onStop()
    {
        // Stopping the countdown while the screen is stopped means the reply is only sent while
        // the screen is started.
        super.onStop();
        try{
            if (autoCloseTimer!=null)
            {
                autoCloseTimer.cancel();
                autoCloseTimer=null;
            }
        }
        catch (Exception exc){
            debugLog.logError(screenTag,"onStop", exc);
        }
    }

    /**
     * Runs on the Timer thread every 30 ms. Below 100 it only advances the bar; at 100 it cancels
     * its own timer and sends code 500 with "parametro_1" set to 503, the reply target and the
     * text. A failed send is ignored, so no 503 answer arrives and the close timer is never
     * started.
     */
    private class ProgressTask extends TimerTask {
        @Override
        public void run() {
            Message msg;
            try {
                if (progressBar.getProgress()<100){
                    progressBar.setProgress(progressBar.getProgress() + 1);
                    return;
                }
                else{
                    autoCloseTimer.cancel();
                    autoCloseTimer=null;
                }
                msg = Message.obtain(null, 500);
                Bundle datos = new Bundle();
                datos.putInt("parametro_1", 503);
                datos.putString("parametro_2", replyTarget);
                datos.putString("parametro_3",messageText);
                msg.setData(datos);
            }
            catch (Exception exc)
            {
                debugLog.logError(screenTag,"EnvioRespuestaTimer", exc);
                return;
            }
            try {
                serviceMessenger.send(msg);
            }
            catch (Exception ignored){

            }
        }
    }

    /**
     * Finishes the activity from the timer thread, ignoring any exception.
     */
    private class FinishTask extends TimerTask {
        @Override
        public void run() {
            try {
                finish();
            }
            catch (Exception exc)
            {
            }
        }
    }
}
