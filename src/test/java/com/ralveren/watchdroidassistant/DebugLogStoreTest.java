package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// logMessage guarda en la tabla Debug lo que leen las pantallas de errores, sin lanzar ni mostrar nada.
@RunWith(RobolectricTestRunner.class)
public class DebugLogStoreTest {

    @Test
    public void loggedMessagesAreReadBackNewestFirst() {
        DebugLogStore log = new DebugLogStore(RuntimeEnvironment.getApplication());
        log.logMessage("WDVS", "WDVS", "Levante servicio de comunicación");
        // logError stores the exception's message, here x.
        log.logError("Opciones", "setOpciones", new NumberFormatException("x"));

        String[] errors = log.readErrors();
        assertEquals(2, errors.length);
        String[] newest = errors[0].split("\n");
        // Each entry is timestamp, class, method and message on separate lines, newest first.
        assertTrue(newest[0].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertArrayEquals(new String[]{"Opciones", "setOpciones", "x"}, Arrays.copyOfRange(newest, 1, 4));
        assertTrue(errors[1].endsWith("WDVS\nWDVS\nLevante servicio de comunicación"));

        log.clearErrors();
        assertEquals(0, log.readErrors().length);
    }

    @Test
    public void neverThrowsNorShowsAnything() {
        // A null context must not throw.
        new DebugLogStore(null).logMessage("Hilo", "run", "sin contexto");
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
