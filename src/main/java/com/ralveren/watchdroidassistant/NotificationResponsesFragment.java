/*
 * Quick-reply page of the alert pager. It turns the responses text held in option 4 into a list.
 * Tapping a reply starts WDPNRC with the notification id and the chosen text, then closes the host
 * activity. refreshList pads the text with a blank entry at each end: the adapter draws the first
 * row as a back button and the last as an invisible spacer. Tapping the first row only finishes
 * the activity, and tapping the last does nothing. onCreateView must run first, because it sets
 * the icon size, loads options and reads the notification id.
 */
package com.ralveren.watchdroidassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class NotificationResponsesFragment extends Fragment {
    private OptionsStore options;
    private DebugLogStore debugLog;
    private String[] responses;
    private int iconSize = 80;
    private int notificationId;
    private View rootView;
    private String screenName = "PantNotificacionDesDderFragmRespuestas";

    /**
     * Splits on the separator and binds a new adapter, replacing any earlier list. responses is
     * kept in a field so the click listener sees the current array.
     */
    private void cargoListaRespuestas(String responsesText){
        try{
            responses=responsesText.split("////WatchDroidSeparadorRR////");
            Activity activity=getActivity();
            ResponseListAdapter adapter =
                    new ResponseListAdapter(activity, responses);
             ListView lista=(ListView)rootView.findViewById(R.id.listViewPantGenericaLista);
            lista.setAdapter(adapter);
            lista.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Taps on the last (spacer) row are ignored. Position 0 only finishes the
                    // activity, while positions in between also send that reply.
                    if(position!=(responses.length -1)){
                        if(position>0){
                            Intent data=new Intent(getActivity(),WDPNRC.class);
                            data.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Bundle extras = new Bundle();
                            extras.putInt("parametro_1",notificationId);
                            extras.putString("parametro_2",responses[position]);
                            data.putExtras(extras);
                            startActivity(data);
                        }
                        getActivity().finish();
                    }
                }
            });
        }
        catch(Exception e){debugLog.logError(screenName,"onCargoLista",e);}

    }
    private void showToast(String text){
        try{
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        }catch(Exception e){}
    }
    /**
     * Loads the same WDOpcStr.ppg options string the host activity reads, so both apply the same
     * settings. Failures are logged and leave the store as constructed.
     */
    private void onRecuperarOpciones(){
        try{
            this.options=new OptionsStore(getActivity());
            String options=null;
            FileInputStream fis = getActivity().openFileInput("WDOpcStr.ppg");
            ObjectInputStream ois = new ObjectInputStream(fis);
            options = (String) ois.readObject();
            ois.close();
            fis.close();
            if(options!=null) {
                this.options.setOptions(options);
            }
        }
        catch(Exception e){
            debugLog.logError(screenName,"onRecuperarOpciones",e);

        }

    }

    /**
     * Rows take three forms by position. The first is a back row with a 1.2× iconSize icon, the
     * last is a hidden back row at 0.7× that only pads the list, and the rest show reply text.
     */
    private class ResponseListAdapter extends ArrayAdapter<String> {
        private final Activity context;
        private final String[] responses;;

        ResponseListAdapter(Activity context, String[] responses) {
            super(context, R.layout.pant_notificacion_respuestas_lista_emoji, responses);
            this.context = context;
            this.responses=responses;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Each row is inflated fresh, and the recycled view argument is not reused.
            View rowView=null;
            try {
            LayoutInflater inflater = context.getLayoutInflater();
                if(position==0||position==(responses.length -1)){
                    if(position==(responses.length -1)) {
                        rowView = inflater.inflate(R.layout.pant_volver_generico_lista, null, true);
                        ImageView iv = (ImageView) rowView.findViewById(R.id.imageViewPantVolverGenericoLista);
                        // The last row keeps its height but hides icon and text. For example,
                        // iconSize 180 leaves a blank 126 px icon box.
                        iv.setVisibility(View.INVISIBLE);
                        rowView.findViewById(R.id.textViewPantVolverGenericoLista).setVisibility(View.INVISIBLE);
                        ViewGroup.LayoutParams lp = iv.getLayoutParams();
                        lp.height = (int) ((iconSize) * .7);
                        lp.width = (int) ((iconSize) * .7);
                        iv.setLayoutParams(lp);

                    }
                    else{rowView = inflater.inflate(R.layout.pant_volver_generico_lista, null, true);
                        ImageView iv = (ImageView) rowView.findViewById(R.id.imageViewPantVolverGenericoLista);
                        ViewGroup.LayoutParams lp=iv.getLayoutParams();
                        // For example, iconSize 180 gives a 216 px back icon.
                        lp.height=(int)(iconSize*1.2);
                        lp.width=(int)(iconSize*1.2);
                        iv.setLayoutParams(lp);

                        try {
                            // When option 41 is false, the black back icon is used, matching the
                            // white-background style the activity picks for that value.
                            if (!(Boolean.parseBoolean(options.getOption(41)))) {//OPcion tema oscuro
                                iv.setImageResource(R.mipmap.icono_volver_negro);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                else{
                 rowView = inflater.inflate(R.layout.pant_notificacion_respuestas_lista_emoji, null, true);
                TextView txtTitle = (TextView) rowView.findViewById(R.id.textViewPantNotificacionRespuestaListaEmoji);
                try {
                    // Option 32, when present, sets the text size. A parse failure leaves the
                    // layout's size.
                    if(options.getOption(32)!=null) {
                        txtTitle.setTextSize(Integer.parseInt(options.getOption(32)));// seseta el tamaño de la fuente
                    }
                }
                catch(Exception e){}
                txtTitle.setText(responses[position]);
                }

            } catch (Exception e) {
               debugLog.logError(screenName,"getView",e);
                // On any error the row falls back to a plain back row, so getView still returns a
                // view.
                rowView = context.getLayoutInflater().inflate(R.layout.pant_volver_generico_lista, null, true);
            }

            return rowView;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try{debugLog =new DebugLogStore(getActivity());}catch(Exception e){showToast("Error al crear debug."+e.getMessage());}
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int altoDispositivo = displayMetrics.heightPixels;
            int anchoDispositivo = displayMetrics.widthPixels;
            // iconSize is a quarter of the shorter screen side; for example, 720×1280 gives 180
            // px. The default of 80 stays if the metrics call fails.
            if (altoDispositivo > anchoDispositivo) {
                iconSize = (anchoDispositivo / 4);
            } else {
                iconSize = (altoDispositivo / 4);
            }
            }catch (Exception e){debugLog.logError(screenName,"onCreateView boton",e);}
        try {
            rootView = inflater.inflate(R.layout.pant_generica_lista_main, container, false);
            //recuperar opciones
            onRecuperarOpciones();
            // The id comes from the host activity's parametro_1 extra, the same id
            // NotificationAlertActivity loads.
            notificationId =getActivity().getIntent().getExtras().getInt("parametro_1");
            return rootView;
        }catch(Exception e){
            debugLog.logError(screenName,"onCreateView",e);
        }
        // Reached only when inflating or reading the extras throws, so the view is null.
        return null;
    }

    /**
     * Called by the host pager when this page is selected. Every ////WDDPWD//// in option 4
     * becomes ":" and a space entry is added at both ends. For example,
     * Yes////WatchDroidSeparadorRR////No splits into a space, Yes, No, and a space.
     */
    public void refreshList(){
        try{
           cargoListaRespuestas(" ////WatchDroidSeparadorRR////"+options.getOption(4).replace("////WDDPWD////",":")+"////WatchDroidSeparadorRR//// ");
        }
        catch(Exception e){
            debugLog.logError(screenName,"onCargoLista",e);
        }
    }
}
