package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phonestub.Phone;

// Registro de errores WDPDEL / WDPDME: lista las filas que escribio DebugLogStore, muestra una y las borra.
// Nada en la app abre WDPDEL: se abre como lo haria el sistema.
@RunWith(RobolectricTestRunner.class)
public class ErrorLogJobsTest {

    @Test
    public void listsTheLoggedErrorsAndShowsTheTappedOne() throws Exception {
        DebugLogStore log = new DebugLogStore(AndroidSystem.app());
        // Logged first, so it is the older row and sits at index 1.
        log.logError("PantInformacion", "onCreate", new NumberFormatException("For input string: \"\""));
        log.logMessage("WDVS", "WDVS", "Levante servicio de comunicación");

        WDPDEL list = Robolectric.buildActivity(WDPDEL.class).setup().get();
        ListView rows = list.findViewById(R.id.list_debug_error);
        assertEquals(2, rows.getCount());
        shadowOf(rows).populateItems();
        // Row 0 is the newest entry, the WDVS message.
        TextView newest = (TextView) rows.getChildAt(0).findViewById(R.id.textViewPantDebugErrorLista);
        assertTrue(newest.getText().toString().endsWith("WDVS\nWDVS\nLevante servicio de comunicación"));

        // Tapping row 1 opens WDPDME with the older error.
        shadowOf(rows).performItemClick(1);
        WDPDME shown = AndroidSystem.launchNext();
        String error = ((TextView) shown.findViewById(R.id.textViewPantDebugMostrarError)).getText().toString();
        assertTrue(error.endsWith("PantInformacion\nonCreate\nFor input string: \"\""));
        shown.findViewById(R.id.buttonPantDebugMostrarError).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void clearDeletesEveryRowAndCloses() {
        DebugLogStore log = new DebugLogStore(AndroidSystem.app());
        log.logMessage("A", "uno", "primero");
        WDPDEL list = Robolectric.buildActivity(WDPDEL.class).setup().get();

        list.findViewById(R.id.buttonPantDebugErrorListaBorrar).performClick();
        // Idle lets the deletion run before the table is read.
        Phone.idle(0);
        assertEquals(0, log.readErrors().length);
        assertTrue(list.isFinishing());
    }
}
