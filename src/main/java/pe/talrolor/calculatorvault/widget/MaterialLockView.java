/*
 * Touch events pass points to detectCell, which maps each point to a grid cell using only the
 * middle 60% of each row and column. It appends that cell, and any cell jumped over on the way, to
 * the shared ordered list and the selected matrix. When the finger lifts, the listener gets a copy
 * of the list and its digit string. onDraw reads the same list and matrix to stroke a line through
 * the cell centres, and while dragging it extends the line to the finger. Each touch-down calls
 * clearPattern first, so one gesture never inherits cells from the previous one.
 */
package pe.talrolor.calculatorvault.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern lock view. The user drags through the dots; when the finger lifts, the listener
 * gets the cells in order and their encoding, one digit per cell (row * 3 + column + 1), which is
 * what the app stores as the pattern.
 */
public class MaterialLockView extends View {

    /**
     * onDraw treats only Wrong differently, drawing it red, so Correct and Animate currently look
     * the same.
     */
    public enum DisplayMode {
        /** The pattern is drawn normally (also while drawing). */
        Correct,
        /** The pattern is being shown as an example. */
        Animate,
        /** The pattern was wrong. */
        Wrong
    }

    /**
     * One dot of the grid. There are exactly nine, shared by all views.
     */
    public static class PatternCell {
        /**
         * Built once, so of() always returns the same instance for a given row and column, and
         * cells may be compared by identity; indices outside 0 to 2 throw
         * ArrayIndexOutOfBoundsException.
         */
        private static final PatternCell[][] CELLS = new PatternCell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new PatternCell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static PatternCell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /** The digit that stands for this cell in the stored pattern, 1 to 9. */
        public int getId() {
            // For example, row 1, column 2 gives 1 * 3 + 2 + 1 = 6.
            return row * 3 + column + 1;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    /**
     * Receives the finished pattern. A class with an empty default, so a listener may call
     * super.onPatternDetected.
     */
    public static class OnPatternListener {
        public void onPatternDetected(List<PatternCell> pattern, String dbPattern) {
        }
    }

    /**
     * Colour of every unchosen dot, also restored on dotPaint after each chosen dot is drawn.
     */
    private static final int COLOR_DOT = 0xCCFFFFFF;
    private static final int COLOR_CORRECT = Color.WHITE;
    private static final int COLOR_WRONG = 0xFFF44336;

    /**
     * The list and the matrix must stay in step: addCell writes both and clearPattern clears both,
     * and since a chosen cell is never added again the list holds at most nine cells.
     */
    private final ArrayList<PatternCell> pattern = new ArrayList<PatternCell>(9);
    private final boolean[][] selected = new boolean[3][3];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;
    private boolean inProgress;
    /**
     * Latest finger position, used as the loose end of the drawn line while a drag is in progress.
     */
    private float touchX = -1;
    private float touchY = -1;
    /**
     * Set in onSizeChanged; zero before the first layout, so hit tests and drawing collapse until
     * then.
     */
    private float cellWidth;
    private float cellHeight;

    public MaterialLockView(Context context) {
        this(context, null);
    }

    public MaterialLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Strokes are given in dp: a 2dp ring round chosen dots and a 4dp path line.
        float density = getResources().getDisplayMetrics().density;
        dotPaint.setColor(COLOR_DOT);
        dotPaint.setStyle(Paint.Style.FILL);
        cellPaint.setStyle(Paint.Style.STROKE);
        cellPaint.setStrokeWidth(2 * density);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(4 * density);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /** In stealth mode the dots stay plain: neither the path nor the chosen dots are drawn. */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                selected[row][column] = false;
            }
        }
        // Also ends a Wrong display, so the red state goes away as soon as the user touches again.
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Kept unless both specs are EXACTLY; otherwise the view becomes a square of the smaller
        // side, e.g. a measured 800 by 600 becomes 600 by 600.
        int size = Math.min(width, height);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            return;
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Thirds of the padded area; cells can be non-square when the view was sized exactly.
        cellWidth = (w - getPaddingLeft() - getPaddingRight()) / 3f;
        cellHeight = (h - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth + cellWidth / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight + cellHeight / 2f;
    }

    /**
     * Only the middle 60% of each row counts; with cellHeight 100 and no padding, row 0 is hit for
     * y from 20 to 80 and row 1 from 120 to 180, so y = 95 returns -1 and a drag between dots
     * selects nothing.
     */
    private int rowAt(float y) {
        float hitSize = cellHeight * 0.6f;
        for (int row = 0; row < 3; row++) {
            float top = getPaddingTop() + row * cellHeight + (cellHeight - hitSize) / 2f;
            if (y >= top && y <= top + hitSize) {
                return row;
            }
        }
        return -1;
    }

