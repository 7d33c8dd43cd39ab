/*
 * Runs the game's node logic end to end on the emulator's headless device. The @BeforeClass start
 * runs Main once, waits for a few frames, then stops the Stage thread. From then on the tests call
 * Game.update and Game.keyPressed directly. Game, Stage and Hero keep their state in static
 * fields, and every test changes that state. So the @Before method reloads the level each time,
 * and tests do not depend on their order. The helpers find, touch and frames locate nodes, force a
 * hero overlap and advance time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * What GameNode does, run as the game joins it: Main's start on the emulator's headless
 * device, the real sprite files and level, Game's frames and keys.
 */
public class GameNodeTest {

    static Main main;
    static int startFrames;
    static Displayable shown;
    static GameNode hero;

    /**
     * destroyApp only clears Stage.running. The 200 ms sleep gives the loop time to finish its 50
     * ms sleep and exit, so the thread no longer races with later direct Game calls.
     */
    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
        main = new Main();
        main.startApp();
        // Waits at most 100 × 50 ms for three frames, so a stalled start fails the frame check
        // instead of hanging.
        for (int i = 0; i < 100 && Stage.frameCount < 3; i++) {
            Thread.sleep(50);
        }
        main.destroyApp(true);
        Thread.sleep(200);
        startFrames = Stage.frameCount;
        // Read after startApp has called setCurrent, so the start test can check the stage was
        // shown.
        shown = Display.getDisplay(main).getCurrent();
    }

    @Before
    public void load() throws Exception {
        // Game.load replaces the node table and resets score, energy, masks and Hero statics. The
        // hero must therefore be fetched again after it.
        Game.load(main.stage.getWidth(), main.stage.getHeight());
        // Zeroed so the paint test can set the blink phase itself.
        Stage.frameCount = 0;
        hero = Game.nodes[Game.heroIndex];
    }

    // The live node of that type whose attrs[index] is value.
    static GameNode find(int type, int index, int value) {
        // Starts at 1 to skip the effects slot. The first match in slot order wins, and null means
        // no live match.
        for (int i = 1; i < Game.nodes.length; i++) {
            if (Game.isLive(i) && Game.nodes[i].attrs[0] == type && Game.nodes[i].attrs[index] == value) {
                return Game.nodes[i];
            }
        }
        return null;
    }

    static GameNode find(int type) {
        // Hero.setType stores the type in attrs[0], so this matches the first live node of that
        // type.
        return find(type, 0, type);
    }

    // Puts the hero's rect on the node's and runs a frame.
    static void touch(GameNode n) {
        // Solves hero.pos + hero.rectA offset = n.pos + n.rectA offset, which makes the two rect
        // centres coincide. The difference is then 0, below any nonzero half-size sum, so the next
        // update collides them.
        hero.setPosition(n.pos[0] + n.rectA[0] - hero.rectA[0], n.pos[1] + n.rectA[1] - hero.rectA[1], false);
        Game.update();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            Game.update();
        }
    }

    @Test
    public void startLoadsSpritesAndLevelAndRunsFrames() {
        // Three or more frames means the thread started and Game.update ran without throwing.
        assertTrue(startFrames >= 3);
        assertSame(main.stage, shown);
        assertSame(Stage.genSprites.get("N0"), hero.sprite);
        assertEquals(1, Game.nodes[Game.partnerIndex].attrs[0]);
        assertTrue(Game.nodes[Game.effectsIndex] instanceof Effects);
    }

    @Test
    public void setPositionMovesLastPosOnlyWhenFlying() {
        GameNode coin = find(10);
        coin.setPosition(5000, 6000, false);
        assertArrayEquals(new int[] {5000, 6000}, coin.pos);
        assertArrayEquals(new int[] {5000, 6000}, coin.origin);
        // With false, lastPos keeps the position loaded from the record (72, 96 px, shifted by 8).
        // Only the true call below moves it.
        assertArrayEquals(new int[] {72 << 8, 96 << 8}, coin.lastPos);
        coin.setPosition(7000, 8000, true);
        assertArrayEquals(new int[] {7000, 8000}, coin.lastPos);
        assertEquals(coin.maskX << 1, coin.shiftedMaskX);
    }

    @Test
    public void setTypeTakesGeneralSpritesBeforeWorldSprites() {
        assertSame(Stage.worldSprites.get("N2"), find(2).sprite);
        Sprite general = new Sprite();
        Stage.genSprites.put("N2", general);
        try {
            GameNode n = new Hero();
            n.setType(2);
            assertSame(general, n.sprite);
            assertEquals(36, n.attrs.length);
        } finally {
            // The general table is shared and static, so the temporary entry must go. Otherwise
            // later tests would see it.
            Stage.genSprites.remove("N2");
        }
    }

    @Test
    public void prepareRectsWithAndWithoutCollisionRect() {
        // hero: anchor 8 24, bounds 16 x 24, collision rect 2 4 12 20
        assertArrayEquals(new int[] {0, -12 << 8, 8 << 8, 12 << 8}, hero.hitBox);
        // Collision rect 2 4 12 20 gives a centre of (2 + 6, 4 + 10) = (8, 14). Minus anchor (8,
        // 24) that is (0, -10), and the half sizes are 6 and 10. The hitBox uses the bounds the
        // same way: (8 − 8, 12 − 24) with halves 8 and 12.
        assertArrayEquals(new int[] {0, -10 << 8, 6 << 8, 10 << 8}, hero.rectA);
        assertArrayEquals(hero.rectA, hero.rectB);
        assertEquals(3, hero.maskX);
        // coin: no anchor and no collision rect, 8 x 8
        GameNode coin = find(10);
        // With no anchor the offset is simply the half size, 4 px each way.
        assertArrayEquals(new int[] {4 << 8, 4 << 8, 4 << 8, 4 << 8}, coin.hitBox);
        assertArrayEquals(new int[] {0, 0, 4 << 8, 4 << 8}, coin.rectA);
        coin.copyRectA(new int[] {1, 2, 3, 4});
        assertArrayEquals(new int[] {1, 2, 3, 4}, coin.rectA);
    }

    @Test
    public void prepareRectsErrorShowsAnAlertAndTheGameGoesOn() {
        GameNode broken = new GameNode();
        broken.sprite = new Sprite();
        // Null bounds make prepareRects fail. The test expects that failure to show an alert, and
        // the next two frames must still run.
        broken.sprite.bounds = null;
        broken.prepareRects();
        assertTrue(Display.getDisplay(main).getCurrent() instanceof Alert);
        frames(2);
        // Puts the stage back so the following tests see it as current.
        Display.getDisplay(main).setCurrent(main.stage);
    }

    @Test
    public void attributesAndFlagsOnLiveAndClearedNode() {
        GameNode coin = find(10);
        coin.setAttr(3, 7);
        assertEquals(7, coin.getAttr(3));
        coin.setFlags(1 | 8);
        coin.clearFlags(1);
        // Flag 2 was never set here, so it must come from the coin's record. hasFlags needs every
        // bit asked for, which is why 1|2 fails once 1 is cleared.
        assertTrue(coin.hasFlags(2 | 8));
        assertFalse(coin.hasFlags(1 | 2));
        coin.clearRefs();
        assertEquals(0, coin.getAttr(3));
        // A cleared node answers false even for the empty mask.
        assertFalse(coin.hasFlags(0));
    }

    @Test
    public void checkHitsMarksOnScreenNodesAndKillsAfterTheirLifetimes() {
        GameNode coin = find(10);
        GameNode door = find(11, 3, 2);
        Game.update();
        assertTrue(coin.hasFlags(4));
        assertEquals(72 - Game.cameraPos[0], coin.drawPos[0]);
        assertFalse(door.hasFlags(4));
        // off screen, outside its room a9 and the active area: killed on the third counted tick
        door.attrs[1] = 4;
        door.attrs[12] = 2;
        int record = door.attrs[10];
        // Bit 0 keeps the record alive and bit 1 is extra. After the kill only 1 remains, so the
        // record can come back.
        Game.nodeStates[record] = 3;
        frames(2);
        assertNotNull(door.attrs);
        Game.update();
        assertNull(door.attrs);
        assertEquals(1, Game.nodeStates[record]);
        // flag 16: gone after attrs[14] ticks, on screen too
        coin.setFlags(16);
        coin.attrs[14] = 1;
        // With attrs[14] = 1, the node survives the first update and is gone after the second.
        Game.update();
        assertNotNull(coin.attrs);
        Game.update();
        assertNull(coin.attrs);
    }

    @Test
    public void advanceAnimHoldsFramesForTheDelayThenLoopsOrHolds() {
        GameNode enemy = find(2); // sequence 0: delay 4, frames 0 1; sequence 3: delay 3, frames 0 1 0 1
        for (int i = 0; i < 4; i++) {
            enemy.advanceAnim(0, 1, false);
        }
        // Delay 4: four calls stay on frame 0, and the fifth moves to frame 1.
        assertEquals(0, enemy.frameIndex);
        enemy.advanceAnim(0, 1, false);
        assertEquals(1, enemy.frameIndex);
        for (int i = 0; i < 5; i++) {
            enemy.advanceAnim(0, 1, false);
        }
        // Five more calls hold frame 1 and then wrap to frame 0, because the loop flag is false.
        assertEquals(0, enemy.frameIndex);
        enemy.advanceAnim(3, 1, true);
        assertEquals(3, enemy.seqIndex);
        assertFalse(enemy.isAnimationDone());
        for (int i = 0; i < 30; i++) {
            enemy.advanceAnim(3, 1, true);
        }
        // With hold set, the sequence stops on its last frame, index 3 of four, and reports done.
        assertEquals(3, enemy.frameIndex);
        assertTrue(enemy.isAnimationDone());
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // Reads one ARGB pixel and masks off alpha so the comparisons ignore transparency.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void paintDrawsTheFrameAtDrawPosLessOffsetAndBlinks() {
        Image screen = Image.createImage(100, 100);
        Graphics g = screen.getGraphics();
        GameNode spikes = find(13); // anchor 8 8, frame 16 x 8
        spikes.drawPos[0] = 50;
        spikes.drawPos[1] = 50;
        spikes.setFlags(16);
        // A new mutable image is white. With flag 16 on an odd frame count nothing is drawn, and
        // on an even one the frame appears.
        Stage.frameCount = 1;
        spikes.paint(g);
        assertEquals(0xffffff, pixel(screen, 42, 42));
        Stage.frameCount = 2;
        spikes.paint(g);
        assertEquals(0xc04040, pixel(screen, 42, 42));
        // drawPos 50 minus anchor 8 puts the top-left at (42, 42). A 16 × 8 frame covers x 42..57
        // and y 42..49, so (41, 42) and (58, 50) fall just outside.
        assertEquals(0xc04040, pixel(screen, 57, 49));
        assertEquals(0xffffff, pixel(screen, 41, 42));
        assertEquals(0xffffff, pixel(screen, 58, 50));
    }

    @Test
    public void applyPickupNeedsAnyOrAllOfItsBitsAndOneNewBit() {
        GameNode sw = find(14);
        sw.attrs[3] = 6;
        sw.attrs[5] = 1; // on, any bit
        Game.triggerMask = 2;
        // attrs[3] = 6 holds bits 2 and 4. Fired bit 1 is not among them, so nothing changes.
        sw.applyPickup(1);
        assertEquals(0, sw.attrs[34]);
        sw.applyPickup(2);
        assertEquals(1, sw.attrs[34]);
        sw.attrs[5] = 2 | 1 << 16; // off, every bit
        sw.applyPickup(2);
        assertEquals(1, sw.attrs[34]);
        Game.triggerMask = 6;
        // The every-bit mode waits until triggerMask holds both 2 and 4 (6). It then applies
        // "off", so attrs[34] goes back to 0.
        sw.applyPickup(2);
        assertEquals(0, sw.attrs[34]);
    }

    @Test
    public void pickUpsPayScoreOnceHealEnergizeAndArmUpToTheirCaps() {
        GameNode partner = Game.nodes[Game.partnerIndex];
        hero.attrs[16] = 50;
        partner.attrs[16] = 55;
        touch(find(10));
        touch(find(10));
        // The second find(10) touch adds nothing, so the 50 is paid only once.
        assertEquals(50, Game.score);
        GameNode health = find(22);
        touch(health);
        assertNull(health.attrs);
        assertEquals(60, hero.attrs[16]);
        // Both were raised to 60 from different values, which shows the health pick-up tops each
        // up to the same cap.
        assertEquals(60, partner.attrs[16]);
        touch(find(25));
        assertEquals(1000, Game.energy);
        touch(find(26));
        // Energy went from 900 to 1000 and the second energy pick-up left it there.
        assertEquals(1000, Game.energy);
        assertTrue(Hero.weapons[1]);
        assertEquals(1, Hero.currentWeapon);
        assertEquals(1, hero.attrs[28]);
    }

    @Test
    public void spikesHurtAndKnockTheHeroBackUntilItStops() {
        GameNode spikes = find(13);
        touch(spikes);
        assertEquals(68, hero.attrs[16]);
        assertEquals(-600, hero.velocity[0]);
        frames(100);
        // Hero.onUpdate scales velocity by 7/8 with integer division each tick: −600, −525, −459,
        // and so on. Once it reaches −1 the product truncates to 0, well within 100 frames.
        assertEquals(0, hero.velocity[0]);
        assertTrue(hero.pos[0] < spikes.pos[0] - (8 << 8));
    }

    @Test
    public void fireHurtsTheEnemyUntilItDiesPlaysItsSequenceAndDrops() {
        Hero enemy = (Hero) find(2);
        hero.setPosition(enemy.pos[0] - (4 << 8), enemy.pos[1] + (2 << 8), false);
        Game.update();
        // The hero was placed 4 px from the enemy, but after one frame they are farther apart, so
        // the overlap pushed them.
        assertTrue(enemy.pos[0] - hero.pos[0] > 4 << 8);
        Game.keyPressed(Canvas.FIRE);
        // Fire harms by currentWeapon + 1, so weapon 0 takes the hp from 4 to 3.
        assertEquals(3, enemy.attrs[16]);
        frames(9);
        assertTrue(enemy.hurt);
        Game.update();
        // The hurt state outlasts nine frames and ends on the tenth, as attrs[35] counts down in
        // Hero.onUpdate.
        assertFalse(enemy.hurt);
        Hero.currentWeapon = 1;
        for (int i = 0; i < 2; i++) {
            touch(enemy);
            Game.keyPressed(Canvas.FIRE);
        }
        // Weapon 1 deals 2 per fire: 3 → 1 → 0, clamped at zero rather than −1.
        assertEquals(0, enemy.attrs[16]);
        assertEquals(3, enemy.attrs[26]);
        hero.setPosition(40 << 8, 120 << 8, false);
        int ticks = 0;
        for (; enemy.attrs != null && ticks < 100; ticks++) {
            Game.update();
        }
        assertTrue(ticks >= 15 && ticks < 100);
        // spawnNode marks drops with attrs[10] = −1, which tells them apart from record nodes.
        assertNotNull(find(22, 10, -1));
        assertEquals(0, Hero.remainingEnemies);
    }

    @Test
    public void doHarmSkipsUndamageableAndDestroyedNodesAndClampsHp() {
        Hero sw = (Hero) find(14);
        sw.doHarm(5);
        assertFalse(sw.hurt);
        assertEquals(0, sw.attrs[16]);
        Hero enemy = (Hero) find(2);
        enemy.setFlags(16);
        enemy.doHarm(1);
        // Flag 16 makes the enemy immune, so hp stays at its loaded 4.
        assertEquals(4, enemy.attrs[16]);
        Hero partner = (Hero) Game.nodes[Game.partnerIndex];
        partner.doHarm(100);
        assertEquals(0, partner.attrs[16]);
        assertFalse(partner.hurt);
        assertEquals(8, partner.attrs[26]);
        hero.doHarm(100);
        assertEquals(11, hero.attrs[26]);
        Game.update();
        assertEquals(11, hero.attrs[26]);
    }

    @Test
    public void usingTheSwitchBlowsUpBombAndMineAndMakesTheEnemyDrop() {
        final int[] vibrated = {0};
        final Device device = DeviceFactory.getDevice();
        // Every Device call is passed through, and vibrate durations are also summed. The finally
        // block restores the real device even if an assertion throws.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrated[0] += (Integer) args[0];
                    }
                    return method.invoke(device, args);
                }));
        GameNode sw = find(14);
        GameNode bomb = find(20);
        GameNode mine = find(18);
        GameNode enemy = find(19);
        // Shifting by tileShift (12) turns fixed-point positions into tile coordinates.
        int bombX = bomb.pos[0] >> 12;
        int bombY = bomb.pos[1] >> 12;
        int enemyX = enemy.pos[0];
        try {
            touch(sw);
            Game.keyPressed(Canvas.FIRE);
            assertEquals(1, sw.attrs[34]);
            Game.update();
        } finally {
            DeviceFactory.setDevice(device);
        }
        assertNull(bomb.attrs);
        assertNull(mine.attrs);
        assertNull(enemy.attrs);
        assertTrue(Game.bombExploded);
        assertEquals(600, vibrated[0]);
        for (int y = -1; y <= 1; y++) {
            for (int x = -1; x <= 1; x++) {
                // The 3 × 3 tiles around the bomb are cleared.
                assertEquals(0, Game.tiles[(bombY + y) * Game.mapWidth + bombX + x]);
            }
        }
        // The drop appears at the destroyed enemy's x.
        assertEquals(enemyX, find(25, 10, -1).pos[0]);
        // the mine's sparks drift to the partner; every particle dies when its life is spent
        Effects effects = (Effects) Game.nodes[Game.effectsIndex];
        int[] spark = null;
        for (int i = 0; i < effects.particles.length; i++) {
            // Keeps the last particle aimed at the partner.
            if (effects.particles[i][7] == Game.partnerIndex) {
                spark = effects.particles[i];
            }
        }
        GameNode partner = Game.nodes[Game.partnerIndex];
        int distance = Math.abs(partner.pos[0] - spark[0]) + Math.abs(partner.pos[1] - spark[1]);
        frames(10);
        // Each tick moves a particle 1/8 of the remaining gap toward its target, on top of its own
        // velocity.
        assertTrue(Math.abs(partner.pos[0] - spark[0]) + Math.abs(partner.pos[1] - spark[1]) < distance / 2);
        frames(80);
        for (int i = 0; i < effects.particles.length; i++) {
            assertEquals(0, effects.particles[i][4]);
        }
    }

    @Test
    public void bombAtTheMapCornerClearsOnlyTilesOnTheMap() {
        GameNode bomb = find(20);
        // Pixel (8, 8) is the centre of tile (0, 0).
        bomb.setPosition(8 << 8, 8 << 8, false);
        bomb.setFlags(16);
        assertFalse(bomb.performAction());
        assertEquals(1, Game.tiles[0]);
        bomb.clearFlags(16);
        assertTrue(bomb.performAction());
        assertEquals(0, Game.tiles[0]);
        assertEquals(0, Game.tiles[Game.mapWidth + 1]);
        // The blast covers columns −1..1. destroyTile skips the off-map column, and tile 2 lies
        // outside the blast.
        assertEquals(1, Game.tiles[2]);
    }

    @Test
    public void onDestroyClearsSavedStateFiresItsTriggerAndSetsDownTheAttachment() {
        Hero enemy = (Hero) find(2);
        int record = enemy.attrs[10];
        enemy.attrs[4] = 32;
        enemy.attrs[5] = 512;
        Hero carried = (Hero) find(25);
        carried.active = true;
        carried.velocity[0] = 100;
        enemy.attachment = carried;
        enemy.onDestroy();
        assertEquals(0, Game.nodeStates[record]);
        // attrs[4] = 32 is the trigger bit that onDestroy fires.
        assertEquals(32, Game.triggerMask);
        assertFalse(carried.active);
        // release zeroes the carried node's velocity and clears active.
        assertEquals(0, carried.velocity[0]);
        Game.update();
        assertFalse(Arrays.asList(Game.nodes).contains(enemy));
        Game.enterRoom(0, true);
        // nodeStates bit 0 is now clear, so enterRoom does not recreate the enemy.
        assertNull(find(2));
    }

    @Test
    public void activateSwitchFiresOnlyWhenUsable() {
        GameNode sw = find(14);
        sw.clearFlags(1);
        sw.activateSwitch();
        assertEquals(0, Game.triggerMask);
        // Without flag 1 the switch still toggles attrs[34], but it fires no trigger.
        assertEquals(1, sw.attrs[34]);
        sw.setFlags(1);
        assertFalse(sw.activateSwitch());
        assertEquals(1, Game.triggerMask);
    }

    @Test
    public void touchItemsChangeRoomsAndNodesLeftBehindDespawnAndReturnUnlessDestroyed() {
        // Touch items of type 30 with attrs[4] 2, 4 or 8 change the current room.
        touch(find(30, 4, 2));
        assertEquals(1, Game.currentRoom);
        GameNode enemy = find(2, 9, 1);
        touch(find(25, 9, 1));
        assertNull(find(25, 9, 1));
        touch(find(30, 4, 4));
        assertEquals(0, Game.currentRoom);
        hero.setPosition(40 << 8, 120 << 8, false);
        frames(30);
        assertNotNull(enemy.attrs);
        Game.update();
        // A node left behind in room 1 lasts 30 frames off screen and despawns on the 31st.
        assertNull(enemy.attrs);
        assertNull(find(2, 9, 1));
        touch(find(30, 4, 8));
        assertEquals(1, Game.currentRoom);
        assertNotNull(find(2, 9, 1));
        // The enemy returns from its live record, but the taken pick-up does not.
        assertNull(find(25, 9, 1));
    }

    @Test
    public void rectsThatOnlyTouchOrHaveNoSizeDoNotOverlap() {
        int[] at = {0, 0};
        // Centres 3 apart against half widths 2 + 2 = 4, and 3 < 4, so they overlap. At 4 apart
        // the strict < fails, so touching does not count.
        assertTrue(Collision.rectsOverlap(at, new int[] {0, 0, 2, 2}, new int[] {3, 0}, new int[] {0, 0, 2, 2}));
        assertFalse(Collision.rectsOverlap(at, new int[] {0, 0, 2, 2}, new int[] {4, 0}, new int[] {0, 0, 2, 2}));
        assertFalse(Collision.rectsOverlap(at, new int[] {0, 0, 2, 2}, at, new int[] {0, 0, 0, 2}));
    }
}
