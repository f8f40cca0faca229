package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Archivos del telefono al reloj (350), explorador de carpetas (370) y envio del reloj al telefono (360).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class FileTransferJobsTest {

    /**
     * Listing separators: SEP between name and kind, TYPE after each entry; kind 1 is a folder, 2
     * a file, 99 an empty folder shown as S/D.
     */
    private static final String SEP = "////WD_SEP_AR_DI////", TYPE = "////WD_SEP_AR_DI_TIPO////";

    private Phone phone;
    private File root;

    @Test
    public void phoneSendsAFileToTheWatch() throws Exception {
        link();
        File received = new File(root, "Download/notes.txt");
        received.getParentFile().mkdirs();
        // The count is one more than the parts sent: 2 parts, count 3; the apk test sends 1 part
        // with count 2.
        sendFile(received.getAbsolutePath(), 3, new byte[]{'h', 'o'}, new byte[]{'l', 'a'});
        phone.send("350:355:3");

        // 350:356 means received; 357 and 358 below are failures.
        assertEquals("350:356", phone.receive("350:35", 5000));
        assertEquals("hola", new String(Files.readAllBytes(received.toPath())));
        assertEquals("Archivo recibido", ShadowToast.getTextOfLatestToast());
        Phone.idle(0);
        // A text file opens nothing; only the .apk below opens WDPMP.
        assertNull(shadowOf(AndroidSystem.app()).getNextStartedActivity());
    }

    @Test
    public void receivedApkOffersItsInstallation() throws Exception {
        link();
        File apk = new File(root, "app.apk");
        sendFile(apk.getAbsolutePath(), 2, new byte[]{'P', 'K'});
        phone.send("350:355:2");
        assertEquals("350:356", phone.receive("350:35", 5000));

        Intent prompt = shadowOf(AndroidSystem.app()).getNextStartedActivity();
        assertEquals(WDPMP.class.getName(), prompt.getComponent().getClassName());
        WDPMP screen = Robolectric.buildActivity(WDPMP.class, prompt).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Instalar la aplicación recibida?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install URI goes through the app's FileProvider under its external root.
        assertEquals("content://com.ralveren.watchdroidassistant.fileprovider/external/app.apk", install.getData().toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void badPartsAndAbortsEndTheTransferWithoutTheFile() throws Exception {
        link();
        File skipped = new File(root, "skipped.bin");
        // Part 1 never arrives, so closing with 350:355 reports 358 and the failure toast.
        phone.send("350:353:" + encode(skipped.getAbsolutePath()) + ":3");
        phone.send("350:354:2:" + Base64.encodeToString(new byte[]{1}, Base64.DEFAULT));
        phone.send("350:355:3");
        assertEquals("350:358", phone.receive("350:35", 5000));
        assertEquals("No se pudo recibir el archivo", ShadowToast.getTextOfLatestToast());

        // A part with no transfer open is answered 357.
        phone.send("350:354:1:" + Base64.encodeToString(new byte[]{1}, Base64.DEFAULT));
        assertEquals("350:357", phone.receive("350:35", 5000));

        File cancelled = new File(root, "cancelled.bin");
        sendFile(cancelled.getAbsolutePath(), 3, new byte[]{1});
        // The file exists while parts are still due; a cancel (352) or abort (357) deletes it.
        assertTrue(awaitExists(cancelled, true));
        phone.send("350:352");
        assertFalse(awaitExists(cancelled, false));
        assertEquals("Envío de archivo cancelado", ShadowToast.getTextOfLatestToast());

        File aborted = new File(root, "aborted.bin");
        sendFile(aborted.getAbsolutePath(), 3, new byte[]{1});
        assertTrue(awaitExists(aborted, true));
        phone.send("350:357");
        assertFalse(awaitExists(aborted, false));
        assertEquals("No se pudo recibir el archivo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStoragePermissionTheWatchRefusesAndAsksForIt() throws Exception {
        link();
        // Denied after linking, so the refusals come from the transfer and browser requests
        // themselves.
        shadowOf(AndroidSystem.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File refused = new File(root, "refused.txt");
        phone.send("350:353:" + encode(refused.getAbsolutePath()) + ":2");
        // 359 means the storage permission is missing, for both 350:353 and 370:371; WDSPEA opens
        // to ask for it.
        assertEquals("350:353:359", phone.receive("350:353", 5000));
        assertEquals(WDSPEA.class.getName(), shadowOf(AndroidSystem.app()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(refused.exists());

        phone.send("370:371");
        assertEquals("370:372:359", phone.receive("370:372", 5000));
        assertEquals(WDSPEA.class.getName(), shadowOf(AndroidSystem.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fileBrowserListsTheWatchFolders() throws Exception {
        link();
        new File(root, "Music/Rock").mkdirs();
        new File(root, "Music/song.mp3").createNewFile();
        new File(root, "Music/album").mkdirs();
        new File(root, "Music/a.txt").createNewFile();

        phone.send("370:371");
        String[] start = phone.receive("370:372", 5000).split(":");
        // Field 2 is the external root with a trailing slash; field 4 is a bare slash.
        assertEquals(root.getAbsolutePath() + "/", decode(start[2]));
        assertEquals("/", start[4]);

        phone.send("370:373:" + encode(root.getAbsolutePath() + "/Music/"));
        // Folders before files, each sorted regardless of case: album comes before Rock, then
        // a.txt and song.mp3.
        assertEquals("album" + SEP + "1" + TYPE + "Rock" + SEP + "1" + TYPE + "a.txt" + SEP + "2" + TYPE + "song.mp3" + SEP + "2" + TYPE,
                decode(phone.receive("370:374", 5000).split(":")[2]));

        // 375 goes up one level: from Music/Rock/ to Music/, together with its listing.
        phone.send("370:375:" + encode(root.getAbsolutePath() + "/Music/Rock/"));
        String[] up = phone.receive("370:376", 5000).split(":");
        assertEquals(root.getAbsolutePath() + "/Music/", decode(up[2]));
        assertTrue(decode(up[3]).startsWith("album" + SEP + "1" + TYPE));

        phone.send("370:373:" + encode(root.getAbsolutePath() + "/Music/Rock/"));
        // An empty folder lists as S/D with kind 99.
        assertEquals("S/D" + SEP + "99" + TYPE, decode(phone.receive("370:374", 5000).split(":")[2]));
        phone.send("370:375:" + encode("/tmp/"));
        assertEquals("/", decode(phone.receive("370:376", 5000).split(":")[2]));
    }

    @Test
    public void watchSendsAFileToThePhone() throws Exception {
        link();
        // 10000 bytes go out as two 360:364 parts, and both 363 and 365 count 3, one more than the
        // parts.
        byte[] content = new byte[10000];
        Arrays.fill(content, (byte) 7);
        File song = new File(root, "Music/song.mp3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), content);

        // 42 is the phone's request id, echoed in 363.
        phone.send("360:361:" + encode(song.getAbsolutePath()) + ":42");
        assertEquals("360:363:42:3", phone.receive("360:363", 5000));
        assertArrayEquals(content, concat(phone.receive("360:364:1:", 5000), phone.receive("360:364:2:", 5000)));
        assertEquals("360:365:3", phone.receive("360:365", 5000));
    }

    @Test
    public void sendReadsSportFilesFromTheAppFolderAndReportsMissingOnes() throws Exception {
        link();
        File sport = new File(AndroidSystem.app().getFilesDir(), "WDDeporte/WDDeporte_pasos.csv");
        sport.getParentFile().mkdirs();
        Files.write(sport.toPath(), "1;200".getBytes("UTF-8"));
        // A bare sport file name is looked up under files/WDDeporte, not on external storage.
        phone.send("360:361:" + encode("WDDeporte_pasos.csv") + ":7");
        assertEquals("360:363:7:2", phone.receive("360:363", 5000));
        assertEquals("1;200", new String(concat(phone.receive("360:364:1:", 5000))));
        assertEquals("360:365:2", phone.receive("360:365", 5000));

        phone.send("360:361:" + encode(root.getAbsolutePath() + "/missing.mp3") + ":8");
        // A missing file is answered 360:367 with the request id.
        assertEquals("360:367:8", phone.receive("360:36", 5000));
    }

    @Test
    public void sendIsCancelledByThePhone() throws Exception {
        link();
        // A cancel with nothing being sent is echoed and still shows the cancel toast.
        phone.send("360:362");
        assertEquals("360:362", phone.receive("360:362", 5000));
        assertEquals("Envío de archivo cancelado", ShadowToast.getTextOfLatestToast());

        File song = new File(root, "song.mp3");
        Files.write(song.toPath(), new byte[]{1});
        phone.send("360:361:" + encode(song.getAbsolutePath()) + ":9");
        assertNotNull(phone.receive("360:365", 5000));
        // 360:367 from the phone reports a failure on its side; the watch answers it with a toast.
        phone.send("360:367:9");
        Phone.idle(200);
        assertEquals("Error al enviar el archivo: espacio insuficiente o sin permisos", ShadowToast.getTextOfLatestToast());
    }

    // --- ayudas ---

    private void link() throws Exception {
        phone = AndroidSystem.bootAndConnect();
        assertNotNull(phone.receive("20:23", 5000));
        // Protocol 15 and empty options, without waiting for a 35:38 round trip.
        phone.send("20:23:1.0:1:15");
        phone.sendOptions("");
        root = Environment.getExternalStorageDirectory();
    }

    /** Cabecera 350:353 con el total de partes y las partes 350:354 numeradas desde 1. */
    private void sendFile(String path, int parts, byte[]... chunks) throws Exception {
        phone.send("350:353:" + encode(path) + ":" + parts);
        for (int i = 0; i < chunks.length; i++) {
            phone.send("350:354:" + (i + 1) + ":" + Base64.encodeToString(chunks[i], Base64.DEFAULT));
        }
    }

    private static boolean awaitExists(File file, boolean exists) {
        // Polls for up to 5 s of wall time and returns the final state for the caller to assert.
        for (long end = System.currentTimeMillis() + 5000; file.exists() != exists && System.currentTimeMillis() < end; ) {
            Phone.idle(20);
        }
        return file.exists();
    }

    /** El contenido de las partes 360:364:<n>:<b64>. */
    private static byte[] concat(String... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String part : parts) {
            out.write(Base64.decode(part.split(":")[3], Base64.DEFAULT));
        }
        return out.toByteArray();
    }

    private static String encode(String text) throws Exception {
        return Base64.encodeToString(text.getBytes("UTF-8"), Base64.DEFAULT);
    }

    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT));
    }
}
