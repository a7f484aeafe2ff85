/*
 * Drives a BES firmware upgrade as a stop-and-wait exchange. onOtaCanUpgrade reads the whole file
 * and sends the begin packet with its size and CRC32; each successful acknowledgement in
 * onDataReceived then sends the next chunk or the end packet. offset tracks how far the headset
 * has confirmed and chunkLength how much is in flight, so only a 0x82 advances the position. fail,
 * stop and onDisconnected clear upgrading, which turns later acknowledgements into no-ops. Packets
 * are written to the SppManager on a pooled thread, and a write failure is logged there.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.log.AppLogTagUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Firmware upgrade of BES chips over the SPP link. Packets go out as [A2 00 lenLo lenHi payload];
 * the headset answers [A2 80 lenLo lenHi payload], of which onDataReceived gets the payload.
 * App payloads: 01 size(4 LE) crc32(4 LE) to begin, 02 offset(4 LE) data for each chunk, 03 to end.
 * Headset payloads: 81/82/83 status, acknowledging begin, a chunk and the end (status 0 is OK).
 * Each acknowledgement drives the next step.
 */
public class BESOtaManager extends LPAVSOTAManager {
    /**
     * Each data payload is at most 5 + 512 = 517 bytes, which fits the 16-bit length field.
     */
    private static final int CHUNK_SIZE = 512;
    private static final byte CMD_BEGIN = 0x01;
    private static final byte CMD_DATA = 0x02;
    private static final byte CMD_END = 0x03;

    private byte[] firmware;
    private int offset;
    private int chunkLength;

    public BESOtaManager(@NonNull Context context) {
        super(context);
        Log.i(AppLogTagUtil.BES_OTA_TAG, "create BESOtaManager...");
    }

    @Override
    public void onOtaCanUpgrade() {
        super.onOtaCanUpgrade();
        try {
            // readFile throws IOException on a null path or on a file shorter than its reported
            // length, and that ends the upgrade through fail.
            firmware = readFile(firmwarePath);
        } catch (IOException e) {
            Log.e(AppLogTagUtil.BES_OTA_TAG, "read firmware failed: " + e.getMessage());
            fail(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
            return;
        }
        // Set only after the file has been read, so acknowledgements that arrive earlier are
        // ignored.
        upgrading = true;
        offset = 0;
        chunkLength = 0;
        CRC32 crc = new CRC32();
        crc.update(firmware);
        byte[] begin = new byte[9];
        begin[0] = CMD_BEGIN;
        // A 1000-byte image writes E8 03 00 00 at indexes 1 to 4.
        putInt(begin, 1, firmware.length);
        // getValue returns the unsigned 32-bit CRC in a long; the int cast keeps its low 32 bits,
        // which putInt writes little-endian.
        putInt(begin, 5, (int) crc.getValue());
        Log.i(AppLogTagUtil.BES_OTA_TAG, "start upgrade, " + firmware.length + " bytes");
        send(begin);
    }

    public void onDataReceived(byte[] payload) {
        // Drops acknowledgements after stop, fail or completion, as well as any payload too short
        // to hold both a command and a status.
        if (!upgrading || payload.length < 2) return;
        // A non-zero status at index 1 ends the upgrade, whatever the command.
        if (payload[1] != 0) {
            Log.e(AppLogTagUtil.BES_OTA_TAG, "headset refused step " + payload[0] + ", status " + payload[1]);
            fail(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
            return;
        }
        switch (payload[0]) {
            case (byte) 0x81:
                // Begin was accepted; offset is still 0, so this sends the first chunk.
                sendNext();
                break;
            case (byte) 0x82:
                // Confirms the chunk just sent. With a 1300-byte image the chunks are 512, 512 and
                // 276 bytes, and progress reads 0.39, 0.79 and 1.0 before the end packet goes out.
                offset += chunkLength;
                chunkLength = 0;
                if (callback != null)
                    callback.lpavsOTAUpgrading(LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING, (float) offset / firmware.length);
                sendNext();
                break;
            case (byte) 0x83:
                Log.i(AppLogTagUtil.BES_OTA_TAG, "upgrade complete");
                upgradeComplete = true;
                // With upgrading cleared, a later disconnect is not reported as a failure.
                upgrading = false;
                firmware = null;
                if (callback != null)
                    callback.lpavsOTAUpgradeSuccess();
                break;
            default:
                break;
        }
    }

    public void onDisconnected() {
        // Only a disconnect during an active upgrade is reported; after stop, fail or completion
        // nothing is sent to the callback.
        if (upgrading && !upgradeComplete) {
            Log.e(AppLogTagUtil.BES_OTA_TAG, "link lost during upgrade");
            fail(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_BLE_DISCONNECTED);
        }
    }

    @Override
    public void stop() {
        // Later acknowledgements are ignored, so no further chunk is sent.
        upgrading = false;
        firmware = null;
    }

    private void sendNext() {
        // Once every byte is confirmed, the end command is sent instead of a chunk.
        if (offset < firmware.length) {
            chunkLength = Math.min(CHUNK_SIZE, firmware.length - offset);
            byte[] data = new byte[5 + chunkLength];
            data[0] = CMD_DATA;
            // The chunk's byte position in the image, little-endian like the fields of the begin
            // packet.
            putInt(data, 1, offset);
            System.arraycopy(firmware, offset, data, 5, chunkLength);
            send(data);
        } else {
            send(new byte[]{CMD_END});
        }
    }

    private void send(byte[] payload) {
        final byte[] packet = new byte[payload.length + 4];
        packet[0] = (byte) 0xA2;
        packet[1] = 0x00;
        // The payload length goes in two little-endian bytes, so a full 517-byte data payload
        // gives 05 02.
        packet[2] = (byte) payload.length;
        packet[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, packet, 4, payload.length);
        // The manager is fetched on the calling thread. The write runs on a pooled thread, so
        // onDataReceived returns at once.
        final LPAVSBTManager btManager = LPAVSManager.getInstance(context).getBtManager();
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                // Only an SppManager can carry the packet. With any other link manager the write
                // counts as failed, and only the 4-byte header is logged.
                if (!(btManager instanceof SppManager) || !((SppManager) btManager).writeBytes(packet, 0, true)) {
                    Log.e(AppLogTagUtil.BES_OTA_TAG, "write failed: " + Arrays.toString(Arrays.copyOf(packet, 4)));
                }
            }
        });
    }

    private void fail(int errorState) {
        upgrading = false;
        firmware = null;
        if (callback != null)
            callback.lpavsOTAUpgradeFailedError(errorState);
    }

    private static void putInt(byte[] target, int at, int value) {
        target[at] = (byte) value;
        target[at + 1] = (byte) (value >> 8);
        target[at + 2] = (byte) (value >> 16);
        target[at + 3] = (byte) (value >> 24);
    }

    private static byte[] readFile(String path) throws IOException {
        if (path == null) throw new IOException("no firmware path");
        File file = new File(path);
        // The whole image is held in memory, sized from file.length(). A missing file reports
        // length 0, and the FileInputStream below then throws FileNotFoundException, which is an
        // IOException.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                // read may return fewer bytes than asked for, so the loop repeats until the array
                // is full. A -1 before that means the stream ended early.
                int count = in.read(data, read, data.length - read);
                if (count < 0) throw new IOException("short read");
                read += count;
            }
        }
        return data;
    }
}
