/*
 * Stand-in for com.actions.ibluz.ota.updater.OTAUpdater of the Actions chip's OTA SDK (a vendor
 * library that is not served). It asks the headset for its firmware version and module number and
 * streams the firmware in chunks, each acknowledged, reporting progress, then completes.
 * Messages out (through OnSendOtaDataListener.onSend): 01 get version; 02 size(4 LE) begin;
 * 03 offset(4 LE) data; 04 crc32(4 LE) end; 05 confirm and reboot.
 * Messages in (through onReceive): 81 status "version|module"; 82 status; 83 status; 84 status,
 * answering 01 to 04. Status 0 is OK, any other is the OnUpdateListener error code.
 */
package com.actions.ibluz.ota.updater;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class OTAUpdater {
    private static final String TAG = "OTAUpdater";
    private static final int CHUNK_SIZE = 256;
    private OnSendOtaDataListener sendListener;
    private OnCheckFirmwareListener checkListener;
    private Update update;
    private int offset;
    private int chunkLength;
    private boolean running;

    public OTAUpdater(Context context, OnSendOtaDataListener sendListener) {
        this.sendListener = sendListener;
    }

    public void getFirmWareVersion(OnCheckFirmwareListener listener) {
        checkListener = listener;
        send(new byte[]{0x01});
    }

    public void startUpdate(Update update) {
        this.update = update;
        offset = 0;
        chunkLength = 0;
        running = true;
        byte[] begin = new byte[5];
        begin[0] = 0x02;
        putInt(begin, 1, update.firmware.length);
        send(begin);
    }

    public void onReceive(byte[] data) {
        if (data == null || data.length < 2) return;
        int status = data[1] & 0xFF;
        switch (data[0]) {
            case (byte) 0x81:
                OnCheckFirmwareListener listener = checkListener;
                checkListener = null;
                if (listener == null) return;
                String[] parts = new String(data, 2, data.length - 2, StandardCharsets.UTF_8).split("\\|", 2);
                if (status != 0 || parts.length != 2) {
                    listener.onCheckFWVersionError(status != 0 ? status : 153);
                } else {
                    listener.onCheckFWVersionSuccess(parts[0], parts[1]);
                }
                break;
            case (byte) 0x82:
            case (byte) 0x83:
                if (!running) return;
                if (status != 0) {
                    fail(status);
                    return;
                }
                if (data[0] == (byte) 0x83) {
                    offset += chunkLength;
                    if (update.listener != null) update.listener.onUpdateProgress(offset, update.firmware.length);
                }
                sendNext();
                break;
            case (byte) 0x84:
                if (!running) return;
                running = false;
                if (status != 0) {
                    fail(status);
                } else if (update.listener != null) {
                    update.listener.onUpdateComplete();
                }
                break;
            default:
                break;
        }
    }

    public void suspendUpdate() {
        Log.i(TAG, "suspendUpdate at " + offset);
        running = false;
    }

    public void confirmUpdateAndReboot() {
        send(new byte[]{0x05});
    }

    public void release() {
        running = false;
        sendListener = null;
        checkListener = null;
    }

    private void sendNext() {
        byte[] firmware = update.firmware;
        if (offset < firmware.length) {
            chunkLength = Math.min(CHUNK_SIZE, firmware.length - offset);
            byte[] chunk = new byte[5 + chunkLength];
            chunk[0] = 0x03;
            putInt(chunk, 1, offset);
            System.arraycopy(firmware, offset, chunk, 5, chunkLength);
            send(chunk);
        } else {
            CRC32 crc = new CRC32();
            crc.update(firmware);
            byte[] end = new byte[5];
            end[0] = 0x04;
            putInt(end, 1, (int) crc.getValue());
            send(end);
        }
    }

    private void fail(int errorCode) {
        running = false;
        if (update.listener != null) update.listener.onUpdateError(errorCode);
    }

    private void send(byte[] message) {
        if (sendListener != null) sendListener.onSend(message);
    }

    private static void putInt(byte[] target, int at, int value) {
        target[at] = (byte) value;
        target[at + 1] = (byte) (value >> 8);
        target[at + 2] = (byte) (value >> 16);
        target[at + 3] = (byte) (value >> 24);
    }
}
