/*
 * A found QR alignment pattern (zxing's AlignmentPattern in the project's form): its centre and
 * the module size estimated from it.
 */
package detector;

import X3.i_2;

public final class AlignmentMark extends i_2 {

    public final float estimatedModuleSize;

    public AlignmentMark(float posX, float posY, float estimatedModuleSize) {
        super(posX, posY);
        this.estimatedModuleSize = estimatedModuleSize;
    }

    /** Whether a candidate at (i, j) of this module size is this same pattern. */
    public boolean aboutEquals(float moduleSize, float i, float j) {
        if (Math.abs(i - b) <= moduleSize && Math.abs(j - a) <= moduleSize) {
            float moduleSizeDiff = Math.abs(moduleSize - estimatedModuleSize);
            return moduleSizeDiff <= 1.0f || moduleSizeDiff <= estimatedModuleSize;
        }
        return false;
    }

    /** The average of this pattern and the new candidate. */
    public AlignmentMark combineEstimate(float i, float j, float newModuleSize) {
        float combinedX = (a + j) / 2.0f;
        float combinedY = (b + i) / 2.0f;
        float combinedModuleSize = (estimatedModuleSize + newModuleSize) / 2.0f;
        return new AlignmentMark(combinedX, combinedY, combinedModuleSize);
    }
}
