/*
 * Shows one stored media notification as a list: row 0 is a header with the sender package, file
 * size and date, a type icon and, for images, a preview, and the rows after it are actions.
 * onCreateView loads the options, fetches the notification by the id passed in the intent, and
 * derives the file name, the media type and whether playback is allowed. It then calls
 * buildActionList, which fills parallel arrays and gives them to OptionsAdapter. The click handler
 * and getView read fields set earlier in that sequence, so onCreateView must finish before any row
 * is shown or clicked.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class NotificationMediaFragment extends Fragment {

    /**
     * packageName, fileSize and fileDate are filled only when getView builds the header row, while
     * mediaFileName and mediaType are set in onCreateView; the click handler reads all five.
     */
    private String logTag = "PantNotificacionMultimediaFragmCuerpo", packageName, mediaFileName, mediaType, fileSize, fileDate;
    private View rootView;
    private StoredNotification notification;
    private MediaNotificationActivity listener;
    /**
     * premiumUnlocked comes from option 62, and canPlayMedia is true when premium is unlocked or
     * the trial count for this media type is above zero.
     */
    private boolean premiumUnlocked = false, canPlayMedia = false;
    /**
     * actionCodes is indexed by list position and is shared between buildActionList, the adapter
     * and the item click handler; trialRemaining holds the count shown in the header text.
     */
    private int trialRemaining = 0, actionCodes[];
    private OptionsStore options;
    private DebugLogStore logger;

    /**
     * Any exception from building or showing the toast is swallowed, so callers need no error
     * handling.
     */
    private void showToast(String mensaje) {
        try {
            Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
        } catch (Exception e) {}
    }

    /**
     * Rebuilds options from a serialized String stored in the app's private file; any failure is
     * swallowed and leaves the freshly created OptionsStore without setOptions applied.
     */
    private void loadOptions() {
        try {
            options = new OptionsStore(getActivity());
            String textoOpciones;
            // try-with-resources closes both streams even when readObject throws, for example when
            // the file does not exist yet.
            try (FileInputStream fis = getActivity().openFileInput("WDOpcStr.ppg");
                 ObjectInputStream in = new ObjectInputStream(fis)) {
                textoOpciones = (String) in.readObject();
            }
            if (textoOpciones != null) {
                options.setOptions(textoOpciones);
            }
        } catch (Exception e) {}
    }

    @SuppressLint("ClickableViewAccessibility")
    public void buildActionList() {
        try {
            // Images (type 1051) have no download/play entry
            int acciones[] = new int[!mediaType.equals(String.valueOf(1051)) ? 4 : 3], idIconos[] = new int[acciones.length], ic = 0;
            String descrAcciones[] = new String[acciones.length];
            actionCodes = new int[acciones.length];
            // Slot 0 holds empty placeholders because getView draws position 0 as the notification
            // header whatever these values are.
            acciones[ic] = 0;
            idIconos[ic] = 0;
            descrAcciones[ic] = "";
            actionCodes[ic] = 0;
            ic++;
            if (!mediaType.equals(String.valueOf(1051))) {
                // Whether the media file exists is tested through a companion file named with an
                // "est" suffix: for notification id 42 the code checks "WDMultim42.ppgest",
                // offering play (140) if it exists and download (139) if not.
                if (!getActivity().getBaseContext().getFileStreamPath(mediaFileName + "est").exists()) {
                    acciones[ic] = 10;
                    idIconos[ic] = com.ralveren.watchdroidassistant.R.mipmap.icono_multimedia_descargar;
                    descrAcciones[ic] = getString(com.ralveren.watchdroidassistant.R.string.txt_pant_notif_mult_acciones_descargar);
                    actionCodes[ic] = 139;
                } else {
                    acciones[ic] = 17;
                    idIconos[ic] = com.ralveren.watchdroidassistant.R.mipmap.icono_musica_play;
                    descrAcciones[ic] = getString(com.ralveren.watchdroidassistant.R.string.txt_pant_notif_mult_acciones_reproducir);
                    actionCodes[ic] = 140;
                }
                ic++;
            }
            acciones[ic] = 16;
            idIconos[ic] = com.ralveren.watchdroidassistant.R.mipmap.icono_notif_opc_borrar;
            descrAcciones[ic] = getString(com.ralveren.watchdroidassistant.R.string.txt_pant_notif_acciones_eliminar);
            actionCodes[ic] = 137;
            ic++;
            // The last slot carries code 149, which getView uses to pick the back layout and which
            // the click handler treats as finish.
            acciones[ic] = 0;
            idIconos[ic] = 0;
            descrAcciones[ic] = "";
            actionCodes[ic] = 149;
            // The adapter takes descrAcciones as its item list, so the row count equals the slot
            // count computed above.
            OptionsAdapter adapter = new OptionsAdapter(getActivity(), acciones, idIconos, descrAcciones, actionCodes);
            ListView listViewOpciones = (ListView) rootView.findViewById(com.ralveren.watchdroidassistant.R.id.listViewPantGenericaLista);
            listViewOpciones.setAdapter(adapter);
            // Returning false leaves the touch unconsumed, so the list still scrolls and reports
            // clicks after cancelExitTimer runs.
            listViewOpciones.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    listener.cancelExitTimer();
                    return false;
                }
            });
            listViewOpciones.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    listener.cancelExitTimer();
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
            // Dispatches on the code stored for the clicked position rather than on the position,
            // because the slot order shifts between image and non-image types.
            listViewOpciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (actionCodes[position] == 137) {
                            // Deletes the notification row by id, closes the database and finishes
                            // the activity, so nothing after this runs for the deleted item.
                            NotificationDatabase dba = new NotificationDatabase(getActivity());
                            dba.deleteNotification(notification.id);
                            dba.close();
                            getActivity().finish();
                            return;
                        }
                        if (actionCodes[position] == 149) {
                            getActivity().finish();
                            return;
                        }
                        if (actionCodes[position] == 139) {
                            // Without premium or remaining trial downloads, the download is not
                            // started and a toast built from the two strings is shown.
                            if (canPlayMedia) {
                                String mRutaOrigenBase64 = "", mNombreArchivoMultimediaBase64 = "";
                                try {
                                    // If encoding fails, the error is logged and both Base64
                                    // values stay empty strings but are still put in the extras.
                                    mRutaOrigenBase64 = Base64.encodeToString(notification.sender.getBytes("UTF-8"), Base64.DEFAULT);
                                    mNombreArchivoMultimediaBase64 = Base64.encodeToString(mediaFileName.getBytes("UTF-8"), Base64.DEFAULT);
                                } catch (Exception e) {
                                    logger.logError(logTag, "mRutaOrigenBase64", e);
                                }
                                Intent intent = new Intent(getContext(), com.ralveren.watchdroidassistant.WDPNMD.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                Bundle bundle = new Bundle();
                                // packageName, fileDate and fileSize are set by getView while
                                // building the header; until that has run they are null in these
                                // extras.
                                bundle.putString("mNombreArchivoMultimedia", mediaFileName);
                                bundle.putString("mTipoArchivoMultimedia", mediaType);
                                bundle.putString("mRutaOrigenBase64", mRutaOrigenBase64);
                                bundle.putString("mNombreArchivoMultimediaBase64", mNombreArchivoMultimediaBase64);
                                bundle.putString("mNombrePaquete", packageName);
                                bundle.putString("mFechaArchivo", fileDate);
                                bundle.putString("mTamaArchvio", fileSize);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                String mensajeMostrar = getString(com.ralveren.watchdroidassistant.R.string.txt_pant_notif_mult_texto_probando_termino);
                                mensajeMostrar += "\n" + getString(com.ralveren.watchdroidassistant.R.string.txt_opcion_premium);
                                showToast(mensajeMostrar);
                            }
                            return;
                        }
                        // Play passes only the file name, the type and the notification id, under
                        // the same canPlayMedia gate as download.
                        if (actionCodes[position] == 140) {
                            if (canPlayMedia) {
                                Intent intent = new Intent(getContext(), com.ralveren.watchdroidassistant.WDPRMM.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                Bundle bundle = new Bundle();
                                bundle.putString("mNombreArchivoMultimedia", mediaFileName);
                                bundle.putString("mTipoArchivoMultimedia", mediaType);
                                bundle.putInt("mIdNotificacion", notification.id);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                String mensajeMostrar = getString(com.ralveren.watchdroidassistant.R.string.txt_pant_notif_mult_texto_probando_termino);
                                mensajeMostrar += "\n" + getString(com.ralveren.watchdroidassistant.R.string.txt_opcion_premium);
                                showToast(mensajeMostrar);
                            }
                        }
                    } catch (Exception e) {
                        logger.logError(logTag, "onAsignarAcciones onItemClick", e);
                    }
                }
            });
        } catch (Exception e) {
            logger.logError(logTag, "onCargoLista", e);
        }
    }

    /**
     * Renders the three row kinds from the arrays built in buildActionList: the header at position
     * 0, the back row where the code is 149, and an icon-plus-text option row otherwise.
     */
    private class OptionsAdapter extends ArrayAdapter<String> {
        private final Activity context;
        private final int[] acciones;
        private final int[] idIconos;
        private final String[] descrAcciones;
        private final int[] codigosAcciones;
        OptionsAdapter(Activity context, int[] acciones, int[] idIconos, String[] descrAcciones, int[] codigosAcciones) {
            super(context, R.layout.pant_opciones_lista, descrAcciones);
            this.context = context;
            this.acciones = acciones;
            this.idIconos = idIconos;
            this.descrAcciones = descrAcciones;
            this.codigosAcciones = codigosAcciones;
        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Button size is a quarter of the shorter screen side.
            int mDimencionesBoton;
            String mensaje;
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                int width = metrics.widthPixels;
                // A 1080x1920 portrait screen gives 1080/4 = 270, and 1920x1080 landscape also
                // gives 270; if the metrics call throws, 80 is used.
                if (height > width) {
                    mDimencionesBoton = width / 4;
                } else {
                    mDimencionesBoton = height / 4;
                }
            } catch (Exception e) {
                mDimencionesBoton = 80;
                logger.logError(logTag, "getView mDimencionesBoton", e);
            }
            try {
                LayoutInflater inflater = context.getLayoutInflater();
                View rowView;
                if (position > 0) {
                    if (codigosAcciones[position] == 149) {
                        rowView = inflater.inflate(R.layout.pant_volver_generico_lista, null, true);
                        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewPantVolverGenericoLista);
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        // The back icon is 20% larger than the option icons: 270 becomes 324.
                        params.height = (int) (mDimencionesBoton * 1.2);
                        params.width = (int) (mDimencionesBoton * 1.2);
                        imageView.setLayoutParams(params);
                        try {
                            // parseBoolean returns false for null or any text other than "true",
                            // so in those cases the icono_volver_negro image replaces the layout's
                            // default.
                            boolean iconoNegro = Boolean.parseBoolean(options.getOption(41));
                            if (!iconoNegro) {
                                imageView.setImageResource(R.mipmap.icono_volver_negro);
                            }
                        } catch (Exception e) {}
                        return rowView;
                    } else {
                        rowView = inflater.inflate(R.layout.pant_opciones_lista, null, true);
                        TextView textoOpcion = (TextView) rowView.findViewById(R.id.textViewPantOpcionesLista);
                        ImageView imageViewIcono = (ImageView) rowView.findViewById(R.id.imageViewPantOpcionesLista);
                        ViewGroup.LayoutParams params = imageViewIcono.getLayoutParams();
                        params.height = mDimencionesBoton;
                        params.width = mDimencionesBoton;
                        imageViewIcono.setLayoutParams(params);
                        // The action value and icon id for this position go to AppHelper together
                        // with the computed size.
                        AppHelper appHelper = new AppHelper(getActivity());
                        appHelper.configureImageView(imageViewIcono, true, acciones[position], true, idIconos[position], mDimencionesBoton);
                        textoOpcion.setText(descrAcciones[position]);
                        try {
                            // Option 32 sets the option label size; a missing value keeps the
                            // layout size, and a non-numeric one is ignored by the empty catch.
                            if (options.getOption(32) != null) {
                                textoOpcion.setTextSize(Integer.parseInt(options.getOption(32)));
                            }
                        } catch (Exception e) { }
                    }
                    return rowView;
                }

                rowView = inflater.inflate(R.layout.pant_notificacion_des_der_fragm_cuerpo, null, true);
                ImageView imageViewPrincipal = (ImageView) rowView.findViewById(R.id.imageViewPantNotificacionCompletaIcono);
                ImageView imageViewPaquete = (ImageView) rowView.findViewById(R.id.imageViewPantNotificacionIconoCompletaPaquete);
                TextView textViewDe = (TextView) rowView.findViewById(R.id.textViewPantNotificacionCompletaDe);
                EmojiAppCompatTextView textViewTexto = (EmojiAppCompatTextView) rowView.findViewById(R.id.textViewPantNotificacionCompletaTexto);

                // Media type 1051 is the image case, matching the type that buildActionList leaves
                // without a download or play row.
                if (mediaType.equals(String.valueOf(1051))) {
                    imageViewPrincipal.setImageResource(R.mipmap.icono_multimedia_imagen);
                    try {
                        if (canPlayMedia) {
                            RelativeLayout relativeLayoutImagenEnviada = (RelativeLayout) rowView.findViewById(R.id.relativeLayoutPantNotificacionCompletaImagenEnviada);
                            relativeLayoutImagenEnviada.setVisibility(View.VISIBLE);
                            ImageView imageViewImagenEnviada = (ImageView) rowView.findViewById(R.id.imageViewPantNotificacionCompletaImagenEnviada);
                            // The preview image shown here is the notification's packageIcon
                            // bitmap, shown only when canPlayMedia is true.
                            imageViewImagenEnviada.setImageBitmap(notification.packageIcon);
                            relativeLayoutImagenEnviada.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        // The preview is encoded as JPEG at quality 100, then
                                        // Base64, and handed to WDPPI as "parametro_1".
                                        notification.packageIcon.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                        byte[] byteArray = stream.toByteArray();
                                        String parametro = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                        Intent intent = new Intent(getActivity().getApplicationContext(), WDPPI.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("parametro_1", parametro);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        logger.logError(logTag, "onClick pic", e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {}
                }
                if (mediaType.equals(String.valueOf(1053))) {
                    imageViewPrincipal.setImageResource(R.mipmap.icono_multimedia_video);
                }
                if (mediaType.equals(String.valueOf(1052))) {
                    imageViewPrincipal.setImageResource(R.mipmap.icono_multimedia_audio);
                }
                // Tapping the package icon or the main icon closes the activity.
                imageViewPaquete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            getActivity().finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                imageViewPrincipal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            getActivity().finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (notification.icon != null) {
                    imageViewPaquete.setImageBitmap(notification.icon);
                }
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                // The main icon is a quarter of the screen height: 1920 gives 480 px, and the
                // package icon is 480 / 2.5 = 192 px; the positive check skips resizing when the
                // height yields zero.
                double dimencionesIconoPrincialCuerpoDescarga = (height * 0.25);
                ViewGroup.LayoutParams params = imageViewPrincipal.getLayoutParams();
                params.height = (int) dimencionesIconoPrincialCuerpoDescarga;
                params.width = (int) dimencionesIconoPrincialCuerpoDescarga;
                imageViewPrincipal.setLayoutParams(params);
                params = imageViewPaquete.getLayoutParams();
                double dimencionesIconoPaquete = dimencionesIconoPrincialCuerpoDescarga / 2.5;
                if (dimencionesIconoPaquete > 0.0) {
                    params.height = (int) dimencionesIconoPaquete;
                    params.width = (int) dimencionesIconoPaquete;
                    imageViewPaquete.setLayoutParams(params);
                }
                RelativeLayout relLayoutIconoPrinci = (RelativeLayout) rowView.findViewById(R.id.relativeLayoutPantNotificacionCompletaIcono);
                params = relLayoutIconoPrinci.getLayoutParams();
                params.height = (int) dimencionesIconoPrincialCuerpoDescarga;
                relLayoutIconoPrinci.setLayoutParams(params);

                // The message holds separator-joined fields: part 0 is the package, part 1 the
                // size, part 2 the date, and part 3 the media type read in onCreateView; missing
                // parts leave empty strings.
                String[] palabras = notification.message.split("////WD_SEPARADOR_CADENAS////");
                packageName = "";
                if (palabras.length >= 1) {
                    packageName = palabras[0];
                }
                fileSize = "";
                if (palabras.length >= 2) {
                    fileSize = palabras[1];
                }
                fileDate = "";
                if (palabras.length >= 3) {
                    fileDate = palabras[2];
                }
                textViewDe.setText(packageName);
                // The format string receives the date first and the size second.
                textViewTexto.setText(getString(R.string.txt_pant_notif_mult_texto_notif_multimedia, fileDate, fileSize));
                if (!premiumUnlocked) {
                    // Without premium, a trial line with trialRemaining is appended, e.g. "3" when
                    // three downloads remain for this type.
                    mensaje = String.valueOf(textViewTexto.getText()) + "\n" + getString(R.string.txt_pant_notif_mult_texto_probando, String.valueOf(trialRemaining));
                    textViewTexto.setText(mensaje);
                }
                // A missing or non-numeric option 30 or 31 makes parseInt throw, and the outer
                // catch then returns the plain fallback row instead of the header.
                if (options != null) {
                    textViewDe.setTextSize(Integer.parseInt(options.getOption(30)));
                    textViewTexto.setTextSize(Integer.parseInt(options.getOption(31)));
                }

                // Clicks on the header parts only call cancelExitTimer and do nothing else.
                relLayoutIconoPrinci.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.cancelExitTimer();
                    }
                });
                textViewDe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.cancelExitTimer();
                    }
                });
                textViewTexto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.cancelExitTimer();
                    }
                });
                return rowView;
            } catch (Exception e) {
                logger.logError(logTag, "getView", e);
            }
            // Reached only when building a row threw; it returns an empty option row so the list
            // still gets a view.
            LayoutInflater inflater = context.getLayoutInflater();
            return inflater.inflate(R.layout.pant_opciones_lista, null, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The logger is created first because the catch blocks below, including the one in
        // buildActionList, use it.
        try {
            logger = new DebugLogStore(getActivity());
        } catch (Exception e) {
            showToast("Error al crear debug." + e);
        }
        try {
            // Options, the notification, the media type and the playback flags are all set inside
            // this block before buildActionList reads them.
            synchronized (this) {
                loadOptions();
                listener = (MediaNotificationActivity) getActivity();
                Bundle bundle = getActivity().getIntent().getExtras();
                rootView = inflater.inflate(R.layout.pant_generica_lista_main, container, false);
                NotificationDatabase dba = new NotificationDatabase(getActivity());
                // The notification id comes from the "parametro_1" int extra; a missing bundle or
                // row throws and leads to the null return below.
                notification = dba.getNotification(bundle.getInt("parametro_1"));
                dba.close();
                // The media file name is derived from the id, e.g. id 42 gives "WDMultim42.ppg".
                mediaFileName = "WDMultim" + String.valueOf(notification.id) + ".ppg";
                String[] palabras = notification.message.split("////WD_SEPARADOR_CADENAS////");
                mediaType = "";
                if (palabras.length >= 4) {
                    mediaType = palabras[3];
                }
                try {
                    // Option 62 decides premium; a null or non-"true" value leaves it false.
                    premiumUnlocked = Boolean.parseBoolean(options.getOption(62));
                } catch (Exception e) {}
                if (premiumUnlocked) {
                    canPlayMedia = true;
                } else {
                    // Trial downloads left per media type
                    int cantidadDescAudio = 0, cantidadDescImagen = 0, cantidadDescVideo = 0;
                    try {
                        cantidadDescAudio = Integer.parseInt(options.getOption(370));
                    } catch (Exception e) {}
                    try {
                        cantidadDescVideo = Integer.parseInt(options.getOption(372));
                    } catch (Exception e) {}
                    try {
                        cantidadDescImagen = Integer.parseInt(options.getOption(371));
                    } catch (Exception e) {}
                    // Only the branch matching mediaType can fire: with type "1053" and option 372
                    // equal to "3", canPlayMedia becomes true and trialRemaining 3, while an
                    // unknown type leaves both unchanged.
                    if (mediaType.equals(String.valueOf(1052)) && cantidadDescAudio > 0) {
                        canPlayMedia = true;
                        trialRemaining = cantidadDescAudio;
                    }
                    if (mediaType.equals(String.valueOf(1053)) && cantidadDescVideo > 0) {
                        canPlayMedia = true;
                        trialRemaining = cantidadDescVideo;
                    }
                    if (mediaType.equals(String.valueOf(1051)) && cantidadDescImagen > 0) {
                        canPlayMedia = true;
                        trialRemaining = cantidadDescImagen;
                    }
                }
                // Called last because it needs mediaType, mediaFileName and rootView, and its rows
                // depend on canPlayMedia.
                buildActionList();
            }
        } catch (Exception e) {
            logger.logError(logTag, "onCreateView", e);
            // On any failure the fragment returns no view after logging the error.
            return null;
        }
        return rootView;
    }
}
