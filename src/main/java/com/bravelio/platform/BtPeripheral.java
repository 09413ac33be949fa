/*
 * Holds one classic Bluetooth connection: its device and address, its RFCOMM socket and streams,
 * and globalP, the native handle sent with every signal. BtConnection fills the socket and streams
 * and reads from inputStream, and BtClassic.writeBytes writes to outputStream. Release can come
 * from close on a caller's thread or from the reader thread after a failed read. It sends at most
 * one disconnect signal per handle and closes the streams and socket.
 */
package com.bravelio.platform;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

//=======================================================================================

class BtPeripheral {
    String address = null;
    BluetoothDevice device = null;
    BluetoothSocket socket = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * 0 means no native handle, in which case release sends no disconnect signal.
     */
    public long globalP = 0L;
    private AtomicBoolean atomicRelease = new AtomicBoolean();
    private BtClassic btc;
    //---------------------------------------------------------------------------------
    public BtPeripheral(BtClassic btclassic) {
        btc = btclassic;
    }
    //---------------------------------------------------------------------------------
    // Signals the disconnect on the main thread and closes streams and socket
    public void releaseNotCalledDirectly() {
        // getAndSet lets only one concurrent caller run the release, and other callers return at
        // once. The flag is reset at the end, so a release after a later reconnect runs again.
        if (!atomicRelease.getAndSet(true)) {
            if (globalP != 0L) {
                // The signal always runs on the main thread: directly if already there, otherwise
                // posted. The posted task gets a local copy because the field is zeroed just
                // below.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    btc.btSigFromJava(globalP, 7563620); // disconnected
                } else {
                    final long globalp = globalP;
                    btc.mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btc.btSigFromJava(globalp, 7563620); // disconnected
                        }
                    });
                }
                // Zeroing makes a second release, such as the reader thread failing after close,
                // skip the disconnect signal.
                globalP = 0L;
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) { }
                inputStream = null;
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) { }
                outputStream = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) { }
                socket = null;
            }
            atomicRelease.set(false);
        }
    }
    //---------------------------------------------------------------------------------
    public void close() {
        releaseNotCalledDirectly();
    }
}
