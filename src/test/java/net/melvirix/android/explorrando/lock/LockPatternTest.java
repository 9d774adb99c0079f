/*
 * Tests LockPatternUtils.patternToSha1 against a digest computed here. It also tests
 * LockPatternView's stroke handling by feeding it synthetic touch events and recording the
 * listener's callbacks in order.
 */
package net.melvirix.android.explorrando.lock;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.melvirix.android.explorrando.lock.LockPatternView.Cell;

@RunWith(RobolectricTestRunner.class)
public class LockPatternTest {

    /** The hex SHA-1 of the cells' indices (row * 3 + column), in drawing order. */
    @Test
    public void patternToSha1HashesTheIndicesInOrder() throws Exception {
        // Cells (2,0), (1,0), (0,0) and (2,2) have indices 6, 3, 0 and 8.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(new byte[] {6, 3, 0, 8});
        // Pads the number to 40 hex digits, because BigInteger drops leading zeros.
        String expected = String.format("%040x", new BigInteger(1, digest));
        assertEquals(expected, LockPatternUtils.patternToSha1(Arrays.asList(Cell.of(2, 0), Cell.of(1, 0), Cell.of(0, 0), Cell.of(2, 2))));
    }

    /** A stroke over a cell takes it in; a revisited cell is not taken twice. */
    @Test
    public void aStrokeTakesInTheCellsItCrosses() {
        LockPatternView view = new LockPatternView(RuntimeEnvironment.getApplication(), null);
        // The touch points below sit at 50, 150 and 250 px, the middles of three equal 100 px
        // bands in this 300 px square.
        view.layout(0, 0, 300, 300);
        final List<String> events = new ArrayList<>();
        view.setOnPatternListener(new LockPatternView.OnPatternListener() {
            public void onPatternStart() { events.add("start"); }
            public void onPatternCleared() { events.add("cleared"); }
            public void onPatternCellAdded(List<Cell> pattern) { }
            public void onPatternDetected(List<Cell> pattern) { events.add(pattern.toString()); }
        });
        // The path runs top-left, top-right, back to top-left, centre, then bottom-left. The jump
        // from (0,0) to (0,2) crosses (0,1), which the expected list includes, and the return to
        // (0,0) adds nothing.
        float[][] points = {{50, 50}, {250, 50}, {50, 50}, {150, 150}, {50, 250}};
        touch(view, MotionEvent.ACTION_DOWN, points[0]);
        for (int i = 1; i < points.length; i++) {
            touch(view, MotionEvent.ACTION_MOVE, points[i]);
        }
        touch(view, MotionEvent.ACTION_UP, points[4]);
        // Only the start and the detected pattern are recorded. No cleared event is expected, and
        // cells print as (row,column).
        assertEquals(Arrays.asList("start", "[(0,0), (0,1), (0,2), (1,1), (2,0)]"), events);
    }

    private static void touch(View view, int action, float[] at) {
        // The down time, the event time and the meta state are all 0; only the action and the
        // position matter to the view here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0], at[1], 0));
    }
}
