/*
 * Tests BtClassic on Robolectric's Bluetooth shadows, checking its return codes and the calls it
 * records in NativeLayer. setUp clears that record, powers the adapter and bonds one named device
 * before building BtClassic, so every test starts with one paired device and a registered
 * receiver. Broadcasts go through the application and are then delivered by idling the main
 * looper. Connecting and reading run elsewhere and are waited for with NativeLayer.await.
 * connect() is the shared path to a connected peripheral with handle 7.
 */
package com.bravelio.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BtClassicTest {
    static final String ADDRESS = "68:86:E7:00:00:01";

    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice bonded = adapter.getRemoteDevice(ADDRESS);
    BtClassic btc;

    @Before
    public void setUp() {
        // NativeLayer's record is static, so it is cleared before each test; otherwise one test's
        // calls would show up in the next test's assertions.
        NativeLayer.reset();
        shadowOf(adapter).setEnabled(true);
        shadowOf(bonded).setName("Bravelio-One");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        // Built after the bonded set is in place. Its constructor registers the receiver that
        // destroyUnregistersTheReceiver checks.
        btc = new BtClassic(app);
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        return d;
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // The receiver runs on the main looper, so idling is what makes the broadcast take effect
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    BtPeripheral connect() {
        BtPeripheral peri = new BtPeripheral(btc);
        peri.globalP = 7;
        // startConnection returns 0 before the link is up. The helper returns only after the
        // connected signal for handle 7 is recorded, so callers can rely on peri.socket.
        assertEquals(0, btc.startConnection(peri, ADDRESS));
        NativeLayer.await("btSigFromJava(7, 7237475)");
        return peri;
    }

    @Test
    public void pairedDevicesAreTheBondedNamesWithThePrefixJoinedByCommas() {
        // A single match comes back as the bare name, with no separator.
        assertEquals("Bravelio-One", btc.getPairedDevices());

        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded,
                device("68:86:E7:00:00:02", "Bravelio-Two"), device("00:11:22:33:44:55", "Other"),
                device("00:11:22:33:44:66", null))));
        // A limit of -1 keeps empty trailing fields. A stray or doubled comma would therefore
        // become an extra element and fail the size check.
        List<String> names = Arrays.asList(btc.getPairedDevices().split(",", -1));
        // Bonded sets have no fixed order, so the names are compared as a set. The size of 2 shows
        // that the device named Other and the device with a null name are both left out, and that
        // nothing is duplicated.
        assertEquals(new HashSet<>(Arrays.asList("Bravelio-One", "Bravelio-Two")), new HashSet<>(names));
        assertEquals(2, names.size());

        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("00:11:22:33:44:55", "Other"))));
        // With no matching device the result is the empty string, not null.
        assertEquals("", btc.getPairedDevices());
    }

    @Test
    public void discoveryReportsBondedAndFoundDevicesAndRestartsUntilStopped() {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded, device("00:11:22:33:44:55", "Other"))));
        assertEquals(0, btc.startDiscovery(new Discover()));
        // Starting discovery first reports each matching bonded device as name/B/address. The
        // unmatched device is not reported, and the adapter is left discovering.
        assertEquals(Arrays.asList("btDiscoveryStringFromJava(Bravelio-One/B/" + ADDRESS + ")"),
                NativeLayer.calls("btDiscoveryStringFromJava"));
        assertTrue(adapter.isDiscovering());

        broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("68:86:E7:00:00:09", "Bravelio-Nine")));
        assertEquals("btDiscoveryStringFromJava(Bravelio-Nine/B/68:86:E7:00:00:09)",
                NativeLayer.calls("btDiscoveryStringFromJava").get(1));

        // Ending the adapter's discovery and sending the finished broadcast stands for a discovery
        // period running out. Since stopDiscovery was not called, BtClassic starts discovery
        // again.
        adapter.cancelDiscovery(); // the adapter's discovery period ends
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(adapter.isDiscovering());

        // Once stopped, the finished broadcast no longer restarts discovery. A second stop returns
        // 1, and restartDiscovery returns -1.
        assertEquals(0, btc.stopDiscovery());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertFalse(adapter.isDiscovering());
        assertEquals(1, btc.stopDiscovery());
        assertEquals(-1, btc.restartDiscovery());
    }

    @Test
    public void discoveryWithTheAdapterDisabledFailsWithTheOffSignal() {
        shadowOf(adapter).setEnabled(false);
        // A powered-off adapter makes startDiscovery fail with -1 and records the off signal with
        // handle 0.
        assertEquals(-1, btc.startDiscovery(new Discover()));
        assertEquals(Arrays.asList("btSigFromJava(0, 6710895)"), NativeLayer.calls("btSigFromJava"));

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A BtClassic built without Bluetooth support fails start and restart with -1, yet
        // stopDiscovery still returns 0.
        BtClassic none = new BtClassic(app);
        assertEquals(-1, none.startDiscovery(new Discover()));
        assertEquals(-1, none.restartDiscovery());
        assertEquals(0, none.stopDiscovery());
    }

    @Test
    public void adapterStateBroadcastsGiveTheOffAndOnSignals() {
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Each adapter state broadcast becomes one signal with handle 0, in the order received:
        // off first, then on.
        assertEquals(Arrays.asList("btSigFromJava(0, 6710895)", "btSigFromJava(0, 28271)"), NativeLayer.calls("btSigFromJava"));
    }

    @Test
    public void connectionSignalsConnectedAndDeliversEachBlockRead() throws IOException {
        BtPeripheral peri = connect();
        ShadowBluetoothSocket socket = shadowOf(peri.socket);
        socket.getInputStreamFeeder().write("hello".getBytes());
        socket.getInputStreamFeeder().flush();
        // The read call carries the handle, the bytes as a quoted string and their count, here 5
        // for hello.
        assertEquals("btReadFromJava(7, \"hello\", 5)", NativeLayer.await("btReadFromJava"));
    }

    @Test
    public void connectionToAnAddressThatIsNotBondedFails() {
        // The address has no bonded device behind it, so startConnection fails at once with -1
        // instead of signalling later.
        assertEquals(-1, btc.startConnection(new BtPeripheral(btc), "68:86:E7:00:00:02"));
    }

    /** A socket whose connect always fails, as with a device out of range. */
    @Implements(BluetoothSocket.class)
    public static class RefusingSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() throws IOException {
            throw new IOException("refused");
        }
    }

    @Test
    @Config(shadows = RefusingSocket.class)
    public void connectionThatFailsThreeTimesSignalsConnectFailed() {
        BtPeripheral peri = new BtPeripheral(btc);
        peri.globalP = 7;
        // startConnection still returns 0 because the attempts happen later. Every attempt is
        // refused, so three connect retry lines are logged before the connect-failed signal for
        // handle 7.
        assertEquals(0, btc.startConnection(peri, ADDRESS));
        NativeLayer.await("btSigFromJava(7, 6713187)");
        assertEquals(3, NativeLayer.calls("btLogFromJava(3, 2, connect retry)").size());
    }

    @Test
    public void writeBytesReachTheDeviceOnlyWhileConnected() throws IOException {
        BtPeripheral peri = new BtPeripheral(btc);
        // A peripheral that never connected has no output stream, so writeBytes returns -1.
        assertEquals(-1, btc.writeBytes(peri, "x".getBytes()));

        peri = connect();
        assertEquals(0, btc.writeBytes(peri, "abc".getBytes()));
        InputStream sink = shadowOf(peri.socket).getOutputStreamSink();
        byte[] got = new byte[3];
        assertEquals(3, sink.read(got));
        assertEquals("abc", new String(got));

        // Closing the sink makes the next write fail inside writeBytes, which reports it as -99.
        sink.close(); // the link breaks
        assertEquals(-99, btc.writeBytes(peri, "x".getBytes()));
    }

    @Test
    public void disconnectDestroyClosesEverythingAndSignalsOnce() {
        BtPeripheral peri = connect();
        BluetoothSocket socket = peri.socket;
        // disconnectDestroy clears the socket and both streams and closes the socket. A second
        // call on the cleared peripheral still returns 0 but records no further signal, so after
        // idling only the connected signal and one disconnect signal are present.
        assertEquals(0, btc.disconnectDestroy(peri, 0));
        assertNull(peri.socket);
        assertNull(peri.inputStream);
        assertNull(peri.outputStream);
        assertFalse(socket.isConnected());
        assertEquals(0, btc.disconnectDestroy(peri, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("btSigFromJava(7, 7237475)", "btSigFromJava(7, 7563620)"), NativeLayer.calls("btSigFromJava"));
    }

    @Test
    public void destroyUnregistersTheReceiver() {
        Intent acl = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // ACL disconnects reach BtClassic through its receiver; after destroy, no receiver for
        // them remains.
        assertTrue(shadowOf(app).hasReceiverForIntent(acl));
        btc.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(acl));
    }
}
