// Small stand-in for the chart library, written for this app, with only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A view that draws the data sets of its LineData as straight lines between their entries, with
 * axis labels, grid lines and a legend. All data sets are plotted against the left axis. Each axis
 * uses its fixed minimum and maximum where set, else the data's. A tap selects the entry whose x
 * is nearest to the tap and reports it to the OnChartValueSelectedListener.
 */
public class LineChart extends View {
    /**
     * This stub always draws five evenly spaced labels from the range's minimum to its maximum,
     * while the library defaults to six labels at rounded values.
     */
    private static final int LABEL_COUNT = 5;
    private static final int FILL_ALPHA = 85;
    private static final int GRID_COLOR = Color.LTGRAY;
    private static final int AXIS_LINE_COLOR = Color.GRAY;
    private static final int HOLE_COLOR = Color.WHITE;
    private static final float DESCRIPTION_TEXT_SIZE = 8f;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    private LineData data;
    private OnChartValueSelectedListener selectionListener;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;

    // Bounds of all entries, recomputed by setData, notifyDataSetChanged and clear.
    private boolean hasEntries;
    private float dataXMin;
    private float dataXMax;
    private float dataYMin;
    private float dataYMax;

    // The entry picked by the last tap, cleared whenever the data changes.
    private Entry highlighted;
    private int highlightedSetIndex;

