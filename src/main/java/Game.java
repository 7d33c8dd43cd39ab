import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * World state and rules: the node table, the map, the view, triggers and the frame. Positions are
 * fixed point, shifted left by fixedShift; a tile is 1 << tileShift of those units wide.
 */
public class Game {

    public static final int fixedShift = 8;
    public static final int tileShift = fixedShift + 4; //16-pixel tiles
    public static final int cellSize = 1 << tileShift;

    public static final int effectsIndex = 0;
    public static final int heroIndex = 1;
    public static final int partnerIndex = 2;

    public static int[] viewCenter = new int[2];
    public static int[] viewRect = new int[4];   //half the screen
    public static int[] activeArea = new int[4]; //twice the view's size
    public static int[] cameraPos = new int[2];  //pixels of the screen's top-left

    public static GameNode[] nodes = new GameNode[32];
    // Level records: room kind type x y a1 a2 a3 a4 a5 a6 a9 a12 a14 hp. A record's index is its
    // slot in nodeStates, whose bit 0 says it is still alive.
    public static int[][] records = new int[0][];
    public static int[] nodeStates = null;
    // Which attrs the record fields a1 .. hp go to.
    public static final int[] recordAttrs = {1, 2, 3, 4, 5, 6, 9, 12, 14, 16};

    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int[] tiles = new int[0]; //0 empty, else solid
    public static boolean tilesChanged = true;
    public static Image mapImage = null;

    public static int triggerMask = 0;
    public static int handledMask = 0; //trigger bits already handed to applyPickup
    public static int energy = 0;
    public static int score = 0;
    public static int currentRoom = 0;
    public static boolean bombExploded = false;
    public static boolean sweep = false;

    /**
     * Loads /level.txt for a screen of the given pixel size and enters room 0.
     */
    public static synchronized void load(int width, int height) throws IOException {
        viewRect[2] = width / 2 << fixedShift;
        viewRect[3] = height / 2 << fixedShift;
        activeArea[2] = width << fixedShift;
        activeArea[3] = height << fixedShift;
        Stage.open("/level.txt");
        mapWidth = Stage.next();
        mapHeight = Stage.next();
        tiles = Stage.nextRows(1, mapWidth * mapHeight)[0];
        records = Stage.nextRows((Stage.ints.size() - Stage.at) / 15, 15);
        nodeStates = new int[records.length];
        for (int i = 0; i < records.length; i++) {
            nodeStates[i] = 1;
        }
        nodes = new GameNode[nodes.length];
        nodes[effectsIndex] = new Effects();
        triggerMask = 0;
        handledMask = 0;
        energy = 900;
        score = 0;
        bombExploded = false;
        tilesChanged = true;
        Hero.weapons = new boolean[5];
        Hero.currentWeapon = 0;
        Hero.remainingEnemies = 0;
        enterRoom(0, true);
    }

    public static boolean isLive(int i) {
        return nodes[i] != null && nodes[i].attrs != null;
    }

    /**
     * Makes room current. With load, creates the room's records that are alive and not live.
     */
    public static void enterRoom(int room, boolean load) {
        currentRoom = room;
        if (!load) {
            return;
        }
        for (int r = 0; r < records.length; r++) {
            int[] rec = records[r];
            // Another room's, dead, or already live: skipped.
            boolean skip = rec[0] != room || (nodeStates[r] & 1) == 0;
            for (int i = effectsIndex + 1; i < nodes.length && !skip; i++) {
                skip = isLive(i) && nodes[i].attrs[10] == r;
            }
            if (skip) {
                continue;
            }
            GameNode n = rec[1] == 1 ? new Hero() : new GameNode();
            n.setType(rec[2]);
            for (int j = 0; j < recordAttrs.length; j++) {
                n.attrs[recordAttrs[j]] = rec[5 + j];
            }
            n.attrs[17] = n.attrs[16];
            n.attrs[10] = r;
            n.prepareRects();
            n.setPosition(rec[3] << fixedShift, rec[4] << fixedShift, true);
            if (n.kind == 1 && rec[2] == 2) {
                Hero.remainingEnemies++;
            }
            place(n);
        }
    }

