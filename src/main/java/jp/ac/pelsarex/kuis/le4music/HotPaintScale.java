package jp.ac.pelsarex.kuis.le4music;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.renderer.PaintScale;

/**
 * A {@link PaintScale} on the "hot" colour scale: black at the lower bound, through red and
 * yellow, to white at the upper bound. Values outside the bounds take the colour of the nearer
 * end.
 */
public final class HotPaintScale implements PaintScale {
    private final double lowerBound;

    private final double upperBound;

    /**
     * Create a paint scale over the given range.
     *
     * @param lowerBound value painted black
     * @param upperBound value painted white
     */
    public HotPaintScale(final double lowerBound, final double upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    @Override
    public final double getLowerBound() {
        return lowerBound;
    }

    @Override
    public final double getUpperBound() {
        return upperBound;
    }

    @Override
    public final Paint getPaint(final double value) {
        // Position in the range, in thirds: red rises over the first, green over the second and
        // blue over the last.
        final double t = 3 * (value - lowerBound) / (upperBound - lowerBound);
        return new Color(clamp(t), clamp(t - 1), clamp(t - 2));
    }

    /**
     * Clamps to [0, 1]; NaN, as from equal bounds, gives 0.
     */
    private static final float clamp(final double v) {
        return (v > 0) ? (float) Math.min(1, v) : 0;
    }
}
