import javax.microedition.lcdui.Graphics;

/**
 * The one particle node, at Game.effectsIndex. Its frames are those of the effects sprite, the
 * general sprite of type 31.
 */
public class Effects extends GameNode {

    public static final int type = 31;

    // Per particle: x, y, vx, vy (fixed point), ticks to live, frame, MIDP transform, target node.
    public int[][] particles = new int[24][8];

    public Effects() {
        this.setType(type);
    }

    /**
     * One particle; it eases toward node target unless that is 0, the effects slot itself. A full
     * table drops it.
     */
    public void spawn(int x, int y, int vx, int vy, int life, int frame, int transform, int target) {
        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i][4] <= 0) {
                this.particles[i] = new int[] {x, y, vx, vy, life, frame, transform, target};
                return;
            }
        }
    }

    public void onUpdate() {
        for (int i = 0; i < this.particles.length; i++) {
            int[] p = this.particles[i];
            if (p[4] <= 0) {
                continue;
            }
            p[4]--;
            p[0] += p[2];
            p[1] += p[3];
            if (p[7] != Game.effectsIndex && Game.isLive(p[7])) {
                p[0] += Game.nodes[p[7]].pos[0] - p[0] >> 3;
                p[1] += Game.nodes[p[7]].pos[1] - p[1] >> 3;
            }
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; i < this.particles.length; i++) {
            int[] p = this.particles[i];
            if (p[4] > 0) {
                int[] f = this.sprite.frames[p[5]];
                g.drawRegion(this.sprite.image, f[0], f[1], f[2], f[3], p[6],
                        (p[0] >> Game.fixedShift) - Game.cameraPos[0], (p[1] >> Game.fixedShift) - Game.cameraPos[1],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static int frameWidth(int frame) {
        return ((Sprite) Stage.genSprites.get("N" + type)).frames[frame][2] << Game.fixedShift;
    }

    public static int frameHeight(int frame) {
        return ((Sprite) Stage.genSprites.get("N" + type)).frames[frame][3] << Game.fixedShift;
    }
}
