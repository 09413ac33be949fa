/*
 * Connects Android classic Bluetooth to native code through the native callback methods at the end
 * of the class. The constructor gets the default adapter, a main-thread Handler and a thread pool,
 * and registers one receiver for adapter state, found devices, discovery end and ACL disconnects.
 * Discovery first reports bonded devices whose names carry the fixed prefix, then runs adapter
 * discovery; each found device reaches native code as a "name/B/address" string. Discovery is
 * restarted after every finish event until stopDiscovery clears discoverCurDiscover.
 * startConnection runs a BtConnection on the pool, and destroy must be called to unregister the
 * receiver and shut the pool down.
 */
package com.bravelio.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

//=======================================================================================

public class BtClassic {

    /**
     * Log levels passed as the first argument of btLogFromJava; LOG_BT is passed as the category
     * argument.
     */
    public static final int LOG_MSG = 1;
    public static final int LOG_VRB = 2;
    public static final int LOG_ERR = 3;
    public static final int LOG_BT = 2;

    /**
     * Set once in the constructor; the shown code uses it only in the discovery log line.
     */
    private int androidAPI = 0;
    /**
     * True when there is no adapter or the last final state broadcast was STATE_OFF; transitional
     * states leave it unchanged.
     */
    private boolean btIsOff = true;

    /**
     * Used by BtConnection and BtPeripheral to post native callbacks onto the main thread from
     * their worker threads.
     */
    public Handler mainThreadHandler;
    private ThreadPoolExecutor threadPool;

    BluetoothAdapter bluetoothAdapter = null;
    /**
     * Non-null means discovery should keep running; the receiver tests it on each
     * ACTION_DISCOVERY_FINISHED to decide whether to start again.
     */
    Discover discoverCurDiscover = null;

    //---------------------------------------------------------------------------------
    private Context _context;

    private final String oldAddressPrefix = "00:06:66";
    private final String newAddressPrefix = "68:86:E7";

    //---------------------------------------------------------------------------------

    public BtClassic(Context context) {
        // The context registers the receiver here and unregisters it in destroy, so it must stay
        // valid until destroy is called.
        _context = context;

        androidAPI = Build.VERSION.SDK_INT;

        mainThreadHandler = new Handler(Looper.getMainLooper());

        // Null on hardware without Bluetooth; the discovery and paired-device methods check for
        // this before using the adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            btIsOff = true; // No Bluetooth hardware found
        else
            btIsOff = false;

        // With a SynchronousQueue every task is handed straight to a thread, so a new thread is
        // created whenever none is idle. The three core threads are kept, and extra threads end
        // after one idle minute. Each BtConnection holds its thread for the whole connection
        // because of its read loop.
        threadPool = new ThreadPoolExecutor(3, Integer.MAX_VALUE,
                1L, TimeUnit.MINUTES,
                new SynchronousQueue<Runnable>());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // mReceiver is already set here because Java runs field initializers before the
        // constructor body, even though the field is declared further down.
        _context.registerReceiver(mReceiver, filter);
    }

    //=============================================================================================
    //---------------------------------------------------------------------------------
    public void destroy() {

        // Pairs with the registration in the constructor; Android throws if the same receiver is
        // unregistered a second time.
        if (mReceiver != null)
            _context.unregisterReceiver(mReceiver);
        // shutdown stops new submissions but lets running connection read loops continue; later
        // tasks then go to plain threads in submitRunnableTask.
        threadPool.shutdown();
    }

    //=============================================================================================

