/*
 * Static helpers that build a File from loose path pieces, turning both slash styles into the
 * local separator, and that format log lines tagged with an access point id and a serial number.
 */
package com.assaabloy.shared.dsr.sargent.hid;

import java.io.File;

/**
 * Helpers for reader (HID) and credential controller work: firmware file locations and log lines.
 */
public final class HidFileUtil {

    private HidFileUtil() {
    }

    /**
     * The file made of these path parts. Parts may themselves hold '\' or '/' separators; both
     * are turned into this platform's separator.
     */
    public static File getFile(String[] pathParts) {
        // Null or empty parts are skipped, and a separator is added only when the path so far does
        // not end in one. On Unix, the parts fw, hid\r1/ and a.bin become fw/hid/r1/a.bin.
        StringBuilder path = new StringBuilder();
        for (String part : pathParts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (path.length() > 0 && path.charAt(path.length() - 1) != File.separatorChar) {
                path.append(File.separatorChar);
            }
            path.append(part.replace('\\', File.separatorChar).replace('/', File.separatorChar));
        }
        return new File(path.toString());
    }

    /**
     * A log line naming the access point and the serial number it is about.
     */
    public static String log(String accessPointId, String serialNumber, String message) {
        return "[accessPointId: " + accessPointId + "] [serialNumber: " + serialNumber + "] " + message;
    }
}
