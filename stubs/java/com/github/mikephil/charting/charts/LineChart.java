/*
 * Stand-in for MPAndroidChart 2.x's LineChart: a plain view that keeps its data and settings and
 * draws the data set as a straight-segment line scaled to the view, on a light grey background
 * when the grid background is on (no axes, labels or legend).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {

    private static final String LOG_TAG = "MPAndroidChart";

    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private LineData data;
    private String description;
    private boolean drawGridBackground;
    private boolean touchEnabled = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Keeps the data; null is refused (logged) and the old data stays. */
    public void setData(LineData data) {
        if (data == null) {
            Log.e(LOG_TAG, "Cannot create chart without data.");
            return;
        }
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * Only stored: this stub handles no touch, whereas MPAndroidChart's chart drags, zooms and
     * highlights on touch when enabled.
     */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * Unlike MPAndroidChart, which also draws axes, labels, legend, description and a no-data
     * text, this stub draws only the first set's line, and nothing when there are fewer than two x
     * labels.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawGridBackground) {
            canvas.drawColor(0xfff0f0f0);
        }
        if (data == null || data.getXValCount() < 2) {
            return;
        }
        LineDataSet set = data.getDataSetByIndex(0);
        List<Entry> entries = set.getYVals();
        if (entries.isEmpty()) {
            return;
        }
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (Entry e : entries) {
            min = Math.min(min, e.getVal());
            max = Math.max(max, e.getVal());
        }
        float range = max > min ? max - min : 1f;
        float stepX = (float) getWidth() / (data.getXValCount() - 1);
        path.reset();
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float x = e.getXIndex() * stepX;
            float y = getHeight() - (e.getVal() - min) / range * getHeight();
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
        canvas.drawPath(path, paint);
    }
}
