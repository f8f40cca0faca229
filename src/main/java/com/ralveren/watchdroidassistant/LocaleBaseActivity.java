/*
 * Base activity that applies a user-chosen Locale, read as a serialized object from the private
 * file WDLocale.ppg, to every screen extending it. attachBaseContext wraps the base context with
 * LocaleContextWrapper before resources are read, then feeds the resulting configuration back as
 * an override. applyOverrideConfiguration sets the stored locale again only on API 21 to 25. A
 * failure to read or deserialize the file falls back to the unwrapped context, so a missing file
 * leaves the system locale in place.
 */
package com.ralveren.watchdroidassistant;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Locale;

public class LocaleBaseActivity extends AppCompatActivity {

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        try{
            int sdkV = Build.VERSION.SDK_INT;
            // Limited to API levels LOLLIPOP through N_MR1; on other versions the configuration
            // passes through unchanged.
            if(sdkV>=Build.VERSION_CODES.LOLLIPOP&&sdkV<=Build.VERSION_CODES.N_MR1) {
                Locale locale;
                try (FileInputStream fis = openFileInput("WDLocale.ppg");
                     ObjectInputStream ois = new ObjectInputStream(fis)) {
                    locale = (Locale) ois.readObject();
                }
                if (locale != null) {
                    overrideConfiguration.setLocale(locale);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }
    @Override
    protected void attachBaseContext(Context base) {
        try{

            Locale locale;
            try (FileInputStream fis = base.openFileInput("WDLocale.ppg");
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                locale = (Locale) ois.readObject();
            }
            //si no hay un locale guardado uso el contexto por defecto
            if (locale == null) {
                super.attachBaseContext(base);
            }
            else {
                // After wrapping, getBaseContext() already carries the stored locale. Its
                // configuration is then passed back into applyOverrideConfiguration.
                super.attachBaseContext(LocaleContextWrapper.wrap(base,locale));
                //AppCompat 1.1.0 ya leyo los recursos al adjuntar el contexto: no volver a adjuntarlo si falla
                try { applyOverrideConfiguration(getBaseContext().getResources().getConfiguration()); } catch (IllegalStateException e) { e.printStackTrace(); }

            }

        }catch(Exception e){
            // If the first fallback attach throws, the nested catch retries once more with the
            // plain base context.
            try {
                super.attachBaseContext(base);
                e.printStackTrace();
            }catch(Exception e2){
                super.attachBaseContext(base);
                e2.printStackTrace();
            }
        }


    }

}
