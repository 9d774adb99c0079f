package net.melvirix.android.explorrando.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void entryOutsideTheFolderIsRefused() throws Exception {
        File archive = tmp.newFile("tiles.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("../outside.png"));
            zip.write(1);
            zip.closeEntry();
        }
        try {
            ZipUtils.unzip(archive, new File(tmp.getRoot(), "tiles"));
            fail("unzipped an entry outside its folder");
        } catch (ZipException expected) {
        }
        assertFalse(new File(tmp.getRoot(), "outside.png").exists());
    }
}
