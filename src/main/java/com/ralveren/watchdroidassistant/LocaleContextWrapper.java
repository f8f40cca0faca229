/*
 * Returns a ContextWrapper over a copy of the context set to the given locale, and also changes
 * the JVM-wide default locale.
 */
package com.ralveren.watchdroidassistant;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

class LocaleContextWrapper {

    static ContextWrapper wrap(Context context, Locale locale) {
        //DEVUELVE EL CONTEXTO CON EL IDIOMA SELECCIONADO EN LAS CONFIGURACIONES.
        try {
            Locale.setDefault(locale);
            // Copies the configuration so the source context's own stays untouched; if any step
            // throws, the original context is wrapped instead.
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ContextWrapper(context);
    }
}
