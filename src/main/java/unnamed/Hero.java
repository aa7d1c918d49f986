package unnamed;

/**
 * Creature whose behaviour is a small state machine per type (1, 5, 7, 8 and 9). Positions and
 * speeds are fixed point with 10 fractional bits, so 1024 equals one map unit.
 */
public final class Hero extends Creature
{

	// ------------------------------------------------------------
	private int			state;
	private int			stateTimer2	= 0;
	private RandomSource	dice;
	private int			shotTimer	= 0;
	private int			cooldown	= 0;
	private int			pauseTimer	= 0;
	private int			hitValue;
	private int			pendingHit;
	private int			phase;
	private int			idleCounter;
	/**
	 * Attack frame ticks, indexed by type; altFrames is indexed by frameIndex instead. Both must
	 * cover every index that reaches tryAttack, or the array lookup throws.
	 */
	private int[][]		stateFrames	= { {}, { 1, 2 }, { 2, 3 }, { 2, 3 },
			{ 2, 3 }, { 2, 3 }, { 2, 3 }, { 2, 3 }	};
	private int[][]		altFrames	= { {}, {}, { 7, 8, 9 }, { 7, 8, 9 },
			{}	};
	/**
	 * On a hit shotTimer starts at lastFrame and counts down; animateSwing and refreshTrail key
	 * their steps off it.
	 */
	private int			lastFrame	= 7;
	private int			fireFrame	= 3;

	// ------------------------------------------------------------
	public Hero(int type, AnimationSet set) {
		super(type, set);
		this.dice = new RandomSource();
	}

	// ------------------------------------------------------------
	public final void reset() {
		super.reset();
		this.stateTimer2 = 0;
		this.shotTimer = 0;
		this.pauseTimer = 0;
		changeState(0);
		setTickCounter(0);
		this.slot = super.getCategory();
		super.enabled2 = false;
		this.idleCounter = 0;
	}

	// ------------------------------------------------------------
	public final boolean load(byte[] data) {
		super.load(data);

		// The spawn X is kept as a home point for startMove and for the type 5 relocation.
		this.priority = super.posX;

		// extended is true when the player is to the left; setSpeed then makes motion negative.
		super.extended = Sprite.defaultSprite.posX < super.posX;

		if (super.type == 5) {
			applyState(0, false);
			// Type 5 parks on its last frame until it wakes.
			super.frameTick = (super.frameCount - 1);
		} else if (super.type == 1) {
			changeState(0);
		}

		return true;
	}

