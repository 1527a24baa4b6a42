package com.quarinix.oac.GLUtils;

import android.util.Log;

import com.quarinix.oac.installer.utils.FileInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFile {

    /**
     * Extracts the archive into the same folder it sits in, then deletes the archive; returns
     * false instead of throwing on errors.
     */
    public static boolean unZip(FileInfo file, String dest) throws IOException {
        String filename = file.getZipFilename();
        // Strip leading ".\" prefixes from the directory and turn
        // backslashes into forward slashes.
        String dir = file.getDirectory().replace(".\\\\", "").replace(".\\", "")
                .replace("\\", "/");

        String expansionFile = null;

        // Ensures a trailing slash so the directory and file name join cleanly.
        if (!dest.endsWith("/"))
            dest += "/";

        if (dir.length() > 0) {
            dest += dir + "/";
        }

        expansionFile = dest + filename;
        Log.d("ZipFile", "Extracting from: " + expansionFile);

        // Closing the archive on every path also closes each entry's input stream.
        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(expansionFile)) {
            // 0x80000 is 524288 bytes, used both as the read buffer and the output buffer size.
            int BUFFER = 0x80000;
            Enumeration entries = zipFile.entries();

            while (entries.hasMoreElements()) {

                ZipEntry entry = (ZipEntry) entries.nextElement();
                // entryFile rejects names that resolve outside dest, and the IOException ends the
                // whole extraction with false.
                File outputFile = entryFile(dest, entry.getName());
                // A directory entry only makes its folder, so the entries inside it can be written.
                if (entry.isDirectory()) {
                    outputFile.mkdirs();
                    continue;
                }
                File folder = outputFile.getParentFile();

          if (folder != null && !folder.exists()) {
                    folder.mkdirs();
                }
                // An existing file is replaced instead of appended to.
                if (outputFile.exists())
                    outputFile.delete();

                outputFile.createNewFile();

                BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(entry));

                int currentByte;

                // establish buffer for writing file
                byte data[] = new byte[BUFFER];

                // write the current file to disk; the file is closed even when a read fails
                try (FileOutputStream fos = new FileOutputStream(outputFile);
                     BufferedOutputStream bos = new BufferedOutputStream(fos,
                        BUFFER)) {

                    // read and write until last byte is encountered
                    while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                        bos.write(data, 0, currentByte);
                    }
                    bos.flush();
                }
                is.close();
            }

            // The archive is deleted only after every entry was written; on any failure it is
            // kept.
            zipFile.close();
            File zipFileToRemove = new File(dest + filename);
            zipFileToRemove.delete();
            return true;

        } catch (IOException ioe) {
            ioe.printStackTrace();

            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }
    }

    /**
     * Streams the archive in order with a 1024-byte buffer; errors are printed, then thrown.
     */
    public static void extract(String zipFileName, String dest) throws IOException {
        // Open the ZIP file; it is closed on every path
        try (ZipInputStream zipinputstream = new ZipInputStream(new FileInputStream(zipFileName))) {
            // buffer for writing file
            int bufferSize = 1024;
            byte data[] = new byte[bufferSize];

            ZipEntry zipentry = zipinputstream.getNextEntry();        // get the next entry
            while (zipentry != null) {
                // get the name of the file to extract
                String entryName = zipentry.getName();
                // The name is checked relative to the working directory, not to dest.
                File temp = new File(entryName);
                // a top-level directory entry ends the extraction
                if (temp.getParent() == null) {
                    if (temp.isDirectory()) {
                        break;
                    }
                }
                // A directory entry makes its folder; a file entry gets its parent folders first.
                File target = entryFile(dest + "/", entryName);
                if (zipentry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    // the current file is closed when the copy ends or fails
                    try (FileOutputStream fileoutputstream = new FileOutputStream(target)) {
                        // copy the entry contents until the end is reached
                        int size;
                        // read returns -1 at the end of the entry, which ends the copy.
                        while ((size = zipinputstream.read(data, 0, bufferSize)) >= 0) {
                            fileoutputstream.write(data, 0, size);
                        }
                    }
                }

                // notify the zip library that we have read this file
                zipinputstream.closeEntry();

                // get the next entry
                // until the NULL is returned
                zipentry = zipinputstream.getNextEntry();
            }
            // close the zip file
            zipinputstream.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Canonical paths resolve ".." and links, so "../x" under base "/a/" is refused.
     */
    private static File entryFile(String base, String entryName) throws IOException {
        File file = new File(base + entryName);
        String basePath = new File(base).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator stops "/a/bc" from passing as inside "/a/b".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix))
            throw new IOException("Zip entry outside of target directory: " + entryName);
        return file;
    }

}
