package com.ralveren.watchdroidassistant;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Owns one connected socket. Writes go through the synchronized write(), and run() reads until the
 * input stream fails.
 */
class ConnectionThread extends Thread {
    private final ObjectInputStream mInput;
    private final ObjectOutputStream mOutput;
    private final BluetoothSocket mSocket;
    private final Handler mHandler;

    /**Thread that reads and writes objects through a connected socket*/
    ConnectionThread(BluetoothSocket socket, Handler handler) {
        //Main thread
        mHandler = handler;
        //Connected socket
        mSocket = socket;
        //Connected socket's input/output streams
        ObjectInputStream inStream=null;
        ObjectOutputStream outStream = null;
        try {
            // The output stream is created and flushed before the input stream is opened.
            // ObjectInputStream's constructor blocks until it reads the peer's stream header, so
            // if both ends opened their input first, neither would ever send a header.
            outStream = new ObjectOutputStream(socket.getOutputStream());
            //Send the stream header
            outStream.flush();
            // Only java.lang.String is resolved. Any other class makes readObject throw
            // InvalidClassException, which is an IOException, so run() treats it as a lost
            // connection and stops reading.
            inStream = new ObjectInputStream(socket.getInputStream()) {
                //Solo se aceptan mensajes de texto: cualquier otra clase se rechaza
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!desc.getName().equals(String.class.getName())) throw new InvalidClassException(desc.getName());
                    return super.resolveClass(desc);
                }
            };
        } catch (IOException e) {
            //Informa el error
            sendToast(e.getMessage());
        }
        // If stream setup failed, one or both fields stay null. run() then reports the loss at
        // once, and close() absorbs the null in its catch blocks.
        mOutput = outStream;
        mInput = inStream;
    }

    /**Send a connection error message to service's activities*/
    private synchronized void sendConnectionLost() {
        try {
            Message msg = mHandler.obtainMessage(4);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            //Se ignora
        }
    }

    /**Send a custom message to device's UI.
     * @param mMessage Message to send.
     */
    private synchronized void sendMessage(String mMessage) {
        try {
            Message msg = mHandler.obtainMessage(7);
            Bundle bundle = new Bundle();
            bundle.putString("mensaje", mMessage);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            //Se ignora
        }
    }

    /**Send a Toast message to device's UI.
     * @param mMessage Message to send.
     */
    private synchronized void sendToast(String mMessage) {
        try {
            Message msg = mHandler.obtainMessage(6);
            Bundle bundle = new Bundle();
            bundle.putString("toast", mMessage);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            //Se ignora
        }
    }

    /**Close connection with other device*/
    synchronized void close() {
        // Each close has its own try, so a failure or a null stream still lets the remaining
        // streams and the socket close.
        try { mInput.close(); } catch (Exception e) { /*Exit if socket not exists*/ }
        try { mOutput.close(); } catch (Exception e) { /*Exit if socket not exists*/ }
        try { mSocket.close(); } catch (Exception e) { /*Exit if socket not exists*/ }
    }

    /**Write to ConnectedThread's OutputStream.
     *@param sendData Event that client wants to send.
     * @return Controls if write was successful
     */
	synchronized boolean write(Object sendData) {
        Boolean respuesta = false;
        try {
            mOutput.writeObject(sendData);
            mOutput.flush();
            // reset() clears the stream's back-reference table. A later write of the same object
            // then sends its current state instead of a handle to the first copy, and the table
            // does not grow for the life of the connection.
            mOutput.reset();
            respuesta = true;
        } catch (Exception e) { /* Si se interrumpe la conexión no importa */
        }
        return respuesta;
	}

    @Override
    public void run() {
        //Si no se pudieron abrir los streams la conexion ya esta perdida
        if (mInput == null) {
            // Without an input stream nothing can ever be read, so the loss is reported once and
            // the thread ends.
            sendConnectionLost();
            return;
        }
        while (true) {
            try {
                // Every received String is forwarded with code 7. Non-IO exceptions are swallowed
                // and the loop keeps reading, while any IOException ends it.
                sendMessage((String)mInput.readObject());
            } catch (IOException e) {
                //Handle a lost connection
                sendConnectionLost();
                break;
            } catch (Exception e) {
                //Avoid crashing if a message has a problem
            }
        }
    }
}