	// ------------------------------------------------------------
	public final void onCollide() {
		// Timers drop on every call and go negative freely, so the checks use <= 0 or < 0.
		this.stateTimer2 -= 1;
		this.shotTimer -= 1;
		this.pauseTimer -= 1;
		this.cooldown -= 1;

		refreshTrail();

		if (!super.enabled) {

			// A disabled type 5 is put back into state 1 with its idle count cleared.
			if (super.type == 5) {
				applyState(0, false);
				this.idleCounter = 0;
				changeState(1);
			}

			return;
		}

		switch (super.type) {

		case 8:  // fall through
		case 7:
			switch (this.state) {
			case 0:
			case 4:
				startMove(120, 60);
				break;

			case 1:
				moveBy(((3 + RandomSource.nextSharedBounded(2)) << 10));

				applyState(1, false);

				if (!isPlayerNear()) {
					changeState(4);

					break;
				}

				tickExpired();

				// Attacks only once the tick counter is negative and the player is under 75 units
				// away. Between 75 and 90 units the facing is kept; farther out it turns toward
				// the player.
				if ((( super.getTickCounter() < 0 ) && ( isPlayerWithin(75 * 1024) ) )) {
					super.baseSpeedX = 0;
					changeState(2);
					break;
				} else if (isPlayerWithin(90 * 1024)) {

					break;
				} else {
					super.extended = Sprite.defaultSprite.posX < super.posX;
				}
				break;

			case 2:
				tryAttack();

				if (super.frameTick == 10) {
					GameScene.startShake(5, 2);
				}

				if (isAnimEnded()) {
					// Sixteen ticks must pass before the next attack can start.
					setTickCounter(16);
					changeState(1);
				}

				break;

			case 3:
				animateSwing(6, 40);
				break;
			}

			break;

		case 9:

			switch (this.state) {
			case 0:
			case 4:
				startMove(120, 60);
				break;

			case 1:
				applyState(1, false);

				moveBy(((3 + RandomSource.nextSharedBounded(2)) << 10));

				if (!isPlayerNear()) {
					changeState(4);

					break;
				}

				tickExpired();

				// Acts only when the player is 60 to 75 units away.
				if ((( isPlayerWithin(75 * 1024) ) && ( ! isPlayerWithin(60 * 1024) ) && ( super.getTickCounter() < 0 ))) {

					int value = this.dice.nextBounded(10);

					// chance 70%
					if (value < 7) {
						super.baseSpeedX = 0;

						changeState(2);

						break;
					}

					// chance 30%
					this.stateTimer2 = 30;
					// While stateTimer2 stays positive, applyDamage ignores hits.
					super.baseSpeedX = 0;

					changeState(14);
					break;

				} else if (
						(( isPlayerWithin(90*1024) )
								&& ( Sprite.defaultSprite.score > 12 )
								&& ( Sprite.defaultSprite.score < 23 )
								&& ( super.getTickCounter() < 0 )
								)

						) {

					// Only for scores 13 to 22; a 30% roll sends it into the guarded state 14.
					int value = this.dice.nextBounded(10);

					// chance 30%
					if (value < 3) {
						this.stateTimer2 = 30;
						super.baseSpeedX = 0;

						changeState(14);
						break;
					}

				} else if (! isPlayerWithin(100*1024)) {
					super.extended = Sprite.defaultSprite.posX < super.posX;
				}
				break;

			case 2:
				tryAttack();

				if (isAnimEnded()) {
					setTickCounter(16);
					changeState(1);
				}

				break;

			case 3:
				animateSwing(6,40);
				break;

			case 14:
				// Together with the decrement at the top of onCollide, this drops by 2 per call,
				// so 30 lasts about 15 calls.
				this.stateTimer2 -= 1;

				if (this.stateTimer2 < 0) {
					changeState(1);
					setTickCounter(20);
				}

				break;
			}

			break;

		case 5:
			switch (this.state) {
			case 0:
				// Dormant: it wakes when the player is vertically near and either the scene is not
				// interactive or the player is within 30 units.
				applyState(1, false);
				super.frameTick = 0;

				if (isPlayerNear()) {
					if (!super.scene.isInteractive()) {
						// A stateTimer2 of 10 shields it from hits while the wake animation
						// starts.
						this.stateTimer2 = 10;
						applyState(1, true);
						changeState(7);
					} else if (isPlayerWithin(30 * 1024)) {
						this.stateTimer2 = 10;
						applyState(1, true);
						changeState(7);
					}
				}
				break;

			case 1:
				moveBy((512 * 3));

				applyState(0, false);

				tryShoot();

				this.idleCounter++;

				// A roll below 1 out of 100, allowed only after more than 80 idle calls, starts
				// the state 24 relocation. applyDamage ignores hits in state 24.
				if (RandomSource.nextSharedBounded(100) < 1) {

					if ((this.idleCounter > 80) && super.scene.isInteractive()) {

						applyState(2, false);
						this.stateTimer2 = 15;

						setTickCounter(20);
						super.baseSpeedX = 0;

						this.idleCounter = 0;
						changeState(24);
					}
				}
				break;

			case 3:
				animateSwing(13, 40);

				if (this.shotTimer <= 0) {
					changeState(1);
				}
				break;

			case 7:
				if (super.frameTick == 1) {
					applyState(1, true);
				}

				if (isAnimEnded()) {
					this.stateTimer2 = 0;
					super.frameTick = (super.frameCount - 1);
					this.idleCounter = 0;
					changeState(1);
				}
				break;

			case 24:
				if (isAnimEnded()) {
					// Holds the last frame while waiting for the tick counter.
					super.frameTick = (super.frameCount - 1);
				}

				if (tickExpired()) {
					this.stateTimer2 = 10;

					// Moves onto the player's X when the player stands on tile type 1 less than 10
					// units away vertically; otherwise it returns to the spawn X.
					if ( ( Sprite.defaultSprite.tileType == 1 )
								&& ( (Math.abs(Sprite.defaultSprite.posY - super.posY) >> 10) < 10) 	) {
						super.posX = Sprite.defaultSprite.posX;
					} else {
						super.posX = (this.priority);
					}

					applyState(1, false);
					changeState(7);
				}

				break;
			}

			break;

		case 1:
			switch (this.state) {
			case 0:
				// Idle: motion stays zeroed until the player is vertically near and within 80
				// units.
				applyState(0, false);
				super.baseSpeedX = 0;
				super.fallSpeedY = 0;

				if ((isPlayerNear()) && (isPlayerWithin(80 * 1024))) {
					changeState(1);
				}
				break;

			case 1:
				applyState(1, false);
				moveBy((3 * 1024));

				if (!isPlayerNear()) {
					changeState(0);
					break;
				}

				tickExpired();

				// Between 60 and 70 units away, a 50% roll leaps 60 units toward the player (phase
				// 0), but only if that spot is open.
				if ((super.getTickCounter() < 0 ) && ( isPlayerWithin(70 * 1024) ) && ( ! isPlayerWithin(60 * 1024) )) {
					int dist = 60 * 1024;

					int sign = (Sprite.defaultSprite.posX < super.posX) ? -1 : 1;

					int posX = ((super.posX) + (sign * dist));

					boolean flag = canMoveTo(posX, super.posY);

					if ((flag) && ( this.dice.nextBounded(10) < 5 )) {
						super.baseSpeedX = 0;
						this.phase = 0;
						changeState(6);
						setTickCounter(10);

						break;
					}
				} else if ((super.getTickCounter() < 0 ) && ( isPlayerWithin(40 * 1024) )) {

					// Closer than 40 units, a short hop of 40 units (phase 1) is taken whenever
					// the spot is open.
					int dist = 40 * 1024;

					int sign = (Sprite.defaultSprite.posX < super.posX) ? -1 : 1;

					int posX = ((super.posX) + (sign * dist));

					boolean flag = canMoveTo(posX, super.posY);

					if (flag) {
						super.baseSpeedX = 0;
						this.phase = 1;
						changeState(6);
						setTickCounter(7);

						break;
					}
				} else if (!isPlayerWithin(120 * 1024)) {

					super.extended = Sprite.defaultSprite.posX < super.posX;

				}

				break;

			case 3:
				animateSwing(15, 5);
				break;

			case 6:
				if (tickExpired()) {
					if (this.phase == 0) {
						// Upward launch. With -18000 and gravity 4096 the speed runs -13904,
						// -9808, -5712, -1616 and then 2480, so gravity alone never makes it 0.
						// Landing depends on blockDownward zeroing it.
						super.fallSpeedY = -18000;
						super.gravity = 4096;
						setSpeed(6144);

						// setState skips the animation hook in changeState; the animation is set
						// on the next line instead.
						setState(9);
						applyState(2, false);
					} else {
						// Lower hop: -9000 with gravity 2048 likewise never reaches exactly 0 by
						// itself.
						super.fallSpeedY = -9000;
						super.gravity = 2048;
						setSpeed(3072);

						changeState(9);
						applyState(1, false);
					}
				}
				break;

			case 9:
				if (this.phase == 0) {
					applyState(2, false);
				} else {
					applyState(1, false);
				}

				tryShoot();

				// Frame 1 is shown while rising and frame 2 while falling.
				if (super.fallSpeedY < 0) {
					super.frameTick = 1;
				} else if (super.fallSpeedY > 0) {
					super.frameTick = 2;
				}

				// This is zero only after blockDownward stops the fall; the creature then rests
				// for 30 ticks.
				if (super.fallSpeedY == 0) {
					super.baseSpeedX = 0;

					changeState(0);
					setTickCounter(30);
				}

				break;

			default:
				break;
			}

			break;

		}

	}

