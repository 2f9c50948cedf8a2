package nz.tormetec.android.geologicalinspector;

/**
 * Base class for coordinate transforms: it tells how many ordinates a point has on each side.
 */
public abstract class AbstractMathTransform {

    /**
     * Gets the dimension of input points.
     */
    public abstract int getSourceDimensions();

    /**
     * Gets the dimension of output points.
     */
    public abstract int getTargetDimensions();
}
