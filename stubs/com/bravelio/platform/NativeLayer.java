/*
 * Stand-in for the native platform layer: the app's native library, which calls this package and
 * implements the native methods of BtClassic and BtLe, can't be had here. Its two Robolectric
 * shadows below answer those methods (registered in robolectric.properties). Each callback is
 * recorded, in order, as one line with its arguments (bytes as text); the Peripherals that the
 * layer creates are registered here, so that getPeripheralFromBluetoothDevice can find them.
 */
package com.bravelio.platform;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//=======================================================================================

public class NativeLayer {
    /**
     * Every callback, in the order it arrived.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    static final List<Peripheral> peripherals = Collections.synchronizedList(new ArrayList<Peripheral>());
    /**
     * When set, each callback is printed as it arrives.
     */
    public static boolean print = false;

    /**
     * Forgets all calls and peripherals, as a newly loaded layer.
     */
    public static void reset() {
        calls.clear();
        peripherals.clear();
    }

    static void addPeripheral(Peripheral p) {
        peripherals.add(p);
    }

    /**
     * The recorded calls whose line starts with the given text.
     */
    public static List<String> calls(String start) {
        List<String> found = new ArrayList<String>();
        synchronized (calls) {
            for (String line : calls) {
                if (line.startsWith(start))
                    found.add(line);
            }
        }
        return found;
    }

    /**
     * Waits, running the main thread's posted work, until a call whose line starts with the given
     * text arrives, and returns its line; fails after ten seconds.
     */
    public static String await(String start) {
        // Robolectric's clock stands still here, so the wait counts real pauses of 5 ms.
        for (int pauses = 0; pauses < 2000; pauses++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> found = calls(start);
            if (!found.isEmpty())
                return found.get(0);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("never called: " + start);
    }

    static void record(String line) {
        calls.add(line);
        if (print)
            System.out.println("  <- " + line);
    }

    static String text(byte[] bytes, int n) {
        return (bytes == null) ? "null" : "\"" + new String(bytes, 0, n, StandardCharsets.ISO_8859_1) + "\"";
    }

    static String name(Peripheral p) {
        return (p == null) ? "null" : p.getAddress();
    }

    //---------------------------------------------------------------------------------
    @Implements(BtClassic.class)
    public static class Classic {
        @Implementation
        protected void btSigFromJava(long what, int sig) {
            record("btSigFromJava(" + what + ", " + sig + ")");
        }

        @Implementation
        protected void btLogFromJava(int logFlags, int category, String format) {
            record("btLogFromJava(" + logFlags + ", " + category + ", " + format + ")");
        }

        @Implementation
        protected void btDiscoveryStringFromJava(String discoveryString) {
            record("btDiscoveryStringFromJava(" + discoveryString + ")");
        }

        @Implementation
        protected void btReadFromJava(long globalP, byte[] inpBuf, int inpBufSize) {
            record("btReadFromJava(" + globalP + ", " + text(inpBuf, Math.max(inpBufSize, 0)) + ", " + inpBufSize + ")");
        }
    }

    //---------------------------------------------------------------------------------
    @Implements(BtLe.class)
    public static class Le {
        @Implementation
        protected void handleDiscoveryString(String discoveryString) {
            record("handleDiscoveryString(" + discoveryString + ")");
        }

        @Implementation
        protected void handleConnectionStateChange(Peripheral p, int newState) {
            record("handleConnectionStateChange(" + name(p) + ", " + newState + ")");
        }

        @Implementation
        protected void notifyCharacteristicFound(Peripheral p, String serviceUuid, String characteristicUuid) {
            record("notifyCharacteristicFound(" + name(p) + ", " + serviceUuid + ", " + characteristicUuid + ")");
        }

        @Implementation
        protected void notifyCharacteristicUpdated(Peripheral p, String characteristicUuid, byte[] valueNow, int status) {
            record("notifyCharacteristicUpdated(" + name(p) + ", " + characteristicUuid + ", "
                    + text(valueNow, (valueNow == null) ? 0 : valueNow.length) + ", " + status + ")");
        }

        @Implementation
        protected void notifyCharacteristicWrite(Peripheral p, String characteristicUuid, int status) {
            record("notifyCharacteristicWrite(" + name(p) + ", " + characteristicUuid + ", " + status + ")");
        }

        @Implementation
        protected void notifyDescriptorWrite(Peripheral p, String characteristicUuid, int status) {
            record("notifyDescriptorWrite(" + name(p) + ", " + characteristicUuid + ", " + status + ")");
        }

        @Implementation
        protected void btLeSigFromJava(int sig, Peripheral peripheral) {
            record("btLeSigFromJava(" + sig + ", " + name(peripheral) + ")");
        }

        @Implementation
        protected Peripheral getPeripheralFromBluetoothDevice(BluetoothDevice d) {
            synchronized (peripherals) {
                for (Peripheral p : peripherals) {
                    if (p.isMatching(d) == 1)
                        return p;
                }
            }
            return null;
        }

        @Implementation
        protected void removePeripheralNow(Peripheral remPeripheral, long gThis) {
            record("removePeripheralNow(" + name(remPeripheral) + ", " + gThis + ")");
            peripherals.remove(remPeripheral);
        }
    }
}
