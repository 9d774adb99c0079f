/*
 * Follows touches over a 3x3 grid, turns each finger position near a dot into a cell appended to
 * an ordered pattern, and draws the pattern as a path joining dot centres. Touches pass from
 * onTouchEvent to handleTouchAt, then to cellAt and addCell, which adds no cell twice and fills in
 * a cell jumped over in a straight line. The listener hears of the start, each added cell and the
 * finished pattern. setPattern and setDisplayMode let a caller show a stored pattern in the
 * correct or wrong colour or replay it, and Animate redraws itself on a timer.
 */
package net.melvirix.android.explorrando.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which the user draws a pattern with a finger. The cells touched are
 * joined in order; the pattern is reported to the {@link OnPatternListener} when the finger lifts.
 */
public class LockPatternView extends View {

    /**
     * One cell of the grid. Instances are shared: {@link #of(int, int)} always returns the same
     * object for a row and column.
     */
    public static class Cell {
        /**
         * Cell does not override equals, so these shared instances are what let contains match
         * cells by identity.
         */
        private static final Cell[][] sCells = new Cell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    sCells[row][column] = new Cell(row, column);
                }
            }
        }

        private final int mRow;
        private final int mColumn;

        private Cell(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }

        public static Cell of(int row, int column) {
            // A row or column outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return sCells[row][column];
        }

        @Override
        public String toString() {
            return "(" + mRow + "," + mColumn + ")";
        }
    }

    /**
     * Correct and Animate draw the path in one colour, Wrong in another. Animate plays the pattern
     * cell by cell, over and over.
     */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        /**
         * Receives the view's own list, which keeps changing as the touch goes on; copy it to keep
         * it.
         */
        void onPatternCellAdded(List<Cell> pattern);

        /**
         * Receives a copy, so the listener may keep it.
         */
        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Length of one animation step in milliseconds.
     */
    private static final long MILLIS_PER_CELL_ANIMATED = 700;
    private static final int COLOR_DOT = 0xFF9E9E9E;
    private static final int COLOR_CORRECT = 0xFF2196F3;
    private static final int COLOR_WRONG = 0xFFF44336;

    /**
     * Touch input never adds a cell twice, so a drawn pattern has at most nine cells.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<>(9);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    private OnPatternListener mListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    /**
     * True from the first cell hit after a touch down until the finger lifts.
     */
    private boolean mPatternInProgress = false;
    private boolean mInStealthMode = false;
    private boolean mTactileFeedbackEnabled = true;
    /**
     * Last touch position; it is the loose end of the path while a pattern is in progress.
     */
    private float mInProgressX;
    private float mInProgressY;
    /**
     * elapsedRealtime when Animate was last set; onDraw counts steps from here.
     */
    private long mAnimatingStart;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedbackEnabled = enabled;
    }

    /** In stealth mode the path between the cells is not drawn. */
    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
        mPattern.clear();
        // Copies the cells, so later changes to the caller's list do not show here.
        mPattern.addAll(pattern);
        setDisplayMode(displayMode);
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        if (displayMode == DisplayMode.Animate) {
            // Setting Animate again restarts the replay from an empty grid.
            mAnimatingStart = SystemClock.elapsedRealtime();
        }
        invalidate();
    }

    /**
     * Unlike a new touch down, this does not call onPatternCleared.
     */
    public void clearPattern() {
        mPattern.clear();
        mPatternInProgress = false;
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    private float cellWidth() {
        // Padding is excluded, so the grid fills the content area in equal thirds; a
        // 300-pixel-wide view with no padding has 100-pixel cells.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        // Example: with 100-pixel cells and no padding, column 2 is centred at 250.
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /** The cell whose centre lies within reach of (x, y), or null. */
    private Cell cellAt(float x, float y) {
        // 35% of the smaller cell side keeps the hit circles apart, so at most one cell matches;
        // with 100x100 cells, a touch 40 pixels from every centre hits nothing.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(row, column);
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        if (!mPattern.isEmpty()) {
            // A straight line from one cell to another passes over the cell between them.
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.getRow() - last.getRow();
            int dColumn = cell.getColumn() - last.getColumn();
            // In a 3x3 grid the differences run from -2 to 2, so both being even means a jump of
            // two along a row, column or diagonal. Example: (0,0) to (2,2) adds (1,1) first; (0,0)
            // to (2,1) has an odd column step and adds nothing.
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                Cell middle = Cell.of(last.getRow() + dRow / 2, last.getColumn() + dColumn / 2);
                // A middle cell that is already in the pattern is passed over and not added again.
                if (!mPattern.contains(middle)) {
                    mPattern.add(middle);
                }
            }
        }
        mPattern.add(cell);
        if (mTactileFeedbackEnabled) {
            // The flags make the feedback ignore both the view's and the system's haptic settings,
            // so only setTactileFeedbackEnabled turns it off.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (mListener != null) {
            // Called once, even when a middle cell was added as well.
            mListener.onPatternCellAdded(mPattern);
        }
    }

    private void handleTouchAt(float x, float y) {
        // Stored before the hit test so the loose end of the path follows the finger between dots.
        mInProgressX = x;
        mInProgressY = y;
        Cell cell = cellAt(x, y);
        // A touch that misses every dot or lands on a used one only moves the loose end; a touch
        // down between dots does not start a pattern.
        if (cell == null || mPattern.contains(cell)) {
            return;
        }
        if (!mPatternInProgress) {
            mPatternInProgress = true;
            // A new pattern is drawn in the correct colour, whatever was shown before.
            mDisplayMode = DisplayMode.Correct;
            if (mListener != null) {
                mListener.onPatternStart();
            }
        }
        addCell(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean hadPattern = !mPattern.isEmpty();
                // A touch down wipes any pattern on show, such as one marked Wrong; the listener
                // is told only when something was there.
                clearPattern();
                if (hadPattern && mListener != null) {
                    mListener.onPatternCleared();
                }
                handleTouchAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Replays the batched samples since the last event, so a fast swipe still hits a
                // dot it crossed between events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    handleTouchAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                handleTouchAt(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A touch that never hit a dot reports nothing.
                if (mPatternInProgress) {
                    mPatternInProgress = false;
                    if (mListener != null) {
                        mListener.onPatternDetected(new ArrayList<>(mPattern));
                    }
                }
                invalidate();
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int shown = mPattern.size();
        if (mDisplayMode == DisplayMode.Animate) {
            // Adds one cell per step, then shows nothing for one step before starting again.
            long steps = (SystemClock.elapsedRealtime() - mAnimatingStart) / MILLIS_PER_CELL_ANIMATED;
            // Example: with 4 cells, 2,100 ms in is step 3 and shows 3 cells; 2,800 ms is step 4
            // and shows none; 3,500 ms shows 1 again.
            shown = (int) (steps % (mPattern.size() + 1));
            // Schedules the next redraw, so the replay keeps running as long as Animate stays set.
            postInvalidateDelayed(MILLIS_PER_CELL_ANIMATED);
        }
        // A view over the first cells, not a copy; outside Animate it is the whole pattern.
        List<Cell> drawn = mPattern.subList(0, shown);
        float size = Math.min(cellWidth(), cellHeight());
        int pathColor = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        if (!mInStealthMode && !drawn.isEmpty()) {
            mPath.rewind();
            for (int i = 0; i < drawn.size(); i++) {
                Cell cell = drawn.get(i);
                if (i == 0) {
                    mPath.moveTo(centerX(cell.getColumn()), centerY(cell.getRow()));
                } else {
                    mPath.lineTo(centerX(cell.getColumn()), centerY(cell.getRow()));
                }
            }
            // The path runs on to the finger only during a live touch.
            if (mPatternInProgress) {
                mPath.lineTo(mInProgressX, mInProgressY);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            // Line width and dot sizes scale with the smaller cell side, so the grid keeps its
            // proportions at any view size.
            mPaint.setStrokeWidth(size * 0.08f);
            mPaint.setColor(pathColor);
            canvas.drawPath(mPath, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // In stealth mode the chosen dots stay grey as well, so nothing shows which cells
                // were touched.
                boolean selected = !mInStealthMode && drawn.contains(Cell.of(row, column));
                mPaint.setColor(selected ? pathColor : COLOR_DOT);
                canvas.drawCircle(centerX(column), centerY(row), size * (selected ? 0.14f : 0.08f), mPaint);
            }
        }
    }
}
