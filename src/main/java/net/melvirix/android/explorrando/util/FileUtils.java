/*
 * Helpers for the app's storage: checking that external storage is mounted, making sure a
 * directory exists, building paths in the app's external or private internal folders, and deleting
 * single files or whole directory trees.
 */
package net.melvirix.android.explorrando.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {
    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean ensureDirectoryExists(File dir) {
        // True when the directory already exists or was created along with any missing parents;
        // false when a plain file holds that path or creation fails.
        return ((dir.exists() && dir.isDirectory()) || dir.mkdirs());
    }

    /**
     * Builds a path under the app's folder on external storage, e.g. ("cache", "x") gives
     * <external>/Android/data/net.melvirix.android.explorrando/cache/x. Null components give
     * just the app folder.
     */
    public static String buildExternalDirectoryPath(String ... components) {
        StringBuilder dirNameBuilder = new StringBuilder();
        dirNameBuilder.append(Environment.getExternalStorageDirectory());
        dirNameBuilder.append(File.separatorChar);
        dirNameBuilder.append(
                "Android/data/net.melvirix.android.explorrando");
        if(components != null) {
            for(String component : components) {
                dirNameBuilder.append(File.separatorChar);
                dirNameBuilder.append(component);
            }
        }
        return dirNameBuilder.toString();
    }

    public static String buildInternalDirectoryPath(Context context, String folder,
            String ... components) {
        StringBuilder dirNameBuilder = new StringBuilder();
        // getDir gives the app-private directory for folder and creates it if absent; only this
        // base is created, not the appended components.
        dirNameBuilder.append(context.getDir(folder, Context.MODE_PRIVATE));
        if(components != null) {
            for(String component : components) {
                dirNameBuilder.append(File.separatorChar);
                dirNameBuilder.append(component);
            }
        }
        return dirNameBuilder.toString();
    }
    public static boolean delete(File file) {
        try {
            Boolean result = true;
            if(file.exists()) {
                if(file.isDirectory()) {
                    // Children are deleted first, depth-first, because File.delete removes only
                    // empty directories.
                    for(File f : file.listFiles()) {
                        if(f.exists()) {
                            result &= delete(f);
                        }
                    }
                }
                // With &=, one failed child makes the result false but deletion continues, so as
                // much as possible is removed; a file that does not exist counts as success.
                result &= file.delete();
            }
            return result;
        } catch(Exception e) {
            return false;
        }
    }

    public static boolean delete(String path) {
        return delete(new File(path));
    }
}
