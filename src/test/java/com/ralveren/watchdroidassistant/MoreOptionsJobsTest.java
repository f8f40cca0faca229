package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Mas opciones WDPMOL: cada entrada hace lo que dice su codigo; camara, navegacion y buscar telefono solo conectado.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class MoreOptionsJobsTest {

    private static WDPMOL open() {
        WDPMOL more = Robolectric.buildActivity(WDPMOL.class).setup().get();
        Phone.idle(100);
        return more;
    }

    /** Taps the entry that shows this label. */
    private static void tap(WDPMOL more, int label) {
        ListView entries = more.findViewById(R.id.listViewPantGenericaLista);
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are found by their label text, not their position, so reordering the list
            // does not break the test. The adapter items must therefore be plain strings equal to
            // the label.
            if (more.getString(label).equals(entries.getAdapter().getItem(i))) {
                shadowOf(entries).performItemClick(i);
                Phone.idle(0);
                return;
            }
        }
        // A label with no matching row fails the test here instead of quietly tapping nothing.
        throw new AssertionError("no entry " + more.getString(label));
    }

    private static String nextScreen() {
        Intent next = shadowOf(AndroidSystem.app()).getNextStartedActivity();
        // Explicit intents give the short class name, for example ".WDPC". Implicit ones, such as
        // the voice command, have no component, so their action is returned instead. Null means
        // nothing was started.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getShortClassName();
    }

    @Test
    public void findPhoneFromTheMainScreenRingsThePhone() throws Exception {
        Phone phone = AndroidSystem.link("");
        WDPP main = Robolectric.buildActivity(WDPP.class).setup().get();
        Phone.idle(100);
        main.findViewById(R.id.imageViewPantGenericaLinInfIzq).performClick();
        WDPMOL more = AndroidSystem.launchNext();

        tap(more, R.string.txt_pant_mas_opciones_encontrar_telefono);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(more.getString(R.string.txt_explicacion_encuentra_telefono), shadowOf(confirm).getMessage());
        // The phone gets "700:702" only after the dialog is confirmed; opening the entry alone
        // sends nothing.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("700:702", phone.receive("700", 5000));
    }

    @Test
    public void linkEntriesRefuseWithoutAPhone() throws Exception {
        AndroidSystem.boot();
        WDPMOL more = open();

        tap(more, R.string.txt_pant_camara_remota);
        tap(more, R.string.txt_navegacion);
        tap(more, R.string.txt_pant_mas_opciones_encontrar_telefono);
        // Each of the three link entries raises its own toast. None of them may open a screen or a
        // dialog.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(more.getString(R.string.txt_conecte_smartwatch), ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void linkedEntriesOpenTheCameraAndAskForNavigation() throws Exception {
        Phone phone = AndroidSystem.link("");
        WDPMOL more = open();
        tap(more, R.string.txt_navegacion);
        assertEquals("1100:1113", phone.receive("1100", 5000));

        tap(more, R.string.txt_pant_camara_remota);
        assertEquals(".WDPC", nextScreen());
        assertTrue(more.isFinishing());
    }

    @Test
    public void localEntriesOpenTheirScreens() throws Exception {
        AndroidSystem.boot();
        // A fake activity answering VOICE_COMMAND is registered so the implicit intent has
        // somewhere to go.
        ComponentName voice = new ComponentName("com.example.voz", "com.example.voz.Voz");
        shadowOf(AndroidSystem.app().getPackageManager()).addActivityIfNotPresent(voice);
        shadowOf(AndroidSystem.app().getPackageManager()).addIntentFilterForActivity(voice, new IntentFilter("android.intent.action.VOICE_COMMAND"));
        WDPMOL more = open();

        tap(more, R.string.txt_pant_mas_opciones_comando_voz);
        assertEquals("android.intent.action.VOICE_COMMAND", nextScreen());
        tap(more, R.string.txt_pant_mas_opciones_desintalar);
        assertEquals(".WDPD", nextScreen());
        tap(more, R.string.txt_pant_mas_opciones_fecha_hora);
        assertEquals(".WDPRE", nextScreen());
        tap(more, R.string.txt_pant_mas_opciones_informacion);
        assertEquals(".WDPIf", nextScreen());
        tap(more, R.string.txt_pant_mas_opciones_codigo_qr);
        assertEquals(".WDPQRC", nextScreen());

        ListView entries = more.findViewById(R.id.listViewPantGenericaLista);
        // Tapping the empty last row must start nothing.
        shadowOf(entries).performItemClick(entries.getCount() - 1); // fila vacia del final
        assertNull(nextScreen());
        // Row 0 is the back entry, and tapping it finishes the screen.
        shadowOf(entries).performItemClick(0); // volver
        assertTrue(more.isFinishing());
    }
}
