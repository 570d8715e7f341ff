/*
 * Checks that both array datasets expose a z[x][y] array as one series whose items run over x
 * first, and that a ragged array is refused.
 */
package jp.ac.pelsarex.kuis.le4music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Tests SingleZArrayDataset and SingleZIntArrayDataset together: they map items alike.
 */
class SingleZArrayDatasetTest {
    @Test
    void itemsRunXFastestOverANonSquareArray() {
        // The array has two rows of three, so swapping sizeX and sizeY would show.
        final double[][] z = { { 0, 1, 2 }, { 10, 11, 12 } }; // z[x][y], sizeX 2, sizeY 3
        final Integer[][] zInt = { { 0, 1, 2 }, { 10, 11, 12 } };
        final SingleZArrayDataset dataset = new SingleZArrayDataset(z);
        final SingleZIntArrayDataset intDataset = new SingleZIntArrayDataset(zInt);
        assertEquals(6, dataset.getItemCount(0));
        assertEquals(6, intDataset.getItemCount(0));
        // Each item is x + sizeX · y: item 3 gives x 1, y 1 and z 11, and item 4 gives x 0, y 2
        // and z 2.
        for (int item = 0; item < 6; item++) {
            final int x = item % 2;
            final int y = item / 2;
            assertEquals(x, dataset.getXValue(0, item));
            assertEquals(x, dataset.getX(0, item).intValue());
            assertEquals(y, dataset.getYValue(0, item));
            assertEquals(y, dataset.getY(0, item).intValue());
            assertEquals(z[x][y], dataset.getZValue(0, item));
            assertEquals(z[x][y], dataset.getZ(0, item).doubleValue());
            assertEquals(x, intDataset.getX(0, item).intValue());
            assertEquals(y, intDataset.getY(0, item).intValue());
            assertEquals(zInt[x][y], intDataset.getZ(0, item));
        }
    }

    @Test
    void refusesARaggedArray() {
        // Rows of lengths 2 and 1 cannot form a grid, so both constructors must throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new SingleZArrayDataset(new double[][] { { 0, 1 }, { 2 } }));
        assertThrows(IllegalArgumentException.class, () -> new SingleZIntArrayDataset(new Integer[][] { { 0, 1 }, { 2 } }));
    }
}
