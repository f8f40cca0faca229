package phonestub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in (test side): Robolectric's Bluetooth adapter, which also remembers the RFCOMM server socket
 * that the watch listens on, so that the phone's stand-in can connect to it.
 */
@Implements(BluetoothAdapter.class)
public class ShadowRfcommAdapter extends ShadowBluetoothAdapter {

    static final Map<UUID, BluetoothServerSocket> servers = new ConcurrentHashMap<>();

    /** Forgets the server sockets of an earlier run. */
    public static void forgetServers() {
        servers.clear();
    }

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        servers.put(uuid, socket);
        return socket;
    }
}
