// Stand-in for Google Play services' com.google.android.gms.maps.model.TileOverlay: made by the
// GoogleMap stand-in, which draws the tiles of the overlay's provider.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileOverlayOptions mOptions;

    public TileOverlay(TileOverlayOptions options) {
        mOptions = options;
    }

    public TileProvider getTileProvider() {
        return mOptions.getTileProvider();
    }
}
