package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.Callable;

import phonestub.Phone;

/** Test side: links the phone's stand-in and sends it the notification messages of the jobs under test. */
final class NotificationPhone {

    /**
     * A key in the phone's format. Tests compare it after a Base64 round trip.
     */
    static final String KEY = "0|com.whatsapp|7|null|0";
    /**
     * Two quick replies joined by the separator.
     */
    static final String REPLIES = "Si////WatchDroidSeparadorRR////No";

    private NotificationPhone() {
    }

    /** Boot, link, handshake and the phone's options (62 stays false unless the pairs set it). */
    static Phone link(String options) throws Exception {
        Phone phone = AndroidSystem.bootAndConnect();
        // Waits for the watch's two opening messages before answering the second.
        assertNotNull(phone.receive("35:36", 5000));
        assertNotNull(phone.receive("20:23", 5000));
        phone.send("20:23:1.0:1:15");
        options(phone, options);
        return phone;
    }

    /** Sends the options (with the text sizes 30-32 the phone always sends) and waits until the watch has saved them. */
    static void options(Phone phone, String pairs) throws Exception {
        // For example, "46:true" gives "30:16:31:14:32:14:46:true". Empty pairs add no trailing
        // colon.
        String all = "30:16:31:14:32:14" + (pairs.isEmpty() ? "" : ":" + pairs);
        // The saved form starts with "300:62:false:". Waiting on the saved file, not on the send,
        // keeps a test from acting before the options are stored.
        final String expected = "300:62:false:" + all;
        phone.sendOptions(all);
        await(() -> expected.equals(savedOptions()));
    }

    /** The phone closes the link; waits until the watch has seen it (WDEstCon.ppg no longer 51). */
    static void unlink(Phone phone) throws Exception {
        phone.disconnect();
        // Comparing through Integer.valueOf lets a missing file (read returns null) also end the
        // wait.
        await(() -> !Integer.valueOf(51).equals(read("WDEstCon.ppg")));
    }

    private static String savedOptions() {
        return (String) read("WDOpcStr.ppg");
    }

    private static Object read(String file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(AndroidSystem.app().getFileStreamPath(file)))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    static String b64(String text) throws Exception {
        // Base64 of the UTF-8 bytes, the form of every text field in the phone's messages here.
        return Base64.encodeToString(text.getBytes("UTF-8"), Base64.DEFAULT);
    }

    static String decode(String b64) {
        return new String(Base64.decode(b64, Base64.DEFAULT));
    }

    static String icon() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG, a real image, so the stored icon is not null.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    /** The phone's 500:501 with quick replies (replyId field), sender, text and optional extras. */
    static void notify(Phone phone, String key, String sender, String text, String... extras) throws Exception {
        // Field order: key, package, replies, icon, package icon, sender, text. Key, replies,
        // sender and text are Base64.
        StringBuilder message = new StringBuilder("500:501:" + b64(key) + ":com.whatsapp:" + b64(REPLIES) + ":" + icon() + ":"
                + icon() + ":" + b64(sender) + ":" + b64(text));
        for (String extra : extras) message.append(':').append(extra);
        phone.send(message.toString());
    }

    /** The next activity the app starts, or fails after 5 s. */
    static Intent nextStarted() throws Exception {
        await(() -> shadowOf(AndroidSystem.app()).peekNextStartedActivity() != null);
        // Peek leaves the Intent queued, so callers clear it when a later start must be seen.
        return shadowOf(AndroidSystem.app()).peekNextStartedActivity();
    }

    /** Waits for the app to start an activity, then creates and shows it. */
    static <T extends Activity> T launch() throws Exception {
        nextStarted();
        // Waits first so launchNext has a started Intent to build from.
        return AndroidSystem.launchNext();
    }

    /** The phone's notification opened in WDPN, then its "Acción" button: the rows of WDPNOL. */
    static ListView actionList(Phone phone, String... extras) throws Exception {
        notify(phone, KEY, "Ana", "Hola", extras);
        WDPN screen = launch();
        screen.findViewById(R.id.buttonNotificacionAccion).performClick();
        WDPNOL actions = launch();
        return actions.findViewById(R.id.listViewPantGenericaLista);
    }

    /** Taps a row of a list and lets the app run. */
    static void tap(ListView rows, int position) {
        rows.performItemClick(null, position, position);
        Phone.idle(0);
    }

    /** Idles the main looper until the condition holds, 5 s at most. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Idles the looper 20 ms per poll. The assertion fails once 5 s of wall time have passed.
        while (!condition.call()) {
            assertTrue("condition not met within 5 s", System.currentTimeMillis() < end);
            Phone.idle(20);
        }
    }
}
