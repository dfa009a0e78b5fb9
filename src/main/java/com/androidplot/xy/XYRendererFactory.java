package com.androidplot.xy;

/**
 * Given a formatter, select and return an instance of the renderer that knows how
 * to work with it.
 */
public class XYRendererFactory {

	/**
	 * Create an instance of the given renderer class.
	 * @param plot Plot that will own the renderer.
	 * @param formatterClass Renderer class that goes with the provided formatter.
	 * @return A new renderer, or null if the class is not a known renderer.
	 */
	static XYSeriesRenderer getInstance(XYPlot plot, Class formatterClass) {
		// Expects a renderer class, such as the result of getRendererClass, not a formatter class;
		// any other class returns null.
		if (formatterClass == LineAndPointRenderer.class) {
			return new LineAndPointRenderer(plot);
		} else if (formatterClass == BarRenderer.class){
			return new BarRenderer(plot);
		} else if (formatterClass == StepRenderer.class){
			return new StepRenderer(plot);
		} else if (formatterClass == BezierLineAndPointRenderer.class){
			return new BezierLineAndPointRenderer(plot);
		}
		return null;
	}
	
	/**
	 * Determine the class of a renderer that goes with the provided formatter.
	 * @param formatter Formatter whose renderer class is wanted.
	 * @return The matching renderer class, or null if the formatter is not known.
	 */
	static Class getRendererClass(XYSeriesFormatter formatter) {
		Class formatterClass = formatter.getClass();
		// Exact class comparison: a subclass of one of these formatters does not match and yields
		// null, so each new formatter type needs its own branch here.
		if (formatterClass == LineAndPointFormatter.class) {
			return LineAndPointRenderer.class;
		} else if (formatterClass == BarFormatter.class){
			return BarRenderer.class;
		} else if (formatterClass == StepFormatter.class){
			return StepRenderer.class;
		} else if (formatterClass == BezierLineAndPointFormatter.class){
			return BezierLineAndPointRenderer.class;
		}
		return null;
	}
}
