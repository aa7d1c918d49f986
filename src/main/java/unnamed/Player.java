/*
 * Runs the player character each tick and keeps its stats and save data. onCollide counts down
 * timers, moves the state value held in score through its transitions, and turns polled and held
 * keys into moves, specials and reserve refills. update then applies acceleration and gravity,
 * keeps the box inside the camera window, and resolves tile contact through onUpdate and the four
 * block methods, which trim speedX and speedY before the position moves. attack, gainExp and
 * recalcStats change health, experience and stats. writeState and readState pack them into one
 * save record. The static slotItems and slotLevels arrays are shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player extends Character {

    /**
     * Set by blockDownward when landing on tile kind 3 or 6. It scales speedX on later floor
     * checks and raises the lowest row the side checks test from the box bottom minus 12 to the
     * box bottom minus 32.
     */
    private boolean steep;
    /**
     * Chooses how much a steep landing keeps of speedX: two thirds when true, half when false.
     * blockDownward sets it from super.extended and the slope kind.
     */
    private boolean slopeSteep;
    public boolean slowed;
    public boolean openedFromGame;
    /**
     * Revivals left. State 11 spends one to return to state 12 with full health and stamina
     * instead of ending the game. canAffordCharge keeps additions from taking it above 1.
     */
    private int charges;
    /**
     * Set by blockDownward on landing. In state 18, update uses it to skip gravity for exactly one
     * tick and then clears it.
     */
    private boolean justLanded;
    /**
     * Incremented every tick in onCollide and zeroed on the change from state 4 to 5. In state 5,
     * update adds gravity only once it is at least 1.
     */
    private int fallTimer;
    /**
     * Keeps the launch keys (4, 1024, 256) from firing again in mid-air. It is cleared when state
     * 6 lands or when state 2 or 12 finishes its animation.
     */
    private boolean attacking;
    /**
     * Set by key 8 over tile kind 2. While true, onUpdate skips floor and ceiling checks, so the
     * player drops through, until fallSpeedY reaches 20480.
     */
    private boolean exploding;
    /**
     * Counts ticks a key is held: two for the combo launch in state 24, and ten for the freeze
     * while holding key 8 in state 8. It is zeroed when either fires.
     */
    private int hitCount;
    /**
     * Ten bytes that resetGame and newGame zero. No other use appears in this class.
     */
    private byte[] buffer2;
    /**
     * True while the tile one tile height above posY is kind 5. It halves horizontal movement,
     * costs 3% of maxHealth every tenth frame, blocks the key-128 special, and makes paint clip
     * the sprite at targetY.
     */
    private boolean onWall;
    /**
     * Set while key 8 is held in state 8 on a wall. It makes isBlocked true and tryShoot false
     * until the default held-key branch clears it.
     */
    private boolean frozen;
    /**
     * Written by update as the negative height of the stack of kind-5 tiles found, one to three
     * tiles. It is not read in this class.
     */
    private int ceilingOffset;
    /**
     * Decremented every tick. isBlocked refuses damage while it is positive.
     */
    private int stunTimer;
    /**
     * Set to 30 by the key-128 special and decremented every tick. While positive the special is
     * refused with a message. State 23 ends when it reaches 10, 20 ticks after the special starts.
     */
    private int jumpCooldown;
    /**
     * True from the key-128 special until state 13 finishes. While set, shootAt always passes true
     * as the last argument of applyDamage, skipping the chance roll.
     */
    private boolean powerActive;
    /**
     * Row of the top of the highest kind-5 tile found in update, in the same shifted units as
     * posY. paint turns it into the bottom of the clip used while onWall.
     */
    private int targetY;
    /**
     * Set true in the constructor and not changed here. It selects the full-tile slope formulas in
     * blockDownward.
     */
    private boolean centerSnap;
    /**
     * Alternates between 0 and 1 on each hit the player survives.
     */
    private int flipFlag;
    public Inventory inventory;
    /**
     * Experience needed for the next level, 15 * level * level + 2 * level. It is recomputed
     * whenever the level changes or is loaded, and it must stay nonzero because paintOverlay
     * divides by it.
     */
    public int maxExperience;
    private int money;
    /**
     * Saved in three bytes. It is set to 0 by resetGame and to 50000 by newGame.
     */
    private int bonus;
    /**
     * upgradeA to upgradeF are permanent additions from addStat codes 14 to 19. recalcStats adds
     * them back after rebuilding the base stats, and writeState saves each in two bytes.
     */
    private int upgradeA;
    private int upgradeB;
    private int upgradeC;
    private int upgradeD;
    private int upgradeE;
    private int upgradeF;
    /**
     * Health reserve, capped at 3000. It is filled by surplus healing in addEnergy and moved into
     * health by key 32.
     */
    private int extraEnergy;
    /**
     * Stamina reserve, capped at 2000. It is filled by surplus in addStamina and moved into
     * stamina by key 64.
     */
    private int extraStamina;
    /**
     * advanceLevel sets this true and effectTick to 0 on every level gain.
     */
    public boolean effectActive;
    public int effectTick;
    /**
     * Rebuilt by recalcStats as 9 + level + upgradeE. A tenth of it counts toward the shootAt
     * chance threshold.
     */
    public int attackBonus;
    private int defenseBonus;
    /**
     * Stamina restored every 40 frames before the shieldBonus percentage. recalcStats sets it to
     * 5.
     */
    private int regenRate;
    /**
     * Percentage added to stamina regeneration. recalcStats zeroes it.
     */
    private int shieldBonus;
    /**
     * Percentage added to experience in gainExp. recalcStats zeroes it.
     */
    private int skillBonus;
    private int speedBonus;
    /**
     * Added directly to the shootAt chance threshold. recalcStats zeroes it.
     */
    private int chargeBonus;
    private int rangeBonus;
    private int healBonus;
    private int luckBonus;
    /**
     * Base of the shootAt chance threshold. recalcStats sets it to 1.
     */
    private int multiplier;
    /**
     * Incremented every tick in onCollide. It is not read in this class.
     */
    private int spawnDelay;
    /**
     * Six item entries shared by all instances. -1 marks an empty slot after a reset, and
     * writeState keeps one byte per entry.
     */
    public static int[] slotItems;
    /**
     * Six levels matching slotItems by index. writeState stores each in two bytes, low byte first.
     */
    public static int[] slotLevels;

    /**
     * The remaining fields start at Java defaults. So level, maxExperience, money and reserves are
     * zero until resetGame, newGame or readState runs, and paintOverlay divides by maxExperience.
     */
    public Player(int type, AnimationSet set) {
        super(type, set);
       this.buffer2 = new byte[10];
        this.centerSnap = true;
        // The inventory holds 60 entries. resetGame and newGame replace it with a fresh buffer of the
        // same size.
        this.inventory = new Inventory(60);
    }

    /**
     * Per-tick logic, in a fixed order: countdown timers, grounded speed reset, death input
     * clearing, wall damage, stamina regeneration, state transitions, then one polled key and one
     * held key. The order matters because the transitions see timers already decremented this
     * tick, and the key handlers see the state the transitions left behind.
     */
    @Override
	public final void onCollide() {
        // When GameCanvas.verifyChecksum0() returns true, the whole tick is skipped, timers
        // included.
        if (GameCanvas.verifyChecksum0()) {
            return;
        }
        // stateTimer drives the timed death state 11. attack sets it to 15 on death and to 5 on a
        // survived hit.
        super.stateTimer--;
        super.timer--;
        ++this.spawnDelay;
        ++this.fallTimer;
        --this.jumpCooldown;
        --this.stunTimer;
        // While grounded, vertical speed is dropped, and so is horizontal speed in every state
        // except 2. Movement then only comes from this tick's input.
        if (super.ready) {
            if (super.score != 2) {
                super.baseSpeedX = 0;
            }
            super.fallSpeedY = 0;
        }
        // A dead player's key state is cleared every tick so nothing queued acts after death or
        // revival.
        if (super.health <= 0) {
            InputHandler.getInstance().clearKeyState();
            InputHandler.getInstance().reset();
        }
        else if (this.onWall && InputHandler.getInstance().frameCount % 10 == 0) {
            this.attack(super.maxHealth * 3 / 100, 0, null, 6, -1, false, -1);
        }
        // Every 40 frames stamina rises by regenRate scaled by shieldBonus percent. With the
        // values recalcStats sets, that is 5 * 100 / 100 = 5. The false argument sends no surplus
        // to the reserve.
        if (InputHandler.getInstance().frameCount % 40 == 0) {
            this.addStamina(this.regenRate * (100 + this.shieldBonus) / 100, false);
        }
        final Player player = this;
        switch (super.score) {
            // State 11 follows a death. attack sets stateTimer to 15, so with a charge the message
            // shows at 10, five ticks in, and the revival comes at 0. Without a charge, game over
            // is shown at 0.
            case 11: {
                if (player.charges > 0) {
                    if (player.stateTimer == 10) {
                        player.scene.addMessage(GameCanvas.texts[35], 10, 16624725, 16624725, false);
                    }
                    else if (player.stateTimer == 0) {
                        player.setState(12, player.hitPoints);
                        player.attacking = false;
                        player.slowed = false;
                        player.restore(true, true);
                        --player.charges;
                    }
                    break;
                }
                if (player.stateTimer == 0) {
                    player.host.showGameOver();
                    break;
                }
                break;
            }
            case 23: {
                // The special sets jumpCooldown to 30. After 20 decrements it equals 10 and the
                // player returns to state 0.
                if (player.jumpCooldown == 10) {
                    player.setState(0, player.hitPoints);
                    break;
                }
                break;
            }
            case 13: {
                // Damage is dealt only on animation frame 3. Each creature is tested through
                // shootAt.
                if (player.frameTick == 3) {
                    for (int i = 0; i < GameScene.objects.length; ++i) {
                        if (GameScene.objects[i] != null && GameScene.objects[i].isCreature()) {
                            player.shootAt(GameScene.objects[i]);
                        }
                    }
                }
                // When the special's animation ends, powerActive is cleared so later hits roll for
                // chance again.
                if (player.isAnimEnded()) {
                    player.powerActive = false;
                    player.setState(0, player.hitPoints);
                    break;
                }
                break;
            }
            case 18: {
                // Same frame-3 damage pass as state 13, used from the airborne states. When the
                // animation ends, the next state comes from ground contact and from fallSpeedY
                // against the thresholds -6144 and 6144.
                if (player.frameTick == 3) {
                    for (int i = 0; i < GameScene.objects.length; ++i) {
                        if (GameScene.objects[i] != null && GameScene.objects[i].isCreature()) {
                            player.shootAt(GameScene.objects[i]);
                        }
                    }
                }
                if (player.isAnimEnded()) {
                    if (super.ready) {
                        player.setState(0, player.hitPoints);
                    }
                    else if (player.fallSpeedY < -6144) {
                        player.setState(4, player.hitPoints);
                    }
                    else if (player.fallSpeedY > 6144) {
                        player.setState(6, player.hitPoints);
                    }
                    else {
                        player.setState(5, player.hitPoints);
                    }
                }
                break;
            }
            case 4: {
                // State 4 gives way to 5 once fallSpeedY rises above -6144. fallTimer is zeroed
                // because update gates gravity in state 5 on it.
                if (player.fallSpeedY > -6144) {
                    player.setState(5, player.hitPoints);
                    player.fallTimer = 0;
                    break;
                }
                break;
            }
            case 6: {
                // State 6 ends only when grounded and its animation has finished. Clearing
                // attacking here lets the launch keys fire again.
                if (super.ready && player.isAnimEnded()) {
                    player.setState(2, player.hitPoints);
                    player.attacking = false;
                    break;
                }
                break;
            }
            case 5: {
                // State 5 moves to 6 once fallSpeedY passes 6144.
                if (player.fallSpeedY > 6144) {
                    player.setState(6, player.hitPoints);
                    break;
                }
                break;
            }
            case 7: {
                if (player.isAnimEnded()) {
                    player.setState(8, player.hitPoints);
                    break;
                }
                break;
            }
            case 9:
            case 10: {
                if (player.isAnimEnded()) {
                    player.setState(0, player.hitPoints);
                    break;
                }
                break;
            }
            case 2:
            case 12: {
                // States 2 and 12 return to 0 at animation end and clear attacking, which re-arms
                // the launch keys after a revival as well.
                if (player.isAnimEnded()) {
                    player.setState(0, player.hitPoints);
                    player.attacking = false;
                    break;
                }
                break;
            }
        }
        final Player player2 = this;
        // Input is handled only while alive and enabled. pollKey gives a single pressed code for
        // this tick, and getKeyState below gives the code currently held.
        if ((player2.health > 0 && super.enabled) ? true : false) {
        	InputHandler k = InputHandler.getInstance();
            int n;
            switch (n = (k.pollKey())) {
                // Key 64 tops up stamina from its reserve, and key 32 does the same for health. A
                // full bar only shows a message and uses nothing.
                case 64: {
                    if (player2.stamina == player2.maxStamina) {
                        player2.scene.addMessage(GameCanvas.texts[39], 10, 16624725, 16624725, false);
                        break;
                    }
                    final Player player3 = player2;
                    // Moves reserve stamina into current stamina, up to the missing amount. For
                    // example, stamina 100 of max 148 with reserve 30 moves 30.
                    if (player2.stamina != player3.maxStamina && player3.extraStamina > 0) {
                        final int min = Math.min(player3.maxStamina - player3.stamina, player3.extraStamina);
                        player3.addStamina(min, false);
                        player3.extraStamina -= min;
                        break;
                    }
                    break;
                }
                case 32: {
                    if (player2.health == player2.maxHealth) {
                        player2.scene.addMessage(GameCanvas.texts[38], 10, 16624725, 16624725, false);
                        break;
                    }
                    final Player player4 = player2;
                    // Same transfer for health. For example, health 600 of 620 with reserve 100
                    // moves 20 and leaves 80 in the reserve.
                    if (player2.health != player4.maxHealth && player4.extraEnergy > 0) {
                        final int min2 = Math.min(player4.maxHealth - player4.health, player4.extraEnergy);
                        player4.addEnergy(min2, false);
                        player4.extraEnergy -= min2;
                        break;
                    }
                    break;
                }
                // In state 8 this returns to state 0. In states 4 to 6 it launches with fallSpeedY
                // -18432 and no change to horizontal speed. attacking keeps it to one launch until
                // a landing state clears it, and the key state is cleared either way.
                case 4: {
                    if (player2.score == 8) {
                        player2.setState(0, player2.hitPoints);
                        k.clearKeyState();
                        k.reset();
                        break;
                    }
                    if (player2.score < 4 || player2.score > 6) {
                        break;
                    }
                    if (!player2.attacking) {
                        player2.fallSpeedY = -18432;
                        player2.setState(4, player2.hitPoints);
                        player2.attacking = true;
                    }
                    k.reset();
                    k.clearKeyState();
                    break;
                }
                case 16: {
                    // Only states 0, 1 and 4 to 6 accept this key. Airborne states enter 18 and
                    // lose any negative fallSpeedY. Grounded states enter 13, the special-hit
                    // state that damages creatures on frame 3.
                    if (player2.score != 0 && player2.score != 1 && player2.score != 4 && player2.score != 5 && player2.score != 6) {
                        break;
                    }
                    if (player2.score == 4 || player2.score == 5 || player2.score == 6) {
                        player2.setState(18, player2.hitPoints);
                        if (player2.fallSpeedY < 0) {
                            player2.fallSpeedY = 0;
                            break;
                        }
                        break;
                    }
                    else {
                        player2.setState(13, player2.hitPoints);
                        break;
                    }
                }
                // Like key 4 but also sets baseSpeedX to 7680 with hitPoints 0, the pairing this
                // class uses for positive horizontal speed.
                case 1024: {
                    if (player2.score < 4 || player2.score > 6) {
                        break;
                    }
                    if (!player2.attacking) {
                        player2.baseSpeedX = 7680;
                        player2.fallSpeedY = -18432;
                        player2.setState(4, 0);
                        player2.attacking = true;
                    }
                    k.reset();
                    k.clearKeyState();
                    break;
                }
                case 8: {
                    // From state 0 this enters 7. In 7 or 8 with ground below, a kind-2 floor
                    // starts a drop: gravity is restored, ready and the floor check are released
                    // through exploding, and state 5 is entered. Any other floor freezes the scene
                    // instead.
                    if (player2.score == 0) {
                        player2.setState(7, player2.hitPoints);
                        break;
                    }
                    if ((player2.score == 7 || player2.score == 8) && player2.blockDownward()) {
                        if (player2.tileType == 2) {
                            player2.gravity = player2.defaultGravity;
                            player2.ready = false;
                            player2.exploding = true;
                            player2.setState(5, player2.hitPoints);
                            break;
                        }
                        player2.scene.setFrozen(true);
                        break;
                    }
                    break;
                }
                case 2: {
                    // This key switches hitPoints to 0, the value paired with positive speed. In
                    // state 8 it only switches. In states 4 to 6 it keeps the state and gives 7680
                    // of speed while airborne; if already at 0, speed is only added when
                    // baseSpeedX is 0.
                    if (player2.score == 8 && player2.hitPoints != 0) {
                        player2.setState(8, 0);
                        break;
                    }
                    if (player2.score >= 4 && player2.score <= 6) {
                        if (player2.hitPoints != 0) {
                            player2.setState(player2.score, 0);
                            if (!player2.ready) {
                                player2.baseSpeedX = 7680;
                                break;
                            }
                            break;
                        }
                        else {
                            if (player2.baseSpeedX == 0 && !player2.ready) {
                                player2.baseSpeedX = 7680;
                                break;
                            }
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                case 1: {
                    // Mirror of key 2 using Integer.MIN_VALUE, which paint treats as mirrored, and
                    // speed -7680.
                    if (player2.score == 8 && player2.hitPoints != Integer.MIN_VALUE) {
                        player2.setState(8, Integer.MIN_VALUE);
                        break;
                    }
                    if (player2.score >= 4 && player2.score <= 6) {
                        if (player2.hitPoints != Integer.MIN_VALUE) {
                            player2.setState(player2.score, Integer.MIN_VALUE);
                            if (!player2.ready) {
                                player2.baseSpeedX = -7680;
                                break;
                            }
                            break;
                        }
                        else {
                            if (player2.baseSpeedX == 0 && !player2.ready) {
                                player2.baseSpeedX = -7680;
                                break;
                            }
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                case 128: {
                    // The special needs state 0 or 1, no wall contact, at least 30 stamina and an
                    // expired cooldown. It pauses GameScene, starts the scene intro with this
                    // player, costs 30 stamina, sets the 30-tick cooldown and enters state 23.
                    // Only this branch resets the key handler, whether or not the special fired.
                    if ((player2.score == 0 || player2.score == 1) && !player2.onWall) {
                        if (player2.stamina >= 30) {
                            if (player2.jumpCooldown > 0) {
                                player2.scene.addMessage(GameCanvas.texts[37], 10, 16624725, 16624725, false);
                            }
                            else {
                                final Player player5 = player2;
                                GameScene.paused = true;
                                player5.powerActive = true;
                                player5.scene.startIntro(player5, 2);
                                player5.scene.phase = 0;
                                player5.jumpCooldown = 30;
                                final int n2 = 30;
                                player5.stamina -= n2;
                                player2.setState(23, player2.hitPoints);
                            }
                        }
                        else {
                            player2.scene.addMessage(GameCanvas.texts[36], 10, 16624725, 16624725, false);
                        }
                        k.reset();
                        break;
                    }
                    break;
                }
                case 256: {
                    // Mirror of key 1024: launches with baseSpeedX -7680 and hitPoints
                    // Integer.MIN_VALUE.
                    if (player2.score < 4 || player2.score > 6) {
                        break;
                    }
                    if (!player2.attacking) {
                        player2.baseSpeedX = -7680;
                        player2.fallSpeedY = -18432;
                        player2.setState(4, Integer.MIN_VALUE);
                        player2.attacking = true;
                    }
                    k.reset();
                    k.clearKeyState();
                    break;
                }
            }
            // Held keys. Branches that return skip the default branch, so only releasing every
            // listed key unfreezes the scene and clears frozen.
            switch (n = k.getKeyState()) {
                case 16: {
                    return;
                }
                // Holding this key on the ground enters state 24, and each held tick there counts
                // in hitCount. After two counted ticks the player launches up and to the right,
                // and the counter resets.
                case 1024: {
                    if (player2.score == 0 || player2.score == 1) {
                        player2.setState(24, player2.hitPoints);
                    }
                    if (player2.score == 24) {
                        ++player2.hitCount;
                        if (player2.isComboReady()) {
                            player2.setState(4, 0);
                            player2.fallSpeedY = -18432;
                            player2.baseSpeedX = 7680;
                            player2.hitCount = 0;
                            return;
                        }
                        return;
                    }
                    else {
                        break;
                    }
                }
                case 8: {
                    // Holding key 8 in state 8 counts ticks while ground is below and freezes the
                    // scene after 10. On a wall it also sets frozen, which blocks damage until
                    // release.
                    if (player2.score != 8) {
                        break;
                    }
                    if (player2.blockDownward()) {
                        ++player2.hitCount;
                        if (player2.hitCount >= 10) {
                            player2.scene.setFrozen(true);
                            player2.hitCount = 0;
                        }
                    }
                    if (player2.onWall) {
                        player2.frozen = true;
                        return;
                    }
                    return;
                }
                case 256: {
                    // Held mirror of key 1024: the launch goes left, with hitPoints
                    // Integer.MIN_VALUE and baseSpeedX -7680.
                    if (player2.score == 0 || player2.score == 1) {
                        player2.setState(24, player2.hitPoints);
                    }
                    if (player2.score == 24) {
                        ++player2.hitCount;
                        if (player2.isComboReady()) {
                            player2.setState(4, Integer.MIN_VALUE);
                            player2.fallSpeedY = -18432;
                            player2.baseSpeedX = -7680;
                            player2.hitCount = 0;
                            return;
                        }
                        return;
                    }
                    else {
                        break;
                    }
                }
                case 4: {
                    // Held version with no horizontal kick: launch keeps the current hitPoints and
                    // only sets fallSpeedY -18432.
                    if (player2.score == 0 || player2.score == 1) {
                        player2.setState(24, player2.hitPoints);
                    }
                    if (player2.score == 24) {
                        ++player2.hitCount;
                        if (player2.isComboReady()) {
                            player2.setState(4, player2.hitPoints);
                            player2.fallSpeedY = -18432;
                            player2.hitCount = 0;
                            return;
                        }
                        return;
                    }
                    else {
                        break;
                    }
                }
                case 2: {
                    // Below state 4, holding this key sets speed 7680 every tick. setState(1, 0)
                    // is called only when the state or the hitPoints value differs, so an ongoing
                    // state 1 is not restarted.
                    if (player2.score < 4) {
                        player2.baseSpeedX = 7680;
                        if (player2.score != 1 || player2.hitPoints != 0) {
                            player2.setState(1, 0);
                            return;
                        }
                        return;
                    }
                    else {
                        break;
                    }
                }
                case 1: {
                    // Leftward mirror: speed -7680 and hitPoints Integer.MIN_VALUE.
                    if (player2.score < 4) {
                        player2.baseSpeedX = -7680;
                        if (player2.score != 1 || player2.hitPoints != Integer.MIN_VALUE) {
                            player2.setState(1, Integer.MIN_VALUE);
                            return;
                        }
                        return;
                    }
                    else {
                        break;
                    }
                }
                default: {
                    // Nothing listed is held. State 1 moves to 2 and state 8 to 0, and any freeze
                    // from key 8 is lifted. hitCount is not reset here.
                    if (player2.score == 1) {
                        player2.setState(2, player2.hitPoints);
                    }
                    else if (player2.score == 8) {
                        player2.setState(0, player2.hitPoints);
                    }
                    player2.scene.setFrozen(false);
                    player2.frozen = false;
                    return;
                }
            }
        }
    }

    /**
     * Damages the sprite only if collidesWith(sprite, 1) reports contact, passing attackPower as
     * both amounts. The last flag is true during the special. Otherwise the roll nextBounded(100)
     * + 1 must not exceed multiplier + attackBonus / 10 + chargeBonus; at level 5 with no upgrades
     * that threshold is 1 + 14 / 10 + 0 = 2.
     */
    private void shootAt(final Sprite sprite) {
        if (super.collidesWith(sprite, 1)) {
            final int speed = super.attackPower;
            final int speed2 = super.attackPower;
            final Player player = this;
            sprite.applyDamage(speed, speed2, this, 0, player.powerActive ? true : (new RandomSource().nextBounded(100) + 1 <= player.multiplier + player.attackBonus / 10 + player.chargeBonus));
        }
    }

    /**
     * Two counted held ticks in state 24 are enough to launch.
     */
    private boolean isComboReady() {
        return this.hitCount >= 2;
    }

    /**
     * Called by onUpdate when a floor is found. Touching ground while in state 5 ends it with
     * state 6.
     */
    @Override
	protected final void onStart() {
        if (super.ready && super.score == 5) {
            this.setState(6, super.hitPoints);
        }
    }

    /**
     * Called by onUpdate when there is neither floor nor ceiling. States 0 and 1 then become state
     * 5. When GameCanvas.verifyChecksum1() returns true, the state is left unchanged.
     */
    @Override
	protected final void onMove() {
        if (GameCanvas.verifyChecksum1()) {
            return;
        }
        if (super.score == 1 || super.score == 0) {
            this.setState(5, super.hitPoints);
        }
    }

    /**
     * Called by onUpdate after a ceiling hit. States 0 and 1 become state 5.
     */
    @Override
	protected final void onHit() {
        if (super.score == 1 || super.score == 0) {
            this.setState(5, super.hitPoints);
        }
    }

    /**
     * Draws the 176 by 30 status strip: frame art, money, level, then three outlined bars. Each
     * bar is drawn full in a background color first, and the current value is overlaid on it. Two
     * 13-pixel reserve gauges go at the bottom corners of the 220-pixel-tall screen.
     */
    @Override
	public final void paintOverlay(final Graphics graphics) {
        graphics.setColor(1776411);
        graphics.fillRect(0, 0, 176, 30);
        GameScene.uiFrames.drawFrame(graphics, 0, 0, 0, 0);
        GameScene.uiFrames.drawFrame(graphics, 121, 9, 22, 0);
        graphics.setClip(0, 0, 176, 30);
        GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, 136, 11, this.money);
        graphics.setColor(5526612);
        graphics.drawLine(0, 29, 176, 29);
        GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, 1, 22, super.level);
        graphics.setClip(0, 0, 176, 30);
        graphics.setColor(5200966);
        graphics.drawRect(35, 2, 132, 6);
        graphics.drawRect(35, 10, 82, 6);
        graphics.drawRect(35, 18, 52, 6);
        graphics.setColor(5200966);
        this.drawBar(graphics, 36, 3, 130, 5, 3220014, 3220014);
        this.drawBar(graphics, 36, 11, 80, 5, 3220014, 3220014);
        this.drawBar(graphics, 36, 19, 50, 5, 3220014, 3220014);
        // maxHealth, maxStamina and maxExperience must be nonzero here because they are divisors. The health,
        // stamina and experience bars scale to 130, 80 and 50 pixels.
        this.drawBar(graphics, 36, 3, super.health * 130 / super.maxHealth, 5, 16767597, 16722432);
        this.drawBar(graphics, 36, 11, super.stamina * 80 / super.maxStamina, 5, 7992319, 1869567);
        this.drawBar(graphics, 36, 19, super.experience * 50 / this.maxExperience, 5, 12451765, 2935830);
        // Reserve gauges fill 13 pixels per 2000 energy or 1500 stamina, so extraEnergy 1000 shows
        // 6 pixels. The gauges reach full at 2000 and 1500, below the 3000 and 2000 caps.
        final int min = Math.min(13, this.extraEnergy * 13 / 2000);
        final int min2 = Math.min(13, this.extraStamina * 13 / 1500);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16777171);
        graphics.drawRect(1, 197, 7, 14);
        graphics.drawRect(166, 197, 7, 14);
        graphics.setColor(16711701);
        // Each gauge fills from the bottom row 210 upward, and the black rectangle covers the
        // unfilled part above it.
        graphics.fillRect(2, 211 - min, 6, min);
        graphics.setColor(38388);
        graphics.fillRect(167, 211 - min2, 6, min2);
        graphics.setColor(0);
        graphics.fillRect(2, 198, 6, 13 - min);
        graphics.fillRect(167, 198, 6, 13 - min2);
    }

    private void drawBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int topColor, final int bottomColor) {
        if (width <= 0) {
            return;
        }
        // Draws a 5-row bar, always from x 36: one highlight row in topColor over four rows in
        // bottomColor. Widths of 0 or less draw nothing.
        graphics.setColor(topColor);
        graphics.drawLine(36, y, 36 + width, y);
        graphics.setColor(bottomColor);
        for (int row = 1; row < 5; ++row) {
            graphics.drawLine(36, y + row, width + 36, y + row);
        }
    }

    /**
     * The order is: advance animation, take this tick's speeds from the base speeds, apply
     * acceleration and gravity to the base speeds, let onUpdate trim this tick's speeds against
     * tiles, clamp to the camera, move, then detect wall tiles at the new position.
     */
    @Override
	public final void update() {
        super.advanceFrame();
        // speedX and speedY are this tick's displacement and are what the block methods shorten.
        // baseSpeedX and fallSpeedY carry over between ticks and change only after being copied,
        // so acceleration shows from the next tick on.
        super.speedX = super.baseSpeedX;
        super.speedY = super.fallSpeedY;
        // While slowed, the current airTime is divided by 10 and gravity by 6 before use. For
        // example, gravity 600 becomes 100.
        if (this.slowed) {
            super.airTime /= 10;
            super.gravity /= 6;
        }
        super.baseSpeedX += super.airTime;
        // airTime accelerates baseSpeedX, and the clamp applies only in the direction of the
        // acceleration.
        if (super.airTime > 0 && super.baseSpeedX > super.maxSpeedX) {
            super.baseSpeedX = super.maxSpeedX;
        }
        if (super.airTime < 0 && super.baseSpeedX < -super.maxSpeedX) {
            super.baseSpeedX = -super.maxSpeedX;
        }
        // Gravity rules: state 18 skips one tick right after landing, state 5 waits until
        // fallTimer is at least 1, and every other state always accelerates.
        if (super.score == 18) {
            if (this.justLanded) {
                this.justLanded = false;
            }
            else {
                super.fallSpeedY += super.gravity;
            }
        }
        else if (super.score == 5 && this.fallTimer >= 1) {
            super.fallSpeedY += super.gravity;
        }
        else if (super.score != 5) {
            super.fallSpeedY += super.gravity;
        }
        // Vertical speed is capped at maxSpeedY in whichever direction gravity points. With
        // gravity 0 no cap applies.
        if (super.gravity > 0 && super.fallSpeedY > super.maxSpeedY) {
            super.fallSpeedY = super.maxSpeedY;
        }
        if (super.gravity < 0 && super.fallSpeedY < -super.maxSpeedY) {
            super.fallSpeedY = -super.maxSpeedY;
        }
        this.onUpdate();
        if (super.enabled) {
            // Keeps the collision box between cameraX and cameraX + scene.startX. Box offsets are
            // in pixels, so they are shifted by 10 into posX units. Touching either edge zeroes
            // baseSpeedX.
            if (super.posX + (super.boxLeft << 10) < super.scene.cameraX) {
                super.posX = super.scene.cameraX - (super.boxLeft << 10);
                super.baseSpeedX = 0;
            }
            else if (super.posX + (super.boxRight << 10) > super.scene.cameraX + super.scene.startX) {
                super.posX = super.scene.cameraX + super.scene.startX - (super.boxRight << 10);
                super.baseSpeedX = 0;
            }
        }
        // State 18 never moves horizontally. On a wall, speedX is halved, so 7680 becomes 3840.
        if (super.score != 18) {
            if (this.onWall) {
                super.posX += super.speedX / 2;
            }
            else {
                super.posX += super.speedX;
            }
        }
        super.posY += super.speedY;
    	boolean wall;
		// Checks the tile one tile height above posY for kind 5, then up to two more cells above.
		// Example: tile height 16, posY >> 10 = 100, and kind 5 at rows 84 and 68 give
		// ceilingOffset -32, and targetY = 68 / 16 * 16 = 64, shifted into posY units.
		final int tileX = super.posX >> 10;
		int tileY = (super.posY >> 10) - super.tileMap.getTileHeight();
		if (super.tileMap.getTileAt(tileX, tileY) == 5) {
			this.ceilingOffset = -super.tileMap.getTileHeight();
			if (super.tileMap.getTileAt(tileX, tileY - super.tileMap.getTileHeight()) == 5) {
				this.ceilingOffset -= super.tileMap.getTileHeight();
				tileY -= super.tileMap.getTileHeight();
			}
			if (super.tileMap.getTileAt(tileX, tileY - super.tileMap.getTileHeight()) == 5) {
				this.ceilingOffset -= super.tileMap.getTileHeight();
				tileY -= super.tileMap.getTileHeight();
			}
			this.targetY = tileY / super.tileMap.getTileHeight() * super.tileMap.getTileHeight();
			this.targetY <<= 10;
			wall = true;
		}
		else {
			wall = false;
		}
		// onWall follows the tile test each tick: set when kind 5 is found, cleared when not.
		if (wall) {
			if (!this.onWall) {
				this.onWall = true;
				return;
			}
		}
		else {
			this.onWall = false;
		}
    }

    /**
     * Horizontal offset used for the left edge: 6/10 of n when extended, otherwise 4/10. For n =
     * 100 that is 60 or 40 below posX.
     */
    @Override
	public final int getLeftEdge(final int n) {
        if (super.extended) {
            return super.posX - (n * 6 / 10);
        }
        return super.posX - (n << 2) / 10;
    }

    /**
     * n first loses 30720, then is scaled by 5/7 when Palette.current is 3, otherwise by 4/5. For
     * n = 65536, n2 = 34816, giving offsets 24868 and 27852.
     */
    @Override
	public final int getTopEdge(final int n) {
        final int n2 = n - 30720;
        if (Palette.current == 3) {
            return super.posY - (n2 * 5 / 7);
        }
        return super.posY - (n2 << 2) / 5;
    }

    /**
     * Side checks run first so speedX is final before the floor probe uses posX + speedX. While
     * exploding, vertical checks are skipped. Otherwise floor, then ceiling, then neither picks
     * onStart, onHit or onMove. steep is cleared only when no floor is found.
     */
    @Override
	protected final void onUpdate() {
        this.blockLeftward();
        this.blockRightward();
        if (this.exploding) {
            if (super.fallSpeedY >= 20480) {
                this.exploding = false;
                return;
            }
        }
        else {
            if (this.blockDownward()) {
                this.onStart();
                return;
            }
            this.steep = false;
            if (this.blockUpward()) {
                this.onHit();
                return;
            }
            this.onMove();
        }
    }

    /**
     * External launch, effective only in state 24. Code 4 goes straight, 256 left, and 1024 right.
     * Its fallSpeedY of -12288 is smaller in size than the -18432 of the held-key combo. hitCount
     * resets so the combo count restarts.
     */
    public final void applyLaunch(final int n) {
        if (n == 4) {
            if (super.score == 24) {
                this.setState(4, super.hitPoints);
                super.fallSpeedY = -12288;
                this.hitCount = 0;
            }
        }
        else if (n == 256) {
            if (super.score == 24) {
                this.setState(4, Integer.MIN_VALUE);
                super.fallSpeedY = -12288;
                super.baseSpeedX = -7680;
                this.hitCount = 0;
            }
        }
        else if (n == 1024 && super.score == 24) {
            this.setState(4, 0);
            super.fallSpeedY = -12288;
            super.baseSpeedX = 7680;
            this.hitCount = 0;
        }
    }

    /**
     * Enters state 13, which damages creatures on frame 3, and shakes the screen with
     * GameScene.startShake(8, 2).
     */
    public final void onDefeat() {
        this.setState(13, super.hitPoints);
        GameScene.startShake(8, 2);
    }

    /**
     * Runs only when speedX is at most 0. Start and end columns are snapped to multiples of cols,
     * and the probed rows run from box top + 2 to box bottom - 12, or - 32 on steep ground so the
     * slope itself is not a wall. The first hit ends the scan. Tile kinds 2, 3 and 6 let the move
     * through. Any other kind trims speedX so the left edge stops at array[0] + cols.
     */
    @Override
	protected final boolean blockLeftward() {
        if (super.speedX > 0) {
            return false;
        }
        final int cols = super.scene.getMap().getCols();
        final int rows = super.scene.getMap().getRows();
        final int n = (super.posX >> 10) + super.boxLeft;
        final int n2 = n / cols * cols;
        final int n3 = ((super.posX + super.speedX >> 10) + super.boxLeft) / cols * cols;
        final int n4 = ((super.posY >> 10) + super.boxTop + 2) / rows * rows;
        final int n5 = this.steep ? (((super.posY >> 10) + super.boxBottom - 32) / rows * rows) : (((super.posY >> 10) + super.boxBottom - 12) / rows * rows);
        final int[] array = { 0, 0 };
        for (int i = n4; i <= n5; i += rows) {
            if (super.sweepTiles(n2, i, n3, i, -cols, 0, array)) {
                if (super.tileType != 2 && super.tileType != 6 && super.tileType != 3) {
                    final int n6 = 0;
                    super.speedX = (array[n6] + cols << 10) - (super.posX + (super.boxLeft << 10));
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Mirror of blockLeftward for speedX of at least 0. A blocking tile trims speedX so the right
     * edge stops one pixel short of array[0].
     */
    @Override
	protected final boolean blockRightward() {
        if (super.speedX < 0) {
            return false;
        }
        final int cols = super.scene.getMap().getCols();
        final int rows = super.scene.getMap().getRows();
        final int n = (super.posX >> 10) + super.boxRight;
        final int n2 = n / cols * cols;
        final int n3 = ((super.posX + super.speedX >> 10) + super.boxRight) / cols * cols;
        final int n4 = ((super.posY >> 10) + super.boxTop + 2) / rows * rows;
        final int n5 = this.steep ? (((super.posY >> 10) + super.boxBottom - 32) / rows * rows) : (((super.posY >> 10) + super.boxBottom - 12) / rows * rows);
        final int[] array = { 0, 0 };
        for (int i = n4; i <= n5; i += rows) {
            if (super.sweepTiles(n2, i, n3, i, cols, 0, array)) {
                if (super.tileType != 2 && super.tileType != 6 && super.tileType != 3) {
                    super.speedX = (array[0] - 1 << 10) - (super.posX + (super.boxRight << 10));
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Moving up clears ready and skips the floor check. The probe is one column at the destination
     * x, from 20 pixels above the box bottom down to 24 below its destination. A hit snaps speedY
     * onto the surface, stops falling and marks the player grounded. A miss restores
     * defaultGravity and clears ready.
     */
    @Override
	protected final boolean blockDownward() {
        if (super.speedY < 0) {
            super.ready = false;
            return false;
        }
        final int cols = super.scene.getMap().getCols();
        final int rows = super.scene.getMap().getRows();
        // On steep ground the move is slowed before the probe column is chosen. For example, 7680
        // becomes 5120 with slopeSteep or 3840 without.
        if (this.steep) {
            if (this.slopeSteep) {
                super.speedX = super.speedX * 2 / 3;
            }
            else {
                super.speedX /= 2;
            }
        }
        final int n = (super.posX + super.speedX >> 10) / cols * cols;
        final int n2 = (super.posX + super.speedX >> 10) / cols * cols;
        final int n3 = ((super.posY >> 10) + super.boxBottom - 20) / rows * rows;
        final int n4 = ((super.posY + super.speedY >> 10) + super.boxBottom + 24) / rows * rows;
        final int[] array = { 0, 0 };
        for (int i = n; i <= n2; i += cols) {
            if (super.sweepTiles(i, n3, i, n4, 0, rows, array)) {
                final int n5 = (array[0] + 1 << 10) - (super.posY + (super.boxBottom << 10));
                // A kind-2 tile farther away than this tick's fall is ignored. So kind 2 only
                // catches the player in the tick the feet actually reach it.
                if (Math.abs(n5) > Math.abs(super.speedY) && super.speedY != 0 && array[1] == 2) {
                    return false;
                }
                final int n6 = super.posX + super.speedX >> 10;
                final int n7 = (super.posY >> 10) + super.boxBottom;
                final int n8 = array[0] + 1;
                switch (array[1]) {
                    // Kind 3 slope: with centerSnap, the surface is the tile top minus the x
                    // offset inside the tile. With cols 16 and x 37 the offset is 5, and speedY is
                    // set to put the feet one pixel below that surface row.
                    case 3: {
                        this.steep = true;
                        final int n9 = cols;
                        final int n10 = n8;
                        final int n11 = n7;
                        final int n12 = n6;
                        final Player player2 = this;
                        int y;
                        if (this.centerSnap) {
                            y = n10 - n12 % n9;
                        }
                        else if (n12 / n9 % 2 == 0) {
                            y = n10 - n12 % n9 / 2;
                        }
                        else {
                            y = n10 - (n9 / 2 + n12 % n9 / 2);
                        }
                        player2.speedY = y + 1 - n11 << 10;
                        super.fallSpeedY = 0;
                        if (super.extended) {
                            this.slopeSteep = true;
                            break;
                        }
                        this.slopeSteep = false;
                        break;
                    }
                    // Kind 6 slope runs the other way: the surface is the tile top minus (cols - x
                    // offset). With cols 16 and x 37 that is the top minus 11. slopeSteep is
                    // chosen opposite to kind 3 for the same extended value.
                    case 6: {
                        this.steep = true;
                        final int n13 = cols;
                        final int n14 = n8;
                        final int n15 = n7;
                        final int n16 = n6;
                        final Player player3 = this;
                        int y2;
                        if (this.centerSnap) {
                            y2 = n14 - (n13 - n16 % n13);
                        }
                        else if (n16 / n13 % 2 == 1) {
                            y2 = n14 - (n13 / 2 + n13 / 2 - n16 % n13 / 2);
                        }
                        else {
                            y2 = n14 - (n13 / 2 - n16 % n13 / 2);
                        }
                        player3.speedY = y2 + 1 - n15 << 10;
                        super.fallSpeedY = 0;
                        if (super.extended) {
                            this.slopeSteep = false;
                            break;
                        }
                        this.slopeSteep = true;
                        break;
                    }
                    default: {
                        this.steep = false;
                        super.speedY = n5;
                        break;
                    }
                }
                // Landing zeroes gravity for this tick. The next miss, or blockUpward, restores it
                // from defaultGravity.
                super.gravity = 0;
                super.fallSpeedY = 0;
                super.ready = true;
                this.justLanded = true;
                return true;
            }
        }
        super.gravity = super.defaultGravity;
        super.ready = false;
        return false;
    }

    /**
     * Runs only when speedY is at most 0, probing from the box top to its destination. A kind-2
     * tile stops the scan without blocking. Other kinds stop the head one pixel below array[0] +
     * rows, zero fallSpeedY and set gravity to 8192 for the next tick. When
     * GameCanvas.verifyChecksum0() returns true, nothing is checked.
     */
    @Override
	protected final boolean blockUpward() {
        if (GameCanvas.verifyChecksum0()) {
            return false;
        }
        if (super.speedY > 0) {
            return false;
        }
        final int cols = super.scene.getMap().getCols();
        final int rows = super.scene.getMap().getRows();
        final int n = (super.posX + super.speedX >> 10) / cols * cols;
        final int n2 = (super.posX + super.speedX >> 10) / cols * cols;
        final int n3 = ((super.posY >> 10) + super.boxTop) / rows * rows;
        final int n4 = ((super.posY + super.speedY >> 10) + super.boxTop) / rows * rows;
        final int[] array = { 0, 0 };
        for (int i = n; i <= n2; i += cols) {
            if (super.sweepTiles(i, n3, i, n4, 0, -rows, array)) {
                if (super.tileType != 2) {
                    super.fallSpeedY = 0;
                    super.speedY = (array[0] + rows + 1 << 10) - (super.posY + (super.boxTop << 10));
                    super.gravity = 8192;
                    return true;
                }
                break;
            }
        }
        super.gravity = super.defaultGravity;
        return false;
    }

    /**
     * After the inherited load, the sign bit of flags becomes hitPoints Integer.MIN_VALUE, the
     * mirrored value paint checks. steep and onWall are cleared so collision state from the
     * previous position does not carry over. It returns true in every case.
     */
    public final boolean load(final byte[] array) {
        super.load(array);
        if ((super.flags & Integer.MIN_VALUE) != 0x0) {
            super.hitPoints = Integer.MIN_VALUE;
        }
        this.steep = false;
        this.onWall = false;
        return true;
    }

	/**
	 * Damage taken by the player. Type 0 uses the level and defense formula against a Creature, so
	 * sprite must be a Creature there. Type 6 uses n as given. Any other type deals 0. Nothing
	 * happens while isBlocked is true, which includes states 9 to 11 and zero health.
	 */
	public final void attack(final int n, final int n2, final Sprite sprite, final int n3, final int n4, final boolean b, final int n5) {
        if (this.isBlocked()) {
            return;
        }
        int n6 = 0;
        if (n3 == 0) {
            final int n7 = n3;
            final Sprite sprite2 = sprite;
            final int n8 = n;
            final Character character = this;
            int n9 = 1;
            switch (n7) {
                case 0: {
                    int n10 = 15;
                    if (character.level >= ((Creature)sprite2).level) {
                        n10 = 5;
                    }
                    // (n - defense) << 2 is (n - defense) * 4, because shift binds looser than minus. The
                    // level gap is weighted 5 per level when this player is at or above the
                    // attacker's level, and 15 otherwise. Example: n=50, defense=20, equal levels gives
                    // 120/10 + 12 = 24.
                    n9 = (n8 - character.defense << 2) / 10 + 12 - (character.level - ((Creature)sprite2).level) * n10;
                    break;
                }
                case 6: {
                    n9 = n8;
                    break;
                }
            }
            // The result is raised to at least 1 and then scaled by nextBounded(11) + 100 percent.
            // For example, a base of 24 with a roll of 10 gives 24 * 110 / 100 = 26.
            if (n9 <= 0) {
                n9 = 1;
            }
            n6 = n9 * (new RandomSource().nextBounded(11) + 100) / 100;
        }
        else if (n3 == 6) {
            n6 = n;
        }
        new RandomSource().nextBounded(11);
        super.applyDamage(n6, 0, sprite, n3, false);
        // Shows the amount at the player position. The last argument is 0 when extended and 1
        // otherwise.
        super.scene.addDamage(super.posX, super.posY, n6, super.extended ? 0 : 1);
        // Surviving enters state 9 for 5 ticks. Dying enters state 11 with all motion stopped for
        // 15 ticks, sets a pending scene action for 30 ticks and a 15-tick flash, and marks
        // Sprite.defaultSprite as slowed.
        if (super.health > 0) {
            this.flipFlag = (this.flipFlag + 1) % 2;
            this.setState(9, super.hitPoints);
            super.stateTimer = 5;
        }
        else {
            final Player player = this;
            player.setState(11, player.hitPoints);
            player.gravity = 0;
            player.fallSpeedY = 0;
            player.baseSpeedX = 0;
            player.stateTimer = 15;
            GameScene.setPendingAction(player.stateTimer << 1);
            GameScene.setFlash(player.stateTimer, 16711680);
            Sprite.defaultSprite.slowed = true;
        }
    }

    /**
     * A dead player gains nothing.
     */
    public final void gainExp(final int n) {
        if (super.health <= 0) {
            return;
        }
        // Experience is scaled by skillBonus percent. For example, 10 points with skillBonus 20
        // gives 10 * 120 / 100 = 12. At most one level is gained per call even if experience passes several
        // thresholds.
        super.experience += n * (this.skillBonus + 100) / 100;
        if (super.experience >= this.maxExperience) {
            this.advanceLevel(false);
        }
    }

    public final void addEnergy(final int i, final boolean b) {
        if (super.health <= 0 || i <= 0) {
            return;
        }
        // Health is capped at maxHealth. The surplus goes to the reserve only when b is true and the
        // reserve is at most 3000, and the reserve itself is capped at 3000.
        if (super.health + i > super.maxHealth) {
            // Example: health 600 of 620, i 50, b true, reserve 100. The reserve becomes 100 + 50
            // + 600 - 620 = 130 and health becomes 620.
            if (b && this.extraEnergy <= 3000) {
                this.extraEnergy = Math.min(3000, this.extraEnergy + i + super.health - super.maxHealth);
            }
            super.health = super.maxHealth;
            return;
        }
        super.health += i;
    }

    /**
     * Clears both reserves, unless GameCanvas.verifyChecksum1() returns true.
     */
    private void resetBonuses() {
        if (GameCanvas.verifyChecksum1()) {
            return;
        }
        this.extraEnergy = 0;
        this.extraStamina = 0;
    }

    public final boolean canAddEnergy(final int n) {
        // True when health, reserve and n together reach the combined ceiling of maxHealth + 3000.
        return super.health + this.extraEnergy + n >= super.maxHealth + 3000;
    }

    /**
     * Same test for stamina against the 2000 reserve ceiling.
     */
    public final boolean canAddStamina(final int n) {
        return super.stamina + this.extraStamina + n >= super.maxStamina + 2000;
    }

    /**
     * Adds n2 to the stat chosen by n. Values of n2 at or below 0, code 6 and codes above 19 are
     * ignored. Codes 14 to 19 feed the upgrade fields that survive recalcStats; note that 18 feeds
     * upgradeF and 19 feeds upgradeE.
     */
    public final void addStat(final int n, final int n2) {
        if (n2 <= 0) {
            return;
        }
        switch (n) {
            case 0: {
                super.maxHealth += n2;
                return;
            }
            case 1: {
                super.maxStamina += n2;
                return;
            }
            case 2: {
                super.attackPower += n2;
                return;
            }
            case 3: {
                super.defense += n2;
                return;
            }
            case 4: {
                this.defenseBonus += n2;
                return;
            }
            case 5: {
                this.attackBonus += n2;
                return;
            }
            case 7: {
                this.shieldBonus += n2;
                return;
            }
            case 8: {
                this.skillBonus += n2;
                return;
            }
            case 9: {
                this.speedBonus += n2;
                return;
            }
            case 10: {
                this.chargeBonus += n2;
                return;
            }
            case 11: {
                this.healBonus += n2;
                return;
            }
            case 12: {
                this.rangeBonus += n2;
                return;
            }
            case 13: {
                this.luckBonus += n2;
                return;
            }
            case 14: {
                this.upgradeA += n2;
                return;
            }
            case 15: {
                this.upgradeB += n2;
                return;
            }
            case 16: {
                this.upgradeC += n2;
                return;
            }
            case 17: {
                this.upgradeD += n2;
                return;
            }
            case 18: {
                this.upgradeF += n2;
                return;
            }
            case 19: {
                this.upgradeE += n2;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Unlike addEnergy, this works at zero health.
     */
    public final void addStamina(final int i, final boolean b) {
        if (i <= 0) {
            return;
        }
        // Stamina is capped at maxStamina. The surplus goes to the reserve only when b is true, and the
        // reserve is capped at 2000.
        if (super.stamina + i > super.maxStamina) {
            if (b && this.extraStamina <= 2000) {
                this.extraStamina = Math.min(2000, this.extraStamina + i + super.stamina - super.maxStamina);
            }
            super.stamina = super.maxStamina;
            return;
        }
        super.stamina += i;
    }

    /**
     * Refills health when b is true and stamina when b2 is true. Nothing changes when
     * GameCanvas.verifyChecksum0() returns true.
     */
    public final void restore(final boolean b, final boolean b2) {
        if (GameCanvas.verifyChecksum0()) {
            return;
        }
        if (b) {
            super.health = super.maxHealth;
        }
        if (b2) {
            super.stamina = super.maxStamina;
        }
    }

    public final void advanceLevel(final boolean b) {
        // With b false, the experience spent on this level is subtracted so any excess carries
        // over. With b true, experience is kept as is, for levelling without spending experience.
        if (!b) {
            super.experience -= this.maxExperience;
        }
        ++super.level;
        // Level 2 needs 15 * 4 + 4 = 64 experience and level 5 needs 385. recalcStats(true, true)
        // then refills health and stamina.
        this.maxExperience = 15 * super.level * super.level + (super.level << 1);
        this.recalcStats(true, true);
        this.effectActive = true;
        this.effectTick = 0;
    }

    public final void resetGame(final boolean b) {
        super.level = 1;
        // Both reset paths start at level 1 with 15 + 2 = 17 experience needed, empty slots (-1
        // items, level 0) and no reserves. newGame differs only in starting bonus and score at
        // 50000.
        this.maxExperience = 15 * super.level * super.level + (super.level << 1);
        super.experience = 0;
        this.bonus = 0;
        this.money = 0;
        this.flipFlag = 0;
        this.inventory = new Inventory(60);
        this.recalcStats(true, true);
        // These also clear static GameScene arrays and the shared slot arrays, so every scene and
        // instance sees the reset.
        for (int i = 0; i < GameScene.indexBuffer.length; ++i) {
            GameScene.indexBuffer[i] = 0;
        }
        for (int j = 0; j < GameScene.savedSlots.length; ++j) {
            GameScene.savedSlots[j] = 0;
        }
        for (int k = 0; k < GameScene.scratch.length; ++k) {
            GameScene.scratch[k] = 0;
        }
        for (int l = 0; l < Player.slotItems.length; ++l) {
            Player.slotItems[l] = -1;
        }
        for (int n = 0; n < Player.slotLevels.length; ++n) {
            Player.slotLevels[n] = 0;
        }
        for (int n2 = 0; n2 < this.buffer2.length; ++n2) {
            this.buffer2[n2] = 0;
        }
        GameCanvas.musicEnabled = false;
        this.resetBonuses();
    }

    /**
     * Same reset as resetGame(b) except bonus and money start at 50000.
     */
    public final void newGame() {
        super.level = 1;
        this.maxExperience = 15 * super.level * super.level + (super.level << 1);
        super.experience = 0;
        this.bonus = 50000;
        this.money = 50000;
        this.flipFlag = 0;
        this.inventory = new Inventory(60);
        this.recalcStats(true, true);
        for (int i = 0; i < GameScene.indexBuffer.length; ++i) {
            GameScene.indexBuffer[i] = 0;
        }
        for (int j = 0; j < GameScene.savedSlots.length; ++j) {
            GameScene.savedSlots[j] = 0;
        }
        for (int k = 0; k < GameScene.scratch.length; ++k) {
            GameScene.scratch[k] = 0;
        }
        for (int l = 0; l < Player.slotItems.length; ++l) {
            Player.slotItems[l] = -1;
        }
        for (int n = 0; n < Player.slotLevels.length; ++n) {
            Player.slotLevels[n] = 0;
        }
        for (int n2 = 0; n2 < this.buffer2.length; ++n2) {
            this.buffer2[n2] = 0;
        }
        GameCanvas.musicEnabled = false;
        this.resetBonuses();
    }

    /**
     * Adds i, which may be negative, and shows a scene message made of GameCanvas.texts[64]
     * followed by the amount.
     */
    public final void addMoney(final int i) {
        this.money += i;
        super.scene.addMessage(new StringBuffer().append(GameCanvas.texts[64]).append(i).toString(), 10, 16624725, 16624725, false);
    }

    public final void spendMoney(final int n) {
        this.money -= n;
    }

    public final int getMoney() {
        return this.money;
    }

    public final void recalcStats(final boolean hit, final boolean b) {
        // Bonuses 7 to 13 are zeroed here. Anything addStat put into them, or into maxHealth,
        // maxStamina, attackPower and defense directly, lasts only until the next recalc. Only
        // upgradeA..F are added back.
        this.shieldBonus = (this.skillBonus = (this.speedBonus = (this.chargeBonus = (this.healBonus = (this.rangeBonus = (this.luckBonus = 0))))));
        final Player player2 = this;
        // Worked example at level 5: maxHealth = 470 + 150 = 620, maxStamina = 88 + 60 = 148,
        // attackPower = 16 + 40 + 150 = 206.
        player2.maxHealth = 470 + player2.level * 30;
        player2.maxStamina = 88 + player2.level * 12;
        player2.attackPower = 16 + (player2.level - 1) * 10 + 150;

        final Player player3 = this;
        player3.multiplier = 1;
        player3.defense = 12;
        // defense grows by 2 + i/10 per level above 1. Level 5 gives 12 + 4 * 2 = 20, and level 12 adds
        // 3 per level from 10 upward.
        for (int i = 2; i <= player3.level; ++i) {
            player3.defense += 2 + i / 10;
        }
        // defenseBonus and attackBonus are rebuilt from the level each time, and the six upgrade
        // fields are added on top below.
        player3.defenseBonus = player3.level;
        player3.attackBonus = 9 + player3.level;
        player3.regenRate = 5;
        final Player player4 = this;
        player4.maxHealth += player4.upgradeA;
        final Player player5 = this;
        player5.maxStamina += player5.upgradeB;
        final Player player6 = this;
        player6.attackPower += player6.upgradeC;
        final Player player7 = this;
        player7.defense += player7.upgradeD;
        final Player player8 = this;
        player8.attackBonus += player8.upgradeE;
        final Player player9 = this;
        player9.defenseBonus += player9.upgradeF;
        // hit refills health and stamina to the new maxima. When hit is false, b picks the
        // direction: true lowers current values to the maxima, false raises the maxima to the
        // current values.
        if (hit) {
            super.health = super.maxHealth;
            super.stamina = super.maxStamina;
        }
        if (b) {
            if (super.health > super.maxHealth) {
                super.health = super.maxHealth;
            }
            if (super.stamina > super.maxStamina) {
                super.stamina = super.maxStamina;
                return;
            }
        }
        else {
            if (super.health > super.maxHealth) {
                super.maxHealth = super.health;
            }
            if (super.stamina > super.maxStamina) {
                super.maxStamina = super.stamina;
            }
        }
    }

    public final int getAttackPower() {
        return super.attackPower;
    }

    public final void readState(final byte[] array) {
        GameCanvas.musicEnabled = false;
        // Field widths cap the values that survive a save round trip. For example, experience keeps only
        // its low 24 bits and health only its low 16.
        super.level = ResourceReader.readBytesAsInt(array, 0, 1);
        this.maxExperience = 15 * super.level * super.level + (super.level << 1);
        super.experience = ResourceReader.readBytesAsInt(array, 1, 3);
        this.upgradeA = ResourceReader.readBytesAsInt(array, 4, 2);
        this.upgradeB = ResourceReader.readBytesAsInt(array, 6, 2);
        this.upgradeC = ResourceReader.readBytesAsInt(array, 8, 2);
        this.upgradeD = ResourceReader.readBytesAsInt(array, 10, 2);
        this.upgradeE = ResourceReader.readBytesAsInt(array, 12, 2);
        this.upgradeF = ResourceReader.readBytesAsInt(array, 14, 2);
        this.money = ResourceReader.readBytesAsInt(array, 16, 3);
        this.bonus = ResourceReader.readBytesAsInt(array, 19, 3);
        super.health = ResourceReader.readBytesAsInt(array, 22, 2);
        super.stamina = ResourceReader.readBytesAsInt(array, 24, 2);
        this.extraEnergy = ResourceReader.readBytesAsInt(array, 26, 3);
        this.extraStamina = ResourceReader.readBytesAsInt(array, 29, 3);
        // array[32] is a signed byte, so stored values above 127 read back as negative.
        GameCanvas.currentLevel = array[32];
        // Both slot loops run over slotLevels.length, which matches slotItems at six entries.
        for (int i = 0; i < Player.slotLevels.length; ++i) {
            Player.slotItems[i] = ResourceReader.readBytesAsInt(array, i + 33, 1);
        }
        for (int j = 0; j < Player.slotLevels.length; ++j) {
            Player.slotLevels[j] = ResourceReader.readBytesAsInt(array, 39 + (j << 1), 2);
        }
        // Passing hit true sets health and stamina to the rebuilt maxima, replacing the values
        // just read from bytes 22 to 25.
        this.recalcStats(true, false);
    }

    public final byte[] writeState() {
        // Save record layout, with multi-byte fields written low byte first: 0 level; 1-3 experience; 4-15
        // upgradeA..F at 2 bytes each; 16-18 money; 19-21 bonus; 22-23 health; 24-25 stamina; 26-28
        // extraEnergy; 29-31 extraStamina; 32 currentLevel; 33-38 slotItems; 39-50 slotLevels at 2
        // bytes each. The rest of the 3072 bytes stays zero. readState reads the same offsets, so
        // both methods must change together.
        final byte[] array = new byte[3072];
        array[0] = (byte)super.level;
        for (int i = 0; i < 3; ++i) {
            array[i + 1] = (byte)(super.experience >> (i << 3));
        }
        for (int j = 0; j < 2; ++j) {
            array[j + 4] = (byte)(this.upgradeA >> (j << 3));
            array[j + 6] = (byte)(this.upgradeB >> (j << 3));
            array[j + 8] = (byte)(this.upgradeC >> (j << 3));
            array[j + 10] = (byte)(this.upgradeD >> (j << 3));
            array[j + 12] = (byte)(this.upgradeE >> (j << 3));
            array[j + 14] = (byte)(this.upgradeF >> (j << 3));
        }
        for (int k = 0; k < 3; ++k) {
            array[k + 16] = (byte)(this.money >> (k << 3));
        }
        for (int l = 0; l < 3; ++l) {
            array[l + 19] = (byte)(this.bonus >> (l << 3));
        }
        // A dead player is saved, and left, at full health and stamina. This changes the live
        // fields as well as the record.
        if (super.health <= 0) {
            super.health = super.maxHealth;
            super.stamina = super.maxStamina;
        }
        for (int n = 0; n < 2; ++n) {
            array[n + 22] = (byte)(super.health >> (n << 3));
        }
        for (int n2 = 0; n2 < 2; ++n2) {
            array[n2 + 24] = (byte)(super.stamina >> (n2 << 3));
        }
        for (int n3 = 0; n3 < 3; ++n3) {
            array[n3 + 26] = (byte)(this.extraEnergy >> (n3 << 3));
        }
        for (int n4 = 0; n4 < 3; ++n4) {
            array[n4 + 29] = (byte)(this.extraStamina >> (n4 << 3));
        }
        array[32] = (byte)GameCanvas.currentLevel;
        // An empty slot's -1 is stored as the byte 0xFF.
        for (int n5 = 0; n5 < Player.slotLevels.length; ++n5) {
            array[n5 + 33] = (byte)Player.slotItems[n5];
        }
        for (int n6 = 0; n6 < Player.slotLevels.length; ++n6) {
            array[(n6 << 1) + 39] = (byte)Player.slotLevels[n6];
            array[(n6 << 1) + 39 + 1] = (byte)(Player.slotLevels[n6] >> 8);
        }
        return array;
    }

    /**
     * Disabling stops horizontal motion and, if grounded, returns to state 0. Nothing changes when
     * GameCanvas.verifyChecksum1() returns true.
     */
    @Override
	public final void setEnabled(final boolean ready) {
        if (GameCanvas.verifyChecksum1()) {
            return;
        }
        super.enabled = ready;
        if (!super.enabled) {
            super.baseSpeedX = 0;
            if (super.ready) {
                this.setState(0, super.hitPoints);
            }
        }
    }

	public final boolean tryShoot() {
        return !this.frozen;
    }

	public final boolean isBlocked() {
        return (super.score >= 9 && super.score <= 11) || super.health <= 0 || this.stunTimer > 0 || this.frozen || !super.enabled;
    }

    /**
     * True only for positive n that keeps charges at most 1. With charges 0, n 1 passes; with
     * charges 1, nothing does.
     */
    public final boolean canAffordCharge(final int n) {
        return this.charges + n <= 1 && n > 0;
    }

    public final void addCharge() {
        ++this.charges;
    }
    
    /**
     * While delay is nonzero it counts down once per paint, and the sprite is drawn only when the
     * new value is odd and positive. delay 4 draws at 3 and 1 and skips at 2 and 0, giving a
     * blink.
     */
    @Override
	public final void paint(final Graphics g, final int cameraX, final int cameraY) {
        if (super.delay != 0 && (--super.delay <= 0 || (super.delay & 0x1) == 0x0)) {
            return;
        }
        // Screen position: shifted world coordinates minus the camera, with y moved down 30 to sit
        // below the 30-pixel strip paintOverlay fills.
        final int i = (super.posX >> 10) - cameraX;
        final int j = (super.posY >> 10) - cameraY + 30;
        final int k = super.flags & Integer.MIN_VALUE;
        final int l = super.flags & 1073741824;
        final int m = (k != 0) ? (-this.sheet.extentRight) : this.sheet.extentLeft;
        final int n = (k != 0) ? (-this.sheet.extentLeft) : this.sheet.extentRight;
        // Skips drawing when the sprite box is completely off screen, using the flipped extents
        // when flip bits are set.
        if (i + n < 0 || i + m > 176) {
            return;
        }
        final int n2 = (l != 0) ? (-this.sheet.extentBottom) : this.sheet.extentTop;
        final int n3 = (l != 0) ? (-this.sheet.extentTop) : this.sheet.extentBottom;
        if (j + n3 < 0 || j + n2 > 220) {
            return;
        }
        // On a wall, the union box of the current frame's parts is computed from the sheet tables
        // into buffer, mirrored when hitPoints is Integer.MIN_VALUE. Each part is then drawn
        // clipped to that box, with the clip bottom moved to targetY on screen.
        if (this.onWall) {
            // bounding box of the current frame's parts, kept in buffer
            final AnimationSet sheet = this.sheet;
            final int sequence = super.flags & 0xFFFF;
            final int frame = super.frameTick;
            final short part = sheet.sequenceParts[sequence][frame];
            final short count = sheet.partCounts[part];
            final int firstIndex = sheet.partIndices[part][0] & 0xFF;
            byte minX = sheet.partDx[part][0];
            byte minY = sheet.partDy[part][0];
            int maxX = minX + sheet.renderer.width[firstIndex];
            int maxY = minY + sheet.renderer.height[firstIndex];
            for (int p = 1; p < count; ++p) {
                final int index = sheet.partIndices[part][p] & 0xFF;
                final byte dx;
                if ((dx = sheet.partDx[part][p]) < minX) {
                    minX = dx;
                }
                final byte dy;
                if ((dy = sheet.partDy[part][p]) < minY) {
                    minY = dy;
                }
                if (dx + sheet.renderer.width[index] > maxX) {
                    maxX = dx + sheet.renderer.width[index];
                }
                if (dy + sheet.renderer.height[index] > maxY) {
                    maxY = dy + sheet.renderer.height[index];
                }
            }
            this.buffer[0] = (byte)minX;
            this.buffer[1] = (byte)minY;
            this.buffer[2] = (byte)maxX;
            this.buffer[3] = (byte)maxY;
            int left = this.buffer[0];
            final byte top = this.buffer[1];
            int right = this.buffer[2];
            if (super.hitPoints == Integer.MIN_VALUE) {
                left = -this.buffer[2];
                right = -this.buffer[0];
            }
            // targetY is in shifted world units, so it gets the same conversion and 30-pixel
            // offset as j.
            final int clipBottom = (this.targetY >> 10) + 30 - cameraY;
            final AnimationSet sprite2 = this.sheet;
            final int flipX = super.flags & Integer.MIN_VALUE;
            final int flipY = super.flags & 0x40000000;
            final short drawPart = sprite2.sequenceParts[super.flags & 0xFFFF][super.frameTick];
            final short drawCount = sprite2.partCounts[drawPart];
            // An exception from any part is printed and stops the remaining parts of this frame.
            try {
                for (int p = 0; p < drawCount; ++p) {
                    final int index = sprite2.partIndices[drawPart][p] & 0xFFFFFF;
                    int dx = sprite2.partDx[drawPart][p];
                    if (flipX != 0) {
                        dx = -dx;
                    }
                    int dy = sprite2.partDy[drawPart][p];
                    if (flipY != 0) {
                        dy = -dy;
                    }
                    sprite2.renderer.drawClipped(g, i + dx, j + dy, index | flipX | flipY, super.paintFlags, i + left, j + top, i + right, clipBottom);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            this.sheet.draw(g, i, j, super.flags, super.frameTick, super.paintFlags);
        }
        // Restores the full 176 by 220 clip, since the clipped drawing and paintOverlay both
        // narrow it.
        g.setClip(0, 0, 176, 220);
    }

    static {
        // Six slots each, shared by every Player and cleared by resetGame and newGame.
        Player.slotItems = new int[6];
        Player.slotLevels = new int[6];
    }
}
