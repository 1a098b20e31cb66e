/*
 * A found QR alignment pattern (zxing's AlignmentPattern in the project's form): its centre and
 * the module size estimated from it.
 */
package detector;

import com.google.zxing.ResultPoint;

public final class AlignmentMark extends ResultPoint {

    public final float estimatedModuleSize;

    public AlignmentMark(float posX, float posY, float estimatedModuleSize) {
        super(posX, posY);
        this.estimatedModuleSize = estimatedModuleSize;
    }

    /** Whether a candidate at (i, j) of this module size is this same pattern. */
    public boolean aboutEquals(float moduleSize, float i, float j) {
        if (Math.abs(i - getY()) <= moduleSize && Math.abs(j - getX()) <= moduleSize) {
            float moduleSizeDiff = Math.abs(moduleSize - estimatedModuleSize);
            return moduleSizeDiff <= 1.0f || moduleSizeDiff <= estimatedModuleSize;
        }
        return false;
    }

    /** The average of this pattern and the new candidate. */
    public AlignmentMark combineEstimate(float i, float j, float newModuleSize) {
        float combinedX = (getX() + j) / 2.0f;
        float combinedY = (getY() + i) / 2.0f;
        float combinedModuleSize = (estimatedModuleSize + newModuleSize) / 2.0f;
        return new AlignmentMark(combinedX, combinedY, combinedModuleSize);
    }
}
