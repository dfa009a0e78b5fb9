/*
 * Draws an XY series in two passes. The first pass converts each point whose x and y are both
 * non-null to pixels and strokes connecting lines, breaking the line at any null point. The second
 * pass draws vertices and labels over the converted points only. It skips labels that would crowd
 * the last drawn label, nudges labels at the ends horizontally, and drops labels below points
 * whose neighbours sit higher on screen.
 */
package com.galberio.sappasportlog.activities.stats;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.androidplot.util.ValPixConverter;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import java.util.ArrayList;

public class LablerLineAndPointRenderer extends LineAndPointRenderer<LineAndPointFormatter> {

    public LablerLineAndPointRenderer(XYPlot plot) {
        super(plot);
    }

    @Override
    protected void drawSeries(Canvas canvas, RectF plotArea, XYSeries series, LineAndPointFormatter formatter) {
        PointF prevXY = null;
        PointF firstXY = null;
        Paint linePaint = formatter.getLinePaint();
        Path path = null;
        // Each pixel point is paired with its series index, because skipped null points make list
        // positions differ from series indices, and labels are looked up by series index.
        ArrayList<Pair<PointF, Integer>> points = new ArrayList<Pair<PointF, Integer>>(series.size());
        for (int i = 0; i < series.size(); i++) {
            Number y = series.getY(i);
            Number x = series.getX(i);
            PointF thisPoint = null;
            if (y != null && x!=null) {
                thisPoint = ValPixConverter.valToPix(x, y, plotArea, getPlot().getCalculatedMinX(),
                        getPlot().getCalculatedMaxX(), getPlot().getCalculatedMinY(), getPlot().getCalculatedMaxY());

                points.add(new Pair<PointF, Integer>(thisPoint, i));
            }

            // A non-null firstXY means a line segment is open. Its first point starts the path,
            // and each later point appends a segment from prevXY.
            if (linePaint != null && thisPoint != null) {
                // start a new path
                if (firstXY == null) {
                    path = new Path();
                    firstXY = thisPoint;
                    path.moveTo(firstXY.x, firstXY.y);
                }

                //An existing line the path can be extended
                if (prevXY != null) {
                    appendToPath(path, thisPoint, prevXY);
                }

                prevXY = thisPoint;
            }
            //Line is broken
            else {
                // A null point, or a null line paint, closes the current segment. It is rendered
                // only if at least one point was collected. Clearing both markers makes the next
                // valid point start a new path.
                if (prevXY != null) {
                    renderPath(canvas, plotArea, path, firstXY, prevXY, formatter);
                }
                firstXY = null;
                prevXY = null;
            }
        }
        // Renders the trailing segment, which no null point closed.
        if (linePaint != null && firstXY != null) {
            renderPath(canvas, plotArea, path, firstXY, prevXY, formatter);
        }

        Paint vertexPaint = formatter.getVertexPaint();

        PointLabelFormatter plf = formatter.getPointLabelFormatter();

        Paint textPaint = plf != null ? plf.getTextPaint() : null;
        float textSize = textPaint != null ? textPaint.getTextSize() : 0;
        if (vertexPaint != null || plf != null) {
            PointF lastDrawnPoint = null;
            float lastDrawnLabelWidth = 0;
            float labelOffsetLeft = 0;
            float minX = getPlot().getCalculatedMinY().floatValue();
            for (int i =0;i<points.size();i++) {
                Pair<PointF, Integer> p =points.get(i);

                PointLabeler pointLabeler = formatter.getPointLabeler();
                if (vertexPaint != null) {
                    canvas.drawPoint(p.first.x, p.first.y, formatter.getVertexPaint());
                }

                // Overlap rule: a later point's label is skipped when it lies closer to the last
                // labelled point than lastDrawnLabelWidth (twice that label's width), unless the
                // index checks on p.second mark it as first or last, or it matches minX. Example:
                // a 30 px label hides labels of points within 60 px.
                if (lastDrawnPoint != null) {

                    boolean firstOfLine = p.second == 0;
                    boolean lastOfLine = p.second == points.size()-1;
                    boolean minXPoint = p.first.x == minX;
                    float distance = distance(p.first, lastDrawnPoint);

                    if (!firstOfLine && !lastOfLine && !minXPoint && distance < lastDrawnLabelWidth) {
                        continue;
                    }
                }
                if (plf != null && pointLabeler != null) {
                    String lbl = pointLabeler.getLabel(series, p.second);
                    float width = textPaint.measureText(lbl);
                    float drawX = p.first.x;
                    float drawY = p.first.y;

                    // At the first series point, or a point whose x equals labelOffsetLeft, the
                    // label moves right by half its width. For example, x 10 and width 40 give 30.
                    // At the last index it moves left by half its width instead.
                    if (p.second == 0 || p.first.x == labelOffsetLeft) {
                        labelOffsetLeft = p.first.x + width / 2;
                        drawX = labelOffsetLeft;
                    } else if(p.second == points.size()-1) {
                        drawX = p.first.x - width / 2;
                    }

                    // Pixel y grows downward. When the neighbours are higher on screen (smaller y)
                    // than this point, drawY is adjusted so that with the vOffset added in
                    // drawText the label lands textSize - vOffset below the point instead of
                    // vOffset from it.
                    if (i>0 && points.get(i - 1).first.y < drawY && points.size() > i + 1 && points.get(i + 1).first.y <= drawY) {
                        drawY = drawY + textSize - plf.vOffset * 2;
                    } else if (i>0 && points.get(i - 1).first.y <= drawY && points.size() > i + 1 && points.get(i + 1).first.y < drawY) {
                        drawY = drawY + textSize - plf.vOffset * 2;
                    } else if (i==0 && points.size() > i + 1 && points.get(i + 1).first.y < drawY) { //first
                        drawY = drawY + textSize - plf.vOffset * 2;
                    } else if (i>0 && points.get(i - 1).first.y < drawY && i == points.size()-1) { //last
                        drawY = drawY + textSize - plf.vOffset * 2;
                    }

                    canvas.drawText(lbl, drawX + plf.hOffset, drawY + plf.vOffset, plf.getTextPaint());

                    lastDrawnPoint = p.first;
                    // Stores the position and doubled width for the next overlap check. Points
                    // without a label never update these.
                    lastDrawnLabelWidth = 2 * width;
                }
            }
        }
    }

    /**
     * Euclidean distance between two pixel points.
     */
    private float distance(PointF p, PointF q) {
        float dx = p.x - q.x;
        float dy = p.y - q.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
