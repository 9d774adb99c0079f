// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: keeps the settings; the
// stand-in map shows no controls.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mCompassEnabled = true;
    private boolean mMyLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
