package jp.ac.pelsarex.kuis.le4music;

import org.jfree.data.xy.AbstractXYDataset;

/**
 * A class implementing {@link XYDataset} for a single array {@code double[]}.
 */
public final class SingleYArrayDataset extends AbstractXYDataset {
    private static final long serialVersionUID = -3831988624492963592L;

    private final double[] y;

    /**
     * internal storing construction for {@link XYDataset} instance from a single array
     *
     * @param y the values to the {@code y}-axis
     */
    public SingleYArrayDataset(final double[] y) {
        // Kept by reference. X values are implicit indices, so no x array is stored.
        this.y = y;
    }

    @Override
    public final int getSeriesCount() {
        return 1;
    }

    @Override
    public final Comparable<String> getSeriesKey(final int series) {
        if (series != 0) {
            throw new IllegalArgumentException();
        }
        return "array";
    }

    @Override
    public final int getItemCount(final int series) {
        if (series != 0) {
            throw new IllegalArgumentException();
        }
        return y.length;
    }

    @Override
    public final Number getX(final int series, final int item) {
        if (series != 0) {
            throw new IllegalArgumentException();
        }
        // getX range-checks explicitly and throws IllegalArgumentException. getY leaves
        // out-of-range items to the array access.
        if (item < 0) {
            throw new IllegalArgumentException();
        }
        if (item >= y.length) {
            throw new IllegalArgumentException();
        }
        // Autoboxed to Integer. The item index itself is the x value.
        return item;
    }

    @Override
    public final Number getY(final int series, final int item) {
        if (series != 0) {
            throw new IllegalArgumentException();
        }
        return y[item];
    }
}
