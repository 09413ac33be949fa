package com.bravelio.platform;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

//=======================================================================================

class ServiceCharacteristic {
    public BluetoothGattCharacteristic ch;
    public UUID serviceUUID;
    public UUID charactertisicUUID;

    /**
     * uns is the service UUID and unc the characteristic UUID. ch is set separately and stays null
     * until then.
     */
    public ServiceCharacteristic(UUID uns, UUID unc) {
        serviceUUID = uns;
        charactertisicUUID = unc;
    }
}
