/*
 * Keeps two long-lived output streams, one per dump kind, in static fields guarded by the class
 * lock. For each stream, the calls must run in order: start opens the file and truncates it, save
 * appends, and stop closes. Writes made while no stream is open are silently dropped. Text logs
 * instead open, append and close the file on every call. File names resolve to external app
 * storage when it is available and to internal storage otherwise.
 */
package com.zentalia.lpvr.utils;

import android.content.Context;

import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.app.SdkConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Debug dumps of the voice path: the encoded audio from the headset, the decoded recording and
 * hex logs, in the app's files dir. They are written only when SdkConstants.SAVE_LOCAL_RECORD_FILE
 * is on; readFile() gives the last recording back.
 */
public class StorageUtils {
    private static OutputStream sbcEncoderStream;
    private static OutputStream localRecordStream;
    /**
     * Set by startSaveLocalRecodeFile and kept after stop, so readFile can return the finished
     * recording.
     */
    private static String localRecordFileName;

    private static File getFile(String fileName) {
        Context context = BaseCoreApplication.mInstance;
        File dir = context.getExternalFilesDir(null);
        // External storage can be unavailable, in which case the internal files dir is used.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, fileName);
    }

    private static OutputStream open(String fileName, boolean append) {
        try {
            return new FileOutputStream(getFile(fileName), append);
        } catch (IOException e) {
            e.printStackTrace();
            // Returning null turns later writes into no-ops instead of exceptions, so a failed
            // open does not interrupt the audio path.
            return null;
        }
    }

    private static void close(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void write(OutputStream stream, byte[] data) {
        if (stream != null && data != null) {
            try {
                stream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized void startSaveSBCEncoderFile(String fileName) {
        if (!SdkConstants.SAVE_LOCAL_RECORD_FILE) {
            return;
        }
        // Closing first means a second start without a stop replaces the old stream instead of
        // leaving it open.
        close(sbcEncoderStream);
        sbcEncoderStream = open(fileName, false);
    }

    public static synchronized void saveSBCEncoderFile(byte[] data) {
        // There is no flag check here. When start returned early, the stream is null and this
        // write does nothing.
        write(sbcEncoderStream, data);
    }

    public static synchronized void stopSaveSBCEncoderFile() {
        close(sbcEncoderStream);
        sbcEncoderStream = null;
    }

    public static synchronized void startSaveLocalRecodeFile(String fileName) {
        if (!SdkConstants.SAVE_LOCAL_RECORD_FILE) {
            return;
        }
        close(localRecordStream);
        localRecordStream = open(fileName, false);
        localRecordFileName = fileName;
    }

    public static synchronized void saveLocalRecordFile(byte[] data) {
        write(localRecordStream, data);
    }

    public static synchronized void stopSaveLocalRecodeFile() {
        close(localRecordStream);
        localRecordStream = null;
    }

    public static synchronized void writeTextToFile(String text, String fileName) {
        if (!SdkConstants.SAVE_LOCAL_RECORD_FILE) {
            return;
        }
        OutputStream stream = open(fileName, true);
        // Writes one line per call in UTF-8, appended to whatever the file already holds.
        write(stream, (text + "\n").getBytes(StandardCharsets.UTF_8));
        close(stream);
    }

    public static void deleteLocalFile(String fileName) {
        File file = getFile(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The last local recording, or null when none was saved.
     */
    public static synchronized byte[] readFile() {
        if (localRecordFileName == null) {
            return null;
        }
        File file = getFile(localRecordFileName);
        if (!file.exists()) {
            return null;
        }
        // The array is sized from the file length first; a 1000-byte file gives data[1000]. The
        // loop fills it because a single read may return fewer bytes than asked.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    // If the file ends before the array is full, the remaining bytes stay zero and
                    // the array is still returned.
                    break;
                }
                read += n;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }
}
