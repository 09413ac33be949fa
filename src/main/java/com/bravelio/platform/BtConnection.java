package com.bravelio.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

//=======================================================================================

class BtConnection implements Runnable {
    /**
     * The well-known Serial Port Profile UUID.
     */
    private static final UUID BLUETOOTH_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BtPeripheral peri;
    private BtClassic btc;

    public BtConnection(BtPeripheral btperi, BtClassic btclassic) {
        peri = btperi;
        btc = btclassic;
    }

    @Override
    public void run() {
        // Get a BluetoothSocket for a connection with the
        // given BluetoothDevice
        if (peri.socket != null)
            peri.close();

        // If the socket cannot be created, the task sends the connect failed signal and returns.
        try {
            peri.socket = peri.device.createInsecureRfcommSocketToServiceRecord(BLUETOOTH_UUID);
        } catch (IOException e) {
            btc.btSigFromJava(peri.globalP, 6713187); // connect failed
            return;
        }

        // Tries to connect at most three times.
        int _numberOfConnectionAttempts = 0;
        boolean _connectionSucceeded = false;

        InputStream tmpIn =null;
        boolean clearTmpIn = false;
        OutputStream tmpOut=null;
        boolean clearTmpOut = false;

        // Try to connect up to three times
        while (_numberOfConnectionAttempts < 3){
            try {

                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                peri.socket.connect();

                _connectionSucceeded = true;

                // Get the input and output streams
                try {
                    tmpIn = peri.socket.getInputStream();
                    clearTmpIn = true;
                    tmpOut = peri.socket.getOutputStream();
                    clearTmpOut = true;
                } catch (IOException e) {
                    btc.btLogFromJava(BtClassic.LOG_ERR, BtClassic.LOG_BT,"couldn't create streams " + e.getMessage());

                }

                // Ends the loop after a successful connect even if the streams failed; the check
                // below then reports the failure.
                _numberOfConnectionAttempts = 3;


            } catch (IOException connectException) {
                //increment the number of connection attempts
                _numberOfConnectionAttempts++;

                btc.btLogFromJava(BtClassic.LOG_ERR, BtClassic.LOG_BT,"connect retry");

                // Unable to connect; close any opened streams
                try {
                    if (clearTmpIn) {
                        tmpIn.close();
                        tmpIn = null;
                    }
                    if (clearTmpOut) {
                        tmpOut.close();
                        tmpOut = null;
                    }
                } catch (IOException closeException) { }
            }
        }

        // Fails when the socket never connected or either stream is missing. This signal is sent
        // from the worker thread, not posted.
        if (!_connectionSucceeded || tmpIn == null || tmpOut == null){
            btc.btLogFromJava(BtClassic.LOG_ERR, BtClassic.LOG_BT,"connection failed");
            btc.btSigFromJava(peri.globalP, 6713187); // connect failed
            return;
        }

        peri.inputStream = tmpIn;
        peri.outputStream = tmpOut;

        btc.btLogFromJava(BtClassic.LOG_VRB, BtClassic.LOG_BT,"Connected");

        // The value is copied because the posted runnable runs later, after the field may have
        // changed.
        final long peripheral = peri.globalP;
        btc.mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                btc.btSigFromJava(peripheral, 7237475); // connected
            }
        });

        // Keep listening to the InputStream while connected
        while (true) {
            try {
                // A new buffer for every read, because the posted runnable uses it later on the
                // main thread. Reusing one buffer would let the next read overwrite data not yet
                // delivered.
                final byte[] inpbuf = new byte[1024];
                // Blocks until data arrives or the socket closes.
                final int inpsize = peri.inputStream.read(inpbuf);

                final long globalP = peri.globalP;
                btc.mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        btc.btReadFromJava(globalP, inpbuf, inpsize);
                    }
                });

            } catch (IOException e) {
                // read failed: the device is disconnected
                peri.releaseNotCalledDirectly();
                // Ends the worker thread after the release.
                return;
            }
        }
    }
}
