/*
 * Shows one stored notification as a scrollable list: a header row with its icon, sender, text,
 * optional timestamp and attached picture, then reply and handling actions picked from stored
 * option flags, then a back row and a blank spacer row. onCreateView loads options, reads the
 * notification whose id the host activity's intent carries, loads that notification's extras map
 * from a per-notification file, and then buildActionList fills four parallel arrays.
 * ActionsAdapter and the item click handler both read those arrays by list position. The fragment
 * binds to the WDS service in onStart and unbinds in onStop. Action clicks either start another
 * activity or send a Message to the service through the bound Messenger, and most of them then
 * finish the host activity; touches, scrolls and header taps call the host's onCancelarTimerSalir.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.emoji.widget.EmojiAppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NotificationBodyFragment extends Fragment
{
    private View rootView;

    private DebugLogStore logger;
    /**
     * Passed as the tag to every logError call in this class, including those made from the
     * adapter and listeners.
     */
    private String logTag = "PantNotificacionDesDderFragmCuerpo";

    /**
     * Filled by loadSettings. Most checks wrap getOption in Boolean.parseBoolean, so a missing
     * value or any text other than "true" (ignoring case) counts as off.
     */
    private OptionsStore settings;

    /**
     * The host activity, cast in onCreateView. Touch, scroll and header tap handlers call its
     * onCancelarTimerSalir.
     */
    private NotificationAlertActivity listener;

    /**
     * Set from bindService's return value in onStart and set true again on connect. It is cleared
     * on disconnect or after unbinding, and onStop only unbinds while it is true.
     */
    private boolean serviceBound;
    /**
     * Stays null until onServiceConnected runs. Each send to it in the click handler sits in its
     * own try block, so a failed or early send is dropped without a message.
     */
    private Messenger serviceMessenger = null;
    /**
     * Given to the service as replyTo in the registration message, so the service has a way to
     * answer; answers get only default Handler handling.
     */
    private Messenger replyMessenger = new Messenger(new MessageHandler());
    /**
     * Loaded once in onCreateView. Its id, key, replyId, packageName, bitmaps, sender and message
     * feed both the rows and the service messages.
     */
    private StoredNotification notificationData;
    /**
     * Keyed by small integers. This class reads key 9 (a Base64 picture), key 10 (Base64
     * extra-action data) and key 11 (a timestamp in milliseconds, stored as text). The map stays
     * empty if the extras file can't be read, and then those features simply don't show up.
     */
    private Map<Integer,String> extrasMap = new HashMap<>();

    /**
     * These four arrays are parallel and share one length, set in buildActionList, and list
     * position i uses entry i of each. rowActionCodes picks both the row layout in getView and the
     * action in onItemClick.
     */
    private int[] rowTypes;
    private String[] rowLabels;
    private int[] rowIconIds;
    private int[] rowActionCodes;

    /**
     * Edge length in pixels for option icons; the back and spacer rows scale from it. getView
     * reads this field each time it builds a row, so rows drawn after onCreateView use the
     * screen-based value instead of this default.
     */
    private int buttonSize = 80;

    /**
     * Bridges binding to messaging: a connect stores the service Messenger and registers this
     * fragment's reply Messenger, and a disconnect drops it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
                                                {
                                                    public void onServiceConnected(ComponentName className, IBinder service)
                                                    {
                                                        try
                                                        {
                                                            serviceMessenger = new Messenger(service);
                                                            serviceBound = true;

                                                            Message message;
                                                            // Sends what=173 with arg1=1 and arg2=1, plus
                                                            // replyTo. onStop sends what=174 before unbinding,
                                                            // so the two messages bracket each binding.
                                                            message = Message.obtain(null, 173, 1, 1);
                                                            message.replyTo = replyMessenger;
                                                            serviceMessenger.send(message);
                                                        }
                                                        catch(Exception error)
                                                        {
                                                            logger.logError(logTag, "mConnection", error);
                                                        }
                                                    }

                                                    public void onServiceDisconnected(ComponentName className)
                                                    {
                                                        // Android calls this when the bound service is lost
                                                        // unexpectedly, not on a normal unbind, so the flag
                                                        // is cleared here as well as in onStop.
                                                        serviceMessenger = null;
                                                        serviceBound = false;
                                                    }
                                                };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            // The logger is created first so later catch blocks can log. If its constructor
            // throws, the error only shows as a toast.
            logger = new DebugLogStore(getActivity());
        }
        catch(Exception e)
        {
            showToast("Error al crear debug."+e);
        }

        try
        {
            // The loading steps run in this order because buildActionList and the adapter read
            // settings, notificationData and extrasMap, and setupListView needs rootView already
            // inflated.
            synchronized (this)
            {
                loadSettings();

                listener = (NotificationAlertActivity)getActivity();

                // The notification id comes from the host's launch intent under "parametro_1". If
                // the intent has no extras, this line throws, and onCreateView logs the error and
                // returns null.
                Bundle notificationBundle = getActivity().getIntent().getExtras();

                rootView = inflater.inflate(R.layout.pant_generica_lista_main, container, false);

                NotificationDatabase notificationDatabase = new NotificationDatabase(getActivity());

                // getInt returns 0 when "parametro_1" is absent, so the lookup then uses id 0.
                notificationData = notificationDatabase.getNotification(notificationBundle.getInt("parametro_1"));

                // The database is opened only for this one read and closed right away; the delete
                // action opens its own instance.
                notificationDatabase.close();

                try
                {
                    // The file name is built from the id, so id 42 reads "WDListExtNot42.ppg". Any
                    // failure here, such as a missing file or an object of another type, is
                    // ignored and leaves extrasMap empty.
                    try (FileInputStream fis = getActivity().openFileInput("WDListExtNot"+String.valueOf(notificationData.id)+".ppg");
                         ObjectInputStream ois = new ObjectInputStream(fis))
                    {
                        extrasMap = (Map<Integer, String>)ois.readObject();
                    }
                }
                catch (Exception e)
                {

                }

                // Builds the row arrays and then attaches the adapter and listeners to the list
                // inside rootView.
                loadNotificationList();
            }

            try
            {
                // buttonSize becomes a quarter of the screen's shorter side. For example,
                // 1080x1920 in portrait gives 1080/4 = 270, and 1920x1080 in landscape also gives
                // 270.
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                int width = metrics.widthPixels;

                if (height > width)
                {
                    buttonSize = width / 4;
                }
                else
                {
                    buttonSize = height / 4;
                }
            }
            catch (Exception e)
            {
                logger.logError(logTag, "getView mDimencionesBoton", e);
            }

            return rootView;
        }
        catch (Exception e)
        {
            logger.logError(logTag, "onCreateView", e);
            // A null return leaves the fragment with no view; the error has already been logged,
            // if the logger exists.
            return null;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            // BIND_AUTO_CREATE starts the service if needed. The return value is stored so onStop
            // unbinds even if onServiceConnected has not run yet.
            serviceBound = getActivity().bindService(new Intent(getActivity(), WDS.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e)
        {
            logger.logError(logTag, "onStart", e);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        try
        {
            if(serviceBound)
            {
                try
                {
                    // The what=174 message is sent only when a connection was made. Send errors
                    // are swallowed so the unbind below still happens.
                    if(serviceMessenger!=null)
                    {
                        Message message = Message.obtain(null, 174, 0, 0);
                        serviceMessenger.send(message);
                    }
                }
                catch(Exception error)
                {

                }

                // The flag is cleared after unbinding so a later onStop does not unbind a second
                // time.
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch (Exception e)
        {
            logger.logError(logTag, "onStop", e);
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void setupListView()
    {
        try
        {
            // The adapter receives the arrays that buildActionList just built; the click handler
            // below reads the same arrays through the fields.
            ActionsAdapter adapter = new ActionsAdapter(getActivity(), rowTypes, rowIconIds, rowLabels, rowActionCodes);

            ListView lv = rootView.findViewById(R.id.listViewPantGenericaLista);
            lv.setAdapter(adapter);

            // Returns false so the touch still reaches the ListView for scrolling and item clicks;
            // the only side effect is cancelling the host's timer.
            lv.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    listener.onCancelarTimerSalir();

                    return false;
                }
            });

            lv.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    listener.onCancelarTimerSalir();
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
            });

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parentAdapter, View clickedView, int position, long id)
                {
                    try
                    {
                        // Cases that end with break fall through to finishing the host activity
                        // after the switch. Code 132, code 135 without extra data, and any other
                        // code (the header 130 and the spacer 150) return instead, so the screen
                        // stays open.
                        switch (rowActionCodes[position])
                        {
                            // Tapping the back row does nothing beyond finishing the host below.
                            case 149: // Volver
                                break;

                            case 131: // Responder por voz
                                // Option 43 picks WDPTWD or WDPNRT as the target. Both get the
                                // notification id in "parametro_1", and "parametro_2" is true
                                // here, while the keyboard case passes false.
                                if(Boolean.parseBoolean(settings.getOption(43)))
                                {
                                    Intent i = new Intent(getActivity(), WDPTWD.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Bundle b = new Bundle();
                                    b.putInt("parametro_1", notificationData.id);
                                    b.putBoolean("parametro_2", true);
                                    i.putExtras(b);
                                    startActivity(i);
                                }
                                else
                                {
                                    Intent i = new Intent(getActivity(), WDPNRT.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Bundle b = new Bundle();
                                    b.putInt("parametro_1", notificationData.id);
                                    b.putBoolean("parametro_2", true);
                                    i.putExtras(b);
                                    startActivity(i);
                                }
                                break;

                            case 132: // Respuestas rapidas: pagina siguiente
                                // Swipes the host's ViewPager to page 1 with animation and
                                // returns, so the host activity stays open.
                                ViewPager mViewPager = getActivity().findViewById(R.id.viewPagerPantallaGenerica);
                                mViewPager.setCurrentItem(1, true);
                                return;

                            case 133: // Responder con emoji
                                // WDPTE gets the notification id and "parametro_2" set to false.
                                Intent emojiIntent = new Intent(getActivity(), WDPTE.class);
                                emojiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Bundle emojiBundle = new Bundle();
                                emojiBundle.putInt("parametro_1", notificationData.id);
                                emojiBundle.putBoolean("parametro_2", false);
                                emojiIntent.putExtras(emojiBundle);
                                startActivity(emojiIntent);
                                break;

                            case 134: // Responder con teclado
                                // Same choice between the two activities as the voice case,
                                // differing only in "parametro_2" = false.
                                if (Boolean.parseBoolean(settings.getOption(43)))
                                {
                                    Intent replyIntentWD = new Intent(getActivity(), WDPTWD.class);
                                    replyIntentWD.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Bundle replyBundleWD = new Bundle();
                                    replyBundleWD.putInt("parametro_1", notificationData.id);
                                    replyBundleWD.putBoolean("parametro_2", false);
                                    replyIntentWD.putExtras(replyBundleWD);
                                    startActivity(replyIntentWD);
                                }
                                else
                                {
                                    Intent i = new Intent(getActivity(), WDPNRT.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Bundle b = new Bundle();
                                    b.putInt("parametro_1", notificationData.id);
                                    b.putBoolean("parametro_2", false);
                                    i.putExtras(b);
                                    startActivity(i);
                                }
                                break;

                            case 135: // Accion extra de Gmail o WhatsApp
                                // Sends what=500 with "parametro_1" = 518 and "parametro_2" = the
                                // still-encoded Base64 string from extras key 10. A failed send is
                                // ignored and the host still finishes.
                                if(extrasMap.get(10) !=null)
                                {
                                    Message message = Message.obtain(null, 500);
                                    Bundle messageBundle = new Bundle();
                                    messageBundle.putInt("parametro_1", 518);
                                    messageBundle.putString("parametro_2", extrasMap.get(10));
                                    message.setData(messageBundle);
                                    try
                                    {
                                        serviceMessenger.send(message);
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                                else
                                {
                                    // Without key 10, the user sees a toast and the host stays
                                    // open.
                                    showToast("Error");
                                    return;
                                }

                                break;

                            case 136: // Descartar
                            {
                                // Sends what=500 with "parametro_1" = 510 and the notification
                                // key. No local database change happens here.
                                Message message = Message.obtain(null, 500);
                                Bundle messageBundle = new Bundle();
                                messageBundle.putInt("parametro_1", 510);
                                messageBundle.putString("parametro_2", notificationData.key);
                                message.setData(messageBundle);
                                try
                                {
                                    serviceMessenger.send(message);
                                }
                                catch (Exception e)
                                {

                                }
                                break;
                            }

                            case 137: // Eliminar
                                // Deletes only the local row by id, with no message to the
                                // service, and then finishes.
                                NotificationDatabase notifDatabase = new NotificationDatabase(getActivity());
                                notifDatabase.deleteNotification(notificationData.id);
                                notifDatabase.close();
                                break;

                            case 138: // Descartar y eliminar
                            {
                                // Sends what=500 with "parametro_1" = 511, the key in
                                // "parametro_2" and the id in "parametro_3", so one message
                                // carries both identifiers.
                                Message message = Message.obtain(null, 500);
                                Bundle messageBundle = new Bundle();
                                messageBundle.putInt("parametro_1", 511);
                                messageBundle.putString("parametro_2", notificationData.key);
                                messageBundle.putInt("parametro_3", notificationData.id);
                                message.setData(messageBundle);
                                try
                                {
                                    serviceMessenger.send(message);
                                }
                                catch (Exception e)
                                {

                                }
                                break;
                            }

                            default:
                                return;
                        }

                        getActivity().finish();
                    }
                    catch (Exception e)
                    {
                        logger.logError(logTag, "onAsignarAcciones onItemClick", e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            logger.logError(logTag, "onAsignarAcciones", e);
        }
    }

    public void loadNotificationList()
    {
        try
        {
            // The arrays must exist before setupListView hands them to the adapter.
            buildActionList();

            setupListView();
        }
        catch (Exception e)
        {
            logger.logError(logTag, "onCargoLista", e);
        }
    }

    private void buildActionList()
    {
        try
        {
            // Voice replies are offered only when option 131 is on and at least one installed
            // activity handles ACTION_RECOGNIZE_SPEECH.
            boolean voiceEnabled = false;

            try
            {
                if(Boolean.parseBoolean(settings.getOption(131)))
                {
                    PackageManager pm = getActivity().getPackageManager();
                    List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
                    if (activities.size() > 0)
                    {
                        voiceEnabled = true;
                    }
                }
            }
            catch (Exception e)
            {
                logger.logError(logTag, "onCargoListaNotificacion Voice", e);
            }

            String subText = "";
            try
            {
                // replyId is Base64-decoded. If decoding throws, subText stays empty and all four
                // reply rows are left out.
                subText = new String(Base64.decode(notificationData.replyId, Base64.DEFAULT));
            }
            catch (Exception e)
            {

            }

            // The row count must be counted with exactly the same conditions as the filling pass
            // below; if the two passes disagree, an index runs past the end or a slot is left at
            // its default. Example: reply text present, voice available, options 132 to 134 on, no
            // extra action, option 136 on, 137 and 138 off gives 3+4+1 = 8 rows.
            int rowTotals = 3; // Cabecera, volver y relleno final
            if(!subText.trim().equals(""))
            {
                if(voiceEnabled)
                {
                    rowTotals++;
                }

                if(Boolean.parseBoolean(settings.getOption(132)))
                {
                    rowTotals++;
                }

                if(Boolean.parseBoolean(settings.getOption(133)))
                {
                    rowTotals++;
                }

                if (Boolean.parseBoolean(settings.getOption(134)))
                {
                    rowTotals++;
                }
            }

            boolean featureWithExtraActive = false;
            String actionTitle = "";
            try
            {
                // The extra action needs option 135 on and extras key 10 present. The decoded text
                // is split on the separator and must give at least two parts, with the second part
                // used as the title. Example: "a////WD_SEPARADOR_CADENAS////Archive" gives the
                // title "Archive". The separator has no regex metacharacters, so split matches it
                // literally.
                if (Boolean.parseBoolean(settings.getOption(135)) && extrasMap.get(10)!=null)
                {
                    String mAccionesDatosDecodificados = new String(Base64.decode(extrasMap.get(10), Base64.DEFAULT));

                    String accionesLista[] = mAccionesDatosDecodificados.split("////WD_SEPARADOR_CADENAS////");

                    if (accionesLista.length>=2)
                    {
                        actionTitle = accionesLista[1];
                        rowTotals++;
                        featureWithExtraActive = true;
                    }
                }
            }
            catch (Exception e)
            {
                logger.logError(logTag, "onCargoListaNotificacion mMapExtraDatos", e);
            }

            if(Boolean.parseBoolean(settings.getOption(136)))
            {
                rowTotals++;
            }

            if(Boolean.parseBoolean(settings.getOption(137)))
            {
                rowTotals++;
            }

            if(Boolean.parseBoolean(settings.getOption(138)))
            {
                rowTotals++;
            }

            // Java zero-fills the int arrays and nulls the labels, so any slot the filling pass
            // skips stays 0 or null.
            rowTypes = new int[rowTotals];
            rowLabels = new String[rowTotals];
            rowIconIds = new int[rowTotals];
            rowActionCodes = new int[rowTotals];

            int index = 0;
            // Index 0 is always the header (code 130); getView ignores its type, icon and label.
            rowTypes[index] = 0;
            rowIconIds[index] = 0;
            rowLabels[index] = "";
            rowActionCodes[index] = 130;
            index++;

            if(!subText.trim().equals(""))
            {
                if (voiceEnabled)
                {
                    // The rowTypes values are passed as they are to AppHelper.configureImageView
                    // along with the icon id.
                    rowTypes[index] = 16;
                    rowIconIds[index] = R.mipmap.icono_notif_opc_voice;
                    rowLabels[index] = getString(R.string.txt_pant_notif_acciones_responder_voice);
                    rowActionCodes[index] = 131;
                    index++;
                }

                if (Boolean.parseBoolean(settings.getOption(132)))
                {
                    rowTypes[index] = 18;
                    rowIconIds[index] = R.mipmap.icono_notif_opc_rep_rapidas;
                    rowLabels[index] = getString(R.string.txt_pant_notif_acciones_responder_rapidas);
                    rowActionCodes[index] = 132;
                    index++;
                }

                if (Boolean.parseBoolean(settings.getOption(133)))
                {
                    rowTypes[index] = 13;
                    rowIconIds[index] = R.mipmap.icono_notif_opc_emoji;
                    rowLabels[index] = getString(R.string.txt_pant_notif_acciones_responder_emoji);
                    rowActionCodes[index] = 133;
                    index++;
                }

                if (Boolean.parseBoolean(settings.getOption(134)))
                {
                    rowTypes[index] = 11;
                    rowIconIds[index] = R.mipmap.icono_notif_opc_teclado;
                    rowLabels[index] = getString(R.string.txt_pant_notif_acciones_responder_teclado);
                    rowActionCodes[index] = 134;
                    index++;
                }
            }

            if(featureWithExtraActive)
            {
                try
                {
                    // The first package name gets the title plus a suffix, and the second gets the
                    // bare title. For any other package, only the action code is set, so type and
                    // icon stay 0 and the label stays null.
                    if (notificationData.packageName.equals("com.google.android.gm"))
                    {
                        rowTypes[index] = 16;
                        rowIconIds[index] = R.mipmap.icono_accion_gm_borrar;
                        rowLabels[index] = actionTitle+" Gmail";
                    }

                    if (notificationData.packageName.equals("com.whatsapp"))
                    {
                        rowTypes[index] = 17;
                        rowIconIds[index] = R.mipmap.icono_accion_ws_marcar_leido;
                        rowLabels[index] = actionTitle;
                    }

                    rowActionCodes[index] = 135;

                    index++;
                }
                catch (Exception e)
                {
                    logger.logError(logTag, "onCargoListaNotificacion mMapExtraDatos", e);
                }
            }

            if(Boolean.parseBoolean(settings.getOption(136)))
            {
                rowTypes[index] = 17;
                rowIconIds[index] = R.mipmap.icono_notif_opc_descartar;
                rowLabels[index] = getString(R.string.txt_pant_notif_acciones_descartar);
                rowActionCodes[index] = 136;
                index++;
            }

            if(Boolean.parseBoolean(settings.getOption(137)))
            {
                rowTypes[index] = 16;
                rowIconIds[index] = R.mipmap.icono_notif_opc_borrar;
                rowLabels[index] = getString(R.string.txt_pant_notif_acciones_eliminar);
                rowActionCodes[index] = 137;
                index++;
            }

            if(Boolean.parseBoolean(settings.getOption(138)))
            {
                rowTypes[index] = 16;
                rowIconIds[index] = R.mipmap.icono_notif_opc_desc_borr;
                rowLabels[index] = getString(R.string.txt_pant_notif_acciones_descartar_eliminar);
                rowActionCodes[index] = 138;
                index++;
            }

            // The back row (149) and the spacer row (150) always fill the last two slots; they are
            // two of the three rows counted at the start.
            rowTypes[index] = 0;
            rowIconIds[index] = 0;
            rowLabels[index] = "";
            rowActionCodes[index] = 149;
            index++;

            rowTypes[index] = 0;
            rowIconIds[index] = 0;
            rowLabels[index] = "";
            rowActionCodes[index] = 150;
        }
        catch (Exception e)
        {
            logger.logError(logTag, "onCargoListaNotificacion", e);
        }
    }

    /**
     * The adapter is an inner class, so it reads notificationData, extrasMap, settings,
     * buttonSize, listener and the outer rowActionCodes directly. The constructor keeps its own
     * copies of the other three arrays. getView inflates a fresh row each call and never reuses
     * convertView.
     */
    private class ActionsAdapter extends ArrayAdapter<String>
    {
        private final Activity activity;
        private final int[] rowTypes;
        private final int[] rowIconIds;
        private final String[] rowLabels;

        ActionsAdapter(Activity context, int[] rowTypes, int[] rowIconIds, String[] rowLabels, int[] rowActionCodes)
        {
            // Passing rowLabels to the superclass makes the row count equal to the arrays' length.
            super(context, R.layout.pant_opciones_lista, rowLabels);
            this.activity  = context;
            this.rowTypes = rowTypes;
            this.rowIconIds = rowIconIds;
            this.rowLabels  = rowLabels;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView textViewPantOpcionesLista;
            try
            {
                LayoutInflater inflater = activity.getLayoutInflater();

                // The action code at this position chooses among the header, back, spacer and
                // generic option layouts.
                switch (rowActionCodes[position])
                {
                    case 130: // Cabecera con la notificacion
                        View rowView = inflater.inflate(R.layout.pant_notificacion_des_der_fragm_cuerpo, null, true);

                        ImageView imageViewPantNotificacionCompletaIcono = rowView.findViewById(R.id.imageViewPantNotificacionCompletaIcono);
                        ImageView imageViewPantNotificacionIconoCompletaPaquete = rowView.findViewById(R.id.imageViewPantNotificacionIconoCompletaPaquete);
                        TextView textViewPantNotificacionCompletaDe = rowView.findViewById(R.id.textViewPantNotificacionCompletaDe);
                        TextView textViewPantNotificacionCompletaFechaHora = rowView.findViewById(R.id.textViewPantNotificacionCompletaFechaHora);
                        EmojiAppCompatTextView textViewPantNotificacionCompletaTexto = rowView.findViewById(R.id.textViewPantNotificacionCompletaTexto);

                        // The header icon shows the notification bitmap, and tapping it finishes
                        // the host activity.
                        imageViewPantNotificacionCompletaIcono.setImageBitmap(notificationData.icon);

                        imageViewPantNotificacionCompletaIcono.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                try
                                {
                                    getActivity().finish();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });

                        if(notificationData.packageIcon !=null)
                        {
                            imageViewPantNotificacionIconoCompletaPaquete.setImageBitmap(notificationData.packageIcon);
                        }

                        // The icon becomes a square 25% of the screen height, the package badge is
                        // that size divided by 2.5, and the icon container takes the same height.
                        // Example: height 1920 gives an icon of 480 and a badge of 192. A badge
                        // size of zero or less keeps the layout's own size.
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int height = displayMetrics.heightPixels;

                        Double finalDimen = 0.25 *height;
                        ViewGroup.LayoutParams params = imageViewPantNotificacionCompletaIcono.getLayoutParams();
                        params.height = finalDimen.intValue();
                        params.width = finalDimen.intValue();
                        imageViewPantNotificacionCompletaIcono.setLayoutParams(params);

                        ViewGroup.LayoutParams paramsPaquete = imageViewPantNotificacionIconoCompletaPaquete.getLayoutParams();

                        Double finalDimenPaquete = finalDimen/2.5;
                        if(finalDimenPaquete>0)
                        {
                            paramsPaquete.height = finalDimenPaquete.intValue();
                            paramsPaquete.width = finalDimenPaquete.intValue();
                            imageViewPantNotificacionIconoCompletaPaquete.setLayoutParams(paramsPaquete);
                        }

                        RelativeLayout relativeLayoutPantNotificacionCompletaIcono = rowView.findViewById(R.id.relativeLayoutPantNotificacionCompletaIcono);
                        ViewGroup.LayoutParams params_relative_icono = relativeLayoutPantNotificacionCompletaIcono.getLayoutParams();
                        params_relative_icono.height = finalDimen.intValue();
                        relativeLayoutPantNotificacionCompletaIcono.setLayoutParams(params_relative_icono);

                        try
                        {
                            // The timestamp shows only when option 69 is "true" and extras key 11
                            // exists. The value is read as epoch milliseconds and shown as
                            // yyyy-MM-dd and HH:mm:ss on two lines in the default locale; parse
                            // errors are logged.
                            if(settings.getOption(69)!=null && Boolean.parseBoolean(settings.getOption(69)) && extrasMap.get(11)!=null)
                            {
                                textViewPantNotificacionCompletaFechaHora.setVisibility(View.VISIBLE);

                                SimpleDateFormat simpleDateFormatFecha = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                SimpleDateFormat simpleDateFormatHora = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

                                textViewPantNotificacionCompletaFechaHora.setText(simpleDateFormatFecha.format(new Date(Long.parseLong(extrasMap.get(11))))+"\n"+simpleDateFormatHora.format(new Date(Long.parseLong(extrasMap.get(11)))));
                            }
                        }
                        catch (Exception e)
                        {
                            logger.logError(logTag, "getView recuperarFechaHora", e);
                        }

                        textViewPantNotificacionCompletaDe.setText(notificationData.sender);
                        textViewPantNotificacionCompletaTexto.setText(notificationData.message);

                        // Option 30 sets the size of the sender and time text, and option 31 sets
                        // the body size. Integer.parseInt throws on a missing or non-numeric
                        // value, which sends control to the outer catch and returns the blank
                        // fallback row instead of the header.
                        if(settings!=null)
                        {
                            textViewPantNotificacionCompletaDe.setTextSize(Integer.parseInt(settings.getOption(30)));
                            textViewPantNotificacionCompletaFechaHora.setTextSize(Integer.parseInt(settings.getOption(30)));
                            textViewPantNotificacionCompletaTexto.setTextSize(Integer.parseInt(settings.getOption(31)));
                        }

                        // Taps on the icon area, sender and body only cancel the host's timer.
                        relativeLayoutPantNotificacionCompletaIcono.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                listener.onCancelarTimerSalir();
                            }
                        });

                        textViewPantNotificacionCompletaDe.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                listener.onCancelarTimerSalir();
                            }
                        });

                        textViewPantNotificacionCompletaTexto.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                listener.onCancelarTimerSalir();
                            }
                        });

                        try
                        {
                            // Extras key 9 is decoded from Base64 into a bitmap, and the picture
                            // area is shown only if decoding yields one. Tapping it starts WDPPI
                            // in a new task, passing the still-encoded string in "parametro_1".
                            // Any error just leaves the header without a picture.
                            if(extrasMap.get(9)!=null)
                            {
                                byte[] bytePicture = Base64.decode(extrasMap.get(9), Base64.DEFAULT);
                                Bitmap bitmapo = BitmapFactory.decodeByteArray(bytePicture, 0, bytePicture.length);

                                if(bitmapo!=null)
                                {
                                    RelativeLayout mImagenRelative = rowView.findViewById(R.id.relativeLayoutPantNotificacionCompletaImagenEnviada);
                                    mImagenRelative.setVisibility(View.VISIBLE);
                                    ImageView mImagen = rowView.findViewById(R.id.imageViewPantNotificacionCompletaImagenEnviada);
                                    mImagen.setImageBitmap(bitmapo);

                                    mImagenRelative.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            try
                                            {
                                                Intent i = new Intent(getActivity().getApplicationContext(), WDPPI.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                                Bundle b = new Bundle();
                                                b.putString("parametro_1", extrasMap.get(9));
                                                i.putExtras(b);
                                                startActivity(i);
                                            }
                                            catch (Exception e)
                                            {
                                                logger.logError(logTag, "onClick pic", e);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        catch (Exception e)
                        {

                        }

                        return rowView;

                    case 149: // Volver
                        View rowViewBack = inflater.inflate(R.layout.pant_volver_generico_lista, null, true);

                        ImageView imageViewPantVolverGenericoLista = rowViewBack.findViewById(R.id.imageViewPantVolverGenericoLista);

                        ViewGroup.LayoutParams params_volver = imageViewPantVolverGenericoLista.getLayoutParams();

                        // The back icon is 1.2 times buttonSize, so 270 gives 324. When option 41
                        // is not "true", the icon switches to the icono_volver_negro resource.
                        params_volver.height = (int) (buttonSize *1.2);
                        params_volver.width = (int) (buttonSize *1.2);
                        imageViewPantVolverGenericoLista.setLayoutParams(params_volver);

                        try
                        {
                            if(!Boolean.parseBoolean(settings.getOption(41)))
                            {
                                imageViewPantVolverGenericoLista.setImageResource(R.mipmap.icono_volver_negro);
                            }
                        }
                        catch (Exception e)
                        {

                        }

                        return rowViewBack;

                    case 150: // Espacio en blanco inferior
                        // The spacer reuses the back-row layout. Its image and text are INVISIBLE,
                        // which keeps their space, and the image is sized to 0.7 times buttonSize
                        // (270 gives 189), so the row pads the end of the list.
                        View rowViewEmpty = inflater.inflate(R.layout.pant_volver_generico_lista, null, true);

                        ImageView imageView = rowViewEmpty.findViewById(R.id.imageViewPantVolverGenericoLista);
                        imageView.setVisibility(View.INVISIBLE);
                        rowViewEmpty.findViewById(R.id.textViewPantVolverGenericoLista).setVisibility(View.INVISIBLE);

                        ViewGroup.LayoutParams params_vacio = imageView.getLayoutParams();
                        params_vacio.height = (int) (buttonSize *0.7);
                        params_vacio.width = (int) (buttonSize *0.7);
                        imageView.setLayoutParams(params_vacio);

                        return rowViewEmpty;

                    default: // Las demas opciones
                        // Generic option rows get a buttonSize-square icon set up by AppHelper
                        // from the row's type and icon id. Their text size comes from option 32
                        // when present, and a bad value leaves the layout default.
                        View rowViewOption = inflater.inflate(R.layout.pant_opciones_lista, null, true);

                        textViewPantOpcionesLista = rowViewOption.findViewById(R.id.textViewPantOpcionesLista);
                        ImageView imageViewPantOpcionesLista = rowViewOption.findViewById(R.id.imageViewPantOpcionesLista);

                        ViewGroup.LayoutParams params_generico = imageViewPantOpcionesLista.getLayoutParams();
                        params_generico.height = buttonSize;
                        params_generico.width = buttonSize;
                        imageViewPantOpcionesLista.setLayoutParams(params_generico);

                        AppHelper appHelper = new AppHelper(getActivity());

                        appHelper.configureImageView(imageViewPantOpcionesLista, true, rowTypes[position], true, rowIconIds[position], buttonSize);

                        textViewPantOpcionesLista.setText(rowLabels[position]);

                        try
                        {
                            if(settings.getOption(32)!=null)
                            {
                                textViewPantOpcionesLista.setTextSize(Integer.parseInt(settings.getOption(32)));
                            }
                        }
                        catch (Exception e)
                        {

                        }

                        return rowViewOption;
                }
            }
            catch (Exception e)
            {
                logger.logError(logTag, "getView", e);
            }

            // Reached only when a case above threw; returns an empty generic row so the list still
            // gets a view for this position.
            LayoutInflater inflater = activity.getLayoutInflater();
            View rowViewOption = inflater.inflate(R.layout.pant_opciones_lista, null,true);

            return rowViewOption;
        }
    }

    private void showToast(String message)
    {
        try
        {
            // Any exception, for example when the fragment has no activity, is swallowed so a
            // toast can never break the caller.
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {

        }
    }

    private void loadSettings()
    {
        try
        {
            // The OptionsStore is created before the file is read. If reading "WDOpcStr.ppg"
            // fails, settings keeps whatever the store starts with; if the constructor itself
            // throws, settings stays null.
            settings = new OptionsStore(getActivity());

            String optionsText;
            try (FileInputStream fis = getActivity().openFileInput("WDOpcStr.ppg");
                 ObjectInputStream ois = new ObjectInputStream(fis))
            {
                optionsText = (String) ois.readObject();
            }

            if(optionsText!=null)
            {
                settings.setOptions(optionsText);
            }
        }
        catch(Exception ex)
        {

        }
    }

    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
        }
    }
}
