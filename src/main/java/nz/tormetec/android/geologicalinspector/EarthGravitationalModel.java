package nz.tormetec.android.geologicalinspector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

/**
 * Geoid heights from a global Earth gravitational model (EGM180: fully normalised spherical
 * harmonic coefficients to degree and order 180) over the WGS84 ellipsoid. heightOffset gives the
 * geoid's height N above the ellipsoid, which is added to a GPS altitude.
 */
public class EarthGravitationalModel extends VerticalTransform {
    /* WGS84 ellipsoid and its normal gravity field */
    static final double SEMI_MAJOR = 6378137.0;
    static final double FLATTENING = 1 / 298.257223563;
    static final double ECC2 = FLATTENING * (2 - FLATTENING);
    static final double GM = 3.986004418E14;
    static final double J2 = 1.08262982131E-3;
    static final double GAMMA_EQUATOR = 9.7803253359;
    static final double SOMIGLIANA_K = 0.00193185265241;

    private static EarthGravitationalModel instance = null;

    private final int nmax;
    /* Coefficients indexed by n*(n+1)/2+m, the normal field's zonal terms taken off C(n,0) */
    private final double[] cnm;
    private final double[] snm;
    /* Recursion factors of the fully normalised associated Legendre functions */
    private final double[] aRec;
    private final double[] bRec;
    private boolean loaded = false;

    /**
     * WGS84 ellipsoid, degree and order 180.
     */
    public EarthGravitationalModel() {
        nmax = 180;
        // One slot per (n, m) with 0 ≤ m ≤ n ≤ nmax: 181·182/2 = 16471 slots for degree 180.
        int size = (nmax + 1) * (nmax + 2) / 2;
        cnm = new double[size];
        snm = new double[size];
        aRec = new double[size];
        bRec = new double[size];
        // Factors exist only for m ≤ n−2, because heightOffset seeds the diagonal and the term
        // just below it separately. They depend on nmax alone, so they are computed once rather
        // than per point.
        for (int n = 2; n <= nmax; n++) {
            for (int m = 0; m <= n - 2; m++) {
                double nm = (double) (n - m) * (n + m);
                aRec[index(n, m)] = Math.sqrt((2.0 * n - 1) * (2.0 * n + 1) / nm);
                bRec[index(n, m)] = Math.sqrt((2.0 * n + 1) * (n + m - 1) * (n - m - 1) / (nm * (2.0 * n - 3)));
            }
        }
    }

    /**
     * Triangular layout: degree n starts after the n(n+1)/2 slots of the lower degrees. For
     * example, index(2,1) = 3 + 1 = 4.
     */
    private static int index(int n, int m) {
        return n * (n + 1) / 2 + m;
    }

    /**
     * The model last loaded, or null before any load.
     */
    public static EarthGravitationalModel getInstance() {
        return instance;
    }

