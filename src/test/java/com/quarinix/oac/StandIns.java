package com.quarinix.oac;

import com.quarinix.oac.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the stand-in servers once for the test JVM: the content and tracking hosts on
 * 127.0.0.1:443 and the metadata server on route 1's address, 127.0.0.1:9001, both serving one
 * folder.
 */
public final class StandIns {
    private static StandInServer content;
    private static StandInServer metadata;
    private static File root;

    private StandIns() {}

    public static synchronized File start(File folder) throws Exception {
        // Only the first call creates the servers. Later calls ignore their folder argument and
        // return the first root.
        if (content == null) {
            root = folder;
            root.mkdirs();
            // Both servers use one keystore and password, taken from system properties.
            File keys = new File(System.getProperty("oac.standin.keystore"));
            char[] password = System.getProperty("oac.standin.password").toCharArray();
            content = new StandInServer(root, "127.0.0.1", 443, keys, password);
            metadata = new StandInServer(root, "127.0.0.1", 9001, keys, password);
        }
        return root;
    }

    /** The shared folder under target/, for tests. */
    public static File start() throws Exception {
        // Uses the "www" folder beside the keystore.
        return start(new File(new File(System.getProperty("oac.standin.keystore")).getParentFile(), "www"));
    }

    public static void put(String path, byte[] data) throws Exception {
        // Starts the servers if needed, creates parent folders and overwrites any existing file.
        File file = new File(start(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    public static StandInServer content() {
        return content;
    }

    public static List<String> contentRequests() {
        return content.requests();
    }

    public static List<String> metadataRequests() {
        return metadata.requests();
    }
}
