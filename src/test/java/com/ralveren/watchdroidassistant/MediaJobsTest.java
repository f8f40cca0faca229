package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Notificacion multimedia WDPNM, descarga WDPNMD, reproductor WDPRMM y vista previa WDPPI / WDIVCZ.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class MediaJobsTest {

    // Tamanos de texto, tiempo en pantalla permanente y sin vibracion: lo que el telefono siempre envia.
    private static final String SCREEN_OPTIONS = "30:14:31:12:45:0:48:60000";

    /**
     * Set only by link(). Tests that build the player directly leave it null.
     */
    private Phone phone;

    @Test
    public void mediaNotificationIsStoredAndShown() throws Exception {
        // With 372:3 a 1053 message shows 3 uses left. withoutPremiumNorTrialLeftTheMediaIsRefused
        // sends 370:2 instead and the same message shows 0.
        link("372:3");
        phone.send(media(1053, ""));
        WDPNM screen = this.<WDPNM>next().get();

        // The stored row keeps a fixed key for media notifications and the file's path on the
        // phone as sender.
        StoredNotification row = new NotificationDatabase(screen).getItems().get(0);
        assertEquals("CLAVE_NOTIF_MULTIMEDIA", row.key);
        assertEquals("/sdcard/DCIM/clip.mp4", row.sender);
        assertEquals("com.whatsapp", text(screen, R.id.textViewPantNotificacionCompletaDe));
        assertEquals("Archivo multimedia: 2024-05-01 10:00 (2 MB)\nPrueba: quedan 3 usos",
                text(screen, R.id.textViewPantNotificacionCompletaTexto));
        assertEquals("Descargar", rowText(screen, 1));
        assertEquals("Eliminar", rowText(screen, 2));
    }

    @Test
    public void downloadAsksThePhoneAndFollowsTheTransfer() throws Exception {
        link("372:3");
        phone.send(media(1053, ""));
        ActivityController<WDPNM> notification = next();
        click(notification.get(), 1);
        WDPNMD download = this.<WDPNMD>next().get();
        assertEquals("com.whatsapp", ((TextView) download.findViewById(R.id.textViewPantNotificacionMultimediaLinea1)).getText().toString());

        // The request reads 1050:1054:<phone path>:<local name>, both fields Base64. The local
        // name is WDMultim followed by digits and .ppg.
        String[] request = phone.receive("1050:1054", 5000).split(":");
        assertEquals("/sdcard/DCIM/clip.mp4", decode(request[2]));
        String fileName = decode(request[3]);
        assertTrue(fileName.matches("WDMultim\\d+\\.ppg"));
        // Announces the transfer under the name the watch chose. Chunks then arrive in order as
        // 354 messages, and 355 closes them.
        phone.send("350:353:" + request[3] + ":3");
        phone.send("350:354:1:" + Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT));
        assertEquals("66%", awaitText(download, R.id.textViewPantNotificacionMultimediaPorcentaje, "66%"));
        phone.send("350:354:2:" + Base64.encodeToString(new byte[]{4, 5}, Base64.DEFAULT));
        phone.send("350:355:3");

        // The watch confirms the end with 350:356. The bar is then at 100, the screen closes, and
        // the file holds the chunks in order.
        assertEquals("350:356", phone.receive("350:35", 5000));
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.progressBarPantNotificacionMultimedia)).getProgress());
        assertTrue(download.isFinishing());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(new File(download.getFilesDir(), fileName).toPath()));
        // Pausing and resuming makes the notification screen rebuild its rows. Now that the file
        // exists, the first row offers playback.
        notification.pause().resume();
        assertEquals("Reproducir", rowText(notification.get(), 1));
    }

    @Test
    public void playerPlaysTheReceivedFile() throws Exception {
        link("370:1");
        // Type 1052 carries the file itself as a trailing Base64 field. No download is needed, and
        // the first row plays it at once.
        phone.send(media(1052, ":" + Base64.encodeToString(wav(2), Base64.DEFAULT)));
        WDPNM notification = this.<WDPNM>next().get();
        assertEquals("Reproducir", rowText(notification, 1));
        click(notification, 1);
        WDPRMM player = this.<WDPRMM>next().get();

        // Lo reproduce hasta el final (solo entonces el boton vuelve a "play") y se rebobina
        awaitIcon(player, R.mipmap.icono_musica_play);
        // Once played to the end the position is rewound to 0 of the 2 s file.
        assertEquals("00:00 / 00:02", awaitText(player, R.id.textViewPantRepControlesTiempo, "00:00 / 00:02"));
    }

    @Test
    public void imagePreviewShowsTheSentImageAndZooms() throws Exception {
        link("371:1");
        phone.send(media(1051, ""));
        WDPNM notification = this.<WDPNM>next().get();
        View sentImage = notification.findViewById(R.id.relativeLayoutPantNotificacionCompletaImagenEnviada);
        assertEquals(View.VISIBLE, sentImage.getVisibility());
        // An image message shows the sent image and has no download row, so the first row deletes.
        assertEquals("Eliminar", rowText(notification, 1));

        sentImage.performClick();
        WDPPI preview = this.<WDPPI>next().get();
        WDIVCZ zoom = preview.findViewById(R.id.imageViewPantPreviewImagen);
        assertEquals(640, zoom.getPhotoBitmap().getWidth());
        assertEquals(320, zoom.getPhotoBitmap().getHeight());
        assertEquals("Vista previa de la imagen", ShadowToast.getTextOfLatestToast());
        // minScale fits the 640 px width into the view. Each double tap steps fit, then 2, then 8,
        // then back to fit.
        float fit = zoom.minScale;
        assertEquals(zoom.getWidth() / 640f, fit, 0.01f);

        doubleTap(zoom);
        assertEquals(2f, zoom.scale, 0.01f);
        assertEquals("Zoom 1:2", ShadowToast.getTextOfLatestToast());
        doubleTap(zoom);
        assertEquals(8f, zoom.scale, 0.01f);
        doubleTap(zoom);
        assertEquals(fit, zoom.scale, 0.01f);
    }

    @Test
    public void withoutPremiumNorTrialLeftTheMediaIsRefused() throws Exception {
        link("370:2");
        phone.send(media(1053, ""));
        WDPNM video = this.<WDPNM>next().get();
        assertTrue(text(video, R.id.textViewPantNotificacionCompletaTexto).endsWith("Prueba: quedan 0 usos"));
        click(video, 1);
        // Runs the click's posted work. Then no screen may have been started and the premium toast
        // must be showing.
        Phone.idle(0);
        assertNull(shadowOf(AndroidSystem.app()).getNextStartedActivity());
        assertEquals("El período de prueba terminó.\nOpción disponible en la versión premium", ShadowToast.getTextOfLatestToast());

        phone.send(media(1051, ""));
        WDPNM image = this.<WDPNM>next().get();
        // With no uses left, an image message also hides the sent image.
        assertEquals(View.GONE, image.findViewById(R.id.relativeLayoutPantNotificacionCompletaImagenEnviada).getVisibility());
    }

    @Test
    public void premiumOpensTheDownloadWithoutTrialNotice() throws Exception {
        link("62:true");
        phone.send(media(1053, ""));
        WDPNM video = this.<WDPNM>next().get();
        // Premium drops the trial line and leaves only the file description.
        assertEquals("Archivo multimedia: 2024-05-01 10:00 (2 MB)", text(video, R.id.textViewPantNotificacionCompletaTexto));
        click(video, 1);
        assertNotNull(this.<WDPNMD>next().get());
    }

    @Test
    public void downloadEndsWithoutFileOnPhoneErrorOrUserExit() throws Exception {
        link("372:3");
        phone.send(media(1053, ""));
        WDPNM notification = this.<WDPNM>next().get();
        click(notification, 1);
        WDPNMD failed = this.<WDPNMD>next().get();
        assertNotNull(phone.receive("1050:1054", 5000));
        // The phone answers the request with 1056, an error. The screen closes with a toast and
        // keeps no file.
        phone.send("1050:1054:1056");
        awaitFinishing(failed);
        assertEquals("Error al enviar el archivo multimedia", ShadowToast.getTextOfLatestToast());

        click(notification, 1);
        WDPNMD left = this.<WDPNMD>next().get();
        left.findViewById(R.id.imageButtonPantNotificacionMultimediaSalir).performClick();
        // Leaving mid-download tells the phone with 350:352. The row stays on download because no
        // file was kept.
        assertEquals("350:352", phone.receive("350:352", 5000));
        assertTrue(left.isFinishing());
        assertEquals("Descargar", rowText(notification, 1));
    }

    @Test
    public void screenClosesWhenItsNotificationIsDeletedOrMissing() throws Exception {
        link("372:3");
        phone.send(media(1053, ""));
        ActivityController<WDPNM> first = next();
        // The id is kept to reopen the screen below for a notification that no longer exists.
        int id = new NotificationDatabase(first.get()).getItems().get(0).id;
        click(first.get(), 2);
        assertTrue(first.get().isFinishing());
        assertNull(new NotificationDatabase(first.get()).getNotification(id).key);

        Intent missing = new Intent(AndroidSystem.app(), WDPNM.class).putExtra("parametro_1", id).putExtra("parametro_2", false);
        // A missing id closes the screen at once with a toast instead of showing empty fields.
        WDPNM gone = Robolectric.buildActivity(WDPNM.class, missing).setup().get();
        assertTrue(gone.isFinishing());
        assertEquals("La notificación ya no existe", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoCloseWithOption64DeletesTheNotificationAndItsFile() throws Exception {
        // 48:200 comes after the 48:60000 in SCREEN_OPTIONS and replaces it. The screen then
        // closes on its own within the 5 s wait, and 64:true deletes on close.
        link("370:1:48:200:64:true");
        phone.send(media(1052, ":" + Base64.encodeToString(wav(1), Base64.DEFAULT)));
        WDPNM screen = this.<WDPNM>next().get();
        // The file name is WDMultim plus the notification id from parametro_1. For example, id 9
        // gives WDMultim9.ppg.
        File file = new File(screen.getFilesDir(), "WDMultim" + screen.getIntent().getIntExtra("parametro_1", -1) + ".ppg");
        awaitFinishing(screen);
        assertTrue(new NotificationDatabase(screen).getItems().isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void option66PostsASystemNotificationInsteadOfTheScreen() throws Exception {
        link("372:3:66:true");
        phone.send(media(1053, ""));
        NotificationManager manager = (NotificationManager) AndroidSystem.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = null;
        // Polls up to 5 s and picks the posted notification by its title.
        for (long end = System.currentTimeMillis() + 5000; posted == null && System.currentTimeMillis() < end; ) {
            Phone.idle(20);
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if ("com.whatsapp".equals(n.extras.getString(Notification.EXTRA_TITLE))) posted = n;
            }
        }
        assertNotNull(posted);
        assertEquals("Archivo multimedia: 2024-05-01 10:00 (2 MB)", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(WDPNM.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // With option 66 only the system notification appears, and no screen is started.
        assertNull(shadowOf(AndroidSystem.app()).getNextStartedActivity());
    }

    @Test
    public void playerVolumeSeekAndPauseControls() throws Exception {
        WDPRMM player = player(12, "", 9, "1052");
        SimpleExoPlayer exo = ReflectionHelpers.getField(player, "player");
        View playPause = player.findViewById(R.id.imageButtonPantRepControlesPlayPausa);
        // Toggles from whatever state the player starts in, so the check works whether it begins
        // playing or paused.
        boolean playing = exo.getPlayWhenReady();
        playPause.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(!playing, exo.getPlayWhenReady());
        assertEquals(playing ? R.mipmap.icono_musica_play : R.mipmap.icono_musica_pausa, icon(player, R.id.imageButtonPantRepControlesPlayPausa));
        playPause.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(playing, exo.getPlayWhenReady());

        // En pausa, para que las posiciones no avancen
        exo.setPlayWhenReady(false);
        // Seeks are only checked once the player knows the 12 s duration.
        for (long end = System.currentTimeMillis() + 5000; exo.getDuration() != 12000 && System.currentTimeMillis() < end; ) {
            run(50);
        }
        // Three rewinds clamp at 0 from any start. Steps are 5 s: 0, 5000, 10000, back to 5000,
        // and then two forwards clamp at the 12000 end.
        for (int i = 0; i < 3; i++) {
            player.findViewById(R.id.imageButtonPantRepControlesAtras).performClick();
        }
        assertEquals(0, exo.getCurrentPosition());
        player.findViewById(R.id.imageButtonPantRepControlesAdelante).performClick();
        player.findViewById(R.id.imageButtonPantRepControlesAdelante).performClick();
        assertEquals(10000, exo.getCurrentPosition());
        player.findViewById(R.id.imageButtonPantRepControlesAtras).performClick();
        assertEquals(5000, exo.getCurrentPosition());
        player.findViewById(R.id.imageButtonPantRepControlesAdelante).performClick();
        player.findViewById(R.id.imageButtonPantRepControlesAdelante).performClick();
        assertEquals(12000, exo.getCurrentPosition());

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // Starts from volume 0. One step up shows as the two digits "01", and back at 0 the minus
        // button is disabled.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        player.findViewById(R.id.imageButtonPantRepControlesVolMas).performClick();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("01", text(player, R.id.textViewPantRepControlesVolumen));
        player.findViewById(R.id.imageButtonPantRepControlesVolMenos).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(player.findViewById(R.id.imageButtonPantRepControlesVolMenos).isEnabled());

        player.findViewById(R.id.imageButtonPantRepControlesSalir).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void option362KeepsThePlayerLooping() throws Exception {
        WDPRMM looping = player(1, "362:true", 9, "1052");
        // The file lasts 1 s, so at 1.5 s only the looping option keeps it playing.
        run(1500);
        assertEquals(R.mipmap.icono_musica_pausa, icon(looping, R.id.imageButtonPantRepControlesPlayPausa));
        assertTrue(((SimpleExoPlayer) ReflectionHelpers.getField(looping, "player")).getPlayWhenReady());
    }

    @Test
    public void videoControlsHideUntilTouchedWhileAudioControlsStay() throws Exception {
        WDPRMM audio = player(1, "", 9, "1052");
        WDPRMM video = player(1, "", 9, "1053");
        // After 4.5 s the video controls have hidden while the audio ones stay. A touch on the
        // video view brings them back.
        run(4500);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.linearLayoutPantRepControles).getVisibility());
        View controls = video.findViewById(R.id.linearLayoutPantRepControles);
        assertEquals(View.GONE, controls.getVisibility());
        video.findViewById(R.id.simpleExoPlayerViewPantRepVideo).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void playerDeleteRemovesTheNotificationAndClosesItsScreen() throws Exception {
        link("370:1");
        phone.send(media(1052, ":" + Base64.encodeToString(wav(1), Base64.DEFAULT)));
        ActivityController<WDPNM> notification = next();
        click(notification.get(), 1);
        WDPRMM player = this.<WDPRMM>next().get();
        player.findViewById(R.id.imageButtonPantRepControlesEliminar).performClick();
        assertTrue(player.isFinishing());
        assertTrue(new NotificationDatabase(player).getItems().isEmpty());
        notification.pause().resume();
        assertTrue(notification.get().isFinishing());
    }

    @Test
    public void playerPlaysAgainAfterAPause() throws Exception {
        ActivityController<WDPRMM> controller = playerController(12, "", 9, "1052");
        SimpleExoPlayer exo = ReflectionHelpers.getField(controller.get(), "player");
        controller.pause();
        // Pausing releases the player to idle. Resuming has to prepare it again until it is ready.
        assertEquals(Player.STATE_IDLE, exo.getPlaybackState());
        controller.resume();
        assertEquals(Player.STATE_READY, awaitState(exo, Player.STATE_READY));
    }

    @Test
    public void playerPlaysAgainWhenTheUserComesBack() throws Exception {
        ActivityController<WDPRMM> controller = playerController(12, "", 9, "1052");
        // A full stop and restart must leave a working player in the field, not a released one.
        controller.pause().stop().restart().resume();
        SimpleExoPlayer exo = ReflectionHelpers.getField(controller.get(), "player");
        assertNotNull(exo);
        assertEquals(Player.STATE_READY, awaitState(exo, Player.STATE_READY));
    }

    @Test
    public void playerProgressStopsWithItsScreen() throws Exception {
        ActivityController<WDPRMM> controller = playerController(12, "", 9, "1052");
        WDPRMM player = controller.get();
        awaitState(ReflectionHelpers.getField(player, "player"), Player.STATE_READY);
        Runnable progress = ReflectionHelpers.getField(player, "progressRunnable");
        assertTrue(((Handler) ReflectionHelpers.getField(player, "progressHandler")).hasCallbacks(progress));
        controller.pause().stop().destroy();
        run(1000);
        // Destroying the screen must remove the progress callback, or it would keep running on the
        // handler.
        assertFalse(((Handler) ReflectionHelpers.getField(player, "progressHandler")).hasCallbacks(progress));
    }

    // --- ayudas ---

    /** Enlaza el telefono, hace el saludo y envia las opciones; espera a que el reloj las guarde. */
    private void link(String options) throws Exception {
        phone = AndroidSystem.bootAndConnect();
        assertNotNull(phone.receive("20:23", 5000));
        // Answers the greeting as a phone on version 1.0.1.15.
        phone.send("20:23:1.0:1:15");
        phone.sendOptions(SCREEN_OPTIONS + ":" + options);
        // The saved string always starts with 62:false. A later 62:true in options must override
        // it, as the premium test needs.
        String expected = "300:62:false:" + SCREEN_OPTIONS + ":" + options;
        // Polls up to 5 s until the saved file holds exactly these options.
        for (long end = System.currentTimeMillis() + 5000; !expected.equals(savedOptions()) && System.currentTimeMillis() < end; ) {
            Phone.idle(20);
        }
        assertEquals(expected, savedOptions());
    }

    private static String savedOptions() {
        // Options are stored as one serialized String. Any read failure, such as the file not
        // existing yet, counts as not saved.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(AndroidSystem.app().getFilesDir(), "WDOpcStr.ppg")))) {
            return (String) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** El mensaje 1050 del telefono: paquete, icono, imagen, ruta en el telefono, datos del archivo y tipo. */
    private static String media(int type, String file) throws Exception {
        // Fields are joined by the separator marker. The last field repeats the message type.
        String info = "com.whatsapp////WD_SEPARADOR_CADENAS////2 MB////WD_SEPARADOR_CADENAS////2024-05-01 10:00"
                + "////WD_SEPARADOR_CADENAS////" + type;
        // Order matters: type, package, icon, image, Base64 path, Base64 info, then the optional
        // inline file.
        return "1050:" + type + ":com.whatsapp:" + png(8, 8) + ":" + png(640, 320) + ":" + encode("/sdcard/DCIM/clip.mp4") + ":" + encode(info) + file;
    }

    /** El reproductor abierto como lo abre la notificacion, con un WAV de los segundos dados ya recibido. */
    private WDPRMM player(int seconds, String options, int id, String type) throws Exception {
        return playerController(seconds, options, id, type).get();
    }

    private ActivityController<WDPRMM> playerController(int seconds, String options, int id, String type) throws Exception {
        // Writes the options file directly with mode 0, skipping the phone. The "300:" prefix
        // matches what link() saves.
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(AndroidSystem.app().openFileOutput("WDOpcStr.ppg", 0))) {
            out.writeObject("300:" + options);
        }
        // The fixed name WDMultim9.ppg follows the id-based naming for the id 9 the tests pass.
        Files.write(new File(AndroidSystem.app().getFilesDir(), "WDMultim9.ppg").toPath(), wav(seconds));
        Intent intent = new Intent(AndroidSystem.app(), WDPRMM.class).putExtra("mNombreArchivoMultimedia", "WDMultim9.ppg")
                .putExtra("mTipoArchivoMultimedia", type).putExtra("mIdNotificacion", id);
        return Robolectric.buildActivity(WDPRMM.class, intent).setup();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> next() throws Exception {
        Intent intent = null;
        for (long end = System.currentTimeMillis() + 5000; intent == null && System.currentTimeMillis() < end; ) {
            Phone.idle(20);
            intent = shadowOf(AndroidSystem.app()).getNextStartedActivity();
        }
        assertNotNull("no screen was opened", intent);
        // Built from the started intent so its extras reach the screen. setup() takes it through
        // resume.
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        Phone.idle(0);
        return controller;
    }

    private static void click(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.listViewPantGenericaLista);
        shadowOf(list).performItemClick(position);
        Phone.idle(0);
    }

    private static String rowText(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.listViewPantGenericaLista);
        // Builds the row from the adapter, so positions work even when the row is not laid out on
        // screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textViewPantOpcionesLista)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String awaitText(Activity screen, int id, String expected) {
        for (long end = System.currentTimeMillis() + 5000; !expected.equals(text(screen, id)) && System.currentTimeMillis() < end; ) {
            run(50);
        }
        return text(screen, id);
    }

    private static void awaitIcon(Activity screen, int resource) {
        for (long end = System.currentTimeMillis() + 5000; icon(screen, R.id.imageButtonPantRepControlesPlayPausa) != resource
                && System.currentTimeMillis() < end; ) {
            run(50);
        }
        assertEquals(resource, icon(screen, R.id.imageButtonPantRepControlesPlayPausa));
    }

    private static int awaitState(SimpleExoPlayer exo, int state) {
        for (long end = System.currentTimeMillis() + 5000; exo.getPlaybackState() != state && System.currentTimeMillis() < end; ) {
            run(50);
        }
        return exo.getPlaybackState();
    }

    private static void awaitFinishing(Activity screen) {
        for (long end = System.currentTimeMillis() + 5000; !screen.isFinishing() && System.currentTimeMillis() < end; ) {
            Phone.idle(20);
        }
        assertTrue(screen.isFinishing());
    }

    /** Deja correr el reloj del looper principal (reproductor y animaciones) y los hilos de fondo. */
    private static void run(long ms) {
        // Advances the main looper's clock for the player and animations. The short real sleep
        // lets background threads catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /** Dos toques a 150 ms, dejando terminar el reajuste de posicion que sigue al primero. */
    private static void doubleTap(View view) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        for (int tap = 0; tap < 2; tap++) {
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            // Taps 150 ms apart count as a double tap. The 3000 ms afterwards lets the position
            // settle after the second tap.
            run(150);
        }
        run(3000);
    }

    private static String encode(String text) throws Exception {
        return Base64.encodeToString(text.getBytes("UTF-8"), Base64.DEFAULT);
    }

    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT));
    }

    private static String png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** WAV PCM de 16 bits, mono, 8 kHz, en silencio. */
    private static byte[] wav(int seconds) {
        // 8000 samples per second at 2 bytes each is 16000 bytes per second. For example, 2 s
        // gives 32000 data bytes and a 32044-byte file with the 44-byte header.
        int data = 8000 * 2 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields: RIFF size 36 + data, fmt chunk 16, PCM 1, one channel, 8000 Hz, 16000
        // bytes/s, block 2, 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return wav.array();
    }
}
