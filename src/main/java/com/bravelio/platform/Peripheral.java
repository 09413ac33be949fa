/*
 * Holds state for one GATT peripheral: the device, its BluetoothGatt, its address and the
 * characteristics found on it. Characteristics are added and looked up by UUID under the private
 * chLock. The operation-queue fields, opQLock, the connection flag and the retry timer are public
 * and unused inside this class, so any locking or ordering around them is up to the code that uses
 * them.
 */
package com.bravelio.platform;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

//=======================================================================================

class Peripheral {
    //================================================
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private String address;

    /**
     * Guards the add and lookup methods below against each other.
     */
    private final Object chLock = new Object();
    public List<ServiceCharacteristic> characteristics = new ArrayList<ServiceCharacteristic>();

    //================================================
    //Operation
    public final Object opQLock = new Object();
    public List<opQItem> opQ = new ArrayList<opQItem>();
    public int opQCurItemType = 0;
    public int opQIsDFUDisconnect = 0;

    //================================================
    public int isConnected = 0;

    public Timer connectRetryTimer = null;

    //================================================
    public ByteBuffer byteBufferForPlatformCpp = ByteBuffer.allocateDirect(64);

    //================================================
    public void addCharacteristic(BluetoothGattService s,BluetoothGattCharacteristic c) {
        synchronized (chLock) {
            ServiceCharacteristic sc = new ServiceCharacteristic(s.getUuid(), c.getUuid());
            sc.ch = c;
            characteristics.add(sc);
        }
    }

    /**
     * Scans linearly and returns the first match, or null. UUID.toString gives lowercase text and
     * the compare ignores case, so an uppercase query still matches. If two services share a
     * characteristic UUID, the one added first wins.
     */
    public ServiceCharacteristic getServiceCharacteristicForUuid(String characteristicUuid)
    {
        synchronized (chLock) {
            for (ServiceCharacteristic sc : characteristics) {
                if (sc.charactertisicUUID.toString().compareToIgnoreCase(characteristicUuid) == 0)
                    return sc;
            }
            return null;
        }
    }


    public String getAddress() {
        return address;
    }

    public void setAddress(String addr) {
        address = addr;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
    public void setDevice(BluetoothDevice dev){
        device = dev;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }
    public void setGatt(BluetoothGatt g){
        gatt = g;
    }

    /**
     * Compares by object identity, not equals, and returns 1 or 0 rather than a boolean.
     */
    public int isMatching(BluetoothDevice dev) {
        if (device == dev)
            return 1;
        return 0;
    }
}
