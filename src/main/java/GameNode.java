/*
 * Represents one game-world object as a table of integer attributes plus a fixed-point position, a
 * sprite and an animation cursor, and applies the per-type rules for collisions, pickups,
 * switches, damage and destruction. setType allocates the attribute table and finds the sprite,
 * prepareRects derives the draw offset, hit box, collision rectangles and cell masks from that
 * sprite, and setPosition then places the node and shifts the masks into map cells. Each frame
 * checkHits marks on-screen nodes with flag 4 and computes drawPos, which paint reads, while
 * counters in attrs[13] retire nodes through kill. collideWith, applyPickup, activateSwitch and
 * doHarm act on shared static state in Game and Hero, and the destroying paths of performAction
 * and the pickups in collideWith end in onDestroy, after which attrs is null and only the
 * null-guarded readers may be used.
 */
import javax.microedition.lcdui.Graphics;

public class GameNode {

    /**
     * Set to 0 by the constructor; the code below casts kind-1 nodes to Hero, and collideWith also
     * handles a kind-0 node touching a kind-1 node.
     */
    public int kind;
    /**
     * Null until setType and again after onDestroy or kill; getAttr and hasFlags tolerate null,
     * but setAttr, setFlags and clearFlags do not. Other slots used here: [1] bits 4 and 8 gate
     * off-room expiry and damage, [3] and [4] are trigger bit sets, [5] holds the pickup type in
     * its low byte and the trigger mode in its second byte, [6] a score or drop value, [9] a room,
     * [10] a nodeStates index or -1, [12] to [14] counter limits and the counter.
     */
    public int[] attrs; //[0] type, [2] flags, [16] hp, [17] max hp, [26] animation sequence

    /**
     * Updated only by setPosition when fly is true; checkHits tests this point, not pos, for
     * off-room expiry.
     */
    public int[] lastPos = new int[2];
    /**
     * Fixed-point world position; checkHits shifts it right by Game.fixedShift to get pixels, and
     * pushApart edits only the x entry.
     */
    public int[] pos = new int[2];
    public int[] velocity = new int[2];

    /**
     * When true, collideWith skips the balanced push for types 2, 3, 4 and 9; onDestroy sets it
     * back to false.
     */
    public boolean active = false;
    
    /**
     * Copy of the point most recently passed to setPosition, while pos may move afterwards.
     */
    public int[] origin = new int[2];
    public int[] drawPos = new int[2]; //X A Y kreslenej pozície objektu
    public int[] offset = new int[2];  //X A Y OFFSETu - odsadenie draw od original pozície

    /**
     * Four fixed-point values set by prepareRects: x and y of the box centre relative to pos, then
     * half-width and half-height. checkHits overlaps it with the view, and pushApart uses the
     * half-width in [2].
     */
    public int[] hitBox = new int[4];

    /**
     * Same centre and half-extent layout as hitBox but built from the sprite's collision
     * rectangle; prepareRects gives both equal values and copyRectA replaces only rectA.
     */
    public int[] rectA = new int[4];
    public int[] rectB = new int[4];

    /**
     * The cell masks moved left by the node's cell index, recomputed on each setPosition.
     */
    public int shiftedMaskX = 0;
    public int shiftedMaskY = 0;
    
    /**
     * Built by prepareRects as a run of low bits; 0 until then, which keeps the shifted masks 0.
     */
    public int maskX = 0; //mask buňky viditeľnosti objetku v X
    public int maskY = 0; //mask buňky viditeľnosti objetku v Y

    public Sprite sprite = null;

    /**
     * Index into sprite.sequences and sprite.frameDelays; switching it through advanceAnim resets
     * frameIndex and frameTicks.
     */
    public int seqIndex = 0;
    public int frameIndex = 0; //current frame
    public int frameTicks = 0; //count of currentFrame ticks
    
    /**
     * checkHits resets this to false on every call that finds a live attribute table.
     */
    public boolean updated = false;
    
    /**
     * Only kind is set; attrs and sprite stay null until setType, so getAttr returns 0 and paint
     * draws nothing before then.
     */
    public GameNode() {
        this.kind = 0;
    }

    /**
     * Drops the attribute table and the sprite; onDestroy calls it last, and position and
     * animation state are left untouched.
     */
    public void clearRefs() {
        this.attrs = null;
        this.sprite = null;
    }
    
