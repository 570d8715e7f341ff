/*
 * Presents a rectangular double[][] to JFreeChart as one XYZ series, flattening the grid into
 * items so that the x index varies fastest. Each item index is split into x = item % sizeX and y =
 * item / sizeX, and the z value is z[x][y]. The Number getters and the primitive value getters
 * compute the same results.
 */
package jp.ac.pelsarex.kuis.le4music;

import org.jfree.data.xy.AbstractXYZDataset;

/**
 * An internal storing class implementing {@link XYZDataset} from {@code double[][]} (2D {@code double} array).
 */
public final class SingleZArrayDataset extends AbstractXYZDataset {
    private static final long serialVersionUID = 4512936440674648695L;

    private final int sizeX;

    private final int sizeY;

    private final double[][] z;

    /**
     * Constructor for construction of new ({@link XYZDataset}) from 2D {@code double} array.
     *
     * @param z An array of {@code double[sizeX][sizeY]}.
     */
    public SingleZArrayDataset(final double[][] z) {
        // z needs at least one row, and every row must match the first row's length or an
        // IllegalArgumentException is thrown, so each flattened index maps inside the array.
        final int sizeX = z.length;
        final int sizeY = z[0].length;
        for (int i = 1; i < sizeX; i++) {
            if (z[i].length != sizeY) {
                throw new IllegalArgumentException();
            }
        }
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.z = z;
    }

    @Override
    public final Comparable<String> getSeriesKey(int seriesIndex) {
        if (seriesIndex != 0) {
            // Series indices other than 0 throw IndexOutOfBoundsException.
            throw new IndexOutOfBoundsException();
        }
        return "zarray";
    }

    @Override
    public final int getSeriesCount() {
        return 1;
    }

    @Override
    public final int getItemCount(int seriesIndex) {
        if (seriesIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        // For example, with sizeX 3 and sizeY 2, items run from 0 to 5, and item 4 gives x = 1, y
        // = 1 and z[1][1].
        return sizeX * sizeY;
    }

    @Override
    public final Number getX(int seriesIndex, int itemIndex) {
        if (seriesIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        return itemIndex % sizeX;
    }

    @Override
    public final double getXValue(int seriesIndex, int itemIndex) {
        if (seriesIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        // Returning the double directly avoids boxing the value into a Number.
        return itemIndex % sizeX;
    }

    @Override
    public final Number getY(int seriesIndex, int itemIndex) {
        if (seriesIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        return itemIndex / sizeX;
    }

    @Override
    public final double getYValue(int seriesIndex, int itemIndex) {
        if (seriesIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        return itemIndex / sizeX;
    }

    @Override
    public final Number getZ(int seriesIndex, int itemIndex) {
        if (seriesIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        return z[itemIndex % sizeX][itemIndex / sizeX];
    }

    @Override
    public final double getZValue(int seriesIndex, int itemIndex) {
        if (seriesIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        return z[itemIndex % sizeX][itemIndex / sizeX];
    }
}
