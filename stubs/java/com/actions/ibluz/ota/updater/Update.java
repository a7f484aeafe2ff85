/*
 * Stand-in for com.actions.ibluz.ota.updater.Update of the Actions chip's OTA SDK (a vendor library
 * that is not served): one firmware file with its listener and partition configuration.
 */
package com.actions.ibluz.ota.updater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Update {
    final byte[] firmware;
    final OnUpdateListener listener;
    private final String fileVersion;
    private final String moduleNum;

    private Update(byte[] firmware, String fileVersion, String moduleNum, OnUpdateListener listener) {
        this.firmware = firmware;
        this.fileVersion = fileVersion;
        this.moduleNum = moduleNum;
        this.listener = listener;
    }

    /** The firmware file's name without its extension. */
    public String getFileVersion() {
        return fileVersion;
    }

    public String getModuleNum() {
        return moduleNum;
    }

    public static class Builder {
        private File firmwareFile;
        private OnUpdateListener listener;
        private UpdatePartConfig partConfig;

        public Builder addFirmware(String path) throws IOException {
            File file = new File(path);
            if (!file.isFile()) throw new IOException("no firmware at " + path);
            firmwareFile = file;
            return this;
        }

        public Builder listener(OnUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder partConfig(UpdatePartConfig partConfig) {
            this.partConfig = partConfig;
            return this;
        }

        public Update build() throws IOException {
            if (firmwareFile == null) throw new IOException("no firmware added");
            if (partConfig == null) throw new IOException("no partition configuration");
            String name = firmwareFile.getName();
            int dot = name.lastIndexOf('.');
            return new Update(Files.readAllBytes(firmwareFile.toPath()), dot > 0 ? name.substring(0, dot) : name,
                    partConfig.getModuleNum(), listener);
        }
    }
}
