/*
 * Lists the installed non-system apps with their icons and labels, and opens the system uninstall
 * prompt for the app tapped. onCreate sets the layout, loads the stored options and derives
 * iconSize from the screen. onStart runs AppListAsyncTask, which reads the app list from
 * PackageManager off the main thread into three parallel arrays while a cancellable spinner shows
 * a running count. onPostExecute gives the labels and icons to AppListAdapter, whose first row is
 * a back button and last row a blank spacer; packageNames uses the same indexes as the list rows.
 * Cancelling the spinner cancels the task and closes the screen.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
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

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UninstallScreen extends LocaleBaseActivity {
    // Variables
    //Debug
    private DebugLogStore logger;
    /**
     * Tag passed first to every logError call in this class.
     */
    private String screenTag="PantDesinstalar";

    /**
     * onPreExecute assigns a new dialog here before the scan starts. onProgressUpdate changes its
     * message and onPostExecute dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Parallel arrays written by the task. Index 0 and the last index stay null for the back and
     * spacer rows, and index i holds the app shown in list row i.
     */
    private String[] packageNames;
    private String[] appLabels;
    private Drawable[] appIcons;

    //Opciones
    private OptionsStore options;

    /**
     * Side length of an app icon in pixels; it is 80 until onCreate replaces it with a quarter of
     * the shorter screen side.
     */
    private int iconSize=80;

    //Toast, solo para las excepciones muy tempranas
    private void showToast(String text) {
        try {
            Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {}
    }


    //Cargar las options desde el fichero
    private void loadOptions() {
        try {
            options=new OptionsStore(this.getApplicationContext());

            String temp = null;
            try (FileInputStream fis = this.openFileInput("WDOpcStr.ppg");
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                temp = (String) is.readObject();
            }
            if (temp != null){
                options.setOptions(temp);
            }
        } catch (Exception ignored) {}
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            logger=new DebugLogStore(this.getApplicationContext());
        } catch (Exception e) {
            this.showToast("Error al crear debug." + e.getMessage());
        }
        try{
            setContentView(R.layout.pant_generica_lista_main);

            loadOptions();

            //Sacar los pixeles de la pantalla
            DisplayMetrics displayMetrics=new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int pantallaHDisp=displayMetrics.heightPixels;
            int pantallaWidth=displayMetrics.widthPixels;
            // Uses the shorter side: a 1080 by 1920 screen gives 1080/4 = 270 px in portrait and
            // in landscape alike.
            if(pantallaHDisp>pantallaWidth){
                iconSize =pantallaWidth/4;
            }else{
                iconSize =pantallaHDisp/4;
            }
        }catch (Exception e){
            logger.logError(screenTag,"onCreate",e);
        }
    }


    @Override
    protected void onStart() {
        try {
            super.onStart();
            progressDialog= new ProgressDialog((this));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            new AppListAsyncTask().execute();
        } catch (Exception e) {
            logger.logError(screenTag,"onStart",e);
        }
    }

    /**
     * Actualizar el ListView al cargar la app
     */
    private class AppListAdapter extends ArrayAdapter<String> {

        private final Activity activity;
        private final String[] labels;
        private final Drawable[] icons;

        /**
         * labels is passed to ArrayAdapter, so the row count equals labels.length, including the
         * back and spacer rows; icons must have the same length.
         */
        AppListAdapter(Activity activity, Drawable[] icons, String[] labels) {
            super(activity, R.layout.pant_opciones_lista, labels);
            this.activity=activity;
            this.icons=icons;
            this.labels=labels;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent){
            try{
                LayoutInflater inflater = activity.getLayoutInflater();
                View rowView=null;
                if(position==0||position==(labels.length-1)){
                    //Primera fila para volver y última sin icono
                    rowView = inflater.inflate(R.layout.pant_volver_generico_lista, null, true);
                    if(position==(labels.length-1)){
                        ImageView iv = rowView.findViewById(R.id.imageViewPantVolverGenericoLista);
                        iv.setVisibility(View.INVISIBLE);
                        rowView.findViewById(R.id.textViewPantVolverGenericoLista).setVisibility(View.INVISIBLE);
                        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
                        layoutParams.height = (int)(iconSize*0.7);
                        layoutParams.width = (int)(iconSize*0.7);
                        iv.setLayoutParams(layoutParams);
                    } else {
                        ImageView iv = rowView.findViewById(R.id.imageViewPantVolverGenericoLista);
                        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
                        layoutParams.height = (int) (iconSize *1.2);
                        layoutParams.width = (int) (iconSize *1.2);
                        iv.setLayoutParams(layoutParams);
                        try {
                            // Boolean.parseBoolean returns false for null or any text other than
                            // true (case ignored), so the black back icon is used unless option 41
                            // is true.
                            if(!Boolean.parseBoolean(options.getOption(41))){
                                iv.setImageResource(R.mipmap.icono_volver_negro);
                            }
                        } catch (Exception ignored) {}
                    }
                } else {
                    rowView = inflater.inflate(R.layout.pant_opciones_lista, null, true);
                    TextView tv = rowView.findViewById(R.id.textViewPantOpcionesLista);
                    ImageView iv = rowView.findViewById(R.id.imageViewPantOpcionesLista);

                    ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
                    layoutParams.height = iconSize;
                    layoutParams.width = iconSize;
                    iv.setLayoutParams(layoutParams);

                    tv.setText(labels[position]);
                    try {
                        // When present, option 32 sets the text size; a non-numeric value is
                        // ignored and the layout size is kept.
                        if (options.getOption(32) != null) {
                            tv.setTextSize((Integer.parseInt(options.getOption(32))));
                        }
                    } catch (Exception ignored) {}
                    iv.setImageDrawable(icons[position]);
                }
                return rowView;
            } catch (Exception e) {
                // On any row failure the error is logged and an empty app row is returned, so the
                // list keeps its row count.
                logger.logError(screenTag,"onStart",e);
                return activity.getLayoutInflater().inflate(R.layout.pant_opciones_lista, null, true);
            }
        }
    }

    /**
     * Cargar las apps instaladas en el dispositivo
     */
    @SuppressLint("StaticFieldLeak")
    private class AppListAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Map<Integer, String> tempAppsLaunchable = new HashMap<>();
            Map<Integer, String> tempAppLabelsLaunchable = new HashMap<>();
            Map<Integer, Drawable> tempAppIconsLaunchable = new HashMap<>();

            try {
                PackageManager packageManager=getPackageManager();

                List<ApplicationInfo> applicationInfoList =packageManager.getInstalledApplications(0);
                Collections.sort(applicationInfoList, new ApplicationInfo.DisplayNameComparator(packageManager));
                int contadorArrayAppsTemporal = 0;
                int contadorCarga = 0;
                for (ApplicationInfo appInfo : applicationInfoList){
                    try {
                        String appPackageName=appInfo.packageName;
                        if(appPackageName!=null){

                            // Looks the app up again by package name to get the ApplicationInfo
                            // used for its label and icon.
                            ApplicationInfo appInfoActivityInfo = getPackageManager().getApplicationInfo(appPackageName, 0);
                            // getApplicationLabel returns a CharSequence. A label that is not a
                            // String makes this cast throw, and the catch below skips that app.
                            String appLabel = (String) packageManager.getApplicationLabel(appInfoActivityInfo);
                            if(appLabel!=null){
                                //solo mostramos aplicaciones que no sean del sistema
                                if((appInfo.flags & (ApplicationInfo.FLAG_SYSTEM)) == 0){
                                    Drawable appIcon=packageManager.getApplicationIcon(appInfoActivityInfo);
                                    if(appIcon==null){
                                        Resources res = UninstallScreen.this.getResources();
                                        appIcon = res.getDrawable(R.mipmap.ic_launcher_round);
                                    }
                                    //Añadir en la lista el nombre del paquete, la etiqueta y el icono
                                    tempAppsLaunchable.put(contadorArrayAppsTemporal,appPackageName);
                                    tempAppLabelsLaunchable.put(contadorArrayAppsTemporal,appLabel);
                                    tempAppIconsLaunchable.put(contadorArrayAppsTemporal,appIcon);
                                    contadorArrayAppsTemporal++;
                                }
                                // The count includes every app with a label, system apps too, so
                                // it can exceed the number of rows listed.
                                publishProgress(contadorCarga);
                                contadorCarga++;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(isCancelled()){
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //Posición 0 para volver y una más al final, por eso +2
                packageNames =new String[tempAppsLaunchable.size()+2];
                appLabels =new String[tempAppLabelsLaunchable.size()+2];
                appIcons =new Drawable[tempAppIconsLaunchable.size()+2];
                // The keys are exactly 0..n-1 because the counter only advanced on puts, so
                // get(i-1) always finds an entry.
                for(int i=1;i<(tempAppLabelsLaunchable.size()+1);i++){
                    //Desplazado una posición por la fila de volver
                    appLabels[i]=tempAppLabelsLaunchable.get(i-1);
                    appIcons[i]=tempAppIconsLaunchable.get(i-1);
                    packageNames[i]=tempAppsLaunchable.get(i-1);
                    if(isCancelled()){
                        //No habria problema si el array se queda asi porque posteriormente no se popula el ListView
                        break;
                    }
                }
            } catch (Exception ignored) {}

            // Returns false once cancelled; in that case the framework calls onCancelled instead
            // of onPostExecute.
            return !isCancelled();
        }

        protected void onProgressUpdate(Integer... progress) {
            try {
                // Runs on the main thread for each published count; for example, the text becomes
                // the loading string followed by 12.
                progressDialog.setMessage(UninstallScreen.this.getString(R.string.txt_cargando)+" "+String.valueOf(progress[0]));
            }catch (Exception ignored){}
        }

        protected void onCancelled() {
           //Si se cancela, no hay nada
        }

        protected void onPreExecute() {
            // Shows an indeterminate, cancelable spinner. Backing out of it cancels the task with
            // interruption and finishes the activity.
            progressDialog= ProgressDialog.show(UninstallScreen.this, null, UninstallScreen.this.getString(R.string.txt_cargando)+"...", true,true,new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialogInterface) {
                    try {
                        cancel(true);
                    }catch (Exception ignored){}
                    UninstallScreen.this.finish();
                }
            });
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(result){
                try {
                    AppListAdapter appListAdapter =new AppListAdapter(UninstallScreen.this, appIcons,appLabels);
                    ListView listView=UninstallScreen.this.findViewById(R.id.listViewPantGenericaLista);
                    listView.setAdapter(appListAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            try {
                                //Recuerda que el orden de la lista es el de appLabels
                                if(i==0){
                                    //Es el Volver
                                    UninstallScreen.this.finish();
                                }else if (i!=(packageNames.length-1)) {
                                    //Desinstalar la app seleccionada
                                    Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageNames[i], null));
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                logger.logError(screenTag,"onItemClick",e);
                            }
                        }
                    });
                }catch (Exception e){
                    logger.logError(screenTag,"onPostExecute",e);
                }
            }
            // The dismiss sits outside the result check, so the spinner closes even when result is
            // false.
            progressDialog.dismiss();
        }
    }


}
