/*
 * Checks DataUtils.parseTracks on one JSON array that mixes complete, partial and empty records,
 * and checks that a Point keeps its fields through a Parcel round trip.
 */
package net.melvirix.android.explorrando.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {

    /** A track without points is dropped, a point without coordinates skipped, absent values get their defaults. */
    @Test
    public void parseTracksDropsSkipsAndDefaults() {
        List<Track> tracks = DataUtils.parseTracks("["
                + "{\"id\":1,\"name\":null,\"categories\":[\"car\",\"\"],\"points\":["
                + "{\"id\":5,\"latitude\":45.5,\"longitude\":6.1,\"markerFile\":\"m.png\",\"information\":{\"pictures\":[{\"file\":\"a.jpg\"}]}},"
                + "{\"id\":6,\"latitude\":45.5},"
                + "{\"id\":7,\"latitude\":45.6,\"longitude\":6.2,\"active\":1,\"launchType\":\"automatic\",\"launchDistance\":20}]},"
                + "{\"id\":2,\"name\":\"no points\"},"
                + "{\"id\":3,\"points\":[]}]");
        // Of the three tracks, id 2 has no points key and is dropped, while id 3 with an empty
        // points array is kept.
        assertEquals(2, tracks.size());
        Track t = tracks.get(0);
        assertEquals(1, t.id);
        assertEquals(3, tracks.get(1).id);
        assertNull(t.name);
        assertNull(t.start);
        // Absent values default to null for name and start, -1 for updatedAt and 0 for distance.
        assertEquals(-1, t.updatedAt);
        assertEquals(0f, t.distance, 0f);
        // The empty category string is left out of the list.
        assertEquals(List.of("car"), t.categories);

        // Point 6 has a latitude but no longitude and is skipped, which leaves points 5 and 7.
        assertEquals(2, t.points.size());
        Point p = t.points.get(0);
        assertEquals(5, p.id);
        // Without launchType, launchDistance and active, a point is manual, has distance 0 and is
        // disabled.
        assertEquals("manual", p.launchType);
        assertEquals(0, p.launchDistance);
        assertFalse(p.enabled);
        // A marker file with no anchor values gets the anchor (0.5, 1).
        assertEquals(0.5f, p.marker.anchor.x, 0f);
        assertEquals(1f, p.marker.anchor.y, 0f);
        // A picture without an order gets -1, and a point without a sound has a null sound.
        assertEquals(-1, p.information.pictures.get(0).order);
        assertNull(p.information.sound);

        Point q = t.points.get(1);
        assertEquals(7, q.id);
        // An active value given as the number 1 counts as enabled.
        assertTrue(q.enabled);
        assertEquals("automatic", q.launchType);
        assertEquals(20, q.launchDistance);
        assertEquals(6.2, q.location.longitude, 0);
        // Without a markerFile, the point has no marker object at all.
        assertNull(q.marker);
    }

    /** A point handed on in an intent or a saved state keeps whether it was launched. */
    @Test
    public void pointKeepsItsLaunchedFlagThroughAParcel() {
        Point point = new Point();
        point.launched = true;
        point.launchType = "automatic";
        Parcel parcel = Parcel.obtain();
        point.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so the parcel must be rewound before
        // the copy is read.
        parcel.setDataPosition(0);
        Point copy = Point.CREATOR.createFromParcel(parcel);
        assertTrue(copy.launched);
        assertEquals("automatic", copy.launchType);
    }
}
