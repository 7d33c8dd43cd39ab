import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen and its frame loop. Holds the sprite tables, keyed "N" + type, loaded from
 * /gen.txt + /gen.png and /world.txt + /world.png.
 */
public class Stage extends Canvas implements Runnable {

    public static Hashtable genSprites = null;   //hero, partner, pick-ups, effects
    public static Hashtable worldSprites = null; //every other type
    public static int frameCount = 0;

    // The integers of the text resource last opened, and the read position in them.
    public static Vector ints = new Vector();
    public static int at = 0;

    public boolean running = false;

    public Stage() throws IOException {
        genSprites = loadSprites("gen");
        worldSprites = loadSprites("world");
    }

    /**
     * Reads a text resource as whitespace-separated integers; # starts a comment to end of line.
     */
    public static void open(String name) throws IOException {
        InputStream in = Stage.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing " + name);
        }
        ints = new Vector();
        at = 0;
        StringBuffer word = new StringBuffer();
        boolean comment = false;
        for (int c = in.read(); ; c = in.read()) {
            if (c == '#') {
                comment = true;
            } else if (c == '\n') {
                comment = false;
            }
            if (!comment && c > ' ') {
                word.append((char) c);
                continue;
            }
            if (word.length() > 0) {
                ints.addElement(Integer.valueOf(word.toString()));
                word.setLength(0);
            }
            if (c == -1) {
                break;
            }
        }
        in.close();
    }

    public static int next() {
        return ((Integer) ints.elementAt(at++)).intValue();
    }

    public static int[][] nextRows(int rows, int length) {
        int[][] r = new int[rows][length];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < length; j++) {
                r[i][j] = next();
            }
        }
        return r;
    }

    /**
     * Records: type frameCount (x y w h)* anchorCount (x y)* bx by bw bh hasCollisionRect
     * [cx cy cw ch] sequenceCount (delay length frame*)*
     */
    public static Hashtable loadSprites(String name) throws IOException {
        Hashtable table = new Hashtable();
        Image image = Image.createImage("/" + name + ".png");
        open("/" + name + ".txt");
        while (at < ints.size()) {
            Sprite s = new Sprite();
            s.image = image;
            int type = next();
            s.frames = nextRows(next(), 4);
            int n = next();
            if (n > 0) {
                s.anchors = nextRows(n, 2);
            }
            s.bounds = nextRows(1, 4)[0];
            if (next() != 0) {
                s.collisionRect = nextRows(1, 4)[0];
            }
            n = next();
            if (n > 0) {
                s.sequences = new int[n][];
                s.frameDelays = new int[n];
                for (int i = 0; i < n; i++) {
                    s.frameDelays[i] = next();
                    s.sequences[i] = nextRows(1, next())[0];
                }
            }
            table.put("N" + type, s);
        }
        return table;
    }

    public void run() {
        while (this.running) {
            Game.update();
            frameCount++;
            this.repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        Game.paint(g);
    }

    protected void keyPressed(int key) {
        Game.keyPressed(this.getGameAction(key));
    }

    protected void keyRepeated(int key) {
        this.keyPressed(key);
    }
}