    /**
     * A drop: a new visible Hero of the type in the current room, with no saved state.
     */
    public static void spawnNode(int x, int y, int type) {
        Hero n = new Hero();
        n.setType(type);
        n.attrs[2] = 2;
        n.attrs[9] = currentRoom;
        n.attrs[10] = -1;
        n.prepareRects();
        n.setPosition(x, y, true);
        place(n);
    }

    // Puts the node in the first free slot after the effects slot; a full table drops it.
    public static void place(GameNode n) {
        for (int i = effectsIndex + 1; i < nodes.length; i++) {
            if (!isLive(i)) {
                nodes[i] = n;
                return;
            }
        }
    }

    public static void destroyTile(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            tiles[y * mapWidth + x] = 0;
        }
    }

    public static void onActorDestroyed() {
        sweep = true;
    }

    /**
     * One frame: node updates, the view, on-screen tests, collisions, trigger reactions, sweep.
     */
    public static synchronized void update() {
        int i;
        for (i = 0; i < nodes.length; i++) {
            if (isLive(i)) {
                nodes[i].onUpdate();
            }
        }
        GameNode hero = nodes[heroIndex];
        for (i = 0; i < 2; i++) {
            viewCenter[i] = hero.pos[i];
            cameraPos[i] = viewCenter[i] - viewRect[2 + i] >> fixedShift;
        }
        for (i = 0; i < nodes.length; i++) {
            if (isLive(i)) {
                nodes[i].checkHits();
            }
        }
        for (i = effectsIndex + 1; i < nodes.length; i++) {
            for (int j = i + 1; j < nodes.length && isLive(i); j++) {
                if (isLive(j) && Collision.rectsOverlap(nodes[i].pos, nodes[i].rectA, nodes[j].pos, nodes[j].rectA)) {
                    nodes[i].collideWith(nodes[j]);
                    if (isLive(i) && isLive(j)) {
                        nodes[j].collideWith(nodes[i]);
                    }
                }
            }
        }
        int fired = triggerMask & ~handledMask;
        handledMask = triggerMask;
        for (i = 0; i < nodes.length && fired != 0; i++) {
            if (isLive(i)) {
                nodes[i].applyPickup(fired);
            }
        }
        if (sweep) {
            for (i = 0; i < nodes.length; i++) {
                if (!isLive(i)) {
                    nodes[i] = null;
                }
            }
            sweep = false;
        }
    }

    public static synchronized void paint(Graphics g) {
        int tile = 1 << tileShift - fixedShift;
        if (tilesChanged || mapImage == null) {
            mapImage = Image.createImage(mapWidth * tile, mapHeight * tile);
            Graphics m = mapImage.getGraphics();
            m.setColor(0x203040);
            m.fillRect(0, 0, mapWidth * tile, mapHeight * tile);
            m.setColor(0x808890);
            for (int i = 0; i < tiles.length; i++) {
                if (tiles[i] != 0) {
                    m.fillRect(i % mapWidth * tile, i / mapWidth * tile, tile - 1, tile - 1);
                }
            }
            tilesChanged = false;
        }
        g.setColor(0);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.drawImage(mapImage, -cameraPos[0], -cameraPos[1], Graphics.TOP | Graphics.LEFT);
        for (int i = effectsIndex + 1; i < nodes.length; i++) {
            if (nodes[i] != null && nodes[i].hasFlags(4)) {
                nodes[i].paint(g);
            }
        }
        nodes[effectsIndex].paint(g);
        g.setColor(0xffffff);
        g.drawString("S:" + score + " E:" + energy + " W:" + Hero.currentWeapon + " R:" + Hero.remainingEnemies,
                2, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Arrows set the hero's velocity; fire uses and harms the other nodes the hero touches.
     */
    public static synchronized void keyPressed(int action) {
        GameNode hero = nodes[heroIndex];
        int speed = 3 << fixedShift;
        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            hero.velocity[0] = action == Canvas.LEFT ? -speed : speed;
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            hero.velocity[1] = action == Canvas.UP ? -speed : speed;
        } else if (action == Canvas.FIRE) {
            for (int i = effectsIndex + 1; i < nodes.length; i++) {
                if (i != heroIndex && isLive(i) && Collision.rectsOverlap(hero.pos, hero.rectA, nodes[i].pos, nodes[i].rectA)) {
                    nodes[i].activateSwitch();
                    nodes[i].doHarm(Hero.currentWeapon + 1);
                }
            }
        }
    }
}
