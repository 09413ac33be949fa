/*
 * Tests BtLe against Robolectric's adapter, GATT and LE scanner shadows, checking return codes and
 * the calls it records in NativeLayer. setUp clears the record, powers the adapter, reports the LE
 * feature and registers peripheral p. The test instance also builds a service with one readable,
 * writable, notifying characteristic that carries the notification descriptor. connect() takes p
 * through connecting, service discovery and the connected state, then clears the record so the
 * operation tests see only their own calls. Callbacks reach NativeLayer only after idle().
 * Operations on one peripheral are queued, and the next one starts only when the callback of the
 * one in flight arrives.
 */
package com.bravelio.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BtLeTest {
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID CHAR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The lowercase string form of the characteristic UUID, which is the form BtLe's methods take
     * and report.
     */
    static final String C = CHAR.toString();

    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    BtLe le;
    Peripheral p = new Peripheral();
    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHAR,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    BluetoothGatt gatt;

    @Before
    public void setUp() {
        NativeLayer.reset();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        le = new BtLe(app);
        p.setAddress(ADDRESS);
        NativeLayer.addPeripheral(p);
        // JUnit makes a new instance per test, so ch and service are fresh each time and the
        // descriptor is added only once to each.
        ch.addDescriptor(new BluetoothGattDescriptor(NOTIFY, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** Connects p to a device that offers one service with one characteristic. */
    void connect() {
        assertEquals(0, le.connectPeripheral(p));
        gatt = p.getGatt();
        shadowOf(gatt).addDiscoverableService(service);
        // Both must be set on the shadow before the connected state, because that state starts
        // service discovery. Clearing the record afterwards drops the connection-state and
        // characteristic-found reports.
        shadowOf(gatt).allowCharacteristicNotification(ch);
        shadowOf(p.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        NativeLayer.calls.clear();
    }

    // ---- discovery and adapter

    @Test
    public void discoveryReportsNamedScanResultsAndScansInPeriods() {
        assertEquals(0, le.startDiscovery(new Discover(), ""));
        // BtLe's own scan callback, taken from the shadow scanner because BtLe does not expose it.
        ScanCallback callback = scanner().getScanCallbacks().iterator().next();
        BluetoothDevice named = adapter.getRemoteDevice("C0:FF:EE:00:00:02");
        shadowOf(named).setName("Dev");
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(named, null, -60, 0));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("C0:FF:EE:00:00:03"), null, -70, 0));
        idle();
        // Only the named device is reported, as name/L/address/rssi with rssi -60 here. The result
        // with no name is dropped.
        assertEquals(Arrays.asList("handleDiscoveryString(Dev/L/C0:FF:EE:00:00:02/-60)"), NativeLayer.calls);

        // Scanning runs in periods: by 10 s the scan has been stopped, and by 12 s a new one has
        // started with a fresh callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertTrue(scanner().getScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, scanner().getScanCallbacks().size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // stopDiscovery ends the scan at once, and restartDiscovery then returns -1 because
        // discovery is stopped.
        assertEquals(0, le.stopDiscovery());
        assertTrue(scanner().getScanCallbacks().isEmpty());
        assertEquals(-1, le.restartDiscovery());
        assertEquals(0, le.startDiscovery(new Discover(), ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000)); // the stopped period's end
        assertEquals(1, scanner().getScanCallbacks().size());
    }

    @Test
    public void discoveryFailsWithoutAdapterFeatureOrPower() {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, discovery fails with -24 and records the off signal.
        assertEquals(-24, le.startDiscovery(new Discover(), ""));
        assertEquals(Arrays.asList("btLeSigFromJava(6710895, null)"), NativeLayer.calls);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Still off, but the LE feature is now also missing, and the code is -23. This shows the
        // feature is checked before power.
        assertEquals(-23, new BtLe(app).startDiscovery(new Discover(), ""));

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With no Bluetooth at all the code is -22, so support is checked before both the feature
        // and power.
        assertEquals(-22, new BtLe(app).startDiscovery(new Discover(), ""));
    }

    @Test
    public void adapterStateBroadcastsGiveTheOffAndOnSignals() {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Both broadcasts are delivered on one idle, in order, each as btLeSigFromJava with a null
        // second argument.
        idle();
        assertEquals(Arrays.asList("btLeSigFromJava(6710895, null)", "btLeSigFromJava(28271, null)"), NativeLayer.calls);
    }

    @Test
    public void heartbeatBeatsWhileAnyUserHasItOn() throws InterruptedException {
        le.setHeartbeat(1);
        le.setHeartbeat(1);
        // Two ons and one off leave one user, so beats keep coming and one is awaited.
        le.setHeartbeat(0);
        NativeLayer.await("btLeSigFromJava(1952540002, null)");

        le.setHeartbeat(0);
        // Had the extra off pushed the count below zero, the single on further down would not
        // restart the beats, so that await also checks the floor at zero.
        le.setHeartbeat(0); // one more off than on: the count stays at 0
        Thread.sleep(20); // lets a tick that was already running post its beat
        idle();
        NativeLayer.calls.clear();
        Thread.sleep(100); // three periods: no beat may come
        idle();
        assertTrue(NativeLayer.calls.isEmpty());

        le.setHeartbeat(1);
        NativeLayer.await("btLeSigFromJava(1952540002, null)");
        le.setHeartbeat(0);
    }

    @Test
    public void internalOpTellsWhetherTheAdapterIsDisabled() {
        // Operation 0 reports 0 while the adapter is on and -1 once it is off.
        assertEquals(0, le.getBtLeInternalOp(0));
        shadowOf(adapter).setEnabled(false);
        assertEquals(-1, le.getBtLeInternalOp(0));
    }

    @Test
    public void debugLinesAreLoggedUnderBleOnlyWhileEnabled() {
        // Debug output is a static switch, so it is turned off and the log cleared before checking
        // that nothing further is logged under BLE.
        BtLe.setDebug(true);
        le.startDiscovery(new Discover(), "");
        assertFalse(ShadowLog.getLogsForTag("BLE").isEmpty());

        BtLe.setDebug(false);
        ShadowLog.clear();
        le.startDiscovery(new Discover(), "");
        assertTrue(ShadowLog.getLogsForTag("BLE").isEmpty());
    }

    @Test
    public void destroyUnregistersTheReceiver() {
        Intent state = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        assertTrue(shadowOf(app).hasReceiverForIntent(state));
        le.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(state));
    }

    // ---- connection

    @Test
    public void connectDiscoversTheCharacteristicsAndStopsTheScan() {
        le.startDiscovery(new Discover(), "");
        assertEquals(0, le.connectPeripheral(p));
        // A second connect while the first is pending returns 0 without opening another GATT
        // client, so the device holds exactly one.
        assertEquals(0, le.connectPeripheral(p)); // already connecting
        assertEquals(1, shadowOf(p.getDevice()).getBluetoothGatts().size());

        gatt = p.getGatt();
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(p.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // The connected state is reported as 2, followed by one report per characteristic found.
        // The characteristic is stored in p's map under its UUID string, and connecting has
        // stopped the scan.
        assertEquals(Arrays.asList("handleConnectionStateChange(" + ADDRESS + ", 2)",
                "notifyCharacteristicFound(" + ADDRESS + ", " + SERVICE + ", " + CHAR + ")"), NativeLayer.calls);
        assertEquals(CHAR, p.getServiceCharacteristicForUuid(C).charactertisicUUID);
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void aConnectionWithoutServicesIsClosedAndReplaced() {
        assertEquals(0, le.connectPeripheral(p));
        gatt = p.getGatt();
        // Discovery that finds no services closes this client and opens another one, which p then
        // holds as its current GATT.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(shadowOf(p.getDevice()).getBluetoothGatts().get(1), p.getGatt());
    }

    /**
     * A GATT shadow whose refresh throws, so that BtLe's cache refresh fails during connect.
     */
    @Implements(BluetoothGatt.class)
    public static class RefreshFails extends ShadowBluetoothGatt {
        @Implementation
        protected boolean refresh() {
            throw new IllegalStateException("hidden");
        }
    }

    @Test
    @Config(shadows = RefreshFails.class)
    public void aFailedCacheRefreshClosesTheFirstConnection() {
        // connectPeripheral still returns 0: the failed refresh closes the first client, and a
        // second one is opened and kept in p.
        assertEquals(0, le.connectPeripheral(p));
        List<BluetoothGatt> gatts = shadowOf(p.getDevice()).getBluetoothGatts();
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertEquals(gatts.get(1), p.getGatt());
    }

    @Test
    public void connectFailsForANullPeripheralOrAnAdapterOff() {
        // A null peripheral gives -1. A powered-off adapter gives -24, the same code discovery
        // uses.
        assertEquals(-1, le.connectPeripheral(null));
        shadowOf(adapter).setEnabled(false);
        assertEquals(-24, le.connectPeripheral(p));
    }

    @Test
    public void disconnectClosesTheGattOnceTheLinkIsDown() {
        // p has no connection yet, so disconnect returns -26.
        assertEquals(-26, le.disconnectPeripheral(p, 9));
        connect();
        // Returns 0 at once. The GATT is closed only when the disconnected state arrives, which is
        // reported as state 0.
        assertEquals(0, le.disconnectPeripheral(p, 9));
        shadowOf(p.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(Arrays.asList("handleConnectionStateChange(" + ADDRESS + ", 0)"), NativeLayer.calls);
    }

    @Test
    public void destroyPeripheralHandsItBackToTheLayer() {
        // Needs no connection: it records removePeripheralNow with p's address and the given
        // handle.
        assertEquals(0, le.destroyPeripheral(p, 9));
        assertEquals(Arrays.asList("removePeripheralNow(" + ADDRESS + ", 9)"), NativeLayer.calls);
    }

    // ---- operations

    @Test
    public void writeSendsTheBytesWithTheWriteTypeOfTheFlags() {
        // A null peripheral is rejected with -1 before anything is queued.
        assertEquals(-1, le.writeCharacteristic(null, C, 1, new byte[] {1}));
        connect();
        // Flags 3 give the default write type and flags 0 give no response. The type is set on the
        // characteristic object itself, which is why ch shows it.
        assertEquals(0, le.writeCharacteristic(p, C, 3, "on".getBytes()));
        assertArrayEquals("on".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, ch.getWriteType());

        assertEquals(0, le.writeCharacteristic(p, C, 0, "off".getBytes()));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, ch.getWriteType());
        idle();
        // Each write's callback is reported as notifyCharacteristicWrite with status 0.
        assertEquals(Arrays.asList("notifyCharacteristicWrite(" + ADDRESS + ", " + C + ", 0)",
                "notifyCharacteristicWrite(" + ADDRESS + ", " + C + ", 0)"), NativeLayer.calls);
    }

    @Test
    public void anOperationOnAnUnknownCharacteristicDoesNotStallTheQueue() {
        connect();
        // The write to an unknown UUID never reaches the GATT and gets no callback. The queue
        // still moves on, so the known write is sent at once and is the only one reported.
        le.writeCharacteristic(p, "0000ffff-0000-1000-8000-00805f9b34fb", 1, "lost".getBytes());
        le.writeCharacteristic(p, C, 1, "sent".getBytes());
        assertArrayEquals("sent".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        idle();
        assertEquals(Arrays.asList("notifyCharacteristicWrite(" + ADDRESS + ", " + C + ", 0)"), NativeLayer.calls);
    }

    @Test
    public void queuedOperationsWaitForTheCallbackOfTheOneInFlight() {
        connect();
        // Setting opQCurItemType to 2 makes p look as if a read is in flight, so the write is only
        // queued and nothing is written yet.
        p.opQCurItemType = 2; // a read is in flight
        le.writeCharacteristic(p, C, 1, "next".getBytes());
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        // The read callback ends the operation in flight and starts the queued write.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, ch, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals("next".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void readDeliversTheValue() {
        connect();
        ch.setValue("42");
        assertEquals(0, le.readCharacteristic(p, C));
        idle();
        // The read value is reported as a quoted string with status 0.
        assertEquals(Arrays.asList("notifyCharacteristicUpdated(" + ADDRESS + ", " + C + ", \"42\", 0)"), NativeLayer.calls);
    }

    @Test
    public void notifySetWritesTheDescriptorAndDeliversNotifications() {
        connect();
        // Option 1 writes the enable value to the descriptor. Its callback and the later
        // notification are both reported.
        assertEquals(0, le.setCharacteristicOptions(p, C, 1));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        ch.setValue("n1");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        idle();
        assertEquals(Arrays.asList("notifyDescriptorWrite(" + ADDRESS + ", " + C + ", 0)",
                "notifyCharacteristicUpdated(" + ADDRESS + ", " + C + ", \"n1\", 0)"), NativeLayer.calls);

        // Option 2 writes the disable value.
        assertEquals(0, le.setCharacteristicOptions(p, C, 2));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void optionNoneAndUnknownOptionsWriteNothingAndDoNotStallTheQueue() {
        connect();
        // Options 0 and 7 write nothing and free the queue at once. Otherwise, with no callback to
        // end them, the later write would never be sent.
        le.setCharacteristicOptions(p, C, 0);
        le.setCharacteristicOptions(p, C, 7);
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        le.writeCharacteristic(p, C, 1, "after".getBytes());
        assertArrayEquals("after".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void propertiesAreMappedToTheLayersBits() {
        // The checks run in order: a null peripheral gives -1, a null UUID gives -2, and an
        // unconnected peripheral gives -26.
        assertEquals(-1, le.getPropertiesCharacteristic(null, C));
        assertEquals(-2, le.getPropertiesCharacteristic(p, null));
        assertEquals(-26, le.getPropertiesCharacteristic(p, C));
        connect();
        // Read, write and notify map to 2, 8 and 16, giving 26.
        assertEquals(2 | 8 | 16, le.getPropertiesCharacteristic(p, C));
        // A UUID that is not in p's map gives -25.
        assertEquals(-25, le.getPropertiesCharacteristic(p, "0000ffff-0000-1000-8000-00805f9b34fb"));

        BluetoothGattCharacteristic other = new BluetoothGattCharacteristic(UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_BROADCAST | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        service.addCharacteristic(other);
        p.addCharacteristic(service, other);
        // Broadcast, write without response and indicate map to 1, 4 and 32, giving 37.
        assertEquals(1 | 4 | 32, le.getPropertiesCharacteristic(p, other.getUuid().toString()));

        service.getCharacteristics().remove(other); // characteristic gone
        // The stored entry is checked again on each call. A characteristic no longer in its
        // service gives -4, and a service the GATT does not offer gives -3.
        assertEquals(-4, le.getPropertiesCharacteristic(p, other.getUuid().toString()));
        BluetoothGattService gone = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), 2, 0);
        p.addCharacteristic(gone, level); // service gone
        assertEquals(-3, le.getPropertiesCharacteristic(p, level.getUuid().toString()));
    }
}
