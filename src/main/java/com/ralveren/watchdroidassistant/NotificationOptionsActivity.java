/*
 * Shows a list of actions for one stored notification and runs the action the user taps. The
 * notification is chosen by the id in the launching intent's "parametro_1" extra. onCreate
 * restores the options store from a serialized string file, then loads the notification from
 * NotificationDatabase and its own map of extra data. drawScreen sizes the rows from the display,
 * and refreshList builds four parallel arrays (types, icons, labels, codes) that OptionsAdapter
 * draws and the click listener switches on. Reply actions start other activities, while dismiss
 * and the extra action go as messages to the service bound in onStart and unbound in onStop; a 301
 * reply reloads options and redraws.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationOptionsActivity extends LocaleBaseActivity {

    /**
     * Tag passed with every logError call made from this activity and its inner classes.
     */
    private String
            tag = "PantNotificacionOpcionesLista";
    private DebugLogStore
            logger;
    /**
     * serviceMessenger is non-null only after onServiceConnected and until a disconnect;
     * replyMessenger is handed to the service as replyTo so the service's messages reach
     * ReplyHandler.
     */
    private Messenger
            serviceMessenger = null,
            replyMessenger = new Messenger(new ReplyHandler());
    /**
     * True from a successful bindService until onStop unbinds or the service disconnects; onStop
     * unbinds only while it is set.
     */
    private boolean bound;
    /**
     * Filled by restoreOptions. getOption returns strings that each use parses on the spot, as
     * booleans for switches or as an integer for text size.
     */
    private OptionsStore
            options;
    private StoredNotification
            notification;
    /**
     * optionSize stays 80 until drawScreen sets it to a quarter of the shorter screen side. The
     * three arrays here and labels are parallel, indexed by list position, and are always rebuilt
     * together by buildActions.
     */
    private int
            optionSize = 80,
            actionTypes[], icons[], actionCodes[];
    /**
     * Replaced in onCreate by the map read from this notification's file. Key 10 holds a Base64
     * string for the extra action; when the file can't be read the map stays empty and no extra
     * row appears.
     */
    private Map<Integer, String> extraData = new HashMap<>();
    private String labels[];

    /**
     * Wraps the current arrays in a new adapter and sets a click listener that switches on
     * actionCodes[position], so it must run after buildActions; each call replaces both adapter
     * and listener.
     */
    private void setupOptionsList() {
        try {
            OptionsAdapter adapter = new OptionsAdapter(NotificationOptionsActivity.this, actionTypes, icons, labels);
            ListView lista = (ListView) findViewById(R.id.listViewPantGenericaLista);
            lista.setAdapter(adapter);
            lista.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override

                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                String textoRespuestaNotif = "";
                                boolean opcionPremiumActiva = false;
                                // The code stored at the tapped position picks the action. Code
                                // 150, the trailing spacer, has no case, so tapping it does
                                // nothing.
                                switch (actionCodes[position]) {
                                    case 132: // quick replies
                                        try {
                                            // The reply id is stored as Base64. A decode failure
                                            // leaves the text empty, which is handled exactly like
                                            // a notification that can't be answered.
                                            textoRespuestaNotif = new String(Base64.decode(notification.replyId, Base64.DEFAULT));
                                        } catch (Exception e) {
                                        }
                                        if (textoRespuestaNotif.trim().equals("")) {
                                            showToast(getString(R.string.txt_msg_notificacion_sin_posibilidad_responder));
                                        } else {
                                            // Only the notification id travels, in "parametro_1";
                                            // finish closes this list once the next screen is
                                            // started.
                                            Intent intent = new Intent(getApplicationContext(), WDPNRL.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("parametro_1", notification.id);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                            finish();
                                        }
                                        break;
                                    case 131: { // voice reply
                                        Intent intent;
                                        // Option 43 chooses between WDPTWD and WDPNRT. Both get
                                        // the id and parametro_2 true here, while the keyboard
                                        // case passes false, so the same two screens serve both
                                        // input modes.
                                        if (Boolean.parseBoolean(options.getOption(43))) {
                                            intent = new Intent(getApplicationContext(), WDPTWD.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("parametro_1", notification.id);
                                            bundle.putBoolean("parametro_2", true);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        } else {
                                            intent = new Intent(getApplicationContext(), WDPNRT.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("parametro_1", notification.id);
                                            bundle.putBoolean("parametro_2", true);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                        finish();
                                        break;
                                    }
                                    case 134: // keyboard reply
                                        // Declared without a block of its own, so this variable
                                        // stays in scope for case 133 below, which assigns it;
                                        // wrapping this case in braces would stop that case from
                                        // compiling.
                                        Intent intent;
                                        if (Boolean.parseBoolean(options.getOption(43))) {
                                            intent = new Intent(getApplicationContext(), WDPTWD.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("parametro_1", notification.id);
                                            bundle.putBoolean("parametro_2", false);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        } else {
                                            intent = new Intent(getApplicationContext(), WDPNRT.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("parametro_1", notification.id);
                                            bundle.putBoolean("parametro_2", false);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                        finish();
                                        break;
                                    case 133: // emoji reply, premium only
                                        // Option 62 gates this action; a missing or unparsable
                                        // value leaves the flag false, so the user gets the
                                        // premium toast instead.
                                        opcionPremiumActiva = false;
                                        try {
                                            opcionPremiumActiva = Boolean.parseBoolean(options.getOption(62));
                                        } catch (Exception ex) {
                                        }
                                        if (opcionPremiumActiva) {
                                            intent = new Intent(getApplicationContext(), WDPTE.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("parametro_1", notification.id);
                                            bundle.putBoolean("parametro_2", false);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            showToast(getString(R.string.txt_opcion_premium));
                                        }
                                        break;
                                    case 135: // app specific extra action, premium only
                                        // Acts only while extra data for key 10 exists; otherwise
                                        // the tap is ignored. It sends what 500 with parametro_1
                                        // 518 and the still-encoded Base64 string as parametro_2.
                                        if (extraData.get(10) != null) {
                                            try {
                                                opcionPremiumActiva = Boolean.parseBoolean(options.getOption(62));
                                            } catch (Exception ex) {
                                            }
                                            if (opcionPremiumActiva) {
                                                Message estaMensaje = Message.obtain(null, 500);
                                                Bundle bundleAccion = new Bundle();
                                                bundleAccion.putInt("parametro_1", 518);
                                                bundleAccion.putString("parametro_2", extraData.get(10));
                                                estaMensaje.setData(bundleAccion);
                                                try {
                                                    // While the service is not yet connected
                                                    // serviceMessenger is null; the exception from send
                                                    // is swallowed and the screen still closes.
                                                    serviceMessenger.send(estaMensaje);
                                                } catch (Exception ex) {
                                                }
                                                finish();
                                            } else {
                                                showToast(getString(R.string.txt_opcion_premium));
                                            }
                                        }
                                        break;
                                    case 136: // dismiss
                                        // Dismiss sends what 500 with parametro_1 510 and the
                                        // notification key. These variables are declared at case
                                        // level, so later cases must use other names.
                                        Message estaMensaje = Message.obtain(null, 500);
                                        Bundle bundleAccion = new Bundle();
                                        bundleAccion.putInt("parametro_1", 510);
                                        bundleAccion.putString("parametro_2", notification.key);
                                        estaMensaje.setData(bundleAccion);
                                        try {
                                            serviceMessenger.send(estaMensaje);
                                        } catch (Exception ex) {
                                        }
                                        finish();
                                        break;
                                    case 137: // delete from the local list
                                        // Deletes straight from the local database without going
                                        // through the service, and closes the database before the
                                        // screen finishes.
                                        NotificationDatabase database = new NotificationDatabase(getApplicationContext());
                                        database.deleteNotification(notification.id);
                                        database.close();
                                        finish();
                                        break;
                                    case 138: // dismiss and delete
                                        // Sends 511 with both the key and the id. The Des suffix
                                        // keeps these names apart from estaMensaje and
                                        // bundleAccion, which are still in scope from case 136.
                                        Message estaMensajeDes = Message.obtain(null, 500);
                                        Bundle bundleAccionDes = new Bundle();
                                        bundleAccionDes.putInt("parametro_1", 511);
                                        bundleAccionDes.putString("parametro_2", notification.key);
                                        bundleAccionDes.putInt("parametro_3", notification.id);
                                        estaMensajeDes.setData(bundleAccionDes);
                                        try {
                                            serviceMessenger.send(estaMensajeDes);
                                        } catch (Exception ex) {
                                        }
                                        finish();
                                        break;
                                    case 149: // back row
                                        finish();
                                        break;
                                }

                            } catch (Exception e) {
                                logger.logError(tag, "onAsignarAcciones onItemClick", e);
                            }
                        }
                    }
            );
        } catch (Exception ex) {
            logger.logError(tag, "onAsignarAcciones", ex);
        }
    }

    /**
     * Rebuilds the arrays and then the adapter. It is called from drawScreen and from
     * onWindowFocusChanged, so option changes made on other screens show up when focus returns.
     */
    private void refreshList() {
        try {
            buildActions();
            setupOptionsList();
        } catch (Exception ex) {
            logger.logError(tag, "onCargoLista", ex);
        }
    }

    /**
     * Works in two passes. The first counts the rows to size the arrays and the second fills them,
     * so each condition must match between passes or filling overruns; that error is caught and
     * logged, leaving the arrays partly filled. Example: reply text present, voice usable, options
     * 132 and 136 on gives 3 + 2 = 5 rows: back, voice, quick replies, dismiss, spacer.
     */
    private void buildActions() {
        try {
            int actionsSize = 0;
            boolean
                    isVoiceAcceptable = false;
            try {
                // Voice is offered only when option 131 is on and at least one installed activity
                // answers ACTION_RECOGNIZE_SPEECH.
                if (Boolean.parseBoolean(options.getOption(131))) {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    PackageManager pm = getPackageManager();
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
                    if (activities.size() > 0)
                        isVoiceAcceptable = true;
                }
            } catch (Exception ex) {
                logger.logError(tag, "onCargoListaNotificacion Voice", ex);
            }
            String textoRespuestaNotif = "";
            try {
                textoRespuestaNotif = new String(Base64.decode(notification.replyId, Base64.DEFAULT));
            } catch (Exception e) {
            }
            // The four reply rows count only when the decoded reply id is non-blank, the same test
            // the click handler uses for quick replies.
            if (!textoRespuestaNotif.trim().equals("")) {
                if (isVoiceAcceptable)
                    actionsSize++;
                if (Boolean.parseBoolean(options.getOption(132)))
                    actionsSize++;
                if (Boolean.parseBoolean(options.getOption(133)))
                    actionsSize++;
                if (Boolean.parseBoolean(options.getOption(134)))
                    actionsSize++;
            }
            boolean isExtraPossible = false;
            String labelExtra = "";
            try {
                if (Boolean.parseBoolean(options.getOption(135))) {
                    String accionExtra = extraData.get(10);
                    if (accionExtra != null) {
                        // The decoded extra string is split on the separator and its second part
                        // becomes the label; fewer than two parts means no extra row.
                        String[] partes = new String(Base64.decode(extraData.get(10), Base64.DEFAULT)).split("////WD_SEPARADOR_CADENAS////");
                        if (partes.length >= 2) {
                            labelExtra = partes[1];
                            actionsSize++;
                            isExtraPossible = true;
                        }
                    }
                }
            } catch (Exception ex) {
                logger.logError(tag, "onCargoListaNotificacion mMapExtraDatos", ex);
            }
            if (Boolean.parseBoolean(options.getOption(136)))
                actionsSize++;
            if (Boolean.parseBoolean(options.getOption(137)))
                actionsSize++;
            if (Boolean.parseBoolean(options.getOption(138)))
                actionsSize++;
            // The back row and the spacer are always present, so the list has at least two rows
            // even with every option off.
            actionsSize += 2; // back row and trailing spacer row

            actionTypes = new int[actionsSize];
            labels = new String[actionsSize];
            icons = new int[actionsSize];
            actionCodes = new int[actionsSize];
            int actionsNumber = 0;
            // Row 0 is always the back row, code 149, with no icon, type 0 and an empty label.
            actionTypes[actionsNumber] = 0;
            icons[actionsNumber] = 0;
            labels[actionsNumber] = "";
            actionCodes[actionsNumber++] = 149;
            if (!textoRespuestaNotif.trim().equals("")) {
                if (isVoiceAcceptable) {
                    actionTypes[actionsNumber] = 16;
                    icons[actionsNumber] = R.mipmap.icono_notif_opc_voice;
                    labels[actionsNumber] = getString(R.string.txt_pant_notif_acciones_responder_voice);
                    actionCodes[actionsNumber++] = 131;
                }
                if (Boolean.parseBoolean(options.getOption(132))) {
                    actionTypes[actionsNumber] = 18;
                    icons[actionsNumber] = R.mipmap.icono_notif_opc_rep_rapidas;
                    labels[actionsNumber] = getString(R.string.txt_pant_notif_acciones_responder_rapidas);
                    actionCodes[actionsNumber++] = 132;
                }
                if (Boolean.parseBoolean(options.getOption(133))) {
                    actionTypes[actionsNumber] = 13;
                    icons[actionsNumber] = R.mipmap.icono_notif_opc_emoji;
                    labels[actionsNumber] = getString(R.string.txt_pant_notif_acciones_responder_emoji);
                    actionCodes[actionsNumber++] = 133;
                }
                if (Boolean.parseBoolean(options.getOption(134))) {
                    actionTypes[actionsNumber] = 11;
                    icons[actionsNumber] = R.mipmap.icono_notif_opc_teclado;
                    labels[actionsNumber] = getString(R.string.txt_pant_notif_acciones_responder_teclado);
                    actionCodes[actionsNumber++] = 134;
                }
            }
            if (isExtraPossible) {
                try {
                    // Type, icon and label are set only for these two packages. For any other
                    // package the row keeps the array defaults, 0 and null, but still records code
                    // 135, since the counting pass did not check the package.
                    if (notification.packageName.equals("com.google.android.gm")) {
                        actionTypes[actionsNumber] = 16;
                        icons[actionsNumber] = R.mipmap.icono_accion_gm_borrar;
                        // The Gmail row appends " Gmail" to the decoded label, while the WhatsApp
                        // row uses the label as it is.
                        labels[actionsNumber] = labelExtra + " Gmail";
                    }
                    if (notification.packageName.equals("com.whatsapp")) {
                        actionTypes[actionsNumber] = 17;
                        icons[actionsNumber] = R.mipmap.icono_accion_ws_marcar_leido;
                        labels[actionsNumber] = labelExtra;
                    }
                    actionCodes[actionsNumber++] =
                            135;
                } catch (Exception ex) {
                    logger.logError(tag, "onCargoListaNotificacion mMapExtraDatos", ex);
                }
            }
            if (Boolean.parseBoolean(options.getOption(136))) {
                actionTypes[actionsNumber] = 17;
                icons[actionsNumber] = R.mipmap.icono_notif_opc_descartar;
                labels[actionsNumber] = getString(R.string.txt_pant_notif_acciones_descartar);
                actionCodes[actionsNumber++] = 136;
            }
            if (Boolean.parseBoolean(options.getOption(137))) {
                actionTypes[actionsNumber] = 16;
                icons[actionsNumber] = R.mipmap.icono_notif_opc_borrar;
                labels[actionsNumber] = getString(R.string.txt_pant_notif_acciones_eliminar);
                actionCodes[actionsNumber++] = 137;
            }
            if (Boolean.parseBoolean(options.getOption(138))) {
                actionTypes[actionsNumber] = 16;
                icons[actionsNumber] = R.mipmap.icono_notif_opc_desc_borr;
                labels[actionsNumber] = getString(R.string.txt_pant_notif_acciones_descartar_eliminar);
                actionCodes[actionsNumber++] = 138;
            }
            // The last slot is always the spacer with code 150, which fills the final counted row.
            actionTypes[actionsNumber] = 0;
            icons[actionsNumber] = 0;
            labels[actionsNumber] = "";
            actionCodes[actionsNumber++] = 150;
        } catch (Exception ex) {
            logger.logError(tag, "onCargoListaNotificacion", ex);
        }
    }

    /**
     * Sets optionSize from the display, then rebuilds the list. Example: a 480 by 800 screen has a
     * shorter side of 480, so optionSize is 120, the back icon is 144 and the spacer 84. If sizing
     * fails, optionSize keeps its previous value and the list is still rebuilt.
     */
    private void drawScreen() {
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = displaymetrics.widthPixels;
            int heigt = displaymetrics.heightPixels;
            int measureTocheck = 0;
            if (heigt <= width)
                measureTocheck = heigt;
            else
                measureTocheck = width;
            optionSize = (measureTocheck / 4);
        } catch (Exception ex) {
            logger.logError(tag, "onDibujarPantalla", ex);
        }
        try {
            refreshList();
        } catch (Exception ex) {
            logger.logError(tag, "onDibujarPantalla cargo", ex);
        }
    }

    /**
     * Passing labels to ArrayAdapter makes the row count equal the array length. getView reads
     * actionCodes from the activity rather than its own copy, which works because buildActions
     * sets all four arrays before setupOptionsList builds the adapter.
     */
    private class OptionsAdapter extends ArrayAdapter<String> {

        private final Activity
                context;
        private final String[]
                labels;
        private final int[]
                types,
                icons;

        OptionsAdapter(Activity context, int[] types, int[] icons, String[] labels) {
            super(context, R.layout.pant_opciones_lista, labels);
            this.context = context;
            this.types = types;
            this.icons = icons;
            this.labels = labels;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Every call inflates a fresh view and ignores the recycled view passed in.
            View rowView = null;
            try {
                LayoutInflater inflater = context.getLayoutInflater();
                switch (actionCodes[position]) {
                    case 149: // back row
                        rowView = inflater.inflate(R.layout.pant_volver_generico_lista, null, true);
                        ImageView opcVolverLista = (ImageView) rowView.findViewById(R.id.imageViewPantVolverGenericoLista);
                        ViewGroup.LayoutParams layoutParamsV = opcVolverLista.getLayoutParams();
                        // The back icon is 1.2 times optionSize. When option 41 is false it
                        // switches to the black icon, the same option that makes onCreate pick the
                        // white background theme.
                        layoutParamsV.height = (int) (optionSize * 1.2);
                        layoutParamsV.width = (int) (optionSize * 1.2);
                        opcVolverLista.setLayoutParams(layoutParamsV);
                        try {
                            if (!Boolean.parseBoolean(options.getOption(41))) {
                                opcVolverLista.setImageResource(R.mipmap.icono_volver_negro);
                            }
                        } catch (Exception ex) {
                        }
                        return rowView;
                    case 150: // trailing spacer row
                        rowView = inflater.inflate(R.layout.pant_volver_generico_lista, null, true);
                        ImageView opcEmptyLista = (ImageView) rowView.findViewById(R.id.imageViewPantVolverGenericoLista);
                        // The spacer hides both image and text but keeps its 0.7 times size,
                        // leaving blank room at the end of the list.
                        opcEmptyLista.setVisibility(View.INVISIBLE);
                        rowView.findViewById(R.id.textViewPantVolverGenericoLista).setVisibility(View.INVISIBLE);
                        ViewGroup.LayoutParams layoutParamsE = opcEmptyLista.getLayoutParams();
                        layoutParamsE.height = (int) (optionSize * 0.7);
                        layoutParamsE.width = (int) (optionSize * 0.7);
                        opcEmptyLista.setLayoutParams(layoutParamsE);
                        return rowView;
                }
                rowView = inflater.inflate(R.layout.pant_opciones_lista, null, true);
                TextView txtTitle = (TextView) rowView.findViewById(R.id.textViewPantOpcionesLista);
                ImageView imgvIcon = (ImageView) rowView.findViewById(R.id.imageViewPantOpcionesLista);
                ViewGroup.LayoutParams layoutParams = imgvIcon.getLayoutParams();
                layoutParams.height = optionSize;
                layoutParams.width = optionSize;
                imgvIcon.setLayoutParams(layoutParams);
                AppHelper appHelper = new AppHelper(getApplicationContext());
                // Hands the row's type, icon and size to AppHelper.configureImageView; the type
                // and icon come from the same position in the parallel arrays.
                appHelper.configureImageView(imgvIcon, true, types[position], true, icons[position], optionSize);
                txtTitle.setText(labels[position]);
                try {
                    // Option 32, when set, is parsed as an integer text size; setTextSize with a
                    // single number uses scaled pixels, and a non-numeric value leaves the
                    // layout's size.
                    if (options.getOption(32) != null)
                        txtTitle.setTextSize(Integer.parseInt(options.getOption(32)));
                } catch (Exception ex) {
                }
                return rowView;
            } catch (Exception ex) {
                logger.logError(tag, "getView", ex);
                // On any failure an unfilled options row is returned, so the list still gets a
                // view for this position.
                return context.getLayoutInflater().inflate(R.layout.pant_opciones_lista, null, true);
            }

        }
    }

    private void showToast(String mMessage) {
        try {
            Toast.makeText(getApplicationContext(), mMessage, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Creates a fresh store, then reads one serialized String from the private file "WDOpcStr.ppg"
     * and loads it. A missing or unreadable file is logged and the store keeps whatever its
     * constructor set.
     */
    private void restoreOptions() {
        try {
            options = new OptionsStore(getApplicationContext());
            String elementoLeido;
            try (FileInputStream fis = openFileInput("WDOpcStr.ppg");
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                elementoLeido = (String) ois.readObject();
            }
            if (elementoLeido != null) {
                options.setOptions(elementoLeido);
            }
        } catch (Exception ex) {
            logger.logError(tag, "onRecuperarOpciones", ex);
        }
    }


    /**
     * The logger is created first because every later catch uses it. Options are restored before
     * setTheme, and setTheme and requestWindowFeature both come before setContentView, where
     * Android requires them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            logger = new DebugLogStore(getApplicationContext());
        } catch (Exception ex) {
            showToast("Error al crear debug." + ex.getMessage());
        }
        try {
            synchronized (this) {
                try {
                    restoreOptions();
                    if (!Boolean.parseBoolean(options.getOption(41)))
                        setTheme(R.style.EstiloFondoBlanco);
                } catch (Exception ex) {
                    logger.logError(tag, "onCreate Tema", ex);
                }
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.pant_generica_lista_main);
                Bundle parametros = getIntent().getExtras();
                NotificationDatabase database = new NotificationDatabase(getApplicationContext());
                // A notification whose key is null counts as missing, and the screen closes with a
                // toast instead of drawing.
                notification = database.getNotification(parametros.getInt("parametro_1"));
                database.close();
                if (notification.key == null) {
                    showToast(getString(R.string.txt_error_notificacion_inexistente));
                    finish();
                } else {
                    try {
                        // Extra data is kept per notification in a file named with its id; any
                        // read failure keeps the empty map, which simply hides the extra row.
                        try (FileInputStream fis = openFileInput("WDListExtNot" + notification.id + ".ppg");
                             ObjectInputStream ois = new ObjectInputStream(fis)) {
                            extraData = (Map<Integer, String>) ois.readObject();
                        }
                    } catch (Exception ex) {
                    }
                    drawScreen();
                }
            }
        } catch (Exception ex) {
            logger.logError(tag, "onCreate", ex);
        }
    }

    /**
     * On connect, sends 145 with replyTo set so the service can send messages such as 301 back; on
     * disconnect, clears the messenger so onStop won't try to send.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                serviceMessenger = new Messenger(service);
                bound = true;
                Message message = Message.obtain(null, 145, 1, 1);
                message.replyTo = replyMessenger;
                serviceMessenger.send(message);
            } catch (Exception e) {
                logger.logError(tag, "mConnection", e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
            bound = false;
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
        try {
            // bound takes bindService's result, so a failed bind leaves nothing for onStop to
            // unbind.
            bound = bindService(new Intent(this, WDS.class), connection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            logger.logError(tag, "onStart", ex);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (bound) {
                try {
                    if (serviceMessenger != null) {
                        // 146 is sent only while a messenger exists, and a send failure is ignored
                        // so that unbindService still runs.
                        Message message = Message.obtain(null, 146, 0, 0);
                        serviceMessenger.send(message);
                    }
                } catch (Exception ex) {
                }
                unbindService(connection);
                bound = false;
            }
        } catch (Exception ex) {
            logger.logError(tag, "onStop", ex);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                refreshList();
            } catch (Exception ex) {
                logger.logError(tag, "onWindowFocusChanged", ex);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 301: // options changed
                        synchronized (this) {
                            restoreOptions();
                            drawScreen();
                        }
                        break;
                }
            } catch (Exception ex) {
                logger.logError(tag, "HandlerReplyMsg", ex);
            }
        }
    }

}