    private final float density;
    private final RectF content = new RectF();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private final Path fillPath = new Path();
    private final DecimalFormat labelFormat = new DecimalFormat("0.#");

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    /** Replaces the data. Call invalidate() to redraw. */
    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        calcBounds();
    }

    /** Rescales after the entries of the current data sets were replaced. */
    public void notifyDataSetChanged() {
        highlighted = null;
        calcBounds();
    }

    /** Removes the data and redraws the empty chart. */
    public void clear() {
        data = null;
        highlighted = null;
        calcBounds();
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /** When false, taps are ignored. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Stored only; this stand-in does not pan. */
    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /** Stored only; this stand-in does not zoom. */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** Stored only; this stand-in does not zoom. */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            selectNearest(event.getX());
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateContentRect();
        // When there is no data, the library draws only its no-data text. This stub draws no such
        // text and still goes on to the legend and description.
        if (hasEntries && content.width() > 0 && content.height() > 0) {
            float[] xRange = xRange();
            float[] yRange = yRange(axisLeft);
            drawGrid(canvas);
            drawAxes(canvas, xRange);
            // A little room past the edges keeps points lying on an edge fully visible.
            canvas.save();
            canvas.clipRect(content.left - dp(4), content.top - dp(4),
                    content.right + dp(4), content.bottom + dp(4));
            List<LineDataSet> sets = data.getDataSets();
            for (LineDataSet set : sets) {
                drawDataSet(canvas, set, xRange, yRange);
            }
            drawHighlight(canvas, sets, xRange, yRange);
            canvas.restore();
        }
        drawLegend(canvas);
        drawDescription(canvas);
    }

    private void calcBounds() {
        hasEntries = false;
        if (data == null) {
            return;
        }
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> values = set.getValues();
            if (values == null) {
                continue;
            }
            for (Entry e : values) {
                if (!hasEntries) {
                    dataXMin = e.getX();
                    dataXMax = e.getX();
                    dataYMin = e.getY();
                    dataYMax = e.getY();
                    hasEntries = true;
                } else {
                    dataXMin = Math.min(dataXMin, e.getX());
                    dataXMax = Math.max(dataXMax, e.getX());
                    dataYMin = Math.min(dataYMin, e.getY());
                    dataYMax = Math.max(dataYMax, e.getY());
                }
            }
        }
    }

    private float[] xRange() {
        float min = dataXMin;
        float max = dataXMax;
        if (max <= min) {
            min -= 0.5f;
            max = min + 1f;
        }
        return new float[]{min, max};
    }

    private float[] yRange(YAxis axis) {
        float min = axis.isAxisMinimumSet() ? axis.getAxisMinimum() : dataYMin;
        float max = axis.isAxisMaximumSet() ? axis.getAxisMaximum() : dataYMax;
        // Without fixed limits, this stub uses the data's minimum and maximum as they are, while
        // the library by default adds ten percent of space above and below the data.
        if (max <= min) {
            max = min + 1f;
        }
        return new float[]{min, max};
    }

    private float toPixelX(float x, float[] xRange) {
        return content.left + (x - xRange[0]) / (xRange[1] - xRange[0]) * content.width();
    }

    private float toPixelY(float y, float[] yRange) {
        return content.bottom - (y - yRange[0]) / (yRange[1] - yRange[0]) * content.height();
    }

    /** The value shown by label i of LABEL_COUNT evenly spaced labels. */
    private static float labelValue(float[] range, int i) {
        return range[0] + (range[1] - range[0]) * i / (LABEL_COUNT - 1);
    }

    private float dp(float value) {
        return value * density;
    }

    private PathEffect dash(float[] dpLengths) {
        if (dpLengths == null) {
            return null;
        }
        return new DashPathEffect(new float[]{dp(dpLengths[0]), dp(dpLengths[1])}, dp(dpLengths[2]));
    }

    private float textHeight(float textSizeDp) {
        textPaint.setTextSize(dp(textSizeDp));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float widestLabel(float textSizeDp, float[] range) {
        textPaint.setTextSize(dp(textSizeDp));
        float widest = 0f;
        for (int i = 0; i < LABEL_COUNT; i++) {
            widest = Math.max(widest, textPaint.measureText(labelFormat.format(labelValue(range, i))));
        }
        return widest;
    }

    /** Leaves room around the plot area for the enabled axes and the legend. */
    private void updateContentRect() {
        float gap = dp(4);
        float left = getPaddingLeft() + gap;
        float top = getPaddingTop() + gap;
        float right = getWidth() - getPaddingRight() - gap;
        float bottom = getHeight() - getPaddingBottom() - gap;
        if (legend.isEnabled() && data != null && !data.getDataSets().isEmpty()) {
            bottom -= textHeight(legend.getTextSize()) + gap;
        }
        if (hasEntries) {
            if (axisLeft.isEnabled()) {
                left += widestLabel(axisLeft.getTextSize(), yRange(axisLeft)) + gap;
                top += textHeight(axisLeft.getTextSize()) / 2;
            }
            if (axisRight.isEnabled()) {
                right -= widestLabel(axisRight.getTextSize(), yRange(axisRight)) + gap;
                top += axisLeft.isEnabled() ? 0 : textHeight(axisRight.getTextSize()) / 2;
            }
            if (xAxis.isEnabled()) {
                float height = textHeight(xAxis.getTextSize()) + gap;
                if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                    bottom -= height;
                } else {
                    top += height;
                }
                // Keep the outermost x labels, which are centered on the edges, inside the view.
                float halfLabel = widestLabel(xAxis.getTextSize(), xRange()) / 2;
                left = Math.max(left, getPaddingLeft() + halfLabel);
                right = Math.min(right, getWidth() - getPaddingRight() - halfLabel);
            }
        }
        content.set(left, top, right, bottom);
    }

    private void drawGrid(Canvas canvas) {
        linePaint.setColor(GRID_COLOR);
        linePaint.setStrokeWidth(dp(0.5f));
        if (xAxis.isEnabled()) {
            linePaint.setPathEffect(dash(xAxis.getGridDash()));
            for (int i = 0; i < LABEL_COUNT; i++) {
                float x = content.left + content.width() * i / (LABEL_COUNT - 1);
                linePath.reset();
                linePath.moveTo(x, content.top);
                linePath.lineTo(x, content.bottom);
                canvas.drawPath(linePath, linePaint);
            }
        }
        if (axisLeft.isEnabled() || axisRight.isEnabled()) {
            // Both y axes put their labels at the same evenly spaced heights, so one set of lines
            // serves either.
            YAxis axis = axisLeft.isEnabled() ? axisLeft : axisRight;
            linePaint.setPathEffect(dash(axis.getGridDash()));
            for (int i = 0; i < LABEL_COUNT; i++) {
                float y = content.bottom - content.height() * i / (LABEL_COUNT - 1);
                linePath.reset();
                linePath.moveTo(content.left, y);
                linePath.lineTo(content.right, y);
                canvas.drawPath(linePath, linePaint);
            }
        }
        linePaint.setPathEffect(null);
    }

    private void drawAxes(Canvas canvas, float[] xRange) {
        float gap = dp(4);
        linePaint.setColor(AXIS_LINE_COLOR);
        linePaint.setStrokeWidth(dp(1));
        linePaint.setPathEffect(null);
        if (xAxis.isEnabled()) {
            boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float lineY = bottom ? content.bottom : content.top;
            canvas.drawLine(content.left, lineY, content.right, lineY, linePaint);
            textPaint.setTextSize(dp(xAxis.getTextSize()));
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float baseline = bottom ? content.bottom + gap - fm.ascent : content.top - gap - fm.descent;
            for (int i = 0; i < LABEL_COUNT; i++) {
                float x = content.left + content.width() * i / (LABEL_COUNT - 1);
                canvas.drawText(labelFormat.format(labelValue(xRange, i)), x, baseline, textPaint);
            }
        }
        if (axisLeft.isEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, linePaint);
            drawYLabels(canvas, axisLeft, content.left - gap, Paint.Align.RIGHT);
        }
        if (axisRight.isEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, linePaint);
            drawYLabels(canvas, axisRight, content.right + gap, Paint.Align.LEFT);
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        float[] range = yRange(axis);
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(align);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float centerOffset = -(fm.ascent + fm.descent) / 2;
        for (int i = 0; i < LABEL_COUNT; i++) {
            float y = content.bottom - content.height() * i / (LABEL_COUNT - 1);
            canvas.drawText(labelFormat.format(labelValue(range, i)), x, y + centerOffset, textPaint);
        }
    }

    /**
     * This stub never draws value labels, while the library by default also draws each entry's
     * value as text near its point.
     */
    private void drawDataSet(Canvas canvas, LineDataSet set, float[] xRange, float[] yRange) {
        List<Entry> values = set.getValues();
        if (values == null || values.isEmpty()) {
            return;
        }
        linePath.reset();
        for (int i = 0; i < values.size(); i++) {
            Entry e = values.get(i);
            float x = toPixelX(e.getX(), xRange);
            float y = toPixelY(e.getY(), yRange);
            if (i == 0) {
                linePath.moveTo(x, y);
            } else {
                linePath.lineTo(x, y);
            }
        }

        if (set.isDrawFilledEnabled()) {
            // Close the line down to the bottom of the plot area.
            fillPath.set(linePath);
            fillPath.lineTo(toPixelX(values.get(values.size() - 1).getX(), xRange), content.bottom);
            fillPath.lineTo(toPixelX(values.get(0).getX(), xRange), content.bottom);
            fillPath.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fillPath);
                drawable.setBounds((int) content.left, (int) content.top,
                        (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                fillPaint.setColor(set.getFillColor());
                fillPaint.setAlpha(FILL_ALPHA);
                canvas.drawPath(fillPath, fillPaint);
            }
        }

        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(dp(set.getLineWidth()));
        linePaint.setPathEffect(dash(set.getLineDash()));
        canvas.drawPath(linePath, linePaint);
        linePaint.setPathEffect(null);

        float radius = dp(set.getCircleRadius());
        if (radius > 0) {
            for (Entry e : values) {
                float x = toPixelX(e.getX(), xRange);
                float y = toPixelY(e.getY(), yRange);
                fillPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, fillPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    fillPaint.setColor(HOLE_COLOR);
                    canvas.drawCircle(x, y, radius / 2, fillPaint);
                }
            }
        }
    }

    /** Marks the last tapped entry with a vertical line and a ring in its set's color. */
    private void drawHighlight(Canvas canvas, List<LineDataSet> sets, float[] xRange, float[] yRange) {
        if (highlighted == null || highlightedSetIndex >= sets.size()) {
            return;
        }
        float x = toPixelX(highlighted.getX(), xRange);
        float y = toPixelY(highlighted.getY(), yRange);
        // The library's default highlight is a vertical and a horizontal line in a separate
        // highlight color. This stub draws only a vertical line and a ring, in the data set's own
        // color.
        linePaint.setColor(sets.get(highlightedSetIndex).getColor());
        linePaint.setStrokeWidth(dp(1));
        canvas.drawLine(x, content.top, x, content.bottom, linePaint);
        canvas.drawCircle(x, y, dp(6), linePaint);
    }

    /** One row along the bottom: a form in each set's color followed by its label. */
    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled() || data == null || data.getDataSets().isEmpty()) {
            return;
        }
        float gap = dp(4);
        textPaint.setTextSize(dp(legend.getTextSize()));
        textPaint.setColor(legend.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = getHeight() - getPaddingBottom() - gap - fm.descent;
        float centerY = baseline + (fm.ascent + fm.descent) / 2;
        float x = getPaddingLeft() + gap;
        for (LineDataSet set : data.getDataSets()) {
            if (legend.getForm() == Legend.LegendForm.LINE) {
                float length = dp(16);
                linePaint.setColor(set.getColor());
                linePaint.setStrokeWidth(dp(set.getLineWidth()));
                linePaint.setPathEffect(set.getFormLineDashEffect());
                linePath.reset();
                linePath.moveTo(x, centerY);
                linePath.lineTo(x + length, centerY);
                canvas.drawPath(linePath, linePaint);
                linePaint.setPathEffect(null);
                x += length + gap;
            } else {
                float size = dp(8);
                fillPaint.setColor(set.getColor());
                canvas.drawRect(x, centerY - size / 2, x + size, centerY + size / 2, fillPaint);
                x += size + gap;
            }
            String label = set.getLabel();
            if (label != null) {
                canvas.drawText(label, x, baseline, textPaint);
                x += textPaint.measureText(label);
            }
            x += 3 * gap;
        }
    }

    /** Draws the view's content description in the bottom right corner of the plot area. */
    private void drawDescription(Canvas canvas) {
        // The library draws the Description's own text, which this stub's Description does not
        // hold, so this stub draws the view's content description in its place.
        CharSequence text = getContentDescription();
        if (!description.isEnabled() || text == null || text.length() == 0) {
            return;
        }
        textPaint.setTextSize(dp(DESCRIPTION_TEXT_SIZE));
        textPaint.setColor(AXIS_LINE_COLOR);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        float bottom = content.bottom > content.top ? content.bottom : getHeight() - getPaddingBottom();
        float gap = dp(4);
        canvas.drawText(text.toString(), getWidth() - getPaddingRight() - 2 * gap,
                bottom - gap - textPaint.getFontMetrics().descent, textPaint);
    }

    /**
     * Selects the entry, across all data sets, whose x is nearest to the given view x coordinate
     * and tells the listener. The first of equally near entries wins.
     */
    private void selectNearest(float touchX) {
        if (!hasEntries) {
            highlighted = null;
            invalidate();
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
            return;
        }
        updateContentRect();
        float[] xRange = xRange();
        float fraction = content.width() > 0 ? (touchX - content.left) / content.width() : 0f;
        float value = xRange[0] + fraction * (xRange[1] - xRange[0]);

        Entry best = null;
        int bestSetIndex = -1;
        float bestDistance = Float.MAX_VALUE;
        List<LineDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            List<Entry> values = sets.get(s).getValues();
            if (values == null) {
                continue;
            }
            for (Entry e : values) {
                // Only the x distance counts here, while the library's highlighter, among entries
                // at the closest x, picks the one nearest the tap's y.
                float distance = Math.abs(e.getX() - value);
                if (distance < bestDistance) {
                    best = e;
                    bestSetIndex = s;
                    bestDistance = distance;
                }
            }
        }

        // Tapping the entry that is already highlighted selects and reports it again here, while
        // the library clears the highlight and calls onNothingSelected on such a tap.
        highlighted = best;
        highlightedSetIndex = bestSetIndex;
        invalidate();
        if (selectionListener != null) {
            selectionListener.onValueSelected(best, new Highlight(best.getX(), best.getY(), bestSetIndex));
        }
    }
}
