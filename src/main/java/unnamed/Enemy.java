/*
 * Runs a per-type state machine for an enemy. onCollide advances the current state and step on
 * each call, applyDamage and flee redirect it into hit, knockback or death states, and onUpdate
 * clamps the resulting speeds at scene and map edges. Types 2 and 4 cycle through idle, patrol,
 * pause, attack run and return home, while type 3 hovers around its home point and may switch once
 * to a dive. Most waits use the inherited tick counter: a step sets it, then polls tickExpired()
 * on later calls before advancing. reset and load fix the home point and ranges and start every
 * enemy in state 0.
 */
package unnamed;

/**
 * Enemy driven by a numbered state machine. Types 2 and 4 share one set of
 * states, type 3 has its own; other types do nothing on update.
 */
public final class Enemy extends Creature {
    /**
     * Current state number; onCollide branches on it first and then on step.
     */
    private int state;
    /**
     * Sub-step inside the current state, put back to 0 by every setState call.
     */
    private int step;
    /**
     * Set once the player has come within detectRange; state 0 then skips the distance check until
     * state 1 clears it.
     */
    private boolean engaged;
    private int detectRange;
    private int attackRange;
    private int sightRange;
    private int lockRange;
    /**
     * Attack destination for types 2 and 4, chosen in state 2 step 0 and used to derive the run
     * speed in step 1.
     */
    private int targetX;
    private int targetY;
    /**
     * Home point, copied from the position in reset or load; state 5 flies back to it and type 3
     * patrols around homeX.
     */
    private int homeY;
    private int homeX;
    /**
     * Per-instance draws for type 3 use this source, while other draws go through the static
     * RandomSource.nextSharedBounded.
     */
    private static RandomSource rng = new RandomSource();
    /**
     * Only load sets this, for type 3, when a shared draw below 10 comes out under 3.
     */
    private boolean diveEnabled;
    /**
     * Starts at -1 so the first contact pre-increments it to 0 and fires exactly once; later
     * contacts see 1, 2, ... until it is set back to -1.
     */
    private int fireDelay = -1;
    /**
     * Counts type 3 proximity checks, and only the first one (value 1) triggers the dive.
     */
    private byte lockCount = 0;
    /**
     * Height at which type 3 ends its rise in state 0 step 5, picked fresh at each cycle.
     */
    private int retreatY;
    private boolean turnedAround;
    /**
     * Snapshot of a type 3 enemy's motion taken in applyDamage and restored when the hit state 8
     * ends; savedFacing holds the tick counter and savedDepth holds flags.
     */
    private int savedStep;
    private int savedState;
    private int savedFacing;
    private int savedDepth;
    private int savedSpeedX;
    private int savedSpeedY;
    /**
     * Per-axis speed cap for the attack run and the return home, lowered to 0x3000 for type 2.
     */
    private int maxSpeed;
    private int diveTargetY = -1;

    static {
        new RandomSource();
    }

    public Enemy(int type, AnimationSet defaultSprite) { super(type, defaultSprite); }

    /**
     * Puts the enemy at position 0, so home also becomes (0, 0); type 2 gets a lower speed cap and
     * lockRange than the other types.
     */
    public final void reset() {
        super.reset();
        setState(0); gravity = 0;  posX = 0; posY = 0; maxSpeed = 15360;
        detectRange = 0x2c000; sightRange = 0x1b800;
        switch (type) { case 2:  maxSpeed = 0x3000; attackRange = 0x2f800; lockRange = 0x1db00; break; default: attackRange = 0x2f800; lockRange = 0x2f800; }
        setTickCounter(0);  engaged = false; homeY = posY; homeX = posX; slot = getCategory(); fireDelay = -1;
    }

    /**
     * Unlike reset, keeps the loaded position as home and gives every type lockRange 0x1db00; only
     * type 3 draws diveEnabled.
     */
    public final boolean load(byte[] data) {
        super.load(data);
        engaged = false;  attackRange = 0x2f800; lockRange = 0x1db00; maxSpeed = 15360; detectRange = 0x2c000; sightRange = 0x1b800;
        switch (type) { case 2: maxSpeed = 0x3000;  break; case 3: diveEnabled = RandomSource.nextSharedBounded(10) < 3; break; default: break; }
        setState(0); gravity = 0; setTickCounter(0); homeY = posY; homeX = posX; fireDelay = -1; slot = getCategory();  return true;
    }

