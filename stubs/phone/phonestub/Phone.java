package phonestub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothServerSocket;

/**
 * Stand-in for the WatchDroid phone app (another program): it connects to the watch's RFCOMM server over
 * Robolectric's Bluetooth shadows and exchanges serialized Strings as the watch's ConnectionThread does.
 * It sends only what its caller asks; its options never turn on option 62 (premium) unless the caller's own
 * pairs do. Call it from the test (main) thread: waiting idles the main looper so the watch can answer.
 */
public class Phone {

    public static final UUID SERVICE = UUID.fromString("ead67c13-4364-45c4-8289-5e6f601e06bf");
    public static final String ADDRESS = "00:11:22:33:AA:BB";

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private ObjectOutputStream out;
    private BluetoothSocket socket;

    /** Connects to the watch's listening server socket, within the time limit. */
    public static Phone connect(long timeoutMs) throws IOException {
        Phone phone = new Phone();
        long end = System.currentTimeMillis() + timeoutMs;
        BluetoothServerSocket server;
        while ((server = ShadowRfcommAdapter.servers.remove(SERVICE)) == null) {
            if (System.currentTimeMillis() > end) throw new IOException("the watch is not listening");
            idle(20);
        }
        ShadowBluetoothServerSocket shadowServer = shadowOf(server);
        phone.socket = shadowServer.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        // Cabecera del stream antes que nada: si no, ambos lados se bloquean.
        phone.out = new ObjectOutputStream(shadowOf(phone.socket).getInputStreamFeeder());
        phone.out.flush();
        Thread reader = new Thread(phone::read, "phone-reader");
        reader.setDaemon(true);
        reader.start();
        return phone;
    }

    private void read() {
        try {
            ObjectInputStream in = new ObjectInputStream(shadowOf(socket).getOutputStreamSink());
            while (true) {
                received.add((String) in.readObject());
            }
        } catch (Exception e) {
            // conexion cerrada
        }
    }

    public void send(String message) throws IOException {
        out.writeObject(message);
        out.flush();
        out.reset();
    }

    /** Sends the options message; option 62 is false unless the caller's pairs set it. */
    public void sendOptions(String idValuePairs) throws IOException {
        send("300:62:false" + (idValuePairs.isEmpty() ? "" : ":" + idValuePairs));
    }

    /** The next message from the watch that starts with prefix, or null after the time limit. */
    public String receive(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle(0);
            String message = received.poll(20, TimeUnit.MILLISECONDS);
            if (message != null && message.startsWith(prefix)) return message;
        }
        return null;
    }

    /** Closes the link from the phone's side. */
    public void disconnect() throws IOException {
        out.close();
    }

    /** Lets the watch's main looper and threads run for about ms milliseconds. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
