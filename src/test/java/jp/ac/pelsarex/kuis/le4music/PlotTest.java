/*
 * Opens each kind of plot window and inspects the chart behind it. Line plots keep the given x
 * values, or number the points from 0, and unequal lengths throw. imagesc fills a block dataset
 * with the values of z and scales HotPaintScale from their smallest to their largest.
 */
package jp.ac.pelsarex.kuis.le4music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import javax.swing.JFrame;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;
import org.junit.jupiter.api.Test;

/**
 * Opens windows, so a display must be set (Xvfb).
 */
class PlotTest {
    /**
     * Takes the XYPlot from the chart panel that is the window's first component, and disposes the
     * window in finally so it closes even when an assertion fails.
     */
    private static XYPlot shownPlot(final JFrame frame) {
        try {
            assertTrue(frame.isVisible());
            return ((ChartPanel) frame.getContentPane().getComponent(0)).getChart().getXYPlot();
        } finally {
            frame.dispose();
        }
    }

    @Test
    void plotsLineCharts() {
        final XYDataset xy = shownPlot(Plot.plot(new double[] { 0.5, 1.5, 2.5 }, new double[] { 3.0, -1.0, 2.0 })).getDataset();
        assertEquals(3, xy.getItemCount(0));
        assertEquals(1.5, xy.getXValue(0, 1));
        assertEquals(-1.0, xy.getYValue(0, 1));
        // With y alone, x is the point's index, so the second point has x 1.0.
        final XYDataset y = shownPlot(Plot.plot(new double[] { 3.0, -1.0 })).getDataset();
        assertEquals(2, y.getItemCount(0));
        assertEquals(1.0, y.getXValue(0, 1));
        assertEquals(-1.0, y.getYValue(0, 1));
        assertThrows(IllegalArgumentException.class, () -> Plot.plot(new double[2], new double[3]));
    }

    @Test
    void imagescScalesToTheDataAndPaintsHot() {
        final double[][] z = { { 2.0, -3.0, 5.0 }, { 7.0, 0.0, 1.0 } };
        final XYPlot plot = shownPlot(Plot.imagesc(z));
        final XYZDataset dataset = (XYZDataset) plot.getDataset();
        assertEquals(6, dataset.getItemCount(0));
        double sum = 0;
        for (int i = 0; i < 6; i++) {
            sum += dataset.getZValue(0, i);
        }
        // The sum 2 - 3 + 5 + 7 + 0 + 1 = 12 checks the values of z, not only their count.
        assertEquals(12.0, sum);
        final PaintScale scale = ((XYBlockRenderer) plot.getRenderer()).getPaintScale();
        // The bounds are the minimum -3 and the maximum 7 of z, a range of 10. A third of the way,
        // at -3 + 10/3, t is 1 and gives pure red; two thirds gives t = 2 and yellow; values
        // beyond either bound clamp to black or white.
        assertEquals(-3.0, scale.getLowerBound());
        assertEquals(7.0, scale.getUpperBound());
        assertEquals(Color.BLACK, scale.getPaint(-4.0));
        assertEquals(Color.RED, scale.getPaint(-3.0 + 10.0 / 3));
        assertEquals(Color.YELLOW, scale.getPaint(-3.0 + 20.0 / 3));
        assertEquals(Color.WHITE, scale.getPaint(8.0));
    }
}
