package com.zenratia.sdk;

/**
 * Parameters the driver fills in or reads.
 */
public class PsParameter {
    /**
     * Intrinsics in pixels and the distortion coefficients k1, k2, p1, p2, k3.
     */
    public static class CameraParameter {
        public double fx;
        public double fy;
        public double cx;
        public double cy;
        public double k1;
        public double k2;
        public double p1;
        public double p2;
        public double k3;
    }

    /**
     * Rotation (3x3, row by row) and translation (mm) from the depth camera to the RGB camera.
     */
    public static class CameraExtrinsicParameter {
        public double[] rotation = new double[9];
        public double[] translation = new double[3];
    }

    /**
     * The WDR depth ranges and how many frames each one takes.
     */
    public static class PsWDRMode {
        public int totalRange;
        public int range1;
        public int range1Count;
        public int range2;
        public int range2Count;
        public int range3;
        public int range3Count;
    }

    /**
     * The WDR thresholds between range 1 and 2 and between range 2 and 3.
     */
    public static class PsThreshold {
        public int threshold1;
        public int threshold2;
    }

    public static class PsPsensorThreshold {
        public int high;
        public int low;
    }
}
