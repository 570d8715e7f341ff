/*
 * Presents a rectangular Integer[][] to JFreeChart as one XYZ series, flattened the same way as
 * SingleZArrayDataset: item maps to x = item % sizeX, y = item / sizeX, and z[x][y].
 */
package jp.ac.pelsarex.kuis.le4music;

import org.jfree.data.xy.AbstractXYZDataset;

/**
 * An internal storing class implementing {@link XYZDataset} from {@code Integer[][]} (2D {@code Integer} array).
 */
public final class SingleZIntArrayDataset extends AbstractXYZDataset {
    private static final long serialVersionUID = -6064542061727231019L;

    private final int sizeX;

    private final int sizeY;

    private final Integer[][] z;

    /**
     * Constructor for construction of new ({@link XYZDataset}) from 2D {@code Integer} array.
     *
     * @param z An array of {@code Integer[sizeX][sizeY]}.
     */
    public SingleZIntArrayDataset(final Integer[][] z) {
        // The first row sets sizeY, and every later row must have that length or an
        // IllegalArgumentException is thrown; an empty outer array fails already on z[0].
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
    public final Comparable<String> getSeriesKey(final int seriesIndex) {
        // Only series 0 exists; any other index throws IndexOutOfBoundsException.
        if (seriesIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        return "zarray";
    }

    @Override
    public final int getSeriesCount() {
        return 1;
    }

    @Override
    public final int getItemCount(final int seriesIndex) {
        if (seriesIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        // For example, with sizeX 2 and sizeY 3 there are 6 items, and item 5 maps to x = 1, y =
        // 2.
        return sizeX * sizeY;
    }

    @Override
    public final Number getX(final int seriesIndex, final int itemIndex) {
        if (seriesIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        return itemIndex % sizeX;
    }

    @Override
    public final Number getY(final int seriesIndex, final int itemIndex) {
        if (seriesIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        return itemIndex / sizeX;
    }

    @Override
    public final Number getZ(final int seriesIndex, final int itemIndex) {
        if (seriesIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        // The Integer element is returned as stored, so a null entry in z is returned as null.
        return z[itemIndex % sizeX][itemIndex / sizeX];
    }
}
