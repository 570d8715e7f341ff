/*
 * Presents two equal-length double arrays to JFreeChart as one XY series in which item i is the
 * point (x[i], y[i]); Plot.plot(x, y) draws it as a line.
 */
package jp.ac.pelsarex.kuis.le4music;

import org.jfree.data.xy.AbstractXYDataset;

/**
 * A class implementing {@link XYDataset} for a pair of arrays {@code double[]}.
 */
public final class SingleXYArrayDataset extends AbstractXYDataset {
    private static final long serialVersionUID = 3613519047318889599L;

    private final int size;

    private final double[] x;

    private final double[] y;

    /**
     * construction of the {@link XYDataset} instance from a pair of arrays
     *
     * @param x values x
     * @param y values y
     */
    public SingleXYArrayDataset(final double[] x, final double[] y) {
        // The lengths are checked once here, so every item index below getItemCount is valid for
        // both arrays.
        final int size = x.length;
        if (size != y.length) {
            throw new IllegalArgumentException(String.format("x and y must have the same length: x.length = %d, y.length = %d", x.length, y.length));
        }
        this.size = size;
        // The arrays are kept by reference, so changes the caller makes later are seen by later
        // getX and getY calls.
        this.x = x;
        this.y = y;
    }

    @Override
    public final int getSeriesCount() {
        return 1;
    }

    @Override
    public final Comparable<String> getSeriesKey(final int series) {
        // Only series 0 exists; any other index throws IllegalArgumentException.
        if (series != 0) {
            throw new IllegalArgumentException();
        }
        return "xyarray";
    }

    @Override
    public final int getItemCount(final int series) {
        if (series != 0) {
            throw new IllegalArgumentException();
        }
        return size;
    }

    @Override
    public final Number getX(final int series, final int item) {
        if (series != 0) {
            throw new IllegalArgumentException();
        }
        return x[item];
    }

    @Override
    public final Number getY(final int series, final int item) {
        if (series != 0) {
            throw new IllegalArgumentException();
        }
        return y[item];
    }
}
