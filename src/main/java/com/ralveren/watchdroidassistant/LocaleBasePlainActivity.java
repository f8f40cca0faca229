/*
 * Base activity that applies a saved language by reading a serialized Locale from the private file
 * "WDLocale.ppg" and wrapping the base context with it before the activity is attached; if the
 * file is missing or unreadable, or holds null, the unwrapped context is used instead.
 */
package com.ralveren.watchdroidassistant;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Locale;

public class LocaleBasePlainActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        try {
            //LEE EL IDIOMA SELECCIONADO EN LAS CONFIGURACIONES.
            Locale locale;
            // Try-with-resources closes both streams even when readObject throws, and any failure
            // falls through to the catch below.
            try (FileInputStream fis = newBase.openFileInput("WDLocale.ppg");
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                locale = (Locale)ois.readObject();
            }

            if (locale==null) {
                super.attachBaseContext(newBase);
            } else {
                super.attachBaseContext(LocaleContextWrapper.wrap(newBase, locale));
            }
        } catch (Exception e) {
            try {
                super.attachBaseContext(newBase);
                e.printStackTrace();
            } catch (Exception e1) {
                super.attachBaseContext(newBase);
                e1.printStackTrace();
            }
        }
    }

}
