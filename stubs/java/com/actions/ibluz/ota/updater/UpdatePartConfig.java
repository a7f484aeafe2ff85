/*
 * Stand-in for com.actions.ibluz.ota.updater.UpdatePartConfig of the Actions chip's OTA SDK (a
 * vendor library that is not served). It reads the partition configuration (assets/OTA.xml):
 * <ota module="..."/>, the module number the firmware is for ("普通分区", the normal partition,
 * fits every device).
 */
package com.actions.ibluz.ota.updater;

import org.w3c.dom.Element;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class UpdatePartConfig {
    private final String moduleNum;

    public UpdatePartConfig(InputStream inputStream) throws Exception {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
            moduleNum = root.getAttribute("module");
        } finally {
            inputStream.close();
        }
    }

    String getModuleNum() {
        return moduleNum;
    }
}
