/*
 * Opens Swing windows that draw arrays with JFreeChart: line charts from one or two double arrays,
 * and heat-map images from a 2D array whose blocks are colored by a HotPaintScale between given
 * bounds. Each public drawing method builds a dataset and a chart, removes the legend, and passes
 * the chart to createJFrame, which wraps it in a ChartPanel and shows the window before returning.
 * The image methods share buildMatrixSeries to copy z into a MatrixSeries, optionally swapping its
 * indices.
 */
package jp.ac.pelsarex.kuis.le4music;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.data.xy.MatrixSeries;
import org.jfree.data.xy.MatrixSeriesCollection;

public final class Plot {
    private Plot() {
        throw new AssertionError("this class should not be instantiated");
    }

    /**
     * Draws y against x; SingleXYArrayDataset throws IllegalArgumentException for arrays of
     * different lengths before any window is made.
     */
    public static final JFrame plot(final double[] x, final double[] y) {
        final JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, new SingleXYArrayDataset(x, y));
        chart.removeLegend();
        return createJFrame(chart, "plot");
    }

    /**
     * Draws y against its own indices 0, 1, 2 and so on, since SingleYArrayDataset supplies the
     * item index as x.
     */
    public static final JFrame plot(final double[] y) {
        final JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, new SingleYArrayDataset(y));
        chart.removeLegend();
        return createJFrame(chart, "plot");
    }

    /**
     * z is read as [x.length][y.length] either way; transpose set draws its first index along the
     * horizontal axis, as the labels expect. Only the first and last entries of x and y set the
     * labeled axis bounds.
     */
    public static final JFrame image(final double[][] z, final double[] x, final double[] y, final String xAxisTitle, final String yAxisTitle, final double zMin, final double zMax, final boolean transpose) { // plot with labeled axes
        // z needs at least x.length rows and y.length columns, or buildMatrixSeries goes out of
        // bounds; any further entries are ignored.
        final int size1 = x.length;
        final int size2 = y.length;
        final MatrixSeries ms = buildMatrixSeries(z, size1, size2, transpose);
        final MatrixSeriesCollection msc = new MatrixSeriesCollection(ms);

        // Zero margins leave no padding beyond the data, so the blocks fill the plot area edge to
        // edge.
        final NumberAxis axis1a = new NumberAxis(xAxisTitle + "-index");
        axis1a.setLowerMargin(0);
        axis1a.setUpperMargin(0);
        final NumberAxis axis2a = new NumberAxis(yAxisTitle + "-index");
        axis2a.setLowerMargin(0);
        axis2a.setUpperMargin(0);
        final NumberAxis axis1b = new NumberAxis(xAxisTitle);
        axis1b.setLowerBound(x[0]);
        axis1b.setUpperBound(x[size1 - 1]);
        final NumberAxis axis2b = new NumberAxis(yAxisTitle);
        axis2b.setLowerBound(y[0]);
        axis2b.setUpperBound(y[size2 - 1]);
        final XYBlockRenderer renderer = new XYBlockRenderer();
        renderer.setPaintScale(new HotPaintScale(zMin, zMax));
        // The index axes stay at index 0 and place the blocks; the labeled axes are added at index
        // 1, where they show their own bounds over the same area.
        final XYPlot plot = new XYPlot(msc, axis1a, axis2a, renderer);
        // With the fixed "NORMAL" choice, the labeled axes go to the bottom and left and the index
        // axes are hidden, so only the labeled scales are visible.
        final String axisType = "NORMAL";
        switch (axisType) {
            case "INDEX":
                break; // do nothing
            case "BOTH":
                plot.setDomainAxis(1, axis1b);
                plot.setDomainAxisLocation(1, AxisLocation.BOTTOM_OR_LEFT);
                plot.setRangeAxis(1, axis2b);
                plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_LEFT);
                break;
            case "NORMAL":
                plot.setDomainAxis(1, axis1b);
                plot.setDomainAxisLocation(1, AxisLocation.BOTTOM_OR_LEFT);
                plot.setRangeAxis(1, axis2b);
                plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_LEFT);
                plot.getDomainAxis().setVisible(false);
                plot.getRangeAxis().setVisible(false);
                break;
        }
        final JFreeChart chart = new JFreeChart(plot);
        chart.removeLegend();
        return createJFrame(chart, "image");
    }

    public static final JFrame image(final double[][] z, final double min, final double max, final boolean transpose) { // plot without labeled axes
        final int size1 = z.length;
        // The size comes from the first row, so z needs at least one row, and a shorter later row
        // makes buildMatrixSeries throw.
        final int size2 = z[0].length;
        final MatrixSeries ms = buildMatrixSeries(z, size1, size2, transpose);
        final MatrixSeriesCollection msc = new MatrixSeriesCollection(ms);

        final NumberAxis axis1 = new NumberAxis(null);
        axis1.setLowerMargin(0);
        axis1.setUpperMargin(0);
        final NumberAxis axis2 = new NumberAxis(null);
        axis2.setLowerMargin(0);
        axis2.setUpperMargin(0);
        final XYBlockRenderer renderer = new XYBlockRenderer();
        renderer.setPaintScale(new HotPaintScale(min, max));
        final XYPlot plot = new XYPlot(msc, axis1, axis2, renderer);
        final JFreeChart chart = new JFreeChart(plot);
        chart.removeLegend();
        return createJFrame(chart, "image");
    }

    public static final JFrame image(final double[][] z, final double min, final double max) {
        return image(z, min, max, false);
    }

    public static final JFrame imagesc(final double[][] z, final boolean transpose) {
        final int size1 = z.length;
        final int size2 = z[0].length;
        // Scans every entry for the smallest and largest values to use as color bounds; for {{1,
        // 5}, {-2, 3}}, max moves to 5 and min to -2. The else-if is enough, since a value below
        // min cannot also exceed max.
        double min = z[0][0];
        double max = z[0][0];
        for (int i = 0; i < size1; i++) {
            for (int j = 0; j < size2; j++) {
                if (min > z[i][j]) {
                    min = z[i][j];
                } else if (max < z[i][j]) {
                    max = z[i][j];
                }
            }
        }
        return image(z, min, max, transpose);
    }

    public static final JFrame imagesc(final double[][] z) {
        return imagesc(z, false);
    }

    private static final MatrixSeries buildMatrixSeries(final double[][] z, final int size1, final int size2, final boolean transpose) {
        final MatrixSeries ms;
        if (!transpose) {
            // MatrixSeries takes rows and then columns, and MatrixSeriesCollection draws the
            // column as x. A 3 by 5 z is therefore drawn 5 blocks wide and 3 tall here, and 3 wide
            // and 5 tall when transposed.
            ms = new MatrixSeries("", size1, size2);
            for (int i = 0; i < size1; i++) {
                for (int j = 0; j < size2; j++) {
                    ms.update(i, j, z[i][j]);
                }
            }
        } else {
            ms = new MatrixSeries("", size2, size1);
            for (int i = 0; i < size1; i++) {
                for (int j = 0; j < size2; j++) {
                    ms.update(j, i, z[i][j]);
                }
            }
        }
        return ms;
    }

    public static final ChartPanel createChartPanel(final JFreeChart chart) {
        // The preferred size is 800 by 600 pixels, and the chart is drawn between 16 and 4096
        // pixels in each direction. Buffering, the properties, save, print and zoom menu items,
        // and tooltips are all turned on.
        return new ChartPanel(chart, 800, 600, 16, 16, 4096, 4096, true, true, true, true, true, true, true);
    }

    public static final JFrame createJFrame(final JFreeChart chart, final String title) {
        final JFrame frame = new JFrame(title);
        // EXIT_ON_CLOSE ends the whole JVM when any window made here is closed, which also closes
        // every other open plot window.
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.add(createChartPanel(chart));
        frame.pack();
        frame.setVisible(true); // = frame.show();
        return frame;
    }

    public static final JFrame createJFrame(final JFreeChart chart) {
        return createJFrame(chart, null);
    }
}