    // Handles adapter state, discovery and ACL broadcasts.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        //-----------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //---------------------------------------------------------
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which reaches the default branch and is logged.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        btIsOff = true;
                        // Adapter-wide signals pass 0 as the first argument instead of a
                        // peripheral's globalP.
                        btSigFromJava(0, 6710895); // bluetooth off
                        break;
                    case BluetoothAdapter.STATE_ON:
                        btIsOff = false;
                        btSigFromJava(0, 28271); // bluetooth on
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    default:
                        btLogFromJava(LOG_MSG, LOG_BT, "BroadcastReceiver unk-state: " + state);
                        break;
                }
                //---------------------------------------------------------
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // getName can be null, and String.format then writes "null" as the name part of
                // the discovery string.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress(); // MAC address
                foundDeviceDuringDiscovery(deviceName, deviceHardwareAddress);
                //---------------------------------------------------------
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // keep discovering until stopDiscovery() is called
                if (discoverCurDiscover != null)
                    bluetoothAdapter.startDiscovery();
                //---------------------------------------------------------
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            }
        }
    };


    //=============================================================================================
    //---------------------------------------------------------------------------------
    public void submitRunnableTask(Runnable task) {
        // After destroy the pool would reject submit, so the task runs on its own new thread
        // instead.
        if (threadPool.isShutdown() || threadPool.getActiveCount() == threadPool.getMaximumPoolSize()) {
            Thread thread = new Thread(task);
            thread.start();
        }
        else
            threadPool.submit(task);
    }

    //=============================================================================================
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------

    private int foundDeviceDuringDiscovery(String name, String adr) {

        // A device named Dev-1 yields "Dev-1/B/" followed by its address. The return value is
        // always 0 and callers ignore it.
        String discoveryString = String.format(Locale.US, "%s/B/%s", name, adr);
        btDiscoveryStringFromJava(discoveryString);
        return 0;
    }

    //=============================================================================================
    //---------------------------------------------------------------------------------
    public String getPairedDevices() {
        // Builds a comma-separated list of bonded device names with the prefix, e.g. matches A and
        // B give "A,B," and then "A,B". The result is empty when there is no adapter or nothing
        // matches.
        String ret = "";

        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                if (deviceName != null && deviceName.startsWith("Bravelio-")) {
                    ret = ret + deviceName + ",";
                }
            }
        }
        // Only the single trailing comma added by the loop is removed.
        if (ret.length() > 0) {
            if (ret.charAt(ret.length() - 1) == ',')
                ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    //=============================================================================================
    //---------------------------------------------------------------------------------
    public int startDiscovery(Discover discover) {

        // Returns 0 once adapter discovery has been requested, or -1 when there is no adapter or
        // it is disabled. The request is stored before these checks, so even after a failed start
        // restartDiscovery can retry it and stopDiscovery still clears it.
        int result = -1;
        // Stopping first cancels the running adapter discovery before the new request replaces the
        // old one.
        if (discoverCurDiscover != null)
            stopDiscovery();

        discoverCurDiscover = discover;
        btLogFromJava(LOG_MSG, LOG_BT, "startBtClassicDiscovery() API:" + androidAPI);

        if (bluetoothAdapter == null) {
            btLogFromJava(LOG_ERR, LOG_BT,"Could not start scanning, Could not get a Bluetooth Manager. Is Bluetooth supported on this device?");
        } else if (!bluetoothAdapter.isEnabled()) {
            btLogFromJava(LOG_ERR, LOG_BT,"Could not start scanning, Bluetooth is disabled");
            // Also tells native code that Bluetooth is off, as the STATE_OFF broadcast would.
            btSigFromJava(0, 6710895); // bluetooth off
        } else {
            // report already paired Bravelio devices first
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // Bonded devices go through the same callback and format as found devices, so a bonded
            // device that also answers discovery may be reported twice.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    String deviceName = device.getName();
                    if (deviceName != null && deviceName.startsWith("Bravelio-")) {
                        String deviceHardwareAddress = device.getAddress(); // MAC address
                        foundDeviceDuringDiscovery(deviceName, deviceHardwareAddress);
                    }
                }
            }

            bluetoothAdapter.startDiscovery();
            result = 0;
        }
        return result;
    }

    //---------------------------------------------------------------------------------
    public int stopDiscovery() {
        // Returns 1 when no discovery was active, and 0 when it was stopped. The field is cleared
        // before cancelDiscovery so the finish broadcast caused by the cancel does not restart
        // discovery.
        int result;

        if (discoverCurDiscover == null)
            result = 1;
        else {
            discoverCurDiscover = null;
            if (bluetoothAdapter != null)
                bluetoothAdapter.cancelDiscovery();
            result = 0;
        }
        return result;
    }

    //---------------------------------------------------------------------------------
    public int restartDiscovery() {
        // The request is saved first because stopDiscovery clears the field. The result is -1 when
        // nothing was active, otherwise the result of startDiscovery.
        Discover d = discoverCurDiscover;
        stopDiscovery();
        return (d != null)? startDiscovery(d) : -1;
    }
    //---------------------------------------------------------------------------------
    // Connects only to an already paired device with the given address
    public int startConnection(BtPeripheral peri, String adr) {

        // The adapter is used without a null check, so this may only be called when one exists.
        // Addresses are compared with exact, case-sensitive equals. A return of 0 means only that
        // the connection task was started; success or failure arrives later as signals from
        // BtConnection.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (adr.equals(device.getAddress())) {
                    peri.device = device;
                    peri.address = adr;
                    submitRunnableTask(new BtConnection(peri, this));
                    return 0;
                }
            }
        }
        return -1;
    }
    //---------------------------------------------------------------------------------
    public int disconnectDestroy(BtPeripheral peri, int flags) {
        // flags is not used. Closing the socket also makes the blocked read in BtConnection throw,
        // which ends that read loop.
        peri.close();
        return 0;
    }

    //---------------------------------------------------------------------------------
    public int writeBytes(BtPeripheral peri, byte[] data) {

        // Writes on the caller's thread and may block. It returns -1 when there is no output
        // stream (not connected yet, or already released), -99 on an IOException and 0 on success.
        int result = -1;

        if (peri.outputStream == null)
            result = -1;
        else {
            result = 0;
            try {
                peri.outputStream.write(data);
            } catch (IOException e) {
                result = -99;
            }
        }
        return result;
    }
    //---------------------------------------------------------------------------------
    // Native callbacks --------------------------------------------------------------

    public native void btSigFromJava(long what, int sig);
    /**
     * Implemented in native code; these run on whatever thread calls them, which is the main
     * thread for the calls posted through mainThreadHandler.
     */
    public native void btLogFromJava(int logFlags, int category, String format);
    public native void btDiscoveryStringFromJava(String discoveryString);
    /**
     * inpBufSize is the count returned by InputStream.read, so only that many bytes of the
     * 1024-byte buffer are valid, and it can be -1 when the stream reports end of data.
     */
    public native void btReadFromJava(long globalP, byte[] inpBuf, int inpBufSize);

    //---------------------------------------------------------------------------------
}
