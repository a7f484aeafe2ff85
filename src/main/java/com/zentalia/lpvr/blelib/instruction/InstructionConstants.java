/*
 * Byte frames shared by the app and headset code. Commands without a payload have length bytes
 * 0x00 0x00 and are four bytes long. Constants with one payload byte have length bytes 0x01 0x00
 * and a fifth byte holding the value.
 */
package com.zentalia.lpvr.blelib.instruction;

/**
 * Commands between the app and the headset. Every frame is [cmd, 0x80, len_lo, len_hi, payload...].
 * The *_STATE arrays carry their value at index 4, which the senders overwrite before sending.
 * Incoming commands are compared whole, so these must match the headset's frames byte for byte.
 */
public class InstructionConstants {
    /*talk键按下 (both ways)*/
    public static final byte[] BLE_TALK_DOWN = {0x01, (byte) 0x80, 0x00, 0x00};
    /*设备唤醒词*/
    public static final byte[] BLE_WAKE_WORD = {0x02, (byte) 0x80, 0x00, 0x00};
    public static final byte[] HANDSHAKE_REQUEST = {0x03, (byte) 0x80, 0x00, 0x00};
    public static final byte[] HANDSHAKE_RESPONSE = {0x04, (byte) 0x80, 0x00, 0x00};
    public static final byte[] BLE_START_RECORD = {0x05, (byte) 0x80, 0x00, 0x00};
    /*连接完成, 请求设备信息*/
    public static final byte[] CONNECTED_COMMAND = {0x06, (byte) 0x80, 0x00, 0x00};
    public static final byte[] BES_START_RECORD = {0x07, (byte) 0x80, 0x00, 0x00};
    /*活跃状态保持*/
    public static final byte[] KEEP_ALIVE = {0x08, (byte) 0x80, 0x00, 0x00};
    public static final byte[] BLE_STOP_RECORD = {0x09, (byte) 0x80, 0x00, 0x00};
    /*[4] = 0..15*/
    public static final byte[] VOLUME_STATE = {0x0B, (byte) 0x80, 0x01, 0x00, 0x00};
    public static final byte[] SPP_TALK_DOWN = {0x0C, (byte) 0x80, 0x00, 0x00};
    public static final byte[] SPP_START_RECORD = {0x0D, (byte) 0x80, 0x00, 0x00};
    public static final byte[] SPP_STOP_RECORD = {0x0E, (byte) 0x80, 0x00, 0x00};
    public static final byte[] SPP_DATA_ACK = {0x0F, (byte) 0x80, 0x00, 0x00};
    /**
     * CLOSE_OPUS and OPEN_OPUS share command 0x10 and differ only in the payload byte, 0 or 1.
     * Both are complete frames that need no value written into them.
     */
    public static final byte[] CLOSE_OPUS = {0x10, (byte) 0x80, 0x01, 0x00, 0x00};
    public static final byte[] OPEN_OPUS = {0x10, (byte) 0x80, 0x01, 0x00, 0x01};
    /**
     * Senders overwrite index 4 of the array itself, so the constant keeps the last value written
     * until the next send.
     */
    public static final byte[] ACCOUNT_STATE = {0x11, (byte) 0x80, 0x01, 0x00, 0x00};
    public static final byte[] NOTIFICATION_STATE = {0x12, (byte) 0x80, 0x01, 0x00, 0x00};
    /*0x13 0x80 is the headset's alarm stop*/
    public static final byte[] ALERT_STATE = {0x14, (byte) 0x80, 0x01, 0x00, 0x00};
    public static final byte[] NETWORK_STATE = {0x15, (byte) 0x80, 0x01, 0x00, 0x00};
    public static final byte[] SPEECH_STATE = {0x16, (byte) 0x80, 0x01, 0x00, 0x00};
}