    /**
     * Advances the state machine by one call; nothing happens while disabled or for types other
     * than 2, 3 and 4.
     */
    public final void onCollide() {
        if (!enabled) {
            return;
        }
        switch (type) {
        case 2:
        case 4:
            switch (state) {
            case 0:
                switch (step) {
                // Idle: stands still until the player is horizontally within detectRange, then
                // waits out the tick before recalcStats moves to patrol state 1.
                case 0:
                    baseSpeedX = 0;
                    if (!engaged) {
                        setAnimState(0, true);
                        if (Math.abs(defaultSprite.posX - posX) < detectRange) {
                            engaged = true;
                            step++;
                        }
                    } else {
                        step++;
                    }
                    break;
                case 1:
                    if (tickExpired()) recalcStats();
                    break;
                default:
                    break;
                }
                break;
            // Patrol: each time the tick expires the enemy flips direction and walks at 6144,
            // rechecking the player.
            case 1:
                switch (step) {
                case 0:
                    if (tickExpired()) {
                        extended = !extended;
                        setAnimState(1, true);
                        applyFacingSpeed(6144);
                        if (type == 2) {
                            setTickCounter(5);
                        } else {
                            setTickCounter(15);
                        }
                        // The player must be inside both sightRange horizontally and lockRange
                        // vertically and tryShoot must succeed to advance; otherwise the enemy
                        // stops, disengages and returns to idle.
                        if (Math.abs(defaultSprite.posX - posX) < sightRange && Math.abs(defaultSprite.posY - posY) < lockRange) {
                            if (type == 2 || type == 4) {
                                if (defaultSprite.tryShoot()) step++;
                            } else {
                                step++;
                            }
                        } else {
                            baseSpeedX = 0;
                            fallSpeedY = 0;
                            engaged = false;
                            setState(0);
                        }
                    }
                    break;
                case 1:
                    // After one more tick the enemy pauses in state 3 before attacking.
                    if (tickExpired()) setState(3);
                    break;
                default:
                    break;
                }
                break;
            case 2:
                switch (step) {
                // Picks the attack target; if the player is out of reach or tryShoot fails,
                // recalcStats sends it back to patrol instead.
                case 0: {
                    if (type == 2 || type == 4) {
                        setAnimState(7, true);
                        setTickCounter(10);
                    }
                    // the player must be within reach below, or above as well for type 4
                    boolean inReach = defaultSprite.posY - posY < attackRange
                            && (posY < defaultSprite.posY || type == 4);
                    boolean targetChosen;
                    if (inReach && defaultSprite.tryShoot()) {
                        // The target lies past the player on the far side by a random multiple of
                        // 1024, e.g. a draw of 5 adds 5120.
                        if (posX < defaultSprite.posX) targetX = defaultSprite.posX + (RandomSource.nextSharedBounded(20) << 10);
                        else targetX = defaultSprite.posX - (RandomSource.nextSharedBounded(20) << 10);
                        if (type == 2) {
                            // Type 2 keeps its height when within 50 * 1024 = 51200 of the player
                            // vertically, otherwise aims at player Y minus (10 + r) * 1024.
                            if (Math.abs(defaultSprite.posY - posY) < 50 * 1024) targetY = posY;
                            else targetY = defaultSprite.posY - ((10 + RandomSource.nextSharedBounded(20)) << 10);
                        } else {
                            targetY = defaultSprite.posY - ((10 + RandomSource.nextSharedBounded(20)) << 10);
                        }
                        targetChosen = true;
                    } else {
                        recalcStats();
                        targetChosen = false;
                    }
                    if (targetChosen) step++;
                    break;
                }
                case 1:
                    if (tickExpired()) {
                        // Covers the distance in 8 ticks unless a speed exceeds maxSpeed; then
                        // that axis is capped and the tick count rises so both axes still arrive
                        // together. Example: type 2, maxSpeed 12288, dy 200000: dy / 8 = 25000 is
                        // too fast, so steps = 200000 / 12288 = 16 and baseSpeedX = dx / 16.
                        baseSpeedX = (targetX - posX) / 8;
                        fallSpeedY = (targetY - posY) / 8;
                        int steps = 8;
                        if (Math.abs(fallSpeedY) > maxSpeed) {
                            fallSpeedY = fallSpeedY > 0 ? maxSpeed : -maxSpeed;
                            steps = Math.abs((targetY - posY) / maxSpeed);
                            baseSpeedX = (targetX - posX) / steps;
                        } else if (Math.abs(baseSpeedX) > maxSpeed) {
                            if (baseSpeedX > 0) {
                                baseSpeedX = maxSpeed;
                            } else {
                                baseSpeedX = -maxSpeed;
                            }
                            steps = Math.abs((targetX - posX) / maxSpeed);
                            fallSpeedY = (targetY - posY) / steps;
                        }
                        // Moving in the positive X direction means extended is false, matching
                        // applyFacingSpeed.
                        if (baseSpeedX > 0) extended = false;
                        else extended = true;
                        setAnimState(5, false);
                        setTickCounter(steps);
                        step++;
                    }
                    break;
                case 2:
                    // Damages the player at most once per run: fireDelay goes to 0 only on the
                    // first overlapping call and is reset to -1 when the run ends.
                    if (collidesWith(defaultSprite, 1) && !defaultSprite.isBlocked() && ++fireDelay == 0) {
                        spawnBullet(getAttackPower(), 0);
                        spawnChild(1, 10, posX, posY);
                    }
                    if (tickExpired()) {
                        fallSpeedY = 0;
                        fireDelay = -1;
                        step++;
                        setAnimState(1, false);
                        if (type == 2) {
                            setTickCounter(15);
                        } else {
                            setTickCounter(8);
                        }
                        // Keeps drifting at 4096 in the run's direction while the tick counter set
                        // just above runs out.
                        baseSpeedX = baseSpeedX >= 0 ? 0x1000 : -4096;
                    }
                    break;
                case 3:
                    // Vertical speed is forced to 0 on every call of this step; once the tick
                    // expires the enemy heads home in state 5.
                    fallSpeedY = 0;
                    if (tickExpired()) {
                        baseSpeedX = 0;
                        setState(5);
                    }
                    break;
                default:
                    break;
                }
                break;
            case 3:
                setAnimState(1, true);
                switch (step) {
                case 0:
                    // Waits 5 plus a shared random draw below 10 ticks before the attack state.
                    int pause = 5;
                    baseSpeedX = 0;
                    setTickCounter(pause + RandomSource.nextSharedBounded(10));
                    step++;
                    break;
                case 1:
                    if (tickExpired()) {
                        setState(2);
                    }
                    break;
                default:
                    break;
                }
                break;
            case 4:
                // Losing tryShoot at any step aborts straight back to patrol.
                if (!defaultSprite.tryShoot()) {
                    recalcStats();
                    break;
                }
                baseSpeedX = 0;
                switch (step) {
                case 0:
                    // Samples the player's Y six frames before the animation's end; only a value
                    // at or above posY ends the step.
                    if (frameTick == frameCount - 6) {
                        diveTargetY = defaultSprite.posY;
                        if (diveTargetY <= posY) {
                            diveTargetY = 0;
                            step++;
                        }
                    }
                    break;
                case 1:
                    if (tickExpired()) {
                        recalcStats();
                    }
                    break;
                default:
                    break;
                }
                break;
            case 5:
                switch (step) {
                case 0: {
                    // Same sizing rule as the attack run, aimed at home instead of the target.
                    baseSpeedX = (homeX - posX) / 8;
                    fallSpeedY = (homeY - posY) / 8;
                    int steps = 8;
                    if (Math.abs(fallSpeedY) > maxSpeed) {
                        fallSpeedY = fallSpeedY > 0 ? maxSpeed : -maxSpeed;
                        steps = Math.abs((homeY - posY) / maxSpeed);
                        baseSpeedX = (homeX - posX) / steps;
                    } else if (Math.abs(baseSpeedX) > maxSpeed) {
                        if (baseSpeedX >= 0) {
                            baseSpeedX = maxSpeed;
                        } else {
                            baseSpeedX = -maxSpeed;
                        }
                        steps = Math.abs((homeX - posX) / maxSpeed);
                        fallSpeedY = (homeY - posY) / steps;
                    }
                    setTickCounter(steps);
                    if (baseSpeedX > 0) {
                        extended = false;
                    } else {
                        extended = true;
                    }
                    setAnimState(1, false);
                    step++;
                    break;
                }
                case 1:
                    if (tickExpired()) {
                        // Sets the remaining vertical distance as one step of speed so the enemy
                        // lands on homeY before patrol resumes.
                        fallSpeedY = homeY - posY;
                        step++;
                    }
                    break;
                case 2:
                    recalcStats();
                    break;
                default:
                    break;
                }
                break;
            case 6:
                reportScore();
                break;
            case 7:
                flee();
                break;
            case 8:
                // End of knockback: after the tick from flee, clears the knock speed airTime and
                // goes back to patrol.
                if (tickExpired()) {
                    setTickCounter(0);
                    setState(1);
                    airTime = 0;
                    baseSpeedX = 0;
                }
                break;
            case 10:
                switch (step) {
                case 0:
                    // After the tick expires, the enemy returns home through state 5.
                    if (tickExpired()) setState(5);
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        case 3:
            switch (state) {
            case 0: {
                switch (step) {
                case 0:
                    // Type 3 waits until the player is within 307200 horizontally and 204800
                    // vertically, then starts its hover cycle.
                    if (Math.abs(posX - defaultSprite.posX) <= 307200 && Math.abs(posY - defaultSprite.posY) <= 204800) {
                        step++;
                    }
                    break;
                case 1:
                    // Each cycle sinks at 3072 for 3 ticks, then runs steps 2 to 5: down at 4096
                    // for 8 ticks, still for 2, then up at -4096 until near retreatY.
                    fallSpeedY = 3072;
                    setTickCounter(3);
                    // Beyond 614400 from homeX the enemy is turned back toward home, and
                    // applyFlags sets the matching orientation.
                    if (Math.abs(posX - homeX) >= 614400) {
                        if (!extended) {
                            baseSpeedX = -4096;
                            applyFlags(Integer.MIN_VALUE);
                        } else {
                            baseSpeedX = 4096;
                            applyFlags(0);
                        }
                    } else if (Math.abs(posX - homeX) <= Math.abs(baseSpeedX)) {
                        if (!turnedAround) {
                            turnedAround = true;
                            if (extended) {
                                baseSpeedX = -4096;
                            } else {
                                baseSpeedX = 4096;
                            }
                            step++;
                            break;
                        }
                        if (extended) {
                            baseSpeedX = 4096;
                            applyFlags(0);
                        } else {
                            baseSpeedX = -4096;
                            applyFlags(Integer.MIN_VALUE);
                        }
                    }
                    step++;
                    break;
                case 2:
                    if (tickExpired()) {
                        fallSpeedY = 4096;
                        setTickCounter(8);
                        step++;
                    }
                    break;
                case 3:
                    if (tickExpired()) {
                        fallSpeedY = 0;
                        setTickCounter(2);
                        step++;
                    }
                    break;
                case 4:
                    if (tickExpired()) {
                        fallSpeedY = -4096;
                        step++;
                        // retreatY is homeY plus a random multiple of 1024 from this instance's
                        // source.
                        retreatY = homeY + (rng.nextBounded(20) << 10);
                    }
                    break;
                case 5:
                    // With fallSpeedY at -4096, the rise stops once posY is within one step of
                    // retreatY, i.e. posY <= retreatY + 4096.
                    if (posY <= retreatY - fallSpeedY) {
                        step = 1;
                    }
                    break;
                default:
                    break;
                }
                // Shifting right by 10 divides the position by 1024, the unit used by the overlaps
                // box.
                int tileX = posX >> 10;
                int tileY = posY >> 10;
                // the first time the player comes close, switch to the dive
                if (diveEnabled && defaultSprite.overlaps(tileX - 60, tileY - 60, tileX + 60, tileY + 60) && ++lockCount == 1) {
                    setState(4);
                }
                if (collidesWith(defaultSprite, 1)) {
                    if (!defaultSprite.isBlocked() && ++fireDelay == 0) {
                        spawnBullet(getAttackPower(), 0);
                        spawnChild(1, 10, posX, posY);
                    }
                } else {
                    // Leaving contact re-arms the one-shot hit, so the next contact can damage
                    // again.
                    fireDelay = -1;
                }
                break;
            }
            case 4:
                switch (step) {
                case 0: {
                    // Dive: flies toward the player at 2048 horizontally, with the vertical speed
                    // chosen to reach player Y minus 30720 in the same number of ticks.
                    if (defaultSprite.posX - posX >= 0) {
                        baseSpeedX = 2048;
                    } else {
                        baseSpeedX = -2048;
                    }
                    if (baseSpeedX > 0) {
                        extended = false;
                    } else {
                        extended = true;
                    }
                    int steps = Math.abs(defaultSprite.posX - posX) / 2048;
                    if (steps == 0) {
                        if (fallSpeedY >= 0) {
                            fallSpeedY = 2048;
                        } else {
                            fallSpeedY = -2048;
                        }
                    } else {
                        fallSpeedY = (defaultSprite.posY - 30720 - posY) / steps;
                    }
                    // Vertical speed is kept in 2048..4096 in magnitude, else forced to 2048 with
                    // its sign. Example: dx 40960 gives 20 steps; dy 61440 gives 3072, kept; dy
                    // 204800 gives 10240, replaced by 2048.
                    if (Math.abs(fallSpeedY) < 2048 || Math.abs(fallSpeedY) > 4096) {
                        if (fallSpeedY >= 0) {
                            fallSpeedY = 2048;
                        } else {
                            fallSpeedY = -2048;
                        }
                    }
                    setAnimState(2, true);
                    setTickCounter(30);
                    step++;
                    break;
                }
                case 1:
                    // After 30 ticks the dive ends: the player is hit if within 40 units and not
                    // blocked, a child is spawned and the enemy is released either way.
                    if (tickExpired()) {
                        int tileX = posX >> 10;
                        int tileY = posY >> 10;
                        if (defaultSprite.overlaps(tileX - 40, tileY - 40, tileX + 40, tileY + 40) && !defaultSprite.isBlocked()) {
                            spawnChild(1, 10, posX, posY);
                            spawnBullet(getAttackPower(), 0);
                        }
                        spawnChild(2, 11, posX, posY);
                        release();
                    }
                    break;
                default:
                    break;
                }
                break;
            case 6:
                reportScore();
                break;
            case 7:
                flee();
                break;
            case 8:
                switch (step) {
                case 0:
                    // Hit stun for type 3: spawns a child, then waits at least 2 ticks and for the
                    // hit animation to finish.
                    setTickCounter(2);
                    spawnChild(1, 10, posX, posY);
                    step++;
                    break;
                case 1:
                    // restore what was interrupted by the hit
                    if (tickExpired() && isAnimEnded()) {
                        step = savedStep;
                        state = savedState;
                        setTickCounter(savedFacing);
                        applyFlags(savedDepth);
                        baseSpeedX = savedSpeedX;
                        fallSpeedY = savedSpeedY;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Common fallback into patrol: loop animation, walk in the facing direction, 15-tick wait, no
     * vertical speed, state 1 at step 0.
     */
    private void recalcStats() { setAnimState(1, true); applyFacingSpeed(6144); setTickCounter(15); fallSpeedY = 0;  setState(1); }

    /**
     * Maps a logical animation number to the sprite's animation index per type; e.g. 7 gives index
     * 2 for types 2 and 4 and looping index 0 for type 3, while 3 for type 3 and 4 for type 4
     * change nothing.
     */
    private void setAnimState(int anim, boolean loop) {
        switch (anim) {
        default: break;
        case 0:
        case 1: applyState(0, loop);  break;
        case 2: if (type == 2 || type == 4)         applyState(1, loop); else applyState(0, loop);
                break;
        case 3: if (type == 2)    applyState(0, loop);
                else if (type == 4)  applyState(0, loop);                break;
        case 4: if (type == 3) applyState(0, loop);
                else if (type == 2) applyState(2, loop);
                break;
        case 5: if (type == 2) applyState(1, loop); else  applyState(1, loop); break;
        case 6: if (type == 2) applyState(2, loop);
                else if (type == 3) applyState(0, true);                else applyState(2, loop); break;
        case 7:    if (type == 3) applyState(0, true);  else applyState(2, loop); break;
        }
    }

    /**
     * Death state 6: once the death animation ends, the player gains this enemy's experience and
     * money and the enemy is released, so the rewards are given once.
     */
    private void reportScore() {
        if (isAnimEnded())
        {
            defaultSprite.gainExp(getExperienceReward());
            defaultSprite.addMoney(getMoneyReward());
            release();
        }
    }

    /**
     * State 7 handler: if the GameCanvas.verifyChecksum0 check returns true nothing changes;
     * otherwise a dead enemy stops and enters state 6, and a live one is knocked away from the
     * player at 7168 with airTime 2048 opposite to the side it is pushed toward and waits 3 ticks
     * in state 8.
     */
    private void flee() {
        if (GameCanvas.verifyChecksum0()) { }
        else if (health <= 0)
        { if (type == 3)  { fallSpeedY = 0;  baseSpeedX = 0; }
            baseSpeedX = 0; setState(6); }
        else { spawnChild(1, 10, posX, posY); setState(8); setTickCounter(3);
            if (defaultSprite.posX > posX) { baseSpeedX = -7168; airTime = 2048;  } else { baseSpeedX = 7168; airTime = -2048;
            }
        }
    }

    /**
     * Step is reset even when the state is unchanged, so calling it with the current state
     * restarts that state from step 0.
     */
    private void setState(int newState) {
        if (state != newState) { state = newState; }
        step = 0;
    }

    private void applyFacingSpeed(int speed) { if (extended) baseSpeedX = -6144; else baseSpeedX = 6144;  }

    /**
     * Subtracts the calculated damage, shows it and spawns a child; a lethal hit goes to state 7,
     * which flee turns into death.
     */
    public final void applyDamage(int baseDamage, int unusedValue, Sprite attacker, int damageModifier, boolean damageFlag) {
        if (health <= 0) {
            return;
        }
        tier = calcDamage(baseDamage, attacker, damageModifier, damageFlag);
        health -= tier;
        int direction = defaultSprite.posX > posX ? 1 : 0;
        scene.addDamage(posX, posY, tier, direction);
        spawnChild(1, 10, posX, posY);
        if (health <= 0) {
            setState(7);
            setAnimState(4, extended);
            return;
        }
        if (type == 3) {
            // Only the first hit saves the motion; a hit during the stun keeps the earlier
            // snapshot so state 8 restores the motion from before the stun.
            if (state != 8) {
                savedStep = step;  savedState = state;  savedFacing = getTickCounter();  savedDepth = flags;  savedSpeedX = baseSpeedX;
                savedSpeedY = fallSpeedY;
            }
            setState(8);    setAnimState(6, false); baseSpeedX = 0; fallSpeedY = 0;
            return;
        }
        // A type 2 enemy in its attack state takes the damage but keeps attacking; other hits stop
        // it and go to state 7 for knockback.
        if (type == 2) { if (state != 2) applyFlags(2 | groupMask); else return; } else {
            applyFlags(1 | groupMask);    }
        baseSpeedX = 0; fallSpeedY = 0; setState(7); setAnimState(6, true);
    }

    /**
     * Clamps movement after speeds are computed: with a blocking scene, left of 0 or right of
     * scene.sceneState (first set from startX) stops the enemy and faces it inward.
     */
    public final void onUpdate() {
        if (enabled && scene.isBlocking()) { if (scene.sceneState == 0) { scene.sceneState = scene.startX; }
            if (posX + speedX + (boxLeft << 10) < 0) { baseSpeedX = 0;  speedX = 0; extended = false; } else if (posX + speedX + (boxRight << 10) > scene.sceneState) {
                baseSpeedX = 0;  speedX = 0;  extended = true;
            }
        }
        // At the map's horizontal edges type 3 keeps its base speed, while types 2 and 4 reverse
        // and flip facing; a stopped enemy returns before airTime is added.
        if (posX + speedX + (boxLeft << 10) <= 0 || posX + speedX + (boxRight << 10) >= scene.getMap().getMapWidth() << 10) {
            speedX = 0;
            if (baseSpeedX == 0) return;
            if (type == 3) speedX = baseSpeedX;
            else { baseSpeedX = -baseSpeedX; extended = !extended; applyState(frameIndex, false);  }
        }
        // Vertical motion stops at the map's bottom edge, and the knockback speed airTime is added
        // to both the base and current horizontal speeds.
        if (posY + speedY >= scene.getMap().getMapHeight() << 10) {  speedY = 0;      } baseSpeedX += airTime; speedX += airTime;
    }

    /**
     * Attacks the player with the given power, passing this enemy as the source.
     */
    private void spawnBullet(int power, int unused) { defaultSprite.attack(power, 0, this, 0, -1, false, -1); }

    /**
     * Disabling stops motion and shows the idle animation; onCollide ignores a disabled enemy.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            baseSpeedX = 0;
            fallSpeedY = 0;
            setAnimState(0, true);
        }
    }
}
