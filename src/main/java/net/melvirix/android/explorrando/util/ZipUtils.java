/*
 * Extracts every entry of a zip archive into a target directory, recreating its folder structure.
 * Each entry's canonical path must lie inside the target; otherwise extraction stops with a
 * ZipException, and entries already written stay on disk. A read or write error closes the archive
 * and is rethrown.
 */
package net.melvirix.android.explorrando.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {
    public static void unzip(File from, File to) throws ZipException, IOException {
        new ZipDecompresser().unzip(from, to);
    }

    public static class ZipDecompresser {
        public void unzip(File from, File to) throws ZipException, IOException {
            Enumeration entries;
            ZipFile zipFile;
            // mkdirs returns false when the folder already exists, so the exists check below, not
            // its result, decides whether extraction can go on.
            to.mkdirs();

            if(!to.exists()) {
                throw new IllegalStateException();
            }

            String basePath = to.getCanonicalPath();
            // The trailing separator keeps a sibling such as /data/outside from passing as a child
            // of /data/out.
            String basePrefix = basePath.endsWith(File.separator)
                    ? basePath : basePath + File.separator;

            zipFile = new ZipFile(from);

            entries = zipFile.entries();

            // One 1 KB buffer is reused for every entry's copy.
            byte[] buf = new byte[1024];

            while(entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)entries.nextElement();

                File out = new File(to, entry.getName());
                String outPath = out.getCanonicalPath();
                // Canonical paths resolve ".." and links, so an entry named ../x under /data/out
                // becomes /data/x, matches neither the base nor the prefix, and is rejected.
                if(!outPath.equals(basePath) && !outPath.startsWith(basePrefix)) {
                    try {
                        zipFile.close();
                    } catch (IOException ex) {
                    }
                    throw new ZipException("Entry is outside of the target directory: "
                            + entry.getName());
                }
                // Directory entries only create folders. File entries create their parent folder,
                // since an archive need not list it.
                if(entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();

                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                try {
                    bis = new BufferedInputStream(zipFile.getInputStream(entry));
                    bos = new BufferedOutputStream(new FileOutputStream(out));

                    int len;
                    while ((len = bis.read(buf)) != -1) {
                        bos.write(buf, 0, len);
                    }
                    bos.flush();
                } catch (FileNotFoundException ex) {
                    // The archive is closed before rethrowing because the final close below is
                    // skipped when the loop exits by exception.
                    zipFile.close();
                    throw ex;
                } catch (IOException ex) {
                    zipFile.close();
                    throw ex;
                } finally {
                    // Streams are closed per entry so large archives don't exhaust file handles;
                    // close failures are ignored, as the flush above has already written all.
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException ex) {
                        }
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }

            // Reached only after every entry has been extracted.
            if(zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
