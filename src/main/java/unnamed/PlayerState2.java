/*
 * A mutable record of one game object's fields, with idle values set by the constructor through
 * resetDefaults. setActive(true) raises a private dirty flag. clearIfDirty then resets a subset of
 * fields once and lowers the flag. Fields not touched by clearIfDirty, such as the positions and
 * score, keep their values across a clear.
 */
package unnamed;

public final class PlayerState2 {
	public boolean active;
	public byte type;
	public byte subType;
	public byte direction;
	public byte state;
	/**
	 * Starts at -1, and both resetDefaults and clearIfDirty put it back to -1.
	 */
	public int target = -1;
	public int timer;
	public boolean paused = false;
	public int score;
	public short hp;
	public byte level;
	public byte stage;
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	public int rangeX;
	public int rangeY;
	public int delay;
	public int cooldown;
	public int power;
	public int speed;
	public int armor;
	public int lives;
	public short mana;
	public short energy;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int fx;
	public int fy;
	public int gx;
	public int gy;
	public byte mode;
	public short[][] hitboxes;
	public short width;
	public short height;
	public short offX;
	public short offY;
	public boolean visible;
	public boolean locked;
	public boolean dead;
	public String text;
	public String labelText;
	public boolean ready;
	public byte alpha;
	public boolean jumping;
	public boolean grounded;
	public boolean falling;
	public byte[] buffer;
	public byte[] buffer2;
	public short damage;
	public short bonus;
	public short rank;
	public int counter = 0;
	public boolean elite;
	public boolean critical;
	public int nameColor;
	public byte kind;
	public boolean acting;
	public boolean shown;
	public int hitFrame;
	/**
	 * Set only by setActive(true) and cleared only by clearIfDirty, so each activation triggers at
	 * most one clear.
	 */
	private boolean dirty = false;

	public PlayerState2() {
		// resetDefaults runs first so the two 2-byte buffers and the eight hitbox slots exist
		// before active and type are given their idle values.
		this.resetDefaults();
		this.active = false;
		this.type = -1;
	}

	public final void resetDefaults() {
		this.buffer = new byte[2];
		this.buffer2 = new byte[2];
		this.hitboxes = new short[8][];
		this.visible = false;
		this.locked = false;
		this.ready = false;
		this.dead = false;
		this.jumping = false;
		this.rank = 0;
		this.stage = 0;
		this.target = -1;
	}

	/**
	 * Does nothing unless setActive(true) ran since the last clear; afterwards buffer, buffer2 and
	 * hitboxes are null until resetDefaults allocates them again.
	 */
	public final void clearIfDirty() {
		if (this.dirty) {
			this.active = false;
			this.type = -1;
			this.subType = 0;
			this.direction = 0;
			this.state = 0;
			this.target = -1;
			this.timer = 0;
			this.hp = 0;
			this.level = 0;
			this.fx = 0;
			this.fy = 0;
			this.gx = 0;
			this.gy = 0;
			this.text = null;
			this.labelText = null;
			this.grounded = false;
			this.falling = false;
			this.bonus = 0;
			this.buffer = null;
			this.buffer2 = null;
			this.hitboxes = null;
			this.dirty = false;
		}
	}

	public final void setType(int type) {
		// The narrowing cast keeps only the low 8 bits, so 200 becomes -56.
		this.type = (byte) type;
	}

	public final void setActive(boolean active) {
		this.active = active;
		// setActive(false) leaves dirty unchanged, so an earlier activation is still cleared by
		// clearIfDirty.
		if (active) {
			this.dirty = true;
		}
	}

}
