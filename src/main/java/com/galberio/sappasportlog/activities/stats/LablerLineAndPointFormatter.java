/*
 * LineAndPointFormatter whose only change is the renderer. Both renderer methods point the plot to
 * LablerLineAndPointRenderer, so series styled with it get that renderer's label placement. The
 * constructors pass colours, label formatter and fill direction to the superclass unchanged.
 */
package com.galberio.sappasportlog.activities.stats;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.FillDirection;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.XYPlot;

public class LablerLineAndPointFormatter extends LineAndPointFormatter {

    public LablerLineAndPointFormatter() {
        super();
    }

    public LablerLineAndPointFormatter(Integer lineColor, Integer vertexColor, Integer fillColor, PointLabelFormatter plf, FillDirection fillDir) {
        super(lineColor, vertexColor, fillColor, plf, fillDir);
    }

    public LablerLineAndPointFormatter(Integer lineColor, Integer vertexColor, Integer fillColor, PointLabelFormatter plf) {
        super(lineColor, vertexColor, fillColor, plf);
    }

    @Override
    public Class<? extends SeriesRenderer> getRendererClass() {
        return LablerLineAndPointRenderer.class;
    }

    /**
     * Creates a fresh renderer bound to the given plot on each call.
     */
    @Override
    public SeriesRenderer getRendererInstance(XYPlot plot) {
        return new LablerLineAndPointRenderer(plot);
    }

}
