/**
 * Overlap tests on fixed-point boxes. A rect is {centre x offset, centre y offset, half width,
 * half height} relative to a position.
 */
public class Collision {

    /**
     * True when the two centred rects overlap. Rects that only touch, or a rect of zero size, do
     * not overlap.
     */
    public static boolean rectsOverlap(int[] posA, int[] rectA, int[] posB, int[] rectB) {
        if (rectA[2] == 0 || rectA[3] == 0 || rectB[2] == 0 || rectB[3] == 0) {
            return false;
        }
        return Math.abs(posA[0] + rectA[0] - posB[0] - rectB[0]) < rectA[2] + rectB[2]
                && Math.abs(posA[1] + rectA[1] - posB[1] - rectB[1]) < rectA[3] + rectB[3];
    }

    /**
     * True when (x, y) lies in the box centred on (cx, cy) with half extents w and h.
     */
    public static boolean pointInRect(int x, int y, int cx, int cy, int w, int h) {
        return Math.abs(x - cx) <= w && Math.abs(y - cy) <= h;
    }
}