    /**
     * Reads the gzip-compressed coefficient table, one line "n m Cnm Snm" per degree and order.
     */
    public void load(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(in), "US-ASCII"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                // Blank or short lines are skipped. Degrees above nmax and entries with m > n are
                // ignored, so a table of higher degree can still be read.
                if (fields.length < 4) {
                    continue;
                }
                int n = Integer.parseInt(fields[0]);
                int m = Integer.parseInt(fields[1]);
                if (n <= nmax && m <= n) {
                    cnm[index(n, m)] = Double.parseDouble(fields[2]);
                    snm[index(n, m)] = Double.parseDouble(fields[3]);
                }
            }
        } catch (NumberFormatException e) {
            // A malformed number surfaces as an IOException. loaded and instance are then left as
            // they were.
            throw new IOException("Bad coefficient line", e);
        } finally {
            reader.close();
        }
        // Take off the even zonal terms of the WGS84 normal field, fully normalised
        for (int k = 1; 2 * k <= Math.min(8, nmax); k++) {
            // k runs from 1 to 4, covering J2 to J8. For k = 1 the formula gives 3e²/15 · 5J2/e² =
            // J2 exactly, and dividing by √5 turns it into the normalised coefficient. Adding it
            // cancels the normal field's negative C(2,0).
            double j2k = Math.pow(-1, k + 1) * 3 * Math.pow(ECC2, k) / ((2 * k + 1) * (2 * k + 3))
                    * (1 - k + 5 * k * J2 / ECC2);
            cnm[index(2 * k, 0)] += j2k / Math.sqrt(4 * k + 1);
        }
        // Set only after the whole table is read and corrected. A failed load leaves a new model
        // unusable and the previous instance in place.
        loaded = true;
        instance = this;
    }

    /**
     * The geoid height N in metres at a latitude and longitude in degrees; the altitude does not
     * change it. Throws IllegalStateException before a successful load.
     */
    @Override
    public double heightOffset(double latitude, double longitude, double altitude) {
        if (!loaded) {
            throw new IllegalStateException("No gravitational model loaded");
        }
        double phi = Math.toRadians(latitude);
        double lambda = Math.toRadians(longitude);
        double sinPhi = Math.sin(phi);
        // The point on the ellipsoid, its geocentric radius and latitude
        double primeVertical = SEMI_MAJOR / Math.sqrt(1 - ECC2 * sinPhi * sinPhi);
        // p and z are the point's distances from the polar axis and from the equatorial plane. t
        // and u are the sine and cosine of its geocentric latitude.
        double p = primeVertical * Math.cos(phi);
        double z = primeVertical * (1 - ECC2) * sinPhi;
        double r = Math.hypot(p, z);
        double t = z / r;
        double u = p / r;

        double[] pnm = new double[cnm.length];
        pnm[0] = 1;
        pnm[index(1, 0)] = Math.sqrt(3) * t;
        pnm[index(1, 1)] = Math.sqrt(3) * u;
        // Order matters: each degree needs the diagonal of degree n−1 before its own diagonal, and
        // rows n−1 and n−2 for the rest of its columns.
        for (int n = 2; n <= nmax; n++) {
            pnm[index(n, n)] = Math.sqrt((2.0 * n + 1) / (2.0 * n)) * u * pnm[index(n - 1, n - 1)];
            pnm[index(n, n - 1)] = Math.sqrt(2.0 * n + 1) * t * pnm[index(n - 1, n - 1)];
            for (int m = 0; m <= n - 2; m++) {
                pnm[index(n, m)] = aRec[index(n, m)] * t * pnm[index(n - 1, m)]
                        - bRec[index(n, m)] * pnm[index(n - 2, m)];
            }
        }

        double[] cosM = new double[nmax + 1];
        double[] sinM = new double[nmax + 1];
        for (int m = 0; m <= nmax; m++) {
            cosM[m] = Math.cos(m * lambda);
            sinM[m] = Math.sin(m * lambda);
        }
        double ratio = SEMI_MAJOR / r;
        // Multiplied before use, so degree n is scaled by (a/r)^n, starting with (a/r)² at n = 2.
        double ratioN = ratio;
        double sum = 0;
        // Degrees 0 and 1 are left out; the sum holds only the disturbing terms from degree 2 up.
        for (int n = 2; n <= nmax; n++) {
            ratioN *= ratio;
            double degreeSum = 0;
            for (int m = 0; m <= n; m++) {
                int i = index(n, m);
                degreeSum += (cnm[i] * cosM[m] + snm[i] * sinM[m]) * pnm[i];
            }
            sum += ratioN * degreeSum;
        }
        // Disturbing potential, and Bruns' formula with Somigliana's normal gravity
        double potential = GM / r * sum;
        double gamma = GAMMA_EQUATOR * (1 + SOMIGLIANA_K * sinPhi * sinPhi)
                / Math.sqrt(1 - ECC2 * sinPhi * sinPhi);
        // N = T/γ. At latitude 0, longitude 0 this gives about 18.3 m.
        return potential / gamma;
    }
}
