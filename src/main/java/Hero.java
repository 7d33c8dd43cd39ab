/**
 * Every kind-1 node: hero, partner, enemies, pick-ups, traps and switches. attrs[26] is the
 * animation state and attrs[27] the ticks spent in it; attrs[35] counts the hurt time down.
 */
public class Hero extends GameNode {

    public static boolean[] weapons = new boolean[5]; //slots 1..4
    public static int currentWeapon = 0;
    public static int remainingEnemies = 0;

    public boolean hurt = false;
    public Hero attachment = null; //a carried node

    public Hero() {
        this.kind = 1;
    }

    /**
     * Kind-1 nodes use attributes up to index 35.
     */
    public void setType(int type) {
        super.setType(type);
        this.attrs = new int[36];
        this.attrs[0] = type;
    }

    public void setState(int s) {
        if (this.attrs[26] != s) {
            this.attrs[26] = s;
            this.attrs[27] = 0;
        }
    }

    public boolean isInState(int s) {
        return this.attrs[26] == s;
    }

    /**
     * The carried node is set down.
     */
    public void release() {
        this.active = false;
        this.velocity[0] = 0;
        this.velocity[1] = 0;
    }

    public void onUpdate() {
        this.pos[0] += this.velocity[0];
        this.pos[1] += this.velocity[1];
        // Velocity decays, so knock-backs die out.
        this.velocity[0] = this.velocity[0] * 7 / 8;
        this.velocity[1] = this.velocity[1] * 7 / 8;
        this.attrs[27]++;
        // State 0 loops, other states hold their last frame.
        if (this.sprite != null && this.sprite.sequences != null) {
            this.advanceAnim(this.attrs[26], 1, this.attrs[26] != 0);
        }
        if (this.attrs[35] > 0 && --this.attrs[35] == 0) {
            this.hurt = false;
        }
        if ((this.attrs[1] & 8) != 0 && this.attrs[16] <= 0) {
            this.performAction();
        }
    }
}
