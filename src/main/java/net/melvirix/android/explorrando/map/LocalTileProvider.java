/*
 * Serves map tiles from image files on disk, laid out as zoom/x/y under one folder, reading each
 * requested file whole into a fixed 256-pixel tile.
 */
package net.melvirix.android.explorrando.map;

import static net.melvirix.android.explorrando.util.LogUtils.LOGW;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import net.melvirix.android.explorrando.util.LogUtils;

public class LocalTileProvider implements TileProvider {
	public static final String TAG = LogUtils.makeLogTag(LocalTileProvider.class);
	private File mFolder;
	private String mExtension = ".png";

	private int mTileSize = 256;

	public LocalTileProvider(String folder) {
		mFolder = new File(folder);
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		Tile tile = null;
		// For zoom 12, x 2048 and y 1361 this gives 12/2048/1361.png, relative to the folder.
		String filename = String.format("%d/%d/%d%s", zoom, x, y, mExtension);
		File file = new File(mFolder.getAbsolutePath(), filename);
		if (file.exists()) {
			try {
				byte[] image = Files.toByteArray(file);
				tile = new Tile(mTileSize, mTileSize, image);
			} catch (OutOfMemoryError e) {
				LOGW(TAG, String.format("LowMemoryException loading MapTile: %d/%d/%d : %s", zoom, x, y, e));
				// Out-of-memory is logged and rethrown, while an IOException is only logged and
				// leaves the tile null.
				throw e;
			} catch (IOException e) {
				LOGW(TAG, String.format("IOException loading MapTile: %d/%d/%d : %s", zoom, x, y, e));
			}
		}
		// Null is returned when the file is absent or could not be read.
		return tile;
	}
}
