/*
 * Holds the fixed GATT UUIDs: two parallel arrays of service and write-characteristic UUIDs, where
 * index i of one belongs with index i of the other, and the standard descriptor that switches
 * notifications on.
 */
package com.zentalia.lpvr.blelib.ble;

import java.util.UUID;

/**
 * GATT layout of the headsets. The order of the service UUIDs selects the chip: Actions, BES, SBC.
 */
public class BleConfig {
    private static final UUID[] SERVICE_UUIDS = {
            UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"), // Actions
            UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb"), // BES
            UUID.fromString("0000fd00-0000-1000-8000-00805f9b34fb")  // SBC
    };
    /**
     * Same order as SERVICE_UUIDS, so index 1 pairs fe01 with service fe00.
     */
    private static final UUID[] WRITE_UUIDS = {
            UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fd01-0000-1000-8000-00805f9b34fb")
    };
    // Client Characteristic Configuration descriptor
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static UUID[] getServiceUuids() {
        return SERVICE_UUIDS;
    }

    public static UUID[] getWriteUuids() {
        return WRITE_UUIDS;
    }

    public static UUID getDescriptorUuid() {
        return DESCRIPTOR_UUID;
    }
}
