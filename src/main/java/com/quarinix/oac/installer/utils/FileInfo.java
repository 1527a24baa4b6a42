package com.quarinix.oac.installer.utils;

/**
 * One file of the resource pack: where it goes, the archive that holds it, its sizes, its CRC32
 * and its place in the pack.
 */
public class FileInfo {
    private String directory;
    private String filename;
    private String zipFilename;
    private int compressedSize;
    private int uncompressedSize;
    private long crc32;
    private int startOffset;
    private int fileIndex;

    public String getDirectory() { return directory; }
    public void setDirectory(String directory) { this.directory = directory; }

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }

    public String getZipFilename() { return zipFilename; }
    public void setZipFilename(String zipFilename) { this.zipFilename = zipFilename; }

    public int getCompressedSize() { return compressedSize; }
    public void setCompressedSize(int compressedSize) { this.compressedSize = compressedSize; }

    public int getUncompressedSize() { return uncompressedSize; }
    public void setUncompressedSize(int uncompressedSize) { this.uncompressedSize = uncompressedSize; }

    public long getCrc32() { return crc32; }
    public void setCrc32(long crc32) { this.crc32 = crc32; }

    public int getStartOffset() { return startOffset; }
    public void setStartOffset(int startOffset) { this.startOffset = startOffset; }

    public void setFileIndex(int fileIndex) { this.fileIndex = fileIndex; }
}
