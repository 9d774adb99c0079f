/*
 * Tests ZipUtils.unzip on one-entry archives built in a JUnit temporary folder. An entry whose
 * name climbs out of the target folder must raise ZipException and leave nothing outside. A file
 * whose parent folders have no entries of their own must still be extracted with its byte.
 */
package net.melvirix.android.explorrando.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A tile archive holding one entry of one byte. */
    private File archive(String entry, int content) throws Exception {
        // TemporaryFolder.newFile throws if the file already exists, so each test builds only one
        // archive.
        File archive = tmp.newFile("tiles.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry(entry));
            // ZipOutputStream.write(int) writes only the low byte, giving the one-byte entry.
            zip.write(content);
            zip.closeEntry();
        }
        return archive;
    }

    @Test
    public void entryOutsideTheFolderIsRefused() throws Exception {
        File archive = archive("../outside.png", 1);
        try {
            ZipUtils.unzip(archive, new File(tmp.getRoot(), "tiles"));
            fail("unzipped an entry outside its folder");
        } catch (ZipException expected) {
        }
        // Resolved against tiles, "../outside.png" would land in the temporary folder's root.
        assertFalse(new File(tmp.getRoot(), "outside.png").exists());
    }

    @Test
    public void fileInAFolderWithoutItsOwnEntryIsUnzipped() throws Exception {
        File tiles = new File(tmp.getRoot(), "tiles");
        ZipUtils.unzip(archive("15/1/2.png", 7), tiles);
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(new File(tiles, "15/1/2.png").toPath()));
    }
}
