package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// El mensaje de opciones del telefono (300:id:valor:...) tal como lo lee OptionsStore.
@RunWith(RobolectricTestRunner.class)
public class OptionsStoreTest {

    @Test
    public void readsIdValuePairsSkippingTheMalformedOnes() {
        OptionsStore options = new OptionsStore(RuntimeEnvironment.getApplication());
        // After the 300 header come id:value pairs. In x:7 the id is not a number, so the pair is
        // dropped. 80 has no value, and the header itself is never stored as an option.
        options.setOptions("300:12:25:x:7:62:0:4:////WDDPWD////:80");

        assertEquals("25", options.getOption(12));
        assertEquals("0", options.getOption(62));
        assertEquals("////WDDPWD////", options.getOption(4));
        assertEquals("", options.getOption(7));
        assertEquals("", options.getOption(80));
        assertEquals("", options.getOption(300));
    }
}
