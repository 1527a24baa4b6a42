package com.quarinix.oac.installer.utils;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackInfoParserTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One record in the order the parser reads it: offset, size, CRC as an 8-byte long, name,
     * compressed size, zip name.
     */
    private static void entry(DataOutputStream out, int offset, int size, long crc, String name,
                              int compressed, String zip) throws Exception {
        out.writeInt(offset);
        out.writeInt(size);
        out.writeLong(crc);
        out.writeUTF(name);
        out.writeInt(compressed);
        out.writeUTF(zip);
    }

    @Test
    public void readsEveryDirectoryRecordInOrder() throws Exception {
        File pack = folder.newFile("pack.info");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(pack));
        // Each block is a directory name, a record count, then that many records, repeated until
        // end of file.
        out.writeUTF(".\\data");
        out.writeInt(2);
        // The CRC exceeds the int range, so it must come back as a long with no sign loss.
        entry(out, 0, 100, 0xFFFFFFF0L, "res.bin", 60, "res.zip");
        entry(out, 60, 50, 7L, "tables.bin", 30, "tables.zip");
        out.writeUTF("music");
        out.writeInt(1);
        entry(out, 90, 10, 3L, "intro.ogg", 10, "intro.zip");
        out.close();

        Vector<FileInfo> files = new PackInfoParser().parse(pack.getPath());

        assertEquals(3, files.size());
        FileInfo first = files.get(0);
        assertEquals(".\\data", first.getDirectory());
        assertEquals("res.bin", first.getFilename());
        assertEquals("res.zip", first.getZipFilename());
        assertEquals(100, first.getUncompressedSize());
        assertEquals(60, first.getCompressedSize());
        assertEquals(0xFFFFFFF0L, first.getCrc32());
        assertEquals(0, first.getStartOffset());
        // Offsets come from the records as written, not from adding up sizes.
        assertEquals(60, files.get(1).getStartOffset());
        assertEquals("music", files.get(2).getDirectory());
        assertEquals("intro.zip", files.get(2).getZipFilename());
    }
}