	// ------------------------------------------------------------
	private boolean isPlayerNear()
	{
		// Vertical distance in whole units, which must be below 20.
		if ((Math.abs(Sprite.defaultSprite.posY - super.posY) >> 10) < 20) {
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------
	private boolean isPlayerWithin(int range)
	{
		// Horizontal distance in fixed point, strictly below range; for example, 75 * 1024 means
		// 75 units.
		if ((Math.abs(Sprite.defaultSprite.posX - super.posX) < range)) {
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------
	private void setSpeed(int speed)
	{
		// Speed is negative when extended, so extended means moving left.
		super.baseSpeedX = (super.extended) ? (-speed) : speed;
	}

	// ------------------------------------------------------------
	private void moveBy(int speed)
	{
		setSpeed(speed);
		recalcStats();
	}

	// ------------------------------------------------------------
	private void startMove(int width, int height)
	{
		// inner state 4
		changeState(4);

		// Speed is 3 units plus a random term, shifted into fixed point; a term of 0 gives 3072.
		moveBy(((3 + RandomSource.nextSharedBounded(2)) << 10));

		if ((isPlayerNear()) && (isPlayerWithin(width * 1024))) {
			changeState(1);
		}

		// More than height units from the spawn X, it turns back toward it.
		boolean flag  = (Math.abs(super.posX - this.priority) < height * 1024);

		if (!flag) {
			super.extended = (this.priority < super.posX);
		}
	}

	// ------------------------------------------------------------
	private void setState(int state)
	{
		if (this.state != state) {
			this.state = state;
		}
	}

	// ------------------------------------------------------------
	private void changeState(int state)
	{
		// Sets the animation for the new state according to type; states or types without a case
		// keep the current animation.
		setState(state);

		switch (state) {

		case 9:
		case 15:
			switch (super.type) {
			case 1:
				applyState(2, false);
				break;
			default:
				break;
			}

			break;

		case 6:
			switch (super.type) {
			case 1:
				applyState(1, false);
				break;
			default:
				break;
			}
			break;

		case 3:
			switch (super.type) {
			case 5:
			case 1:
				applyState(3, false);
				break;
			default:
				break;
			}

			break;
		case 14:
			switch (super.type) {
			case 5:
				applyState(1, false);
				break;

			default:
				applyState(3, true);
				break;
			}

			break;

		case 2:
			switch (super.type) {
			case 9:
				applyState(2, true);
				break;

			case 7:
			case 8:
				applyState(2, true);
				break;
			}

			break;

		case 1:
			switch (super.type) {
			case 5:
				applyState(0, false);
				break;

			case 1:
				applyState(1, false);
				break;

			default:
				applyState(1, true);
			}
			break;

		case 4:
			switch (super.type) {
			case 5:
				applyState(0, false);
				break;

			case 1:
				applyState(1, false);
				break;

			default:
				applyState(1, false);
			}

			break;

		case 0:
			applyState(0, false);
			break;
		}

	}

	// ------------------------------------------------------------
	public final void onUpdate() {

		// The wall probes may shorten speedX before update applies it, and they reverse the
		// facing.
		if (blockLeftward()) {
			super.extended = false;
		}

		if (blockRightward()) {
			super.extended = true;
		}

		if (blockDownward()) {
			super.gravity = 0;
			super.fallSpeedY = 0;
		}

		// Standing on tile type 5 releases this object.
		if (super.tileType == 5) {
			release();
		}

		return;
	}

	// ------------------------------------------------------------
	public final void update() {
		advanceFrame();

		// Speeds are copied before gravity is added, so this step moves by the fall speed from the
		// previous call.
		super.speedX = super.baseSpeedX;
		super.speedY = super.fallSpeedY;

		super.fallSpeedY += super.gravity;

		onUpdate();

		if ((super.enabled) && (super.scene.isBlocking())) {

			// The right bound is taken from the scene's startX while it is still 0.
			if (super.scene.sceneState == 0) {
				super.scene.sceneState = super.scene.startX;
			}

			// In a blocking scene the box may not leave the range 0 to sceneState. At an edge it
			// stops and turns inward.
			if ((super.posX + (super.boxLeft << 10) <= 0) && (super.baseSpeedX < 0)) {
				changeState(1);
				super.speedX = (super.baseSpeedX = 0);
				super.extended = false;
			} else if ((super.posX + (super.boxRight << 10)
					>(0 + super.scene.sceneState)) && (super.baseSpeedX > 0)) {
				changeState(1);
				super.speedX = (super.baseSpeedX = 0);
				super.extended = true;
			}
		}

		super.posX += super.speedX;
		super.posY += super.speedY;

		return;
	}

	// ------------------------------------------------------------
	private void recalcStats()
	{
		// Probes the single tile at the leading box edge after this step. lFoot equals rFoot, so
		// the loop runs once.
		int w = super.tileMap.getCols();

		int lFoot = 0;
		int rFoot = 0;
		int sign;
		int fY;

		if (super.baseSpeedX < 0) {
			sign = (super.posX + super.baseSpeedX >> 10) + super.boxLeft;
			lFoot = sign;
			rFoot = sign;
		} else if (super.baseSpeedX > 0) {
			sign = (super.posX + super.baseSpeedX >> 10) + super.boxRight;
			lFoot = sign;
			rFoot = sign;
		} else {
			// With no horizontal motion there is nothing to probe.
			return;
		}

		fY = (super.posY + super.fallSpeedY) >> 10;

		for (int x = lFoot; x <= rFoot; x += w) {

			int type = super.tileMap.getTileAt(x, fY);

			// Tile types 0, 5, 6 and 3 block walking. In state 3 it just stops; otherwise it turns
			// around.
			if ( ( type ==  0 )
					|| ( type ==  5 )
					|| ( type ==  6 )
					|| ( type ==  3 ) ) {
				if (this.state == 3) {
					super.baseSpeedX = 0;
				} else {
					super.extended = !super.extended;
					changeState(1);
				}
			}
			
		}

	}

	// ------------------------------------------------------------
	private boolean canMoveTo(int newX, int newY)
	{
		int w = super.tileMap.getCols();
		
		int lFoot = 0;
		int rFoot = 0;
		int sign;

		// Same probe as recalcStats, but at a proposed position; the direction still comes from
		// the current baseSpeedX.
		if (super.baseSpeedX < 0) {
			sign = (newX + super.baseSpeedX >> 10) + super.boxLeft;
			lFoot = sign;
			rFoot = sign;
		} else {		
			if (super.baseSpeedX > 0) {
				sign = (newX + super.baseSpeedX >> 10) + super.boxRight;

				lFoot = sign;
				rFoot = sign;
			}
		}

		sign =  newY >> 10 ;

		for (int x = lFoot; x <= rFoot; x += w) {

			int type = super.tileMap.getTileAt(x, sign);

			if ( ( type ==  0 )
					|| ( type ==  5 )
					|| ( type ==  6 )
					|| ( type ==  3 ) ) {
				return false;
			}
			
		}

		return true;
	}

	// ------------------------------------------------------------
	public final void applyDamage(int damage, int hitstun, Sprite sp, int skillId, boolean upper) {

		// Hits are ignored while stateTimer2 is positive, in state 24, and for type 5 on frame
		// index 4.
		if ( ( this.stateTimer2 > 0 )
				|| ( ( this.state == 24 ) || ( ( super.type == 5 ) && ( super.frameIndex == 4 ) ) ) ) {
			return;
		}

		this.hitValue = calcDamage(damage, sp, skillId, upper);

		if (hitstun < 1) {
			hitstun = 1;
		}

		this.pendingHit = this.hitValue;

		super.health -= this.hitValue;

		// Type -2 shows the damage number at once; other types show it through refreshTrail.
		if (super.type == -2) {

			if (super.slot == 0) {
				super.scene.addDamage(super.posX, super.posY + 60 * 1024 / 4 , this.pendingHit, ((super.extended) ? 0 : 1));
			} else {
				super.scene.addDamage(super.posX, super.posY, this.pendingHit, ((super.extended) ? 0 : 1));
			}

		} else {
			refreshTrail();
		}

		if (super.critical) {
			GameScene.startShake(8 , 2);
		}

		if (super.health > 0) {
			// Restarts the knockback sequence that animateSwing plays.
			this.shotTimer = this.lastFrame;

			spawnChild(0, 10, super.posX + this.dice.nextRemainder(10)*1024, super.posY - (30+this.dice.nextRemainder(10))*1024 );

			// Staggers only from states 0, 1 or 4, or from stance 1, and never while pauseTimer or
			// cooldown is positive.
			if (((this.state != 1) && (this.state != 0) && (this.state != 4) && (super.slot != 1))
					|| (this.pauseTimer > 0) || (this.cooldown > 0)) {
				return;
			}

			changeState(3);

			return;
		}

		int flag = this.hitValue;
		// On death the label is offset -15 units in Y for slot 0 or 1 and -30 units otherwise (60
		// * 1024 / 4 = 15360).
		if (this.slot <= 1) {
			super.scene.addDamage(super.posX, super.posY + (-60* 1024 / 4), flag, ((super.extended) ? 0 : 1));
		} else {
			super.scene.addDamage(super.posX, super.posY + (-60* 1024 / 2), flag, ((super.extended) ? 0 : 1));
		}

		if ( super.isBoss() ) {
			GameScene.setFlash(20 , 0xFF0000);
			GameScene.startShake(20, 2);
		}

		// The player gains this object's experience and money rewards.
		Sprite.defaultSprite.gainExp(getExperienceReward());
		Sprite.defaultSprite.addMoney(getMoneyReward());

		spawnChild(2, 11, super.posX, super.posY);

		// Removed last, after the effects that read its position.
		super.scene.removeObject(super.layer);
	}

	// ------------------------------------------------------------
	public final void setEnabled(boolean b) {
		super.enabled = b;

		if (!super.enabled) {
			// Disabling stops horizontal motion; the idle animation is applied only once ready.
			super.baseSpeedX = 0;

			if (super.ready) {
				applyState(0, false);
			}
		}

		return;
	}

	// ------------------------------------------------------------
	private void tryShoot()	{
		
		// The player is damaged only on overlap, only when it has no serial, and only if
		// hasNewSerial accepts this object.
		if (collidesWith(Sprite.defaultSprite, 1))
		{
			if ( ! Sprite.defaultSprite.isBlocked() ) {
				if ( hasNewSerial(this) ) {
					Sprite.defaultSprite.attack(getAttackPower(), 0, this, 0, -1, false, -1);
					
					fireAt();
				}
			}
		}

		return;
	}

	private void tryAttack() {
		boolean flag = false;

		if (collidesWith(Sprite.defaultSprite, 1)) {

			switch (super.type) {
			case 7:// fall through
			case 8:
			case 9:
				// Damage lands only on the listed frame ticks of the current animation.
				for (int a = 0; a < this.altFrames[super.frameIndex].length; a++) {
					if (super.frameTick == this.altFrames[super.frameIndex][a]) {
						flag = true;
						break;
					}
				}
				break;

			default:
				for (int f = 0; f < this.stateFrames[super.type].length; f++) {
					if (super.frameTick == this.stateFrames[super.type][f]) {
						flag = true;
						break;
					}
				}
				break;
			}

			if (flag) {
				
				if ( ! Sprite.defaultSprite.isBlocked() ) {
					if ( hasNewSerial(this) ) {
						Sprite.defaultSprite.attack(getAttackPower(), 0, this, 0, -1, false, -1);
						
						fireAt();
					}
				}
				
			}
		}
	}

	// ------------------------------------------------------------
	private void fireAt() {
		spawnChild(this.dice.nextBounded(2), 10, Sprite.defaultSprite.posX, Sprite.defaultSprite.posY - 40 * 1024);
	}

	// ------------------------------------------------------------
	private void refreshTrail() {
		// Triggers on the first call after a hit, when the decremented shotTimer equals lastFrame
		// - 1. For slot 0 the number is offset 15 units in Y.
		if (this.shotTimer == (this.lastFrame - 1)) {
			if (super.slot == 0) {
				super.scene.addDamage(super.posX, super.posY + (60 * 1024 / 4), this.pendingHit, (super.extended) ? 0 : 1);
				return;
			}
			super.scene.addDamage(super.posX, super.posY, this.pendingHit, (super.extended) ? 0 : 1);
		}
	}

	// ------------------------------------------------------------
	private void animateSwing(int speed, int stopAt) {
		// Sequence by shotTimer from 6 down: a half-speed push away from the player, a reversal, a
		// stop, a full push at fireFrame, then a stop. At 0 or below it returns to state 0.
		if (this.shotTimer <= 0) {
			changeState(0);
		}
		super.extended = Sprite.defaultSprite.posX < super.posX;

		if (this.shotTimer == (this.lastFrame - 1)) {
			// With speed 6, the half push is 3072 and the full push at fireFrame is 6144.
			super.baseSpeedX = ((super.extended) ? (speed << 10) / 2 : -(speed << 10) / 2);
		} else if (this.shotTimer == (this.lastFrame - 2)) {
			super.baseSpeedX = (-super.baseSpeedX);
		} else if (this.shotTimer == (this.lastFrame - 3)) {
			super.baseSpeedX = 0;
		} else if (this.shotTimer == this.fireFrame) {
			super.baseSpeedX = ((super.extended) ? speed << 10 : -(speed << 10));
			recalcStats();
		} else if (this.shotTimer == (this.fireFrame - 1)) {
			super.baseSpeedX = 0;
			recalcStats();
		}
	}

	// ------------------------------------------------------------
	protected final boolean blockLeftward() {
		if (GameCanvas.verifyChecksum1()) {
			return false;
		}

		if (super.speedX >= 0) {
			return false;
		}

		int res = 0, xfirst, top, bot;
		int tl, tileWidth = super.scene.getMap().getCols();
		int tileHeight = super.scene.getMap().getRows();

		// Columns and rows are snapped to multiples of getCols() and getRows(). Top and bottom are
		// inset by 2 so floor and ceiling tiles don't count as walls.
		xfirst = ((super.posX >> 10) + super.boxLeft) / tileWidth * tileWidth;
		res = ((super.posX + super.speedX >> 10) + super.boxLeft) / tileWidth
				* tileWidth;
		top = (((super.posY + super.speedY) >> 10) + super.boxTop + 2)
				/ tileHeight * tileHeight;
		bot = (((super.posY + super.speedY) >> 10) + super.boxBottom - 2)
				/ tileHeight * tileHeight;

		int arr[] = new int[2];
		arr[0] = 0;
		arr[1] = 0;

		for (tl = top; tl <= bot; tl += tileHeight) {
			if (sweepTiles(xfirst, tl, res, tl, -tileWidth, 0, arr)) {
				// Tile type 2 never blocks sideways movement.
				if (super.tileType == 2) {
					return false;
				}
				// Stops the left box edge right at the far side of the hit tile.
				super.speedX = ((arr[0] + tileWidth) << 10)
						- (super.posX + (super.boxLeft << 10));

				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------
	protected final boolean blockRightward() {
		if (super.speedX <= 0) {
			return false;
		}

		int top, bot, res, xfirst;
		int tl, tileWidth = super.scene.getMap().getCols();
		int tileHeight = super.scene.getMap().getRows();
		xfirst = ((super.posX >> 10) + super.boxRight) / tileWidth
				* tileWidth;
		res = ((super.posX + super.speedX >> 10) + super.boxRight) / tileWidth
				* tileWidth;
		top = (((super.posY + super.speedY) >> 10) + super.boxTop + 2)
				/ tileHeight * tileHeight;
		bot = (((super.posY + super.speedY) >> 10) + super.boxBottom - 2)
				/ tileHeight * tileHeight;

		int arr[] = new int[2];
		arr[0] = 0;
		arr[1] = 0;

		for (tl = top; tl <= bot; tl += tileHeight) {
			if (sweepTiles(xfirst, tl, res, tl, tileWidth, 0, arr)) {

				if (super.tileType == 2) {
					return false;
				}
				// Stops the right box edge one unit short of the hit tile.
				super.speedX = ((arr[0] - 1) << 10)
						- (super.posX + (super.boxRight << 10));
				return true;
			}
		}
		return false;
	}

}
