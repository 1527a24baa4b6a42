package com.quarinix.oac.GLUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quarinix.oac.installer.utils.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipFileTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static void zip(File target, String... namesAndTexts) throws Exception {
        target.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target));
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndTexts[i]));
            out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void unZipExtractsBesideTheArchiveAndDeletesIt() throws Exception {
        File root = folder.getRoot();
        zip(new File(root, "data/pack.zip"), "res.bin", "resources", "sub/tables.bin", "tables");
        FileInfo info = new FileInfo();
        info.setDirectory(".\\data");
        info.setZipFilename("pack.zip");

        assertTrue(ZipFile.unZip(info, root.getPath()));

        assertEquals("resources", read(new File(root, "data/res.bin")));
        assertEquals("tables", read(new File(root, "data/sub/tables.bin")));
        assertFalse(new File(root, "data/pack.zip").exists());
    }

    @Test
    public void entriesThatLeaveTheTargetAreRefused() throws Exception {
        File root = folder.newFolder("target");
        zip(new File(root, "evil.zip"), "../escaped.txt", "x");
        FileInfo info = new FileInfo();
        info.setDirectory("");
        info.setZipFilename("evil.zip");

        assertFalse(ZipFile.unZip(info, root.getPath()));
        assertTrue(new File(root, "evil.zip").exists());

        assertThrows(IOException.class, () -> ZipFile.extract(new File(root, "evil.zip").getPath(), root.getPath()));
        assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void extractStreamsEntriesIntoTheTarget() throws Exception {
        File source = folder.newFile("flat.zip");
        zip(source, "a.txt", "alpha", "b.txt", "beta");
        File dest = folder.newFolder("out");

        ZipFile.extract(source.getPath(), dest.getPath());

        assertEquals("alpha", read(new File(dest, "a.txt")));
        assertEquals("beta", read(new File(dest, "b.txt")));
    }

    @Test
    public void directoryEntriesAndSubfoldersBecomeFolders() throws Exception {
        File root = folder.getRoot();
        zip(new File(root, "data/pack.zip"), "sub/", "", "sub/a.txt", "alpha", "other/deep/b.txt", "beta");
        File dest = folder.newFolder("out");

        ZipFile.extract(new File(root, "data/pack.zip").getPath(), dest.getPath());
        assertEquals("alpha", read(new File(dest, "sub/a.txt")));
        assertEquals("beta", read(new File(dest, "other/deep/b.txt")));

        FileInfo info = new FileInfo();
        info.setDirectory("data");
        info.setZipFilename("pack.zip");
        assertTrue(ZipFile.unZip(info, root.getPath()));
        assertEquals("alpha", read(new File(root, "data/sub/a.txt")));
        assertEquals("beta", read(new File(root, "data/other/deep/b.txt")));
    }
}
