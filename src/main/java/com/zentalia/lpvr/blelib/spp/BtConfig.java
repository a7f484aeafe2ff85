/*
 * Fixed service UUIDs for RFCOMM sockets; SppDevice opens its data link against SPP_UUID.
 */
package com.zentalia.lpvr.blelib.spp;

import java.util.UUID;

/**
 * RFCOMM service UUIDs: the serial port profile for the data link, and the Actions chip's OTA link.
 */
public class BtConfig {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_UUID = UUID.fromString("00006666-0000-1000-8000-00805f9b34fb");
}
