/*
 * Holds the pacing and resolution tables and picks a render size for a screen from
 * resolutionTable. Each row is eight shorts: a minimum for diagonal over density in tenths, a
 * minimum aspect ratio in thousandths, a minimum density, a base density, minimum width and
 * height, and maximum width and height. selectResolution takes the first row the screen meets,
 * scales the size by base over screen density, clamps it while keeping the aspect ratio and may
 * round the width up to a multiple of 16. The result is width << 16 | height, or 0 when no row
 * fits, and the last query is cached.
 */
package mojo;

import app.util.AppUtil;

class Manifest {
    public static String label;
    public static int lastKey;
    public static int lastResult;
    public static short[] pacingTable;
    public static short[] resolutionTable;
    public static int pacingLevel;

    public Manifest() {}

    public static int selectResolution(int width, int height, float baseDensity) {
        short[] table = resolutionTable;
        if (table == null) return 0;

        // Width goes in the high 16 bits and height in the low, the same packing as the result.
        int kquery = width << 16 | height;

        // A repeated query, or a query for the size last returned, gives lastResult without a
        // rescan.
        if (kquery != lastKey && kquery != lastResult) {
            int count = table.length / 8;
            int outer = 0;
            for (int i = 0; i < count; i++) {
                short[] localTable = resolutionTable;
                int match;
                if (localTable != null) {
                    // Long side over short side, so orientation does not matter.
                    float aspectRatio = (float) Math.max(width, height) / (float) Math.min(width, height);
                    float diagonalScale = (float) Math.sqrt((height * height + width * width)) / baseDensity;
                    int total = localTable.length / 8;
                    match = -1;
                    // Scans from row i for the first row whose three minimums the screen meets.
                    for (int j = i; j < total; ++j) {
                        int rowOfs = 8 * j;
                        float minDiagonal = (float) localTable[rowOfs] / 10.0f;
                        float minRatio = (float) localTable[rowOfs + 1] / 1000.0f;
                        float baseLimit = (float) localTable[rowOfs + 2];
                        if (diagonalScale >= minDiagonal
                                && aspectRatio >= minRatio
                                && baseDensity >= baseLimit) {
                            match = j;
                            break;
                        }
                    }
                } else {
                    match = -1;
                }

                if (match == -1) {
                    break;
                }
                // The next search starts after the matched row
                i = match;

                int base = 8 * match;
                short baseRes = table[base + 3];
                int minW = table[base + 4];
                int minH = table[base + 5];
                short wMax = table[base + 6];
                short hMax = table[base + 7];
                // A zero maximum stands for 0x1000, 4096 pixels.
                if (wMax == 0) wMax = 0x1000;
                if (hMax == 0) hMax = 0x1000;
                int scaledW;
                int scaledH;
                // Rescales only when base and screen density differ by 10% or more: 1080 x 2400 at
                // density 480 with base 320 becomes 720 x 1600.
                if (baseRes != 0 && Math.abs((float) baseRes / baseDensity - 1.0f) >= 0.1f) {
                    scaledW = (int) Math.floor((float) width * (float) baseRes / baseDensity);
                    scaledH = (int) Math.floor((float) height * (float) baseRes / baseDensity);
                } else {
                    scaledW = width;
                    scaledH = height;
                }
                // Two candidates: clamp the width and derive the height, or clamp the height and
                // derive the width, both at the screen's aspect ratio.
                int newW = AppUtil.clampInt(scaledW, minW, wMax);
                int newH = (int) Math.floor((float) newW * (float) height / (float) width);
                int clampedH = AppUtil.clampInt(scaledH, minH, hMax);
                int fitW = (int) Math.floor((float) clampedH * (float) width / (float) height);
                boolean heightFits = newH >= minH && newH <= hMax;
                boolean widthFits = fitW >= minW && fitW <= wMax;
                if (!heightFits && !widthFits) {
                    // Neither candidate fits this row, so the scan goes on.
                    outer = 0;
                } else {
                    // Takes the height-clamped candidate when only it fits, or when both fit and
                    // it stays closer to the scaled size; otherwise the width-clamped one stays.
                    if ((!heightFits || widthFits)
                            && (widthFits && !heightFits
                                    || Math.min(Math.abs(newW - scaledW), Math.abs(newH - scaledH))
                                            > Math.min(Math.abs(fitW - scaledW), Math.abs(clampedH - scaledH)))) {
                        newH = clampedH;
                        newW = fitW;
                    }
                    // Compares in whole percent; a change of 10% or more tries a width rounded up
                    // to a multiple of 16, kept only if it and its rounded height stay within
                    // limits.
                    if (Math.abs(newW * 100 / width - 100) >= 10) {
                        // Addition binds before &, so 1001 becomes 1016 & ~15 = 1008.
                        int roundedW = 15 + newW & ~15;
                        int roundedH = (int) Math.floor((float) roundedW * (float) height / (float) width + 0.5f);
                        if (roundedW >= minW
                                && roundedW <= wMax
                                && roundedH >= minH
                                && roundedH <= hMax) {
                            newW = roundedW;
                            newH = roundedH;
                        }
                    }
                    outer = newH | newW << 16;
                }
                if (outer != 0) {
                    break;
                }
            }

            // Zero results are cached too; a missing table returns 0 without touching the cache.
            lastKey = kquery;
            int result = outer;
            lastResult = outer;
            return result;
        } else {
            return lastResult;
        }
    }
}
