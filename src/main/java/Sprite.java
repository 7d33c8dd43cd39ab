import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite of a sheet: frames (x, y, w, h in the sheet image), anchors (the first is the draw
 * offset), bounds, an optional collision rect, and animation sequences with their frame delays.
 */
public class Sprite {

    public Image image = null;
    public int[][] frames = null;
    public int[][] anchors = null;
    public int[] bounds = new int[4];
    public int[] collisionRect = null;
    public int[][] sequences = null;
    public int[] frameDelays = null; //ticks a frame is held, one per sequence

    /**
     * Draws the frame's region of the sheet with its top-left at (x, y), mirrored when flip.
     */
    public void drawFrame(Graphics g, int x, int y, int frame, boolean flip) {
        int[] f = this.frames[frame];
        g.drawRegion(this.image, f[0], f[1], f[2], f[3],
                flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                x, y, Graphics.TOP | Graphics.LEFT);
    }
}
