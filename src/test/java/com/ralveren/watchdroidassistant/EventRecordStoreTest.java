package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// La tabla RegistrosDeEventos de RegEventos.LS (EventDatabaseHelper) leida con las consultas de EventRecordStore.
@RunWith(RobolectricTestRunner.class)
public class EventRecordStoreTest {

    @Test
    public void lastAutomaticPulseIsTheNewestValidEvent500() throws Exception {
        EventRecordStore store = new EventRecordStore(RuntimeEnvironment.getApplication());
        long before = System.currentTimeMillis();

        store.registerEvent(false, 500, 64, "");
        // The sleeps keep timestamps distinct, so the newest record is well defined.
        Thread.sleep(5);
        store.registerEvent(false, 500, 71, "");
        Thread.sleep(5);
        store.registerEvent(false, 500, 0, "");   // sin valor: no cuenta
        store.registerEvent(false, 510, 99, "1"); // pulso manual: no cuenta

        HeartRateEventSql last = store.getLastValidRecord();
        assertEquals(71, last.getHeartRate());
        assertTrue(last.getTimestamp() >= before);
        // All four rows count as unsynced, including those getLastValidRecord skips.
        assertEquals(4, store.countUnsynced(""));
        store.close();
    }
}
