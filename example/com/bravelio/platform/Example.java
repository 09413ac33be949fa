/*
 * Drives one whole session through BtClassic, BtLe and ForegroundCheckTask, printing every return
 * value and every callback NativeLayer records. Each call goes through result(), which prints the
 * return value and then idles the main looper, so callbacks posted there are printed before the
 * next step. Work that runs on other threads, such as the serial connect, the socket read and the
 * heartbeat, is instead waited for with NativeLayer.await, which blocks until a recorded call
 * starting with the given text appears. The Classic section pairs, discovers, connects, writes,
 * reads and disconnects. The LE section then scans, connects, discovers a service, writes, reads,
 * enables notification, disconnects and destroys. The heartbeat and the foreground check come
 * last.
 */
package com.bravelio.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;
import java.util.UUID;

/**
 * Does the native layer's part once, on Robolectric: the radio and the devices are Robolectric's
 * Bluetooth shadows, and stubs/NativeLayer prints each callback as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** Prints what a call returned, then runs the work that it posted to the main thread. */
    static void result(String call, Object value) {
        System.out.println(call + " = " + value);
        // Idling runs everything queued on the main looper, so the callbacks a call posted are
        // printed right after its return value and not mixed into a later step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // Makes NativeLayer echo each callback to standard output as it is recorded.
        NativeLayer.print = true;
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Both discovery and connect refuse a powered-off adapter or a device without the LE
        // feature. BtLeTest shows -24 for the first case and -23 for the second, so both are set
        // before any call.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // Bluetooth Classic: one bonded serial device
        BluetoothDevice classic = adapter.getRemoteDevice("68:86:E7:01:02:03");
        shadowOf(classic).setName("Bravelio-Scale");
        // getPairedDevices and startConnection only see bonded devices, and an unbonded address
        // makes startConnection return -1, so the serial device is bonded first.
        shadowOf(adapter).setBondedDevices(Collections.singleton(classic));

        BtClassic btc = new BtClassic(app);
        result("getPairedDevices()", btc.getPairedDevices());
        result("startDiscovery(discover)", btc.startDiscovery(new Discover()));
        result("stopDiscovery()", btc.stopDiscovery());
        BtPeripheral serial = new BtPeripheral(btc);
        // globalP is the handle BtClassic passes back as the first argument of btSigFromJava and
        // btReadFromJava; here it is 1001.
        serial.globalP = 1001;
        result("startConnection(serial, 68:86:E7:01:02:03)", btc.startConnection(serial, "68:86:E7:01:02:03"));
        // startConnection returns before the socket is connected. Waiting for the connected signal
        // for handle 1001 guarantees serial.socket exists before it is written to and shadowed.
        NativeLayer.await("btSigFromJava(1001, 7237475)");
        result("writeBytes(serial, \"tare\")", btc.writeBytes(serial, "tare".getBytes()));
        ShadowBluetoothSocket socket = shadowOf(serial.socket);
        // The shadow socket's output sink holds what writeBytes sent. Reading up to four bytes
        // gets back the word that was written.
        byte[] sent = new byte[4];
        System.out.println("device received \"" + new String(sent, 0, socket.getOutputStreamSink().read(sent)) + "\"");
        // Bytes written to the input feeder are what the device sends. Flushing makes them
        // readable, and BtClassic's read loop then reports them through btReadFromJava for handle
        // 1001.
        socket.getInputStreamFeeder().write("72.5kg".getBytes());
        socket.getInputStreamFeeder().flush();
        NativeLayer.await("btReadFromJava(1001");
        // Closes the socket and both streams and records one further signal for the handle.
        result("disconnectDestroy(serial, 0)", btc.disconnectDestroy(serial, 0));
        // Unregisters BtClassic's broadcast receiver, so the adapter broadcasts of the LE section
        // are not also handled by it.
        btc.destroy();

        // Bluetooth LE: one device with one service whose characteristic reads, writes and notifies
        UUID serviceUuid = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        String chUuid = "00002a37-0000-1000-8000-00805f9b34fb";
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(chUuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // setCharacteristicOptions writes the notification on and off values to this descriptor,
        // so the characteristic needs it before option 1 can work.
        ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        BluetoothDevice le = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
        shadowOf(le).setName("Bravelio-Band");

        BtLe btle = new BtLe(app);
        result("startDiscovery(discover, \"\")", btle.startDiscovery(new Discover(), ""));
        // BtLe's scan callback is not reachable through its API, so it is taken from the shadow
        // scanner and fed one result by hand. Only named results are reported, which is why the
        // device was named above.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(le, null, -58, 0));
        shadowOf(Looper.getMainLooper()).idle();

        Peripheral band = new Peripheral();
        band.setAddress("C0:FF:EE:00:00:01");
        // Registers the peripheral with NativeLayer under its address before connecting, as every
        // BtLe test also does.
        NativeLayer.addPeripheral(band);
        result("connectPeripheral(band)", btle.connectPeripheral(band));
        BluetoothGatt gatt = band.getGatt();
        // The service and the notification permission must be on the shadow GATT before the
        // connected state is simulated. That state change starts service discovery, which fills
        // the peripheral's characteristic map that every later call looks up.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(ch);
        shadowOf(band.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the layer's property bits: read, write and notify map to 2, 8 and 16, so this
        // prints 26.
        result("getPropertiesCharacteristic(band, ch)", btle.getPropertiesCharacteristic(band, chUuid));
        // Flags choose the write type: BtLeTest shows 3 giving the default type and 0 giving no
        // response. The write's callback is printed on idle.
        result("writeCharacteristic(band, ch, 1, \"go\")", btle.writeCharacteristic(band, chUuid, 1, "go".getBytes()));
        // The read reports whatever value the shadow characteristic holds, so it is set first.
        ch.setValue("88");
        result("readCharacteristic(band, ch)", btle.readCharacteristic(band, chUuid));
        // Option 1 writes the enable-notification value to the descriptor; option 2 would write
        // the disable value.
        result("setCharacteristicOptions(band, ch, 1)", btle.setCharacteristicOptions(band, chUuid, 1));
        ch.setValue("91");
        // The notification is simulated by calling the GATT callback directly with the new value.
        // Idling delivers it as notifyCharacteristicUpdated.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        shadowOf(Looper.getMainLooper()).idle();
        // Only asks for the link to drop. BtLe closes the GATT when the disconnected state below
        // arrives.
        result("disconnectPeripheral(band, 2002)", btle.disconnectPeripheral(band, 2002));
        shadowOf(band.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // Needs no connection: it hands the peripheral back to NativeLayer through
        // removePeripheralNow with handle 2002.
        result("destroyPeripheral(band, 2002)", btle.destroyPeripheral(band, 2002));

        // setHeartbeat counts users, with 1 adding one and 0 removing one. Beats come from another
        // thread while the count is above zero, so the beat is awaited rather than idled for.
        result("setHeartbeat(1)", btle.setHeartbeat(1));
        NativeLayer.await("btLeSigFromJava(1952540002");
        result("setHeartbeat(0)", btle.setHeartbeat(0));
        btle.destroy();

        RunningAppProcessInfo own = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        own.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(own));
        // execute runs the task on the application and get blocks for its answer, which is true
        // here because the app's own process is listed as foreground.
        result("ForegroundCheckTask", new ForegroundCheckTask().execute(app).get());
    }
}
