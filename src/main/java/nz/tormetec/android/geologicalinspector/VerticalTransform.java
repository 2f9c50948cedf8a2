package nz.tormetec.android.geologicalinspector;

/**
 * Base class for three-dimensional transforms which adjust the <var>z</var> values
 * by an offset computed from each point.
 *
 */
public abstract class VerticalTransform extends AbstractMathTransform {
    /**
     * Empty constructor, only to be invoked by subclasses.
     */
    protected VerticalTransform() {
    }

    /**
     * Gets the dimension of input points.
     */
    @Override
    public final int getSourceDimensions() {
        return 3;
    }

    /**
     * Gets the dimension of output points.
     */
    @Override
    public final int getTargetDimensions() {
        return 3;
    }

    /**
     * Transforms a list ordinate values {@code srcPts}.
     * This method gives nearly identical result than {@link #transform(double[], int, double[], int, int)}.
     * The main difference is some computations will be done with {@code float} instead of {@code double}
     * precision.
     *
     * @param srcPts The array containing the source point coordinates.
     * @param srcOff The offset to the first point to be transformed in the source array.
     * @param dstPts The array into which the transformed point coordinates are returned.
     *                May be the same than {@code srcPts}; overlapping ranges are handled.
     * @param dstOff The offset to the location of the first transformed point.
     * @param numPts The number of points to be transformed.
     *
     * @throws Exception if the point cannot be transformed.
     * @throws ArrayIndexOutOfBoundsException if accessing an array outside its bounds is inevitable.
     */
    public void transform(final float[] srcPts, int srcOff, final float[] dstPts, int dstOff, int numPts) throws Exception {
        // Points are packed as consecutive x, y, z triples.
        int step = 3;
        // When writing in place to a later offset, copying forward would overwrite source points
        // before they are read. For example, with srcOff 0, dstOff 3 and numPts 2, point 0 would
        // land on point 1's slots. Walking from the last point backward avoids this.
        if (srcPts == dstPts && srcOff < dstOff) {
            srcOff += (numPts-1) * step;
            dstOff += (numPts-1) * step;
            step = -step;
        }
        // A numPts of zero or less transforms nothing.
        while (--numPts >= 0) {
            final float x = srcPts[srcOff + 0];
            dstPts[dstOff + 0] = x;
            final float y = srcPts[srcOff + 1];
            dstPts[dstOff + 1] = y;
            final float z = srcPts[srcOff + 2];
            // The offset is computed in double from the float ordinates and then narrowed back to
            // float.
            dstPts[dstOff + 2] = (float) (z + heightOffset(x, y, z));
            srcOff += step;
            dstOff += step;
        }
    }

    /**
     * Transforms a list ordinate values {@code srcPts}, with {@code double} precision.
     *
     * @param srcPts The array containing the source point coordinates.
     * @param srcOff The offset to the first point to be transformed in the source array.
     * @param dstPts The array into which the transformed point coordinates are returned.
     *                May be the same than {@code srcPts}; overlapping ranges are handled.
     * @param dstOff The offset to the location of the first transformed point.
     * @param numPts The number of points to be transformed.
     *
     * @throws Exception if the point cannot be transformed.
     * @throws ArrayIndexOutOfBoundsException if accessing an array outside its bounds is inevitable.
     */
    public void transform(final double[] srcPts, int srcOff, final double[] dstPts, int dstOff, int numPts) throws Exception {
        // Same backward iteration as the float version for in-place forward shifts.
        int step = 3;
        if (srcPts == dstPts && srcOff < dstOff) {
            srcOff += (numPts-1) * step;
            dstOff += (numPts-1) * step;
            step = -step;
        }
        while (--numPts >= 0) {
            final double x = srcPts[srcOff + 0];
            dstPts[dstOff + 0] = x;
            final double y = srcPts[srcOff + 1];
            dstPts[dstOff + 1] = y;
            final double z = srcPts[srcOff + 2];
            // Only z changes; x and y are copied unchanged.
            dstPts[dstOff + 2] = (z + heightOffset(x, y, z));
            srcOff += step;
            dstOff += step;
        }
    }

    /**
     * Computes the value to add to the height z.
     * It should not return the z <em>value</em> itself, only the <cite>adjustments</cite>
     * to apply to that value.
     *
     * @param  x The x ordinate.
     * @param  y The y ordinate.
     * @param  z The height value.
     * @return The value to add to the Z value.
     * @throws Exception if the Z value can't be computed for the given (x,y) point.
     */
    protected abstract double heightOffset(double x, double y, double z) throws Exception;

}
