package com.ralveren.watchdroidassistant;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.UUID;

/**
 * Thread que mantiene el servidor bluetooth escuchando conexiones al puerto RFCOMM reservado.
 * Cuando se conecta un cliente guarda el socket, avisa al thread principal y finaliza.
 */
class BluetoothServerThread extends Thread {
    /**
     * The client must connect with this same service UUID, because the constructor registers the
     * service record under it.
     */
    private static final UUID serviceUuid = UUID.fromString("ead67c13-4364-45c4-8289-5e6f601e06bf");
    private final BluetoothServerSocket serverSocket;
    private final Handler handler;
    BluetoothSocket connectedSocket;
    Boolean connected = false;

    /**
     * Opens the listening socket only when an adapter exists and is enabled. Otherwise, or if
     * listening fails, serverSocket stays null and run() only reports it.
     */
    BluetoothServerThread(Handler manejadorIn) {
        handler = manejadorIn;
        // Objeto temporal que luego se asigna a serverSocket (final)
        BluetoothServerSocket tmp = null;
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                connected = false;
                tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("WhatchDroid", serviceUuid);
                mBluetoothAdapter.cancelDiscovery();
            }
        } catch (Exception e) {}
        serverSocket = tmp;
    }

    /**
     * Envia al handler del thread principal un mensaje para mostrar un toast.
     *
     * @param mensaje          es el mensaje que se muestra
     */
    private synchronized void sendToast(String mensaje) {
        try {
            // Message code 6 carries the text under the "toast" key. Failures while sending are
            // dropped.
            Message msg = handler.obtainMessage(6);
            Bundle bundle = new Bundle();
            bundle.putString("toast", mensaje);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (Exception e) {
        }
    }

    /**
     * Closing the server socket makes a blocked accept() throw IOException, which ends the loop in
     * run().
     */
    synchronized void close() {
        connected = false;
        try {
            serverSocket.close();
        } catch (Exception e) {
            sendToast("Err en cerrado de socket" + e.getMessage());
        }
    }

    public void run() {
        // Asegurarse que el adaptador no este buscando dispositivos
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
            }
        } catch (Exception e) {
        }
        BluetoothSocket socket;
        // Seguir escuchando conexiones hasta que se llame a close() o se conecte un dispositivo
        try {
            if (serverSocket != null) {
                while (true) {
                    socket = null;
                    try {
                        // Blocks until a client connects. An IOException ends the loop, and any
                        // other exception retries.
                        socket = serverSocket.accept();
                    } catch (IOException e) {
                        break;
                    } catch (Exception e) {
                    }
                    // If a connection was accepted
                    if (socket != null) {
                        // connectedSocket is set before message 3 is sent, so the handler can read
                        // it. The server socket is then closed so that only one client is
                        // accepted.
                        connected = true;
                        connectedSocket = socket;
                        // envia un mensaje
                        Message enviar = handler.obtainMessage(3);
                        handler.sendMessage(enviar);
                        serverSocket.close();
                        break;
                    }
                }
            } else {
                sendToast("Server socket null");
            }
        } catch (Exception e) {
            sendToast("Error en conexion" + e.getMessage());
        }
    }
}
