// Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer: the stand-in map
// needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static void initialize(Context context) {
    }
}
