package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Aviso de version WDPPV: el protocolo del telefono no es 15; Actualizar envia 20:21; el telefono pide 20:25 y 20:26.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class VersionPromptJobsTest {

    private static Phone linkPhone() throws Exception {
        Phone phone = AndroidSystem.bootAndConnect();
        assertNotNull(phone.receive("20:23", 5000));
        return phone;
    }

    private static String text(WDPPV prompt, int id) {
        return ((TextView) prompt.findViewById(id)).getText().toString();
    }

    @Test
    public void olderPhoneProtocolAsksToUpdateThePhone() throws Exception {
        Phone phone = linkPhone();
        // Protocol 14 is older than the watch's 15, so the prompt asks to update the phone.
        phone.send("20:23:1.0:1:14");
        Phone.idle(200);
        WDPPV prompt = AndroidSystem.launchNext();

        assertEquals(prompt.getString(R.string.txt_pant_problema_version_no_compatible_mas_nueva_reloj), text(prompt, R.id.textViewPantProblemaVersionTexto));
        assertEquals(prompt.getString(R.string.txt_pant_problema_version_actualizar_celular), text(prompt, R.id.textViewPantProblemaVersionActualizar));
        prompt.findViewById(R.id.linearLayoutPantProblemaVersionActualizar).performClick();
        // Update sends "20:21" and then disables the button, so the request goes out only once.
        assertEquals("20:21", phone.receive("20:21", 5000));
        assertFalse(prompt.findViewById(R.id.linearLayoutPantProblemaVersionActualizar).isEnabled());
        assertEquals(prompt.getString(R.string.txt_pant_problema_version_texto_espera_celular), text(prompt, R.id.textViewPantProblemaVersionTexto));
    }

    @Test
    public void protocolDecidesWhetherAndWhatToAsk() throws Exception {
        Phone phone = linkPhone();
        // A matching protocol of 15 opens no prompt.
        phone.send("20:23:1.5:15:15");
        Phone.idle(200);
        assertNull(shadowOf(AndroidSystem.app()).getNextStartedActivity());

        // Protocol 16 is newer, so the prompt asks to update the watch instead.
        phone.send("20:23:2.0:20:16");
        Phone.idle(200);
        WDPPV prompt = AndroidSystem.launchNext();
        assertEquals(prompt.getString(R.string.txt_pant_problema_version_no_compatible_mas_nueva_celular), text(prompt, R.id.textViewPantProblemaVersionTexto));
        assertEquals(prompt.getString(R.string.txt_pant_problema_version_actualizar_reloj), text(prompt, R.id.textViewPantProblemaVersionActualizar));
        // The surrounding view also sends the update request, not only the layout.
        prompt.findViewById(R.id.viewPantProblemaVersionActualizar).performClick();
        assertEquals("20:21", phone.receive("20:21", 5000));
        assertEquals(prompt.getString(R.string.txt_pant_problema_version_texto_espera_reloj), text(prompt, R.id.textViewPantProblemaVersionTexto));

        // A dropped link closes the prompt.
        phone.disconnect();
        Phone.idle(300);
        assertTrue(prompt.isFinishing());
        Phone.idle(2500); // el servicio vuelve a escuchar
    }

    @Test
    public void phoneAsksForStorePageAndSdk() throws Exception {
        Phone phone = linkPhone();
        phone.send("20:26");
        // The reply carries the SDK level followed by ":false".
        assertEquals("20:26:" + Build.VERSION.SDK_INT + ":false", phone.receive("20:26", 5000));

        phone.send("20:25");
        Phone.idle(200);
        Intent store = shadowOf(AndroidSystem.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page opened is always the app's own package.
        assertEquals("market://details?id=com.ralveren.watchdroidassistant", store.getDataString());
    }
}
