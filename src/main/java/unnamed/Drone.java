package unnamed;

/**
 * Sprite that moves in a straight line, with no gravity or tile checks in update, and releases
 * itself once its animation ends.
 */
public final class Drone extends Sprite
{

	// ------------------------------------------------------------
	public int lives;

	// ------------------------------------------------------------
	public Drone(int type, AnimationSet animations) {
		super(type, animations);
	}

	// ------------------------------------------------------------
	public final void update() {
		super.advanceFrame();

		super.speedX = super.baseSpeedX;
		super.speedY = super.fallSpeedY;

		super.posX += super.speedX;
		super.posY += super.speedY;
	}

	// ------------------------------------------------------------
	public final void reset() {
		super.reset();
		// Clears all motion so that a reused drone starts still.
		super.animMode = 1;
		super.stateTimer = 0;

		super.baseSpeedX = 0;
		super.fallSpeedY = 0;
		super.gravity = 0;
		super.score = 0;
	}

	// ------------------------------------------------------------
	public final void onCollide() {
		if (super.isAnimEnded()) {
			// Holds the last frame before release.
			super.frameTick = (super.frameCount - 1);
			release();
		}
	}

	// ------------------------------------------------------------
	protected final boolean isSolidTile(int type) {
		return (type == 2) || (type == 1)  || (type == 10)
				||(type == 3)  || (type == 6)  || (type == 5) ;
	}
}
