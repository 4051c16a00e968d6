/*
 * Reads a whole file into one UTF-8 string through a single static helper.
 */
package com.lanreno.app.cameraeasyar2.javautils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

public class Utils {

    /**
     * Reads the whole file as UTF-8 text; a missing or unreadable file throws.
     */
    public static String getStringFromFile(String path) throws Exception {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            // One read may return fewer bytes than asked, so it loops; a -1 from a file that
            // shrank stops it, and only the bytes read are decoded.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        }
    }
}
