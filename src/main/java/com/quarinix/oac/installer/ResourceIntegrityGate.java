/*
 * Validates and installs a resource directory identified by the SHA-256 fingerprints of its
 * res.bin and tables.bin files, and writes a generation marker file only after those fingerprints
 * match. extractAtomic unpacks a zip into a staging directory and checks the staged files. It then
 * copies them into the live directory one file at a time, using a temporary-and-rollback rename
 * for each, and rechecks the live directory before writing the marker. The marker is deleted at
 * the start of every extraction and whenever a commit or the final check fails, so within this
 * class it is written only right after a passing check. isLegacyUpgradeBaseline separately tests a
 * directory against lists of accepted earlier fingerprints.
 */
package com.quarinix.oac.installer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class ResourceIntegrityGate {
    /**
     * Text written as UTF-8 bytes into the marker file by writeGeneration.
     */
    public static final String GENERATION = "112";
    /**
     * Marker file name; its presence in a directory is what invalidate removes and writeGeneration
     * creates.
     */
    private static final String VERSION_FILE = "gl_res_ver";
    /**
     * Lowercase hex digests, compared ignoring case against the output of sha256.
     */
    public static final String EXPECTED_RES_SHA256 =
            "0e0a989024afe913c8bf7cd61409f89f1479692ba22b5deeec9485556743dccc";
    public static final String EXPECTED_TABLES_SHA256 =
            "49a79357818db9c2fd8c0e3cf9bd182f68f28bc4e6d8af78558f565b37a869ff";

    /**
     * One 1 MiB buffer size shared by hashing and copying; extractAtomic allocates one buffer and
     * reuses it for every zip entry.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    private ResourceIntegrityGate() {}

    /**
     * Returns true only if res.bin hashes to an accepted resource fingerprint and tables.bin
     * hashes to EXPECTED_TABLES_SHA256, both at the top level of the directory. A missing file
     * makes sha256 return an empty string, which matches no fingerprint, so the check fails.
     */
    public static boolean isValid(String directoryPath) {
        if (directoryPath == null || directoryPath.length() == 0) return false;

        File directory = new File(directoryPath);
        String resHash = sha256(new File(directory, "res.bin"));
        // An older res.bin fingerprint is accepted as the same generation.
        return isCurrentResources(resHash)
                && EXPECTED_TABLES_SHA256.equalsIgnoreCase(sha256(new File(directory, "tables.bin")));
    }

    /**
     * Removes only the marker file and leaves the resources in place, so the directory reads as
     * uncommitted until the next successful commit.
     */
    public static void invalidate(String directoryPath) {
        if (directoryPath == null || directoryPath.length() == 0) return;
        deleteIfExists(new File(directoryPath, VERSION_FILE));
    }

    /**
     * Returns true only when the archive was fully extracted, the staged and live copies both
     * validated, and the marker was written. Any failure deletes the staging tree and returns
     * false with the live marker removed.
     */
    public static boolean extractAtomic(String zipPath, String liveDirectoryPath) {
        if (zipPath == null || liveDirectoryPath == null) return false;

        File liveDir = new File(liveDirectoryPath);
        File parent = liveDir.getAbsoluteFile().getParentFile();
        if (parent == null) return false;

        // The staging directory is named after the live directory, for example
        // live/live.rc25-staging.
        File stagingDir = new File(liveDir, liveDir.getName() + ".rc25-staging");
        // Dropping the marker before touching any file means an interrupted install never leaves a
        // directory that claims the current generation.
        invalidate(liveDirectoryPath);
        deleteTree(stagingDir);
        // mkdirs returns false when the directory already exists, so the isDirectory check
        // separates that case from a real creation failure.
        if (!stagingDir.mkdirs() && !stagingDir.isDirectory()) return false;

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            // The trailing separator keeps a sibling such as x.rc25-staging2 from passing the
            // prefix test below.
            String stagingRoot = stagingDir.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buffer = new byte[BUFFER_SIZE];

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Backslashes are turned into forward slashes, so an entry such as a\b.bin lands
                // in subdirectory a.
                String name = entry.getName().replace('\\', '/');
                // An archive cannot supply its own marker; the marker is only ever written by
                // writeGeneration after validation.
                if (VERSION_FILE.equals(name)) continue;

                File destination = new File(stagingDir, name);
                // Canonicalising resolves "..", so an entry like ../evil.bin falls outside
                // stagingRoot, and the whole extraction is abandoned through the catch below.
                if (!destination.getCanonicalPath().startsWith(stagingRoot)) {
                    throw new IOException("Unsafe archive path: " + name);
                }
                if (entry.isDirectory()) {
                    if (!destination.mkdirs() && !destination.isDirectory()) {
                        throw new IOException("Cannot create directory: " + destination);
                    }
                    continue;
                }

                File destinationParent = destination.getParentFile();
                if (destinationParent != null &&
                        !destinationParent.mkdirs() &&
                        !destinationParent.isDirectory()) {
                    throw new IOException("Cannot create directory: " + destinationParent);
                }

                // Output is closed before input in the nested finally, and the input still closes
                // even if closing the output throws.
                InputStream input = new BufferedInputStream(zipFile.getInputStream(entry));
                OutputStream output = new BufferedOutputStream(new FileOutputStream(destination));
                try {
                    copy(input, output, buffer);
                } finally {
                    try {
                        output.close();
                    } finally {
                        input.close();
                    }
                }
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
            // Any error, including an unsafe path, discards every partially written staged file.
            deleteTree(stagingDir);
            return false;
        } finally {
            if (zipFile != null) {
                try { zipFile.close(); } catch (IOException ignored) {}
            }
        }

        // The staged copy is checked before any live file is touched, so a bad archive leaves the
        // live files unchanged.
        if (!isValid(stagingDir.getAbsolutePath())) {
            deleteTree(stagingDir);
            return false;
        }

        try {
            if (!liveDir.mkdirs() && !liveDir.isDirectory()) {
                throw new IOException("Cannot create live resource directory");
            }
            // Copies the staged tree over the live directory one file at a time; files in the live
            // directory that have no staged counterpart are left as they are.
            installTree(stagingDir, stagingDir, liveDir);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
            deleteTree(stagingDir);
            return false;
        }

        // The live directory is rechecked after copying because individual file swaps can fail
        // partway; the marker is written only if this passes.
        boolean committed = isValid(liveDirectoryPath) && writeGeneration(liveDirectoryPath);
        deleteTree(stagingDir);
        if (!committed) invalidate(liveDirectoryPath);
        return committed;
    }

    /**
     * Lets callers mark a directory that already holds valid files; an invalid directory also
     * loses any existing marker.
     */
    public static boolean commitVersion(String directoryPath) {
        if (!isValid(directoryPath)) {
            invalidate(directoryPath);
            return false;
        }
        return writeGeneration(directoryPath);
    }

    /**
     * Walks the staging tree depth first and mirrors each entry into liveRoot at the same relative
     * path. Nothing is copied for a directory whose listing fails.
     */
    private static void installTree(File stagingRoot,
                                    File current,
                                    File liveRoot) throws IOException {
        File[] children = current.listFiles();
        if (children == null) return;

        String stagingPath = stagingRoot.getCanonicalPath();
        for (File child : children) {
            String childPath = child.getCanonicalPath();
            // Derives the relative path from canonical paths. For example, a staging root of /d/s
            // and a child of /d/s/sub/x.bin give /sub/x.bin, and the loop below strips the leading
            // separator to leave sub/x.bin.
            String relativePath = childPath.substring(stagingPath.length());
            while (relativePath.startsWith(File.separator)) {
                relativePath = relativePath.substring(1);
            }
            File destination = new File(liveRoot, relativePath);

            if (child.isDirectory()) {
                if (!destination.mkdirs() && !destination.isDirectory()) {
                    throw new IOException("Cannot create live directory: " + destination);
                }
                installTree(stagingRoot, child, liveRoot);
            } else {
                installFile(child, destination);
            }
        }
    }

    /**
     * Replaces one live file so the destination is either the old or the new content at each
     * rename step. A copy is written beside it, the old file is moved aside, the copy is renamed
     * in, and the old file is restored if that fails.
     */
    private static void installFile(File source, File destination) throws IOException {
        File destinationParent = destination.getParentFile();
        if (destinationParent != null &&
                !destinationParent.mkdirs() &&
                !destinationParent.isDirectory()) {
            throw new IOException("Cannot create live directory: " + destinationParent);
        }

        // Fixed sibling names, for example res.bin.rc25-new and res.bin.rc25-old; leftovers from
        // an earlier attempt are cleared first.
        File temporary = new File(destination.getPath() + ".rc25-new");
        File rollback = new File(destination.getPath() + ".rc25-old");
        deleteIfExists(temporary);
        deleteIfExists(rollback);

        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream input = new BufferedInputStream(new FileInputStream(source));
             OutputStream output = new BufferedOutputStream(new FileOutputStream(temporary))) {
            copy(input, output, buffer);
        }

        // Only an existing destination is moved aside; for a new file no rollback copy is made.
        if (destination.exists() && !destination.renameTo(rollback)) {
            deleteIfExists(temporary);
            throw new IOException("Cannot stage old live file: " + destination);
        }
        if (!temporary.renameTo(destination)) {
            // Puts the previous file back before reporting failure, so the live directory keeps
            // its old content for this path.
            if (rollback.exists()) rollback.renameTo(destination);
            deleteIfExists(temporary);
            throw new IOException("Cannot activate resource file: " + destination);
        }
        // The rollback copy is only needed until the new file is in place.
        deleteIfExists(rollback);
    }

    /**
     * Writes GENERATION to a temporary file, syncs it, then renames it onto the marker name. It
     * returns false if the directory cannot be created or any write or rename fails.
     */
    private static boolean writeGeneration(String directoryPath) {
        File directory = new File(directoryPath);
        if (!directory.mkdirs() && !directory.isDirectory()) return false;

        File destination = new File(directory, VERSION_FILE);
        File temporary = new File(directory, VERSION_FILE + ".rc25-new");
        deleteIfExists(temporary);

        try {
            FileOutputStream output = new FileOutputStream(temporary);
            try {
                output.write(GENERATION.getBytes("UTF-8"));
                // Forces the bytes to storage before the rename, so the marker never points at
                // unsynced content.
                output.getFD().sync();
            } finally {
                output.close();
            }

            // The old marker is deleted first because File.renameTo is not guaranteed to overwrite
            // an existing file.
            deleteIfExists(destination);
            if (!temporary.renameTo(destination)) {
                deleteIfExists(temporary);
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            ignored.printStackTrace();
            deleteIfExists(temporary);
            return false;
        }
    }

    /**
     * Streams the file through SHA-256 and returns lowercase hex. It returns an empty string when
     * the path is not a regular file or reading fails, so callers treat both cases as a mismatch.
     */
    private static String sha256(File file) {
        if (!file.isFile()) return "";

        InputStream input = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            input = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) digest.update(buffer, 0, read);
            }

            byte[] bytes = digest.digest();
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                // Masking with 0xff turns a negative byte into 0..255, so the byte -1 formats as
                // "ff" rather than a sign-extended value.
                builder.append(String.format("%02x", value & 0xff));
            }
            return builder.toString();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
            return "";
        } finally {
            if (input != null) {
                try { input.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Copies until end of stream and flushes, but leaves closing the streams to the caller.
     */
    private static void copy(InputStream input,
                             OutputStream output,
                             byte[] buffer) throws IOException {
        int read;
        while ((read = input.read(buffer)) >= 0) {
            // A zero-length read is skipped rather than treated as end of stream; only -1 ends the
            // loop.
            if (read > 0) output.write(buffer, 0, read);
        }
        output.flush();
    }

    /**
     * If deletion fails, the file is scheduled for deletion when the JVM exits.
     */
    private static void deleteIfExists(File file) {
        if (file.exists() && !file.delete()) file.deleteOnExit();
    }

    /**
     * Deletes children before their parent because a directory must be empty to be deleted.
     */
    private static void deleteTree(File path) {
        if (path == null || !path.exists()) return;
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            if (children != null) {
                for (File child : children) deleteTree(child);
            }
        }
        deleteIfExists(path);
    }

    /**
     * Accepts the current resource fingerprint and one additional fingerprint for res.bin;
     * tables.bin is checked separately by isValid.
     */
    private static boolean isCurrentResources(String resHash) {
        return EXPECTED_RES_SHA256.equalsIgnoreCase(resHash) ||
               "455224c6ca48f67adb2b6dee4d1cf5d29ef8363f8a1584d6d45644b2300af3cc".equalsIgnoreCase(resHash);
    }

    /**
     * Returns true when both res.bin and tables.bin match one of the known
     * older fingerprints accepted as an upgrade baseline.
     */
    public static boolean isLegacyUpgradeBaseline(String directoryPath) {
        // Both files must match: res.bin is checked first, and tables.bin is hashed only if
        // res.bin is on the accepted list.
        if (directoryPath == null || directoryPath.length() == 0) return false;

        File directory = new File(directoryPath);
        String resHash = sha256(new File(directory, "res.bin"));
        if (!("6811029d0565e903f5002950c67f3619fe5d4c0af669bd873e5e8ac101721b64".equalsIgnoreCase(resHash) ||
               "e53ae4771957d9ed4ec7754ca6e038e3796da737f3604040ffc36db3e9ddf74c".equalsIgnoreCase(resHash) ||
               "a98ed496bd3f43ccdaa7ccca0760dbddcd1da56c5d00fb4a0ed36ab990f209cb".equalsIgnoreCase(resHash) ||
               "c69e8d11ecdc1f364e3ad05978215760503084fd8262cfa9f3abaa9fdc0afd4c".equalsIgnoreCase(resHash) ||
               "0e0a989024afe913c8bf7cd61409f89f1479692ba22b5deeec9485556743dccc".equalsIgnoreCase(resHash) ||
               "c269deff184207e421b390201ab219da6fc5066c41def09249622f75bd7e20cc".equalsIgnoreCase(resHash) ||
               "c7bbaf0e87d0776e8e7b1aa35b5c7d408e91545d7dfaad0bcd946585b4193956".equalsIgnoreCase(resHash) ||
               "27086ea2e482026a7d48d146e1439fb2f48647640a1bf367290a892cfdf1f130".equalsIgnoreCase(resHash) ||
               "45612394e2a73090291fc39a623cb5e41a59dbdb879180062073fe2dcad1152a".equalsIgnoreCase(resHash) ||
               "7bf61d7b29e006a075a5bde37b198d97ba6451df9051db4b406c3e9785130b99".equalsIgnoreCase(resHash) ||
               "bcd603dde22eb5150870674aab2e8c8a03cd8812e0026507c4514c5223833cca".equalsIgnoreCase(resHash) ||
               "32ded5cccb8b48fd3c7163b5186ac30d6d7c3ae32d076486d18e396f981a5622".equalsIgnoreCase(resHash) ||
               "ebe2f135cec1680da3307dfa2c139ab57a8782f61bba1cb82d209f7fa832f80f".equalsIgnoreCase(resHash))) {
            return false;
        }

        // Any one listed tables.bin fingerprint is enough; these are tested independently of which
        // res.bin fingerprint matched.
        String tablesHash = sha256(new File(directory, "tables.bin"));
        return "e6bdbb31c2ccbc2c25ba75ff12ae220ecd83bb45e306ca321fdd8021252a278a".equalsIgnoreCase(tablesHash) ||
               "499067396ff679b0b8a85e194a7d416f0ebb26dc793303735dc3066d7b4c81d6".equalsIgnoreCase(tablesHash) ||
               "130995862f9cfcd8457b4d73c9a1702e6129a94ce07d3bfe6b0755462debfcc7".equalsIgnoreCase(tablesHash) ||
               "3ce397ec53cd6087bc52f023a85edfc985f9df2f50fc80cdab25886ec32cce1a".equalsIgnoreCase(tablesHash) ||
               "b224e8c6142808e2417d4e03fcc3d987ed4d70c7f737cd1d28ca6913cd8e6445".equalsIgnoreCase(tablesHash) ||
               "f9f13bb98a97f7ac99a79ac37f585b7422d12f8189e3677b406af51ca0a0a9c8".equalsIgnoreCase(tablesHash) ||
               "49a79357818db9c2fd8c0e3cf9bd182f68f28bc4e6d8af78558f565b37a869ff".equalsIgnoreCase(tablesHash) ||
               "afdcc1875ad8c1a3660af5f41cf9c135a7b1e7dc222a54c1a54d47bd2326ed81".equalsIgnoreCase(tablesHash) ||
               "21e5a3b33e2b1b79d7a8a3ae902da23a8a26d6fc6e156977a3c6632d68d17635".equalsIgnoreCase(tablesHash) ||
               "66cdf3761263caaa7796abfb62d8b32c72550569e532318aedf7559f73686766".equalsIgnoreCase(tablesHash) ||
               "4c908ba6d9690c8eb10b390f697784e7538d2163aad7650a0754132d0f7dcd64".equalsIgnoreCase(tablesHash) ||
               "a1692e268377157fe7afc862049fd13ae161079ed52c4569b2c13494de4129d8".equalsIgnoreCase(tablesHash) ||
               "f2383e43ab5d7965d1462a4e398fe9a6905f292ebcb8f26f07d375f894902845".equalsIgnoreCase(tablesHash) ||
               "9facb7f9e20f3d1dd24c7037b3497d5bb769be4f948fdf042856f711e17215f8".equalsIgnoreCase(tablesHash) ||
               "f437076c1cb4a030c54e803bccb567947b9517dc896ee158ec4527f10687cb36".equalsIgnoreCase(tablesHash) ||
               "3aee88fc7c9f9d299559fd3e087f5489be28d4104d27dd788f0f6b205532d595".equalsIgnoreCase(tablesHash) ||
               "662dd8e4ab5cb95ad69c57283c23c1fac76f7396cbbd6984e405db8a92d38049".equalsIgnoreCase(tablesHash) ||
               "00d7eaa818adb964b2cdd730430fc05e09eb14505a3bb62957f50c2fcf324954".equalsIgnoreCase(tablesHash) ||
               "c391306ab4a828657e5dd3ccb049081a3314a17ebd471b791b0e329759f884c6".equalsIgnoreCase(tablesHash);
    }

}
