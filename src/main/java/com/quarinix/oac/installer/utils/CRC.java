package com.quarinix.oac.installer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class CRC {

    /**
     * Returns 0 if the file cannot be opened or read, so a file whose real CRC32 is 0 looks the
     * same as a read failure.
     */
    public static long calcChecksum(String strFile) {
        try (CheckedInputStream cis = new CheckedInputStream(new FileInputStream(strFile), new CRC32())) {
            byte[] buf = new byte[64*1024];
            // Reading to end of stream is what feeds every byte into the CRC32; the buffer
            // contents are not used.
            while(cis.read(buf) >= 0) {}
            return cis.getChecksum().getValue();
        } catch (IOException e) {
            return 0;
        }
    }

    public static boolean isValidChecksum(String strFile, long crc) {
        long checksum = calcChecksum(strFile);
        // On mismatch the file is deleted, so a failed check also removes it from disk.
        if(checksum != crc) {
            File file = new File(strFile);
            file.delete();
        }
        return (checksum == crc);
    }

}
