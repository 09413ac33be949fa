/*
 * Pairs a GATT characteristic with its service UUID and characteristic UUID.
 * Peripheral.addCharacteristic builds one and sets ch, and its lookup matches on
 * charactertisicUUID.
 */
package com.bravelio.platform;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

//=======================================================================================

class ServiceCharacteristic {
    public BluetoothGattCharacteristic ch;
    public UUID serviceUUID;
    public UUID charactertisicUUID;

    /**
     * ch is set separately and stays null until then.
     */
    public ServiceCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        serviceUUID = serviceUuid;
        charactertisicUUID = characteristicUuid;
    }
}
