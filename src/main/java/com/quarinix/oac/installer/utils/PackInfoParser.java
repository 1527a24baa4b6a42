package com.quarinix.oac.installer.utils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The pack file is a run of directory records. Each record is a UTF directory name, an int file
 * count, and then that many file entries.
 */
public class PackInfoParser {
    private Vector<FileInfo> fileList;

    public PackInfoParser() {
        fileList = new Vector<FileInfo>();
    }

    /**
     * Results are added to the parser's own list and that list is returned, so a second call on
     * the same instance adds to the earlier results.
     */
    public Vector<FileInfo> parse(String strFile) throws IOException {
        try (DataInputStream dis = new DataInputStream(new FileInputStream(strFile))) {
            if(dis.available() > 0) {
                parseData(dis);
            }
        }
        return fileList;
    }

    private void parseData(DataInputStream dis) throws IOException {
        int fileIndex = 0;
        while(dis.available() > 0) {
            String directory = dis.readUTF();
            int filesNumber = dis.readInt();
            for(int i = 0; i < filesNumber; ++i) {
                FileInfo fileInfo = new FileInfo();

                // The read order is fixed by the file format: offset, uncompressed size, CRC (as a
                // long), name, compressed size, zip name. Reordering these reads breaks parsing.
                int startOffset = dis.readInt();
                int uncompressedSize = dis.readInt();
                long crc32 = dis.readLong();
                String filename = dis.readUTF();
                int compressedSize = dis.readInt();
                String zipFilename = dis.readUTF();

                fileInfo.setDirectory(directory);
                fileInfo.setFilename(filename);
                fileInfo.setZipFilename(zipFilename);
                fileInfo.setUncompressedSize(uncompressedSize);
                fileInfo.setCrc32(crc32);
                fileInfo.setCompressedSize(compressedSize);
                fileInfo.setStartOffset(startOffset);
                fileInfo.setFileIndex(fileIndex);

                fileList.add(fileInfo);
                // fileIndex keeps counting across directories, so it is unique across the whole
                // pack.
                ++fileIndex;
            }
        }
    }

}