    private int columnAt(float x) {
        float hitSize = cellWidth * 0.6f;
        for (int column = 0; column < 3; column++) {
            float left = getPaddingLeft() + column * cellWidth + (cellWidth - hitSize) / 2f;
            if (x >= left && x <= left + hitSize) {
                return column;
            }
        }
        return -1;
    }

    private void addCell(PatternCell cell) {
        selected[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
    }

    /** Adds the cell under the point, and the cell jumped over on the way to it, if any. */
    private void detectCell(float x, float y) {
        int row = rowAt(y);
        int column = columnAt(x);
        // Points outside every band, and cells already chosen, are ignored, which keeps each cell
        // in the pattern at most once.
        if (row < 0 || column < 0 || selected[row][column]) {
            return;
        }
        if (!pattern.isEmpty()) {
            PatternCell last = pattern.get(pattern.size() - 1);
            int dRow = row - last.getRow();
            int dColumn = column - last.getColumn();
            // True when the two cells lie on one line with exactly one cell between them, e.g.
            // last (0,0) and new (2,2) gives middle (1,1), and (0,0) to (0,2) gives (0,1); a move
            // like (0,0) to (2,1) has dColumn 1 and adds nothing.
            if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
                int middleRow = last.getRow() + dRow / 2;
                int middleColumn = last.getColumn() + dColumn / 2;
                if (!selected[middleRow][middleColumn]) {
                    // The middle cell is added before the new cell so the list follows the order
                    // the finger passed them.
                    addCell(PatternCell.of(middleRow, middleColumn));
                }
            }
        }
        addCell(PatternCell.of(row, column));
    }

    /**
     * Concatenates the cell digits in order, e.g. (0,0), (1,1), (2,2) gives "159".
     */
    private String encode() {
        StringBuilder builder = new StringBuilder();
        for (PatternCell cell : pattern) {
            builder.append(cell.getId());
        }
        return builder.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false lets a disabled view pass the gesture on instead of consuming it.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                inProgress = true;
                touchX = event.getX();
                touchY = event.getY();
                detectCell(touchX, touchY);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    // Samples batched into this MOVE are checked in order first, so a fast swipe
                    // still picks up cells that only the intermediate points crossed.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        detectCell(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    touchX = event.getX();
                    touchY = event.getY();
                    detectCell(touchX, touchY);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    invalidate();
                    // A tap that hit no dot calls nothing; the listener gets a copy, so the next
                    // touch-down clearing the list does not change what it holds, while the drawn
                    // pattern stays on screen until then.
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(new ArrayList<PatternCell>(pattern), encode());
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    // A cancelled drag discards its cells without calling the listener.
                    clearPattern();
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sized from the smaller cell side: with 100 px cells the plain dot is 6, a chosen dot 9.6
        // and the ring 28.
        float dotRadius = Math.min(cellWidth, cellHeight) * 0.06f;
        float ringRadius = Math.min(cellWidth, cellHeight) * 0.28f;
        boolean showPath = !inStealthMode;
        int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        cellPaint.setColor(color);
        pathPaint.setColor(color);
        // Set after setColor because setColor replaces the alpha with the colour's own, leaving
        // the path line translucent.
        pathPaint.setAlpha(160);

        if (showPath && !pattern.isEmpty()) {
            path.rewind();
            PatternCell first = pattern.get(0);
            path.moveTo(centerX(first.getColumn()), centerY(first.getRow()));
            for (int i = 1; i < pattern.size(); i++) {
                PatternCell cell = pattern.get(i);
                path.lineTo(centerX(cell.getColumn()), centerY(cell.getRow()));
            }
            // Only while dragging does the line run on to the finger; after lift it ends at the
            // last cell.
            if (inProgress) {
                path.lineTo(touchX, touchY);
            }
            canvas.drawPath(path, pathPaint);
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float cx = centerX(column);
                float cy = centerY(row);
                // In stealth mode chosen cells fall through to the plain dot.
                if (showPath && selected[row][column]) {
                    canvas.drawCircle(cx, cy, ringRadius, cellPaint);
                    dotPaint.setColor(color);
                    canvas.drawCircle(cx, cy, dotRadius * 1.6f, dotPaint);
                    // dotPaint is shared with the plain dots drawn later in this loop, so its
                    // colour must be put back.
                    dotPaint.setColor(COLOR_DOT);
                } else {
                    canvas.drawCircle(cx, cy, dotRadius, dotPaint);
                }
            }
        }
    }
}