    /**
     * Sets pos and origin to the same point; lastPos follows only when fly is true, so a call with
     * false leaves the point checkHits tests for expiry where it was. Division binds tighter than
     * the shift, so each mask moves left by the cell index: maskX 7 with pos[0] 100 and cellSize
     * 32 gives 7 << 3 = 56. prepareRects must run first or the masks stay 0.
     */
    public final void setPosition(int x, int y, boolean fly) {
        this.pos[0] = x;
        this.origin[0] = x;
        this.pos[1] = y;
        this.origin[1] = y;

        if (fly) {
            this.lastPos[0] = x;
            this.lastPos[1] = y;
        }
        
        //posunie masku na bunky mapy podľa pozície
        this.shiftedMaskX = this.maskX << this.pos[0] / Game.cellSize;
        this.shiftedMaskY = this.maskY << this.pos[1] / Game.cellSize;        
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    public void onUpdate() {
    }

    /**
     * No null check: valid only between setType and onDestroy or kill, and index must fit the
     * array.
     */
    public final void setAttr(int index, int value) {
        this.attrs[index] = value;
    }

    /**
     * Returns 0 for a node without attributes, so an unset or destroyed node reads as type 0 with
     * zero hp.
     */
    public final int getAttr(int index) {
        if (this.attrs != null) {
            return this.attrs[index];
        }
        return 0;
    }

    /**
     * ORs mask into the flag word attrs[2]; throws NullPointerException when attrs is null.
     */
    public final void setFlags(int mask) {
        this.attrs[2] |= mask;
    }

    /**
     * Clears exactly the bits of mask in attrs[2] and leaves the others.
     */
    public final void clearFlags(int mask) {
        this.attrs[2] &= ~mask;
    }

    /**
     * True only when every bit of mask is set: with attrs[2] = 2, mask 6 gives false and mask 2
     * gives true. A null table gives false.
     */
    public final boolean hasFlags(int mask) {
        if (this.attrs != null) {
            if ((this.attrs[2] & mask) == mask) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Empty hook for subclasses.
     */
    public void onInit() {
    }

    /**
     * Does nothing once attrs is null; otherwise decides visibility and advances the expiry
     * counter in attrs[13].
     */
    public final void checkHits() {
        if (this.attrs != null) {
            this.updated = false;

            // Flag 2 enables the on-screen test; a node without it is treated as off screen and
            // loses flag 4 on every call.
            if ((this.attrs[2] & 2) != 0
                    && Collision.rectsOverlap(Game.viewCenter, Game.viewRect, this.pos, this.hitBox)) {
                this.setFlags(4);

                // Converts fixed point to pixels and subtracts the camera: with a shift of 8, pos
                // 5120 is pixel 20, and a camera at 4 puts drawPos at 16. paint reads these
                // values, so it shows the position from the last visible checkHits.
                this.drawPos[0] = (this.pos[0] >> Game.fixedShift) - Game.cameraPos[0];
                this.drawPos[1] = (this.pos[1] >> Game.fixedShift) - Game.cameraPos[1];

                // Being on screen restarts the off-room counter, except for flag-16 nodes whose
                // counter keeps running below.
                if (!this.hasFlags(16)) {
                    this.attrs[13] = 0;
                }
            } else {
                this.clearFlags(4);

                // An off-screen node counts toward expiry only if it lacks flag 16, has bit 4 in
                // attrs[1], belongs to a room other than Game.currentRoom, and
                // Collision.pointInRect does not find lastPos within the activeArea extents around
                // the view centre.
                if (!this.hasFlags(16)
                        && (this.attrs[1] & 4) != 0
                        && Game.currentRoom != this.attrs[9]
                        && !Collision.pointInRect(this.lastPos[0], this.lastPos[1],
                        Game.viewCenter[0], Game.viewCenter[1], Game.activeArea[2], Game.activeArea[3])) {

                    this.attrs[13]++;

                    // Killed once the counter passes attrs[12]: with a limit of 2, the third
                    // qualifying call kills it.
                    if (this.attrs[13] > this.attrs[12]) {
                        this.kill();
                    }
                }
            }

            // After a kill above attrs is null and hasFlags returns false, so this block is
            // skipped. A flag-16 node counts on every call, visible or not: from 0 with attrs[14]
            // = 3 the calls give 1, 2, 3, 4 and the fourth kills it.
            if (this.hasFlags(16)) {
                this.attrs[13]++;

                if (this.attrs[13] > this.attrs[14]) {
                    this.kill();
                }
            }
        }
    }

    /**
     * Replaces any previous attributes with a fresh table holding only the type in slot 0, so
     * other slots must be set afterwards. The sprite is looked up under the key N followed by the
     * type.
     */
    public void setType(int type) {
        this.attrs = new int[18];
        this.setAttr(0, type);
        // The sprite field is not cleared first; when genSprites is null, a sprite left from an
        // earlier setType is kept and worldSprites is not consulted.
        if( Stage.genSprites != null ) {
            System.out.println( "get Node " + type + "from gen!" );
            this.sprite = (Sprite) Stage.genSprites.get( "N" + type );
        }
        // worldSprites is only a fallback, used when the gen table gave no sprite.
        if( Stage.worldSprites != null && this.sprite == null ) {
            System.out.println( "get Node " + type + "from world!" );
            this.sprite = (Sprite) Stage.worldSprites.get( "N" + type );
        }
        System.out.println("KGameNode.setType(): sprite="+this.sprite );
    }

    /**
     * Needs sprite set, so it belongs after setType and before setPosition, which uses the masks
     * built here.
     */
    public void prepareRects() {
        try {
            // Without a sprite every derived field keeps its old value.
            if (this.sprite == null) {
                return;
            }
            // The first anchor point becomes the offset that paint subtracts from drawPos; with no
            // anchors the offset is zero.
            if (this.sprite.anchors != null) {
                this.offset[0] = this.sprite.anchors[0][0];
                this.offset[1] = this.sprite.anchors[0][1];
            } else {
                this.offset[0] = 0;
                this.offset[1] = 0;
            }

            // Addition binds tighter than the shift, so the centre is (-offset + half size) scaled
            // to fixed point: width 20 and anchor x 4 give (-4 + 10) << fixedShift. Half sizes
            // round down, so width 21 gives a half-width of 10.
            this.hitBox[0] = -this.offset[0] + (this.sprite.bounds[2] >> 1) << Game.fixedShift;
            this.hitBox[1] = -this.offset[1] + (this.sprite.bounds[3] >> 1) << Game.fixedShift;
            this.hitBox[2] = this.sprite.bounds[2] >> 1 << Game.fixedShift;
            this.hitBox[3] = this.sprite.bounds[3] >> 1 << Game.fixedShift;
            // Without a collision rectangle both rectangles take the sprite's half size and a
            // centre at pos itself, not at the hitBox centre.
            if (this.sprite.collisionRect == null) {
                this.rectA[0] = 0;
                this.rectA[1] = 0;
                this.rectA[2] = this.sprite.bounds[2] >> 1 << Game.fixedShift;
                this.rectA[3] = this.sprite.bounds[3] >> 1 << Game.fixedShift;

                this.rectB[0] = 0;
                this.rectB[1] = 0;
                this.rectB[2] = this.sprite.bounds[2] >> 1 << Game.fixedShift;
                this.rectB[3] = this.sprite.bounds[3] >> 1 << Game.fixedShift;

                // The shift count is 2 plus the half-width divided by cellSize; when that quotient
                // is 1 the mask is (1 << 3) - 1 = 7, three low bits. maskY uses rectA's
                // half-height the same way.
                this.maskX = (1 << 2 + this.rectA[2] / Game.cellSize) - 1;
                this.maskY = (1 << 2 + this.rectA[3] / Game.cellSize) - 1;
                return;
            }

            //rectA
            this.rectA[0] = -this.offset[0] + this.sprite.collisionRect[0] + (this.sprite.collisionRect[2] >> 1) << Game.fixedShift;
            // Same centre rule as hitBox applied to the collision rectangle: rect x 2, width 12
            // and anchor x 4 give (-4 + 2 + 6) << fixedShift = 4 << fixedShift.
            this.rectA[1] = -this.offset[1] + this.sprite.collisionRect[1] + (this.sprite.collisionRect[3] >> 1) << Game.fixedShift;
            this.rectA[2] = this.sprite.collisionRect[2] >> 1 << Game.fixedShift;
            this.rectA[3] = this.sprite.collisionRect[3] >> 1 << Game.fixedShift;

            //rectB
            this.rectB[0] = -this.offset[0] + this.sprite.collisionRect[0] + (this.sprite.collisionRect[2] >> 1) << Game.fixedShift;
            // rectB receives exactly the values computed for rectA.
            this.rectB[1] = -this.offset[1] + this.sprite.collisionRect[1] + (this.sprite.collisionRect[3] >> 1) << Game.fixedShift;
            this.rectB[2] = this.sprite.collisionRect[2] >> 1 << Game.fixedShift;
            this.rectB[3] = this.sprite.collisionRect[3] >> 1 << Game.fixedShift;

            // Masks come from rectA, so they follow the collision rectangle when one exists.
            this.maskX = (1 << 2 + this.rectA[2] / Game.cellSize) - 1;
            this.maskY = (1 << 2 + this.rectA[3] / Game.cellSize) - 1;
        } catch (Exception ex) {
            // Any exception, such as an empty anchors array or a short bounds array, goes to
            // Main.alert and leaves the fields written so far.
            Main.alert( "KGameNode.prepareRects(): " + ex, ex );
        }
    }

    /*
     * copy values into rectA
     */
    public final void copyRectA(int[] a) {
        // Copies element by element, so later changes to a do not reach rectA; a needs at least
        // four entries. rectB keeps its prepareRects values.
        for (int i = 0; i < this.rectA.length; i++) {
            this.rectA[i] = a[i];
        }
    }

    /**
     * Ticks accumulate across calls; when currentAnimBlock is true the sequence stops on its last
     * frame instead of wrapping. Asking for a different sequence only switches to its frame 0 and
     * returns.
     */
    public final void advanceAnim(int animType, int tickDelta, boolean currentAnimBlock) {
        try {
            this.frameTicks += tickDelta;

            if (this.seqIndex == animType) {
                // A frame holds while frameTicks is at most its sequence's delay: with delay 2 and
                // tickDelta 1 the counts 1 and 2 stay, and the third call moves on, so each frame
                // lasts delay + 1 calls.
                if (this.sprite.frameDelays[this.seqIndex] >= this.frameTicks) {
                    return;
                }

                this.frameTicks = 0;
                this.frameIndex++;
            } else {
                // Switching resets the cursor and discards the ticks just added.
                this.seqIndex = animType;
                this.frameIndex = 0;
                this.frameTicks = 0;
                return;
            }

            // A looping sequence wraps to frame 0 once it runs past its end.
            if (this.frameIndex >= this.sprite.sequences[this.seqIndex].length && !currentAnimBlock) {
                this.frameIndex = 0;
            }

            // Return when the frame is still inside the sequence, or when it loops, since the wrap
            // above already happened.
            if (this.sprite.sequences[this.seqIndex].length > this.frameIndex || !currentAnimBlock) {
                return;
            }

            // A blocking sequence stays clamped on its last frame, which is the state
            // isAnimationDone tests.
            this.frameIndex = this.sprite.sequences[this.seqIndex].length - 1;
        } catch (Exception ex) {
            // Failures such as a null sprite or an index past the arrays are printed with the
            // node's type and cursor.
            System.out.println("type: " + this.attrs[0] + " seq: " + this.seqIndex + " count: " + this.frameTicks);
            ex.printStackTrace();
        }

    }

    /**
     * Draws at drawPos, which checkHits sets, shifted back by the anchor offset so the anchor
     * lands on drawPos.
     */
    public void paint(Graphics g) {
        if (this.sprite == null) {
            return;
        }
        //zničený objekt bliká
        if (this.hasFlags(16) && (Stage.frameCount & 1) != 0) {
            return;
        }
        // With sequences the cursor picks the frame; without them frame 1 is drawn every time.
        if (this.sprite.sequences != null) {
            this.sprite.drawFrame(g, this.drawPos[0] - this.offset[0], this.drawPos[1] - this.offset[1], this.sprite.sequences[this.seqIndex][this.frameIndex], false);
            return;
        }
        this.sprite.drawFrame(g, this.drawPos[0] - this.offset[0], this.drawPos[1] - this.offset[1], 1, false);
    }

    /**
     * Runs the node's pickup action when its trigger bits have fired. The type lives in the low
     * byte of attrs[5], and 0 means no action.
     */
    public final void applyPickup(int firedBits) {
        int type = this.attrs[5] & 0xff;
        if (type == 0 ) {
            return;
        }

        // The shift binds tighter than &, so this tests bit 16 (value 65536) of attrs[5].
        int mode = (this.attrs[5] & 16 << 12) != 0 ? 1 : 0;

        // Mode 1 needs every bit of attrs[3] present in Game.triggerMask, mode 0 needs any one:
        // attrs[3] = 6 with triggerMask 2 passes mode 0 and fails mode 1.
        if (mode == 1 ? (this.attrs[3] & Game.triggerMask) != this.attrs[3] : (this.attrs[3] & Game.triggerMask) == 0) {
            return;
        }
        // At least one bit of attrs[3] must also be in firedBits.
        if ((this.attrs[3] & firedBits) == 0) {
            return;
        }
        // Type 3 enters the room in attrs[9], type 4 runs performAction on this node, and any type
        // above 4 does nothing.
        switch (type) {
            // Cases 1 and 2 write attrs[34], which only kind-1 nodes have.
            case 1: {
                this.attrs[34] = 1;
                break;
            }
            case 2: {
                this.attrs[34] = 0;
                break;
            }
            case 3: {
                Game.enterRoom( this.attrs[9], true);
                return;
            }
            case 4: {
                this.performAction();
                break;
            }
        }

    }

    /*
     * collide this node with another node
     */
    public final void collideWith(GameNode b) {
        // Only this node's type drives the rules below, so a pair gets both sides' rules only when
        // called once from each side.
        if (this.attrs != null) {

            // The second byte of attrs[5] chooses when attrs[4] is ORed into Game.triggerMask: 1
            // here on touch, 2 in onDestroy, 3 in activateSwitch, with flag 1 required except on
            // destruction. Here one of the two must be a kind-1 node of type 0.
            if ((this.kind == 1 || b.kind == 1) && (this.kind == 1 && this.attrs[0] == 0 || b.kind == 1 && b.attrs[0] == 0) && (this.attrs[5] & 0xff00) == 256 && (this.attrs[2] & 1) != 0) {
                Game.triggerMask |= this.attrs[4];
            }

            if (this.kind == 1 && b.kind == 1) {
                switch (this.attrs[0]) {
                    case 2:
                    case 3:
                    case 4:
                    case 9: {
                        // Types 2, 3, 4 and 9 push apart evenly only against types 0 and 1, and
                        // only while this node is not active.
                        if (b.attrs[0] != 0 && b.attrs[0] != 1 || this.active) {
                            break;
                        }
                        pushApart(this, b, true, 0);
                        break;
                    }
                    // Type 12 acts on types below 9. With attrs[34] = 1 it requests state 1 and
                    // steps the sequence in attrs[26] in blocking mode; while that plays b is
                    // pushed away, and once it ends a type-0 b outside states 3, 20, 18 and 4 is
                    // put in state 8. attrs[27] is then set to 50. Otherwise b is only pushed.
                    case 12: {
                        if (b.attrs[0] < 9) {
                            if (this.attrs[34] == 1) {
                                ((Hero) this).setState(1);
                                this.advanceAnim(this.attrs[26], 1, true);
                                if (this.isAnimationDone()) {
                                    if (b.attrs[0] == 0 && !((Hero) b).isInState(3) && !((Hero) b).isInState(20) && !((Hero) b).isInState(18) && !((Hero) b).isInState(4)) {
                                        ((Hero) b).setState(8);
                                    }
                                } else {
                                    pushApart(b, this, false, 0);
                                }
                                this.setAttr(27, 50);
                                break;
                            }
                            pushApart(b, this, false, 0);
                        }
                        break;
                    }
                    // Type 13 acts only while in state 0 and on types up to 9: b is shoved with
                    // strength 3, an effect spawns, and types 0 and 1 also lose 2 hp.
                    case 13:
                        if (!((Hero) this).isInState(0) || b.attrs[0] > 9) {
                            break;
                        }
                        pushApart(b, this, false, 3);
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0] - Effects.frameHeight(32), this.pos[1] - Effects.frameHeight(32), Main.random.nextInt() % 50, -30, 80, 18, 1, 0);
                        if (b.attrs[0] > 1) {
                            break;
                        }
                        b.doHarm(2);
                        break;
                    // Types 22 and 23 heal both hero and partner when touched by type 0, by a
                    // seventh or a half of max hp, capped at max: max 70 with hp 65 gains 10 and
                    // is capped at 70. The node is then destroyed, so later calls stop at the null
                    // check.
                    case 22: {
                        if (b.attrs[0] != 0) {
                            break;
                        }
                        Game.nodes[Game.heroIndex].attrs[16] += Game.nodes[Game.heroIndex].attrs[17] / 7;
                        if (Game.nodes[Game.heroIndex].attrs[16] > Game.nodes[Game.heroIndex].attrs[17]) {
                            Game.nodes[Game.heroIndex].attrs[16] = Game.nodes[Game.heroIndex].attrs[17];
                        }
                        Game.nodes[Game.partnerIndex].attrs[16] += Game.nodes[Game.partnerIndex].attrs[17] / 7;
                        if (Game.nodes[Game.partnerIndex].attrs[16] > Game.nodes[Game.partnerIndex].attrs[17]) {
                            Game.nodes[Game.partnerIndex].attrs[16] = Game.nodes[Game.partnerIndex].attrs[17];
                        }
                        this.onDestroy();
                        System.out.println("GAZE!");
                        break;
                    }
                    case 23: {
                        if (b.attrs[0] != 0) {
                            break;
                        }
                        Game.nodes[Game.heroIndex].attrs[16] += Game.nodes[Game.heroIndex].attrs[17] / 2;
                        if (Game.nodes[Game.heroIndex].attrs[16] > Game.nodes[Game.heroIndex].attrs[17]) {
                            Game.nodes[Game.heroIndex].attrs[16] = Game.nodes[Game.heroIndex].attrs[17];
                        }
                        Game.nodes[Game.partnerIndex].attrs[16] += Game.nodes[Game.partnerIndex].attrs[17] / 2;
                        if (Game.nodes[Game.partnerIndex].attrs[16] > Game.nodes[Game.partnerIndex].attrs[17]) {
                            Game.nodes[Game.partnerIndex].attrs[16] = Game.nodes[Game.partnerIndex].attrs[17];
                        }
                        this.onDestroy();
                        break;
                    }
                    // Types 24 and 25 add 500 or 125 energy, capped at 1000, then destroy the
                    // node.
                    case 24: {
                        if (b.attrs[0] != 0) {
                            break;
                        }
                        Game.energy += 500;
                        if (Game.energy > 1000) {
                            Game.energy = 1000;
                        }
                        this.onDestroy();
                        break;
                    }
                    case 25: {
                        if (b.attrs[0] != 0) {
                            break;
                        }
                        Game.energy += 125;
                        if (Game.energy > 1000) {
                            Game.energy = 1000;
                        }
                        this.onDestroy();
                        break;
                    }
                    // Types 26 to 29 add 100 energy, unlock weapon slot type minus 25, store that
                    // slot in b.attrs[28] and select it.
                    case 26: {
                        if (b.attrs[0] != 0) {
                            break;
                        }
                        Game.energy += 100;
                        if (Game.energy > 1000) {
                            Game.energy = 1000;
                        }
                        Hero.weapons[1] = true;
                        b.attrs[28] = 1;
                        Hero.currentWeapon = 1;
                        this.onDestroy();
                        break;
                    }
                    case 27: {
                        if (b.attrs[0] != 0) {
                            break;
                        }
                        Game.energy += 100;
                        if (Game.energy > 1000) {
                            Game.energy = 1000;
                        }
                        Hero.weapons[2] = true;
                        b.attrs[28] = 2;
                        Hero.currentWeapon = 2;
                        this.onDestroy();
                        break;
                    }
                    case 28: {
                        if (b.attrs[0] != 0) {
                            break;
                        }
                        Game.energy += 100;
                        if (Game.energy > 1000) {
                            Game.energy = 1000;
                        }
                        Hero.weapons[3] = true;
                        b.attrs[28] = 3;
                        Hero.currentWeapon = 3;
                        this.onDestroy();
                        break;
                    }
                    case 29: {
                        if (b.attrs[0] != 0) {
                            break;
                        }
                        Game.energy += 100;
                        if (Game.energy > 1000) {
                            Game.energy = 1000;
                        }
                        Hero.weapons[4] = true;
                        b.attrs[28] = 4;
                        Hero.currentWeapon = 4;
                        this.onDestroy();
                        break;
                    }
                    // Type 30 is simply consumed on touch by type 0.
                    case 30: {
                        if (b.attrs[0] != 0) {
                            break;
                        }
                        this.onDestroy();
                        break;
                    }
                    default:
                        break;
                }
            }
            // Type 10 pays attrs[6] into the score once and zeroes it, so later contacts add
            // nothing.
            if( this.kind == 0 && b.kind == 1 ) {
                switch( this.attrs[0] ) {
                    case 10: {
                        if (this.attrs[6] > 0) {
                            Game.score += this.attrs[6];
                            this.attrs[6] = 0;
                        }
                        break;
                    }
                }
            }
        }
    }

    /*
     * zisti či animácia aktuálnej sekvencie je kompletná
     */
    public final boolean isAnimationDone() {
        try {
            // True only on the last frame of the current sequence. After blocking advanceAnim this
            // stays true until the sequence changes; a looping sequence reports true only while
            // its last frame shows. Failures give false.
            if (this.frameIndex != this.sprite.sequences[this.seqIndex].length - 1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            System.out.println("isAnimationDone() :: currentFrame: " + this.frameIndex + " animSequence: " + this.seqIndex + " actorType: " + this.attrs[0]);
            e.printStackTrace();
            return false;
        }
    }

    //odtlačí objekty od seba po osi X
    public static void pushApart(GameNode a, GameNode b, boolean balance, int strength) {
        // Subtraction binds tighter than >>, so each side moves an eighth of the gap less the
        // difference in half-widths. a moves first and b uses the new a.pos: a at 100, b at 60,
        // equal half-widths give a 105 and b 60 - (45 >> 3) = 55. Both x velocities are then
        // zeroed.
        if (balance) {
            if (a.pos[0] > b.pos[0]) {
                a.pos[0] += a.pos[0] - b.pos[0] - (a.hitBox[2] - b.hitBox[2]) >> 3;
                b.pos[0] -= a.pos[0] - b.pos[0] - (a.hitBox[2] - b.hitBox[2]) >> 3;
            } else {
                b.pos[0] += b.pos[0] - a.pos[0] - (b.hitBox[2] - a.hitBox[2]) >> 3;
                a.pos[0] -= b.pos[0] - a.pos[0] - (b.hitBox[2] - a.hitBox[2]) >> 3;
            }
            b.velocity[0] = 0;
            a.velocity[0] = 0;
            return;
        }

        // Unbalanced mode moves only a, away from b by a fifth of the difference in half-widths,
        // so equal half-widths move nothing; equal x counts as a being on the left. Strength above
        // 1 also adds 200 per unit to a's x velocity, so strength 3 adds 600; 0 and 1 add none.
        if( a.pos[0] > b.pos[0] ) {
            a.pos[0] += Math.abs(b.hitBox[2] - a.hitBox[2]) / 5;
            if( strength > 1 ) {
                a.velocity[0] += 200 * strength;
            }
        } else {
            a.pos[0] -= Math.abs(b.hitBox[2] - a.hitBox[2]) / 5;

            if (strength > 1 ) {
                a.velocity[0] -= 200 * strength;
            }
        }
    }

    /**
     * Ends the node; the steps that read attrs run before the table is dropped. Afterwards getAttr
     * returns 0, hasFlags returns false, and setAttr or setFlags throw.
     */
    public final void onDestroy() {
        System.out.println("KGameNode.onDestroy()");
        this.setFlags(16);

        // Slot -1 means no saved state; otherwise the entry becomes 0, where kill keeps bit 0: an
        // entry of 3 becomes 0 here and 1 in kill.
        if (this.attrs[10] != -1) {
            Game.nodeStates[this.attrs[10]] = 0;
        }

        // Trigger mode 2 fires attrs[4] on destruction, without the flag-1 test the other modes
        // use.
        if ((this.attrs[5] & 0xff00) == 512) {
            Game.triggerMask |= this.attrs[4];
        }
        // Kind-1 nodes are Hero objects; their attachment is released before references go.
        if (this.kind == 1) {
            Game.onActorDestroyed();
            if ( ((Hero)this).attachment != null) {
                ((Hero)this).attachment.release();
            }
        }
        this.frameIndex = 0;
        this.frameTicks = 0;
        this.velocity[0] = 0;
        this.velocity[1] = 0;
        this.active = false;
        // clearRefs below nulls attrs again and also the sprite, so paint stops drawing.
        this.attrs = null;
        this.pos[0] = 0;
        this.pos[1] = 0;
        this.clearRefs();
        System.gc();
    }

    /**
     * Carries out a node's death or action by type. Returns false only when flag 16 is set,
     * otherwise true, even for types that only start an animation. Several types are destroyed
     * only on a later call, once their sequence has ended and attrs[27] reaches 15.
     */
    public final boolean performAction() {
        int i;
        if (!this.hasFlags(16)) {
            if( this.kind == 1 ) {
                switch( this.attrs[0] ) {
                    // Types 0 and 1 only change state and step their sequence; they are never
                    // destroyed here.
                    case 0: {
                        ((Hero)this).setState( 11 );
                        this.advanceAnim( this.attrs[26], 1, true );
                        break;
                    }
                    case 1: {
                        ((Hero) this).setState( 8 );
                        this.advanceAnim(this.attrs[26], 1, true);
                        break;
                    }
                    case 2:
                        // Until attrs[26] reads 3, each call requests state 3 and steps the
                        // sequence; destruction waits for attrs[26] = 3, a finished sequence and
                        // attrs[27] of at least 15.
                        if (this.attrs[26] != 3) {
                            ((Hero) this).setState(3);
                            this.advanceAnim(this.attrs[26], 1, true);
                        }
                        if (this.attrs[26] != 3 || !this.isAnimationDone() || this.attrs[27] < 15) {
                            break;
                        }
                        // Java's % keeps the dividend's sign, so n spans -9 to 9, with 0 about
                        // twice as likely as each other value. Here 6 to 9 (about 20%) drops type
                        // 22, 1 to 5 (about 25%) drops type 25, and the rest drops nothing.
                        int n = Main.random.nextInt() % 10;
                        if (Hero.remainingEnemies > 0) {
                            --Hero.remainingEnemies;
                        }
                        // A positive attrs[6] picks the drop directly as attrs[6] + 21 and skips
                        // the roll.
                        if (this.attrs[6] > 0) {
                            Game.spawnNode( this.pos[0], this.pos[1], this.attrs[6] + 21);
                        } else if (n > 0) {
                            if (n > 5) {
                                Game.spawnNode( this.pos[0], this.pos[1], 22);
                            } else {
                                Game.spawnNode( this.pos[0], this.pos[1], 25);
                            }
                        }
                        this.onDestroy();
                        break;
                    // Types 3 and 4 behave alike with state 4, splitting drops as 5 to 9 for type
                    // 22 and 1 to 4 for type 25.
                    case 3:
                        if (this.attrs[26] != 4) {
                            ((Hero) this).setState(4);
                            this.advanceAnim(this.attrs[26], 1, true);
                        }
                        if (this.attrs[26] != 4 || !this.isAnimationDone() || this.attrs[27] < 15) {
                            break;
                        }
                        n = Main.random.nextInt() % 10;
                        if (this.attrs[6] > 0) {
                            Game.spawnNode( this.pos[0], this.pos[1], this.attrs[6] + 21);
                        } else if (n > 0) {
                            if (n > 4) {
                                Game.spawnNode( this.pos[0], this.pos[1], 22);
                            } else {
                                Game.spawnNode( this.pos[0], this.pos[1], 25);
                            }
                        }
                        this.onDestroy();
                        break;

                    case 4:
                        if (this.attrs[26] != 4) {
                            ((Hero) this).setState(4);
                            this.advanceAnim(this.attrs[26], 1, true);
                        }
                        if (this.attrs[26] != 4 || !this.isAnimationDone() || this.attrs[27] < 15) {
                            break;
                        }
                        n = Main.random.nextInt() % 10;
                        if (this.attrs[6] > 0) {
                            Game.spawnNode( this.pos[0], this.pos[1], this.attrs[6] + 21);
                        } else if (n > 0) {
                            if (n > 4) {
                                Game.spawnNode( this.pos[0], this.pos[1], 22);
                            } else {
                                Game.spawnNode( this.pos[0], this.pos[1], 25);
                            }
                        }
                        this.onDestroy();
                        break;

                    // Type 6 ignores attrs[6] and always drops: 5 to 9 (about 25%) give type 22,
                    // every other roll type 25.
                    case 6:
                        if (this.attrs[26] != 3) {
                            ((Hero) this).setState(3);
                            this.advanceAnim(this.attrs[26], 1, true);
                        }
                        if (this.attrs[26] != 3 || !this.isAnimationDone() || this.attrs[27] < 15) {
                            break;
                        }
                        n = Main.random.nextInt() % 10;
                        if (n > 4) {
                            Game.spawnNode( this.pos[0], this.pos[1], 22);
                        } else {
                            Game.spawnNode( this.pos[0], this.pos[1], 25);
                        }
                        this.onDestroy();
                        break;

                    // Type 7 uses state 2 and drops type 22 for 3 to 9 (about 35%), otherwise type
                    // 25.
                    case 7:
                        if (this.attrs[26] != 2) {
                            ((Hero) this).setState(2);
                            this.advanceAnim(this.attrs[26], 1, true);
                        }
                        if (this.attrs[26] != 2 || !this.isAnimationDone() || this.attrs[27] < 15) {
                            break;
                        }
                        n = Main.random.nextInt() % 10;
                        if (n > 2) {
                            Game.spawnNode( this.pos[0], this.pos[1], 22);
                        } else {
                            Game.spawnNode( this.pos[0], this.pos[1], 25);
                        }
                        this.onDestroy();
                        break;

                    // Type 8 bursts into five effects and is destroyed at once.
                    case 8:
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0] + (Effects.frameWidth(28) >> 1), this.pos[1] - Effects.frameHeight(28), 0, 0, 10, 16, 2, 0);
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0], this.pos[1] - Effects.frameHeight(32), Main.random.nextInt() % 50, -30, 60, 18, 1, 0);
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0], this.pos[1] - Effects.frameHeight(32), Main.random.nextInt() % 35, -15, 60, 18, 3, 0);
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0], this.pos[1] - Effects.frameHeight(32), Main.random.nextInt() % 50, -30, 60, 18, 1, 0);
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0], this.pos[1] - Effects.frameHeight(32), Main.random.nextInt() % 35, -15, 60, 18, 3, 0);
                        this.onDestroy();
                        break;

                    // Types 11 to 15 disappear without effects.
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15: {
                        this.onDestroy();
                        break;
                    }
                    case 16: {
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0], this.pos[1] - Effects.frameHeight(32), 0, 0, 10, 17, 2, 0);
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0], this.pos[1] - Effects.frameHeight(32), Main.random.nextInt() % 50, -30, 60, 18, 1, 0);
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0], this.pos[1] - Effects.frameHeight(32), Main.random.nextInt() % 35, -15, 70, 18, 3, 0);
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0], this.pos[1] - Effects.frameHeight(32), Main.random.nextInt() % 50, -30, 80, 18, 1, 0);
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0], this.pos[1] - Effects.frameHeight(32), Main.random.nextInt() % 35, -15, 55, 18, 3, 0);
                        this.onDestroy();
                        break;
                    }
                    // Explodes: four effects aimed at the partner, a blast effect, then the 3 by 3
                    // block of tiles around the node is destroyed.
                    case 18: {
                        for (i = 0; i < 4; ++i) {
                            ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0], this.pos[1], Main.random.nextInt() % 180, Main.random.nextInt() % 180, 20, 1, 0, Game.partnerIndex);
                        }
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0] + (Effects.frameHeight(28) >> 1), this.pos[1] - Effects.frameHeight(28), 0, 0, 10, 16, 0, 0);
                        //zasiahne dlaždice okolo stredu výbuchu
                        int tileX = this.pos[0] >> Game.tileShift;
                        // Tile coordinates come from shifting the fixed-point position right by
                        // Game.tileShift.
                        int tileY = this.pos[1] >> Game.tileShift;
                        int[][] neighbours = {
                            {0,
                                1},
                            {0,
                                -1},
                            {1,
                                0},
                            {-1,
                                0},
                            {1,
                                1},
                            {-1,
                                1},
                            {1,
                                -1},
                            {-1,
                                -1},
                            {0,
                                0}
                        };
                        // Only the centre tile is range-checked; at a map edge a neighbour
                        // coordinate can be -1 or the map size and is passed to Game.destroyTile
                        // as is.
                        if (tileX >= 0 && tileX < Game.mapWidth && tileY >= 0 && tileY < Game.mapHeight) {
                            for (int j = 0; j < neighbours.length; ++j) {
                                Game.destroyTile(tileX + neighbours[j][0], tileY + neighbours[j][1]);
                            }
                        }
                        Main.playVibra(300, 100);
                        this.onDestroy();
                        Game.tilesChanged = true;
                        // Returns directly, after flagging Game.tilesChanged, since the node is
                        // already destroyed.
                        return true;
                    }
                    case 19: {
                        // Type 19 is destroyed in one call. With n > -3, rolls -2 to 4 (about 40%)
                        // give type 25 and 5 to 9 type 22; -9 to -3 (about 35%) drop nothing.
                        int n4 = Main.random.nextInt() % 10;
                        if (this.attrs[6] > 0) {
                            Game.spawnNode( this.pos[0], this.pos[1], this.attrs[6] + 21);
                        } else if (n4 > -3) {
                            if (n4 > 4) {
                                Game.spawnNode( this.pos[0], this.pos[1], 22);
                            } else {
                                Game.spawnNode( this.pos[0], this.pos[1], 25);
                            }
                        }
                        this.onDestroy();
                        break;
                    }
                    case 20: {
                        final int n5 = Main.random.nextInt() % 10;
                        // The four partner-aimed effects spawn only when attrs[34] is 1; the rest
                        // matches type 19's drop and type 18's blast, and Game.bombExploded is
                        // also set.
                        for (int k = 0; k < 4; ++k) {
                            if (this.attrs[34] == 1) {
                                ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0], this.pos[1], Main.random.nextInt() % 180, Main.random.nextInt() % 180, 20, 1, 0, Game.partnerIndex);
                            }
                        }
                        if (this.attrs[6] > 0) {
                            Game.spawnNode( this.pos[0], this.pos[1], this.attrs[6] + 21);
                        } else if (n5 > -3) {
                            if (n5 > 4) {
                                Game.spawnNode( this.pos[0], this.pos[1], 22);
                            } else {
                                Game.spawnNode( this.pos[0], this.pos[1], 25);
                            }
                        }
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0] + (Effects.frameWidth(28) >> 1), this.pos[1] - Effects.frameHeight(28), 0, 0, 10, 16, 2, 0);
                        ((Effects) Game.nodes[Game.effectsIndex]).spawn(this.pos[0] + (Effects.frameHeight(28) >> 1), this.pos[1] - Effects.frameHeight(28), 0, 0, 10, 16, 0, 0);
                        int tileX = this.pos[0] >> Game.tileShift;
                        int tileY = this.pos[1] >> Game.tileShift;
                        int[][] neighbours = {
                            {0,
                                1},
                            {0,
                                -1},
                            {1,
                                0},
                            {-1,
                                0},
                            {1,
                                1},
                            {-1,
                                1},
                            {1,
                                -1},
                            {-1,
                                -1},
                            {0,
                                0}
                        };
                        if (tileX >= 0 && tileX < Game.mapWidth && tileY >= 0 && tileY < Game.mapHeight) {
                            for (int j = 0; j < neighbours.length; ++j) {
                                Game.destroyTile(tileX + neighbours[j][0], tileY + neighbours[j][1]);
                            }
                        }

                        Main.playVibra(300, 100);
                        this.onDestroy();
                        Game.bombExploded = true;
                        Game.tilesChanged = true;
                        return true;
                    }

                    // Type 21 plays state 1 in blocking mode and is destroyed on the call where
                    // sequence 1 has finished.
                    case 21:
                        ((Hero) this).setState( 1);
                        this.advanceAnim(this.attrs[26], 1, true);
                        if (this.attrs[26] == 1 && this.isAnimationDone()) {
                            this.onDestroy();
                        }
                        break;

                    default:
                        break;
                }
                
            }
            return true;
        }
        return false;
    }

    /*
     * odpočíta hp (attrs[16]); pri nule objekt zničí
     */
    public final void doHarm(int hp) {
        // Only nodes with bit 8 in attrs[1] take damage, and flag-16 nodes are ignored.
        if ((this.attrs[1] & 8) == 0) {
            return;
        }
        if (this.hasFlags(16)) {
            return;
        }

        // Types 0 and 1 vibrate; other kind-1 types except 6, 7 and 28 are marked hurt with
        // attrs[35] = 10.
        if (this.kind == 1 && this.attrs[0] <= 1) {
            Main.playVibra(80, 100);
        }
        if (this.kind == 1 && this.attrs[0] > 1 && this.attrs[0] != 7 && this.attrs[0] != 6 && this.attrs[0] != 28 ) {
            ((Hero)this).hurt = true;
            this.attrs[35] = 10;
            // A resting node on sequence 0 gets a random x velocity from -69 to 69.
            if (this.velocity[0] == 0 && this.velocity[1] == 0 && this.attrs[26] == 0) {
                this.velocity[0] = Main.random.nextInt() % 70;
            }            
        }
        System.out.println( "doHarm on: " + this.attrs[0] );
        // hp 3 hit for 2 leaves 1 and returns; a second hit gives -1, clamped to 0, and
        // performAction runs. Types whose performAction waits on an animation stay at 0 hp, and
        // each further hit calls performAction again.
        this.attrs[16] -= hp;
        if (this.attrs[16] > 0) {
            return;
        }
        System.out.println( "doHarm -> doDestroy on: " + this.attrs[0] );
        this.attrs[16] = 0;
        this.performAction();
    }

    /**
     * Fires trigger mode 3 when flag 1 is set, and for kind-1 types 14 and 15 sets attrs[34] to 1.
     * Returns false on every path.
     */
    public final boolean activateSwitch() {
        if ((this.attrs[5] & 0xff00) == 768 && (this.attrs[2] & 1) != 0) {
            Game.triggerMask |= this.attrs[4];
        }

        if( this.kind == 1) {
            switch ( this.attrs[0] ) {
                case 14: {
                    System.out.println("use Switch");
                    this.attrs[34] = 1;
                    break;
                }
                case 15: {
                    this.attrs[34] = 1;
                    System.out.println("use Switch_Shoot");
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Lighter than onDestroy: the nodeStates entry keeps only bit 0 instead of becoming 0, and
     * only attrs and sprite are dropped. Position, velocity, active and animation stay, no trigger
     * fires and Game.onActorDestroyed is not called; unlike onDestroy it checks Game.nodeStates
     * for null.
     */
    public final void kill() {
        if (this.attrs[10] != -1 && Game.nodeStates != null) {
            Game.nodeStates[this.attrs[10]] &= 1;
        }
        this.attrs = null;
        this.sprite = null;
    }    
    
}
