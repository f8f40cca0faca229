/*
 * Shows the actions available for one stored notification as a list of large icon buttons and
 * carries out the one the user taps. onCreateView reads the notification id from the host
 * activity's intent, loads the options, the notification record and its saved extra data, then
 * calls buildActionList to fill four parallel arrays and setupActionList to attach them to the
 * ListView. OptionsAdapter draws each row from those arrays. Taps either start another screen,
 * delete the record, or send a Message to the WDS service through the Messenger that mConnection
 * gets while the fragment is between onStart and onStop.
 */
package com.ralveren.watchdroidassistant;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationActionsFragment extends Fragment
{
    /**
     * Record loaded from NotificationDatabase using the id passed as "parametro_1";
     * buildActionList and the click handlers read its key, id, replyId and packageName.
     */
    private StoredNotification notification;
    private DebugLogStore logger;
    private OptionsStore options;
    private String logTag = "PantNotificacionDesDderFragmAcciones";
    private View rootView;
    private Messenger messenger = null;
    private boolean serviceBound;
    /**
     * Replaced by the map deserialized from this notification's per-id file when that file reads;
     * otherwise it stays empty. Only key 10 is read.
     */
    private Map<Integer, String> extraData = new HashMap<>();
    /**
     * Side in pixels of the option icons, replaced in onCreateView by a quarter of the shorter
     * screen side; the adapter reads it on each getView call rather than keeping a copy.
     */
    private int buttonSize = 80;
    /**
     * types, iconIds, actionCodes and labels are parallel arrays of one length, where index equals
     * the ListView row position; buildActionList always replaces all four together.
     */
    private int[] types;
    private int[] iconIds;
    private int[] actionCodes;
    private String[] labels;

    // Asigna listener
    private void setupActionList()
    {
        try
        {
            // The adapter takes the labels array as its item list, so the row count equals the
            // array length set in buildActionList.
            OptionsAdapter adapter = new OptionsAdapter(getActivity(), types, iconIds, labels, actionCodes);

            ListView list = (ListView)rootView.findViewById(R.id.listViewPantGenericaLista);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    try
                    {
                        // The row position maps to an action code; codes that open another screen
                        // or act on the notification also finish the host activity so the user is
                        // not returned to this menu.
                        switch (actionCodes[position])
                        {
                            case 149:
                                getActivity().finish(); // Volver
                                break;
                            case 136:
                            {
                                // Asks the service to act on the notification identified by its
                                // key; the Message carries the sub-command in "parametro_1" and
                                // the key in "parametro_2".
                                Message m = Message.obtain(null, 500);
                                Bundle b = new Bundle();
                                b.putInt("parametro_1", 510);
                                b.putString("parametro_2", notification.key);
                                m.setData(b);

                                try
                                {
                                    // If the service has not connected yet, messenger is null; the
                                    // failure is swallowed and the activity still finishes.
                                    messenger.send(m);
                                }
                                catch (Exception e1) {}

                                getActivity().finish(); // Cerrar
                                break;
                            }
                            case 137:
                            {
                                // Only removes the local record by id and closes the database
                                // before leaving; the service is not messaged in this case.
                                NotificationDatabase database = new NotificationDatabase(getActivity());
                                database.deleteNotification(notification.id);
                                database.close();
                                getActivity().finish(); // Cerrar
                                break;
                            }
                            case 138:
                            {
                                // Same request form as the other service calls, with the record id
                                // added in "parametro_3" so both the key and the local id reach
                                // the service.
                                Message m = Message.obtain(null, 500);
                                Bundle b = new Bundle();
                                b.putInt("parametro_1", 511);
                                b.putString("parametro_2", notification.key);
                                b.putInt("parametro_3", notification.id);
                                m.setData(b);

                                try
                                {
                                    messenger.send(m);
                                }
                                catch (Exception e1) {}

                                getActivity().finish(); // Cerrar
                                break;
                            }
                            case 135:
                            {
                                // The extra-data string is sent still Base64-encoded, exactly as
                                // stored; without it nothing is sent and an error toast is shown
                                // instead of closing.
                                if (extraData.get(10) != null)
                                {
                                    Message m = Message.obtain(null, 500);
                                    Bundle b = new Bundle();
                                    b.putInt("parametro_1", 518);
                                    b.putString("parametro_2", extraData.get(10));
                                    m.setData(b);

                                    try
                                    {
                                        messenger.send(m);
                                    }
                                    catch (Exception e1) {}

                                    getActivity().finish(); // Cerrar
                                }
                                else
                                {
                                    showToast("Error");
                                }
                                break;
                            }
                            case 131:
                            {
                                Intent i;

                                // Option 43 parsed as a boolean chooses which of the two screens
                                // opens; both receive the notification id and true in
                                // "parametro_2".
                                if (Boolean.parseBoolean(options.getOption(43)) == true)
                                {
                                    i = new Intent(getActivity(), WDPTWD.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    Bundle b = new Bundle();
                                    b.putInt("parametro_1", notification.id);
                                    b.putBoolean("parametro_2", true);
                                    i.putExtras(b);

                                    startActivity(i);
                                }
                                else
                                {
                                    i = new Intent(getActivity(), WDPNRT.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    Bundle b = new Bundle();
                                    b.putInt("parametro_1", notification.id);
                                    b.putBoolean("parametro_2", true);
                                    i.putExtras(b);

                                    startActivity(i);
                                }

                                getActivity().finish(); // Cerrar
                                break;
                            }
                            // Switches the host's ViewPager to page 1 with a smooth scroll and
                            // leaves the activity open, unlike the other reply actions.
                            case 132:
                                ((ViewPager) getActivity().findViewById(R.id.viewPagerPantallaGenerica)).setCurrentItem(1, true);
                                break;
                            case 133:
                            {
                                // Opens WDPTE with the notification id and false in "parametro_2",
                                // then closes this activity.
                                Intent i = new Intent(getActivity(), WDPTE.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                Bundle b = new Bundle();
                                b.putInt("parametro_1", notification.id);
                                b.putBoolean("parametro_2", false);
                                i.putExtras(b);

                                startActivity(i);

                                getActivity().finish(); // Cerrar
                                break;
                            }
                            case 134:
                            {
                                Intent i;

                                // Same choice as code 131 through option 43, but passes false in
                                // "parametro_2" to whichever screen starts.
                                if (Boolean.parseBoolean(options.getOption(43)) == true)
                                {
                                    i = new Intent(getActivity(), WDPTWD.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    Bundle b = new Bundle();
                                    b.putInt("parametro_1", notification.id);
                                    b.putBoolean("parametro_2", false);
                                    i.putExtras(b);

                                    startActivity(i);
                                }
                                else
                                {
                                    i = new Intent(getActivity(), WDPNRT.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    Bundle b = new Bundle();
                                    b.putInt("parametro_1", notification.id);
                                    b.putBoolean("parametro_2", false);
                                    i.putExtras(b);

                                    startActivity(i);
                                }

                                getActivity().finish(); // Cerrar
                                break;
                            }
                        }
                    }
                    catch (Exception e) {logger.logError(logTag, "onAsignarAcciones onItemClick", e);}
                }
            });
        }
        catch (Exception e) {logger.logError(logTag, "onAsignarAcciones", e);}
    }

    // Lista de acciones de notificación
    private void buildActionList()
    {
        try
        {
            // Set only when at least one activity resolves the speech recognition intent; a failed
            // query leaves it false and just hides the voice row.
            boolean accionVoz = false;

            try // Si el reconocimiento de voz está instalado
            {
                PackageManager pm = getActivity().getPackageManager();
                List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
                if (activities.size() > 0)
                    accionVoz = true;
            }
            catch (Exception e) {logger.logError(logTag, "onCargoListaNotificacion Voice", e);}

            // Base count of 6 covers the fixed rows: the leading back row, discard, delete,
            // discard-and-delete, a trailing back row and a trailing separator.
            int contador = 6;
            String respuestaRapida = "";

            try
            {
                // A decode failure leaves the empty string, which the check below treats the same
                // as having no quick replies.
                respuestaRapida = new String(Base64.decode(notification.replyId, Base64.DEFAULT));
            }
            catch (Exception e) {}

            // Quick replies add three rows and, with speech recognition present, a fourth; for
            // example replies plus voice plus supported extra data give 6 + 3 + 1 + 1 = 11 rows.
            if (!respuestaRapida.trim().equals("")) // Si tiene respuesta rápidas
            {
                contador += 3;

                if (accionVoz == true)
                    contador++;
            }

            String nSoftware = "";
            boolean soportado = false;

            try
            {
                // The stored value is Base64 text that decodes to fields joined by a fixed
                // separator string.
                if (extraData.get(10) != null)
                {
                    String extraDatosNotif = new String(Base64.decode(extraData.get(10), Base64.DEFAULT));
                    String[] extraDatosNotifArray = extraDatosNotif.split("////WD_SEPARADOR_CADENAS////");

                    // At least two fields are needed; the second becomes the prefix of the extra
                    // action's label, and only then is that row counted.
                    if (extraDatosNotifArray.length >= 2)
                    {
                        nSoftware = extraDatosNotifArray[1];
                        soportado = true;
                    }
                }
            }
            catch (Exception e) {logger.logError(logTag, "onCargoListaNotificacion mMapExtraDatos", e);}

            if (soportado == true)
                contador++;

            // *********************************************************

            this.types = new int[contador];
            this.labels = new String[contador];
            this.iconIds = new int[contador];
            this.actionCodes = new int[contador];

            // Row 0 is always a back row with no icon or label; the adapter draws rows by action
            // code, so type 0 and icon 0 are never used for it.
            this.types[0] = 0;
            this.iconIds[0] = 0;
            this.labels[0] = "";
            this.actionCodes[0] = 149;

            // Running write index; each row written increments it, and by the end it must equal
            // contador, which holds only if the same conditions that grew contador are tested
            // again here.
            int a = 1;

            // Order of reply rows is voice (only when available), quick replies, emoji, keyboard.
            if (!respuestaRapida.trim().equals("")) // Si tiene respuesta rápidas
            {
                if (accionVoz == true)
                {
                    this.types[a] = 16;
                    this.iconIds[a] = R.mipmap.icono_notif_opc_voice;
                    this.labels[a] = getString(R.string.txt_pant_notif_acciones_responder_voice);
                    this.actionCodes[a++] = 131;
                }

                this.types[a] = 18;
                this.iconIds[a] = R.mipmap.icono_notif_opc_rep_rapidas;
                this.labels[a] = getString(R.string.txt_pant_notif_acciones_responder_rapidas);
                this.actionCodes[a++] = 132;

                this.types[a] = 13;
                this.iconIds[a] = R.mipmap.icono_notif_opc_emoji;
                this.labels[a] = getString(R.string.txt_pant_notif_acciones_responder_emoji);
                this.actionCodes[a++] = 133;

                this.types[a] = 11;
                this.iconIds[a] = R.mipmap.icono_notif_opc_teclado;
                this.labels[a] = getString(R.string.txt_pant_notif_acciones_responder_teclado);
                this.actionCodes[a++] = 134;
            }

            // Two package names choose the icon and label; for any other package only the action
            // code is set for this row.
            if (soportado == true) // Si está soportado
            {
                try
                {
                    if (notification.packageName.equals("com.google.android.gm")) // Eliminar
                    {
                        this.types[a] = 16;
                        this.iconIds[a] = R.mipmap.icono_accion_gm_borrar;
                        this.labels[a] = nSoftware + " Gmail";
                    }

                    if (notification.packageName.equals("com.whatsapp")) // Marcar como leido
                    {
                        this.types[a] = 17;
                        this.iconIds[a] = R.mipmap.icono_accion_ws_marcar_leido;
                        this.labels[a] = nSoftware;
                    }

                    // The index moves on whether or not a package matched, keeping the count in
                    // step with the contador increment above.
                    this.actionCodes[a++] = 135;
                }
                catch (Exception e) {logger.logError(logTag, "onCargoListaNotificacion mMapExtraDatos", e);}
            }

            // Discard, delete and discard-and-delete are always present, each with its own icon
            // and string resource.
            this.types[a] = 17;
            this.iconIds[a] = R.mipmap.icono_notif_opc_descartar;
            this.labels[a] = getString(R.string.txt_pant_notif_acciones_descartar);
            this.actionCodes[a++] = 136;

            this.types[a] = 16;
            this.iconIds[a] = R.mipmap.icono_notif_opc_borrar;
            this.labels[a] = getString(R.string.txt_pant_notif_acciones_eliminar);
            this.actionCodes[a++] = 137;

            this.types[a] = 16;
            this.iconIds[a] = R.mipmap.icono_notif_opc_desc_borr;
            this.labels[a] = getString(R.string.txt_pant_notif_acciones_descartar_eliminar);
            this.actionCodes[a++] = 138;

            // Closing rows: a second back row (code 149, which also finishes on tap) and a code
            // 150 row drawn as an invisible spacer.
            this.types[a] = 0;
            this.iconIds[a] = 0;
            this.labels[a] = "";
            this.actionCodes[a++] = 149;

            this.types[a] = 0;
            this.iconIds[a] = 0;
            this.labels[a] = "";
            this.actionCodes[a++] = 150;
        }
        catch (Exception e) {logger.logError(logTag, "onCargoListaNotificacion", e);}
    }

    // Mostrar toast
    private void showToast(String texto)
    {
        try
        {
            // A long toast on the host activity; any exception, for example with no activity
            // attached, is ignored.
            Toast.makeText(getActivity(), texto, Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {}
    }

    // Cargar opciones
    private void loadOptions()
    {
        try
        {
            // A fresh OptionsStore is created before reading, so options is non-null when the file
            // read fails after this line, and getOption calls still have an object to query.
            options = new OptionsStore(getActivity());

            String input;
            // The options file holds one serialized String; it is passed to setOptions only when
            // it deserializes.
            try (FileInputStream filein = getActivity().openFileInput("WDOpcStr.ppg");
                 ObjectInputStream in = new ObjectInputStream(filein))
            {
                input = (String) in.readObject();
            }

            if (input != null)
                options.setOptions(input);
        }
        catch (Exception e) {}
    }

    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            Intent intent = new Intent(getActivity(), WDS.class);
            // BIND_AUTO_CREATE starts the service if needed; the returned flag is kept so onStop
            // unbinds only after a successful bind request.
            serviceBound = getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e) {logger.logError(logTag, "onStart", e);}
    }

    @Override
    public void onStop()
    {
        super.onStop();

        try
        {
            // Clearing the flag after unbinding keeps a second onStop from unbinding twice.
            if (serviceBound)
            {
                getActivity().unbindService(mConnection);
                serviceBound = false;
            }
        }
        catch (Exception e) {logger.logError(logTag, "onStop", e);}
    }

    // Cargar lista
    public void loadNotificationList()
    {
        try
        {
            // Order matters: the arrays must be built before setupActionList hands them to a new
            // adapter.
            buildActionList();
            setupActionList();
        }
        catch (Exception e) {logger.logError(logTag, "onCargoLista", e);}
    }

    // Al crear vista
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Created first because every later catch block logs through it.
        try{logger = new DebugLogStore(getActivity());}
        catch (Exception e) {showToast("Error al crear debug." + e);}

        try
        {
            // The host activity's intent supplies the notification id under "parametro_1"; a
            // missing extras bundle throws and makes this method return null.
            Bundle bundle = getActivity().getIntent().getExtras();

            loadOptions();

            rootView = inflater.inflate(R.layout.pant_generica_lista_main, container, false);

            // The record, its extra data and the action list are all set up inside this one block
            // guarded by the fragment's monitor.
            synchronized (this)
            {
                // Crear objeto de notificación
                NotificationDatabase notificationsDB = new NotificationDatabase(getActivity());
                notification = notificationsDB.getNotification(bundle.getInt("parametro_1"));
                notificationsDB.close();

                // Cargar extra datos
                try
                {
                    // The file name is built from the record id, so each notification keeps its
                    // own extra-data file; a missing or unreadable file leaves the empty map.
                    try (FileInputStream filein = getActivity().openFileInput("WDListExtNot" + String.valueOf(notification.id) + ".ppg");
                         ObjectInputStream in = new ObjectInputStream(filein))
                    {
                        extraData = (Map<Integer, String>)in.readObject();
                    }
                }
                catch (Exception e) {}

                // Cargar lista
                loadNotificationList();
            }

            try
            {
                // Establecer tamaño del botón
                DisplayMetrics mDisplayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
                int height = mDisplayMetrics.heightPixels;
                int width = mDisplayMetrics.widthPixels;

                // A quarter of the shorter side, e.g. a 1080 by 1920 portrait screen gives 270, so
                // the separator icon is 189 and the back icon 324.
                if (height > width)
                    buttonSize = (width/4);
                else
                    buttonSize = (height/4);
            }
            catch (Exception e) {logger.logError(logTag, "onCreateView mDimencionesBoton", e);}

            // Any exception before this point makes the method return null instead of a view.
            return rootView;
        }
        catch (Exception e) {return null;}
    }


    //-----------------------------------

    // Conexión con el Services
    private ServiceConnection mConnection = new ServiceConnection()
    {
        // Keeps a Messenger wrapping the service binder; the click handlers send their requests
        // through it.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            try
            {
                messenger = new Messenger(service);
                serviceBound = true;
            }
            catch(Exception e) {logger.logError(logTag, "mConnection", e);}
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // The service went away, so later sends fail inside their own try blocks until it
            // reconnects.
            messenger = null;
            serviceBound = false;
        }
    };

    //-------------------------------------

    // Adapter de las opciones de la notificación, varía el diseño según la acción
    private class OptionsAdapter extends ArrayAdapter<String>
    {
        /**
         * Kept so getView can style each row; the row behaviour itself comes from the fragment's
         * actionCodes field.
         */
        private final int[] types;
        private final int[] iconIds;
        private final String[] labels;
        private final Activity activity;

        OptionsAdapter(Activity activity, int[] types, int[] iconIds, String[] labels, int[] actionCodes)
        {
            // Passing labels as the item array fixes getCount to the number of labels.
            super(activity, R.layout.pant_opciones_lista, labels);
            this.activity = activity;
            this.types = types;
            this.iconIds = iconIds;
            this.labels = labels;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            try // Si es botón o divisor
            {
                // Each call inflates a new view and ignores the recycled one, so rows of different
                // layouts never get mixed.
                switch (actionCodes[position])
                {
                    // The spacer reuses the back-row layout with its image and text hidden,
                    // keeping 0.7 of the button size as empty space.
                    case 150: // Separador
                        LayoutInflater separadorInflater = activity.getLayoutInflater();
                        View separadorView = separadorInflater.inflate(R.layout.pant_volver_generico_lista, null, true);

                        ImageView separadorImageView = (ImageView)separadorView.findViewById(R.id.imageViewPantVolverGenericoLista);
                        separadorImageView.setVisibility(View.INVISIBLE);
                        separadorView.findViewById(R.id.textViewPantVolverGenericoLista).setVisibility(View.INVISIBLE);
                        ViewGroup.LayoutParams separador_imageParams = separadorImageView.getLayoutParams();
                        separador_imageParams.height = (int)(buttonSize*0.7);
                        separador_imageParams.width = (int)(buttonSize*0.7);
                        separadorImageView.setLayoutParams(separador_imageParams);

                        return separadorView;
                    // The back row's icon is 1.2 times the button size, which makes it larger than
                    // the option icons.
                    case 149: // Botón Volver
                        LayoutInflater volverInflater = activity.getLayoutInflater();
                        View volverView = volverInflater.inflate(R.layout.pant_volver_generico_lista, null, true);

                        ImageView volverImageView = (ImageView)volverView.findViewById(R.id.imageViewPantVolverGenericoLista);

                        ViewGroup.LayoutParams params = volverImageView.getLayoutParams();
                        params.height = (int)(buttonSize*1.2);
                        params.width = (int)(buttonSize*1.2);
                        volverImageView.setLayoutParams(params);

                        try
                        {
                            // Option 41 parsed as false swaps in the black back icon; if the
                            // option cannot be read the layout's default icon stays.
                            if (Boolean.parseBoolean(options.getOption(41)) == false) // Si está desactivado
                                volverImageView.setImageResource(R.mipmap.icono_volver_negro);
                        }
                        catch (Exception e) {}

                        return volverView;
                    // Rows whose codes are not handled above are drawn as an icon with a label,
                    // the icon sized to buttonSize on both sides.
                    default: // Botón de opción
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View rowView = inflater.inflate(R.layout.pant_opciones_lista,null,true);
                        TextView txtTitle = (TextView)rowView.findViewById(R.id.textViewPantOpcionesLista);

                        ImageView imageView = (ImageView)rowView.findViewById(R.id.imageViewPantOpcionesLista);

                        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
                        imageParams.height =  buttonSize;
                        imageParams.width =  buttonSize;
                        imageView.setLayoutParams(imageParams);

                        // AppHelper styles the icon from the row's type and resource id at the
                        // current button size.
                        AppHelper appHelper = new AppHelper(getActivity());
                        appHelper.configureImageView(imageView, true, types[position], true, iconIds[position], buttonSize);
                        txtTitle.setText(labels[position]);

                        try
                        {
                            // Option 32, when set, is parsed as an integer text size; a
                            // non-numeric value is ignored and the layout's size stays.
                            if (options.getOption(32) != null)
                                txtTitle.setTextSize(Integer.parseInt(options.getOption(32)));
                        }
                        catch (Exception e) {}

                        return rowView;
                }
            }
            catch (Exception e)
            {
                // A failed row still returns a blank option layout, so the ListView never gets a
                // null view.
                logger.logError(logTag, "getView", e);
                return activity.getLayoutInflater().inflate(R.layout.pant_opciones_lista,null,true);
            }
        }
    }
}
