/*
 * A game object that holds a position in fixed point with 10 fractional bits, animation state
 * taken from an AnimationSet, and two boxes: a body box and a hit box. create picks a subclass by
 * type, attach binds the sprite to a scene and its TileMap, and load or reset sets the starting
 * state. In update, speeds are set, onUpdate runs, and then the speeds are added to the position.
 * The block methods clip speedX or speedY so that this addition leaves the body box against the
 * first solid tile. paint culls against a 176x220 screen and offsets y by 30.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {

	/**
	 * Positions and speeds are in pixels shifted left by 10, so posX 40960 is pixel 40.
	 */
	public int posX;
	public int posY;
	
	public int speedX;
	public int speedY;
	public int baseSpeedX;
	
	private boolean animEnded;
	/**
	 * Each instance starts a million past the previous one, and every applyFlags call adds one, so
	 * the value changes whenever the animation is reapplied.
	 */
	private int serial;
	private int lastSerial;
	
	public int priority;
	/**
	 * Blink countdown; paint decrements it once per call while it is nonzero.
	 */
	protected int delay;
	public boolean enabled;
	public boolean ready;
	
	public boolean active;
	
	public int layer;
	
	public int hitPoints;
	public int score;
	public int health;
	
	public int airTime;
	public int maxSpeedX;
	public int maxSpeedY;
	public int fallSpeedY;
	public int gravity;
	public int animMode;
	
	protected int groupMask;
	protected int type;
	/**
	 * Low 16 bits select the animation; bit 31 mirrors and bit 30 flips; the top four bits also
	 * feed groupMask.
	 */
	protected int flags;
	protected int defaultGravity;
	protected short frameCount;
	protected int frameTick; //TICK
	protected int frameIndex;
	protected int boxLeft; //MIN X
	protected int boxRight; //MAX X
	protected int boxTop; //MIN Y 
	protected int boxBottom; //MAX Y
	private int hitLeft; //MIN X
	private int hitRight; //MAX X
	private int hitTop; //MIN Y
	private int hitBottom;//MAX Y
	/**
	 * Countdown driven by tickExpired: after setTickCounter(2), successive calls return false,
	 * false, true (2 to 1, 1 to 0, 0 to -1).
	 */
	private int tickCounter;
	private boolean loopAnim;
	private static int nextId;
	
	protected int paintFlags; 
	public int stateTimer;
	protected AnimationSet sheet;
	protected boolean extended;
	public GameCanvas host;
	protected GameScene scene;
	public TileMap tileMap;
	
	public int tileType;
	
	public static Player defaultSprite;
	
	public byte[] buffer = new byte[4];
	
	public Sprite(int objType, AnimationSet loader) {
		type = objType;
		sheet = loader;
		active = false;
		serial = nextId;
		nextId += 1000000;
	}

	/**
	 * Types 1, 5, 7, 8 and 9 become Hero; 2 to 4 become Enemy; 10 and 11 become Drone; any other
	 * type, such as 6, becomes a plain Sprite.
	 */
	public final static Sprite create(int charType, AnimationSet set) {
		switch(charType) {
			case 1:
			case 5:
			case 7:
			case 8:
			case 9:
				return new Hero(charType, set);
			case 2:
			case 3:
			case 4:
				return new Enemy(charType, set);
			case 10:
			case 11:
				return new Drone(charType, set);
			case 0:
				// a single shared instance is reused for type 0
				if(defaultSprite == null) { defaultSprite = new Player(charType, set); } 
				return defaultSprite;
			default:
				return new Sprite(charType, set);
		}
	}
	
	protected final boolean tickExpired() {
		return --tickCounter < 0;
	}

	protected final void setTickCounter(int tickValue) {
		tickCounter = tickValue;
	}

	protected final int getTickCounter() {
		return tickCounter;
	}
		
	
	/**
	 * Record layout: bytes 1 and 2 give the x pixel, bytes 3 and 4 the y pixel, and byte 5 holds
	 * the animation index in its low six bits, the mirror bit in bit 7 and the flip bit in bit 6.
	 * reset runs first, so animMode is 0 for every type except 6. Unlike reset, this also sets
	 * defaultGravity.
	 */
	public boolean load(byte data[]) {
		if(GameCanvas.verifyChecksum0()) { return false; }
		
		reset();
		enabled = true;
		posX = ResourceReader.readBytesAsInt(data, 1, 2) << 10; 
		posY = ResourceReader.readBytesAsInt(data, 3, 2) << 10;
		paintFlags = 0;
		int loadedFlags = data[5] & 63;
		switch(type) {
		case 6:
		    animMode = 1;
			break;
		default:
			break;
	}
	// Moves the record's mirror and flip bits up to bits 31 and 30, where applyFlags and paint
	// read them.
	if((data[5] & 128) != 0)
		loadedFlags |= 0x80000000;
	if((data[5] & 64) != 0)
		loadedFlags |= 0x40000000;
	
	applyFlags(loadedFlags);

	speedY = 0;
	speedX = 0;
	fallSpeedY = 0;
	baseSpeedX = 0;
	gravity = 0;
	airTime = 0;
	// 15360 and 20480 are 15 and 20 pixels in the fixed-point scale; defaultGravity 8192 is 8
	// pixels.
	maxSpeedX = 15360;
	maxSpeedY = 20480;
	delay = 0;
	ready = true;
	loopAnim = true;
	defaultGravity = 8192;
	return true;
	}
	
	public final Sprite attach(GameScene scene, int layer) {
		this.layer = layer;
		this.active = true;
		this.scene = scene;
		host = scene.getHost();
		tileMap = scene.getMap();
		return this;
	}
	
	public final void release() {
		scene.removeObject(layer);
	}
	
	public final void applyFlags(int newFlags) {
		flags = newFlags;
		int idx;
		// The mask makes idx non-negative, so only an index at or past sequenceCount returns
		// early; in that case flags is already updated but the boxes, frame data and serial keep
		// their old values.
		if((idx = newFlags & 65535) < 0 || idx >= sheet.sequenceCount) { return; }
		// bit 31 mirrors horizontally, bit 30 flips vertically
		if((flags & 0x80000000) == 0) {
			boxLeft = sheet.boxLeft[idx]; boxRight = sheet.boxRight[idx];
			hitLeft = sheet.hitLeft[idx]; hitRight = sheet.hitRight[idx];
		} 
		else {
			// Mirroring negates and swaps the edges: a box from -4 to 10 becomes -10 to 4.
			boxLeft = -sheet.boxRight[idx]; boxRight = -sheet.boxLeft[idx];
			hitLeft = -sheet.hitRight[idx]; hitRight = -sheet.hitLeft[idx];
		}
		if((flags & 0x40000000) == 0) {
			boxTop = sheet.boxTop[idx]; boxBottom = sheet.boxBottom[idx];
			hitTop = sheet.hitTop[idx]; hitBottom = sheet.hitBottom[idx];
		} 
		else {
			boxTop = -sheet.boxBottom[idx]; boxBottom = -sheet.boxTop[idx];
			hitTop = -sheet.hitBottom[idx]; hitBottom = -sheet.hitTop[idx];
		}
		frameCount = sheet.sequenceLengths[idx];
		frameTick = 0;
		animEnded = false;
		frameIndex = idx;
		groupMask = flags & 0xf0000000;
		// True when any of the top four bits is set, which includes mirror or flip alone.
		extended = (flags & 0xf0000000) != 0;
		serial++;
		return;
	}
	
	/**
	 * A looping animation wraps to frame 0; otherwise it stays on the last frame. In both cases
	 * animEnded stays true until the next applyFlags.
	 */
	public final void advanceFrame() {
		frameTick++;
		if(frameTick >= frameCount) {
			if(loopAnim) { frameTick = 0;}
			else { frameTick--; }
			animEnded = true;
		}
	}
	
	public final boolean isAnimEnded() {
		return animEnded;
	}
	
	public void update() {
		advanceFrame();
		speedX = baseSpeedX;
		// speedY takes fallSpeedY before gravity is added, so a gravity change shows up in the
		// next tick's motion.
		speedY = fallSpeedY;
		fallSpeedY += gravity;
		onUpdate();
		posX += speedX;
		posY += speedY;
	}

	protected void onUpdate() {
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void onCollide() {};

	public void paint(Graphics gfx, int offsetX, int offsetY) { 
	// while delay runs, the sprite blinks (drawn on odd ticks only)
	if(delay != 0 && (--delay <= 0 || (delay & 1) == 0))
		return;
	// A nonzero delay that counts down to 0 also skips that frame.
	int screenX = (posX >> 10) - offsetX;
	int screenY = (posY >> 10) - offsetY + 30;
	boolean isMirrored = (flags & 0x80000000) != 0;
	boolean isFlipped = (flags & 0x40000000) != 0;
	int minOffset;
	int maxOffset;
	if(isMirrored) {
		minOffset = -sheet.extentRight;
		maxOffset = -sheet.extentLeft;
	} else {
		minOffset = sheet.extentLeft;
		maxOffset = sheet.extentRight;
	}
	// Drawing is skipped when the horizontal extent, taken from extentLeft and extentRight and
	// mirrored like the box, lies fully off screen.
	if(screenX + maxOffset < 0 || screenX + minOffset > 176)
		return;
	if(isFlipped) {
		minOffset = -sheet.extentBottom;
		maxOffset = -sheet.extentTop;
	} else {
		minOffset = sheet.extentTop;
		maxOffset = sheet.extentBottom;
	}
	if(screenY + maxOffset < 0 || screenY + minOffset > 220)
		return;
	sheet.draw(gfx, screenX, screenY, flags, frameTick, paintFlags);
	// Restores the full 176x220 clip after drawing.
	gfx.setClip(0, 0, 176, 220);
	return;
	}
	
	/**
	 * Boxes with zero width or zero height never overlap. Edges are inclusive, so a body spanning
	 * pixels 10 to 20 touches a rectangle whose left edge is 20.
	 */
	public final boolean overlaps(int rectLeft, int rectTop, int rectRight, int rectBottom) {
		if(! (boxLeft == boxRight || boxTop == boxBottom)) {
			if(! (rectLeft == rectRight || rectTop == rectBottom)) {
				int posLeft = (posX >> 10) + boxLeft;
				int posRight = (posX >> 10) + boxRight;
				int posTop = (posY >> 10) + boxTop;
				int posBottom = (posY >> 10) + boxBottom;
				return (posRight >= rectLeft && posLeft <= rectRight
						&& posBottom >= rectTop && posTop <= rectBottom);
			}
			return false;
		}
		return false;
	}

	/**
	 * Tests this sprite's hit box against the other sprite's body box; a degenerate hit box gives
	 * false.
	 */
	protected final boolean collidesWith(Sprite other, int ignored) { 
		if(GameCanvas.verifyChecksum0()) { return false; }
		int posLeft = 0;
		int posRight = 0;
		int posTop = 0;
		int posBottom = 0;
		int hl = hitLeft;
		int hr = hitRight;
		int ht = hitTop;
		int hb = hitBottom;
		if(hl != hr && ht != hb) {
			posLeft = hl + (posX >> 10);
			posRight = hr + (posX >> 10);
			posTop = ht + (posY >> 10);
			posBottom = hb + (posY >> 10);
		} else {
			return false;
		}
		return other.overlaps(posLeft, posTop, posRight, posBottom);
	}
		
	public int getLeftEdge(int width) {
		return posX - width / 2; 
	}

	public int getTopEdge(int height) {
		// The margin is four fifths of height less 30 pixels in fixed point: height 35840 gives
		// (5120 << 2) / 5 = 4096, so the result is posY minus 4 pixels.
		return posY - ((height - 30*1024) << 2) / 5; 
	}

	public void paintOverlay(Graphics gfx) {}

	/**
	 * Returns true once for each change in the other sprite's serial, so it fires again after the
	 * other sprite reapplies an animation or is a different instance.
	 */
	protected final boolean hasNewSerial(Sprite other) {
			int s = other.serial;
			if(s != lastSerial) {
				lastSerial = s;
				return true;
			}
		return false;
	}

	/**
	 * getCols and getRows give the grid step along x and y, and coordinates snap to it by integer
	 * division. The vertical span is inset by 2 pixels. For example, with step 16, posX 40 px,
	 * boxLeft -4 and speedX -8 px, tiles at x 32 and 16 are checked. A solid tile at 16 sets
	 * speedX to (32 - 36) px, so the left edge stops at 32.
	 */
	protected boolean blockLeftward() {
		if(speedX >= 0) { return false; }
		int tw = scene.getMap().getCols();
		int th = scene.getMap().getRows();
		int sx = (posX >> 10) + boxLeft;
		int startX = sx / tw * tw;
		int ex = (posX + speedX >> 10) + boxLeft;
		int endX = ex / tw * tw;
		int sy2 = (posY + speedY >> 10) + boxTop + 2;
		int startY = sy2 / th * th;
		int ey = (posY + speedY >> 10) + boxBottom - 2;
		int endY = ey / th * th;
		int tileHit[] = {
			0, 0
		};
		for(int checkY = startY; checkY <= endY; checkY += th) {
			if(sweepTiles(startX, checkY, endX, checkY, -tw, 0, tileHit)) {
				speedX = (tileHit[0] + tw << 10) - (posX + (boxLeft << 10));
				return true;
			}
		}

		return false;
	}

	protected boolean blockRightward() {
		if(GameCanvas.verifyChecksum1()) { return false; }
		if(speedX <= 0) { return false; }
		int tw = scene.getMap().getCols();
		int th = scene.getMap().getRows();
		int sx = (posX >> 10) + boxRight;
		int startX = sx / tw * tw;
		int ex = (posX + speedX >> 10) + boxRight;
		int endX = ex / tw * tw;
		int sy = (posY + speedY >> 10) + boxTop + 2;
		int startY = sy / th * th;
		int ey = (posY + speedY >> 10) + boxBottom - 2;
		int endY = ey / th * th;
		int tileHit[] = {
			0, 0
		};
		for(int checkY = startY; checkY <= endY; checkY += th) {
			if(sweepTiles(startX, checkY, endX, checkY, tw, 0, tileHit)) {
				// Places the right edge one pixel left of the solid tile's snapped x.
				speedX = (tileHit[0] - 1 << 10) - (posX + (boxRight << 10));
				return true;
			}
		}

		return false;
	}

	/**
	 * Any upward speed clears ready without checking tiles. The horizontal span is inset by 3
	 * pixels. A hit lands the sprite: gravity and fallSpeedY go to 0, ready is set, and speedY
	 * moves the bottom edge to one pixel past the tile's snapped y. A miss restores
	 * defaultGravity.
	 */
	protected boolean blockDownward() {
		if(speedY < 0) {
			ready = false;
			return false;
		}
		int tw = scene.getMap().getCols();
		int th = scene.getMap().getRows();
		int sx = (posX + speedX >> 10) + boxLeft;
		int startX = (sx + 3) / tw * tw;
		int ex = (posX + speedX >> 10) + boxRight;
		int endX = (ex - 3) / tw * tw;
		int sy = (posY >> 10) + boxBottom;
		int startY = sy / th * th;
		int ey = (posY + speedY >> 10) + boxBottom;
		int endY = ey / th * th;
		int tileHit[] = {
			0, 0
		};
		for(int checkX = startX; checkX <= endX; checkX += tw) {
			if(sweepTiles(checkX, startY, checkX, endY, 0, th, tileHit)) {
				gravity = 0; 
				fallSpeedY = 0;
				speedY = (tileHit[0] + 1 << 10) - (posY + (boxBottom << 10));
				ready = true;
				return true;
			}
		}

		gravity = defaultGravity; 
		ready = false;
		return false;
	}

	/**
	 * Checks columns with a 2-pixel inset. A blocking hit moves the top edge to one pixel below
	 * the tile's far edge and resets fallSpeedY, using the literal 8192 rather than
	 * defaultGravity. A type-2 hit ends the scan of the remaining columns without blocking.
	 */
	protected boolean blockUpward() {
		if(speedY > 0)
			return false;
		int tw = scene.getMap().getCols();
		int th = scene.getMap().getRows();
		int sx = (posX + speedX >> 10) + boxLeft;
		int startX = (sx + 2) / tw * tw;
		int ex = (posX + speedX >> 10) + boxRight;
		int endX = (ex - 2) / tw * tw;
		int sy = (posY >> 10) + boxTop;
		int startY = sy / th * th;
		int ey = (posY + speedY >> 10) + boxTop;
		int endY = ey / th * th;
		int tileHit[] = {
			0, 0
		};
		for(int checkX = startX; checkX <= endX; checkX += tw)
			if(sweepTiles(checkX, startY, checkX, endY, 0, -th, tileHit)) {
				// tile type 2 does not block upward movement
				if(tileType != 2) {
					fallSpeedY = 0;
					gravity = 8192;
					speedY = (tileHit[0] + th + 1 << 10) - (posY + (boxTop << 10));
					return true;
				}
				break;
			}

		gravity = defaultGravity;
		return false;
	}

	/**
	 * Walks one axis from start to end inclusive, horizontal when stepX is nonzero, and stores the
	 * first solid tile's coordinate and type in tileHit. The tileType field is left at the last
	 * tile read, hit or not, and blockUpward reads it.
	 */
	protected final boolean sweepTiles(int startX, int startY, 
			int endX, int endY, int stepX, int stepY, int tileHit[]) {
		TileMap tm = scene.getMap();
		if(stepX != 0) {
			if(stepX < 0) {
				for(int currX = startX; currX >= endX; currX += stepX) {
					tileType = tm.getTileAt(currX, startY);
					if(isSolidTile(tileType)) {
						tileHit[0] = currX;
						tileHit[1] = tileType;
						return true;
					}
				}

			} else {
					for(int currX = startX; currX <= endX; currX += stepX) {
						tileType = tm.getTileAt(currX, startY);  
					if(isSolidTile(tileType)) {
						tileHit[0] = currX;
						tileHit[1] = tileType;
						return true;
					}
					}
			}
		} else
		if(stepY < 0) {
				for(int currY = startY; currY >= endY; currY += stepY) {
					tileType = tm.getTileAt(startX, currY);
				if(isSolidTile(tileType)) {
					tileHit[0] = currY;
					tileHit[1] = tileType;
					return true;
				}
			} 
		} else {
				for(int currY = startY; currY <= endY; currY += stepY) {
					tileType = tm.getTileAt(startX, currY);
				if(isSolidTile(tileType)) {
					tileHit[0] = currY;
					tileHit[1] = tileType;
					return true;
				}
				}
		}
		return false;
	}

	/**
	 * Tile ids 1, 2, 3, 6 and 10 count as solid; subclasses may override this.
	 */
	protected boolean isSolidTile(int tileId) {
		return tileId == 2 || tileId == 1 || tileId == 10 || tileId == 3 || tileId == 6;
	}

	/**
	 * Positions are cut to whole pixels before being stored. The child gets the same motion
	 * defaults as load, plus animMode 1 and zero lives. Returns null when the scene spawns
	 * nothing.
	 */
	public final Drone spawnChild(int flags, int charType, int posX, int posY) {
		Drone child;
		if((child = (Drone)scene.spawnObject(charType, -1)) != null) {
			int fy = posY >> 10;
			int fx = posX >> 10;
			int childFlags = flags;
			Sprite s = child; 
			s.posX = fx << 10;
			s.posY = fy << 10;
			s.paintFlags = 0;
			s.speedY = 0;
			s.speedX = 0;
			s.fallSpeedY = 0;
			s.baseSpeedX = 0;
			s.gravity = 0;
			s.airTime = 0;
			s.maxSpeedX = 15360;
			s.maxSpeedY = 20480;
			s.delay = 0;
			s.ready = true;
			s.loopAnim = true;
			s.defaultGravity = 8192;
			s.applyFlags(childFlags);
		    child.animMode = 1;
			child.lives = 0;
		}
		return child;
	}

	public void applyDamage(int damage, int kind, Sprite source, int value, boolean flag) {
		// a non-positive damage is replaced by a random amount
		if(damage <= 0) {
			// Health is not clamped and may go below zero.
			damage = RandomSource.nextSharedBounded(4) + 2;
		}
		health -= damage;
	}

	/**
	 * Types 1 to 5 and 7 to 9 count as creatures.
	 */
	public final boolean isCreature() {
		switch(type) {
		case 2:
		case 3:
		case 4:
			return true;
		case 5:
		case 1:
		case 7:
		case 8:
		case 9:
				return true;
		default:
			return false;
		}
	}

	/**
	 * Types 7, 8 and 9 count as bosses, except when verifyChecksum1 returns true.
	 */
	public final boolean isBoss() {
		if(GameCanvas.verifyChecksum1()) return false;
		switch(type) {
		case 8:
				return true;
		case 9:
				return true;
		case 7:
				return true;
		default:
			return false;
		}
	}

	/**
	 * Leaves defaultGravity, health, score and layer unchanged; applyFlags(0) selects animation 0
	 * unmirrored and bumps serial.
	 */
	public void reset() {
		posX = 0;
		posY = 0;
		paintFlags = 0;
		animMode = 0;
		speedY = 0;
		speedX = 0;
		fallSpeedY = 0;
		baseSpeedX = 0;
		gravity = 0;
		airTime = 0;
		maxSpeedX = 15360;
		maxSpeedY = 20480;
		delay = 0;
		ready = true;
		loopAnim = true;
		paintFlags = 0;
		applyFlags(0);
		stateTimer = 0;
		enabled = true;
	}

	//Static
	static {
		nextId = 0;
	}
}
