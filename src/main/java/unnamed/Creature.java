/*
 * Holds a sprite whose stats all come from a level read from the scene table for the current
 * scene. Both reset and load run recalcStats after the Sprite step, so health, attack, offset and
 * rewards follow the scene active at that moment and the stats of defaultSprite. calcDamage turns
 * a base damage value into damage against a target. applyState turns a state into sprite flags,
 * with the top bit marking the mirrored side.
 */
package unnamed;

public class Creature extends Sprite {
    private int attackPower;
    private int experienceReward;
    private int baseOffset;
    int slot;
    protected int level;
    protected int tier;
    public boolean enabled2;
    public boolean critical;
    public int lockedIndex = -1;

    public Creature(int id, AnimationSet set) {
        super(id, set);
    }

    public void reset() {
        super.reset();
        this.recalcStats();
    }

    public boolean load(byte[] data) {
        super.load(data);
        this.recalcStats();
        return false;
    }

    private void recalcStats() {
        // The first row whose column 0 equals the current scene gives the level in column 1; with
        // no match, level keeps its prior value.
        for (int i = 0; i < GameScene.sceneIds.length; i++) {
            if (GameScene.currentScene == GameScene.sceneIds[i][0]) {
                this.level = GameScene.sceneIds[i][1];
                break;
            }
        }

        // Example: player attack power 10, player level 5, level 3 gives (5-3-1)*20+50+1051 = 1121.
        // Then 22500/1121 = 20, doubled to 40.
        this.health = defaultSprite.getAttackPower() * 2250
                / ((defaultSprite.level - this.level - 1) * 20 + 50 + 1051);

        // 生命值
        this.health = this.health << 1;

        // Level 3 gives attackPower 63 and baseOffset 15. The health divisor above is 20k+1101,
        // never zero, since 1101 is not a multiple of 20.
        this.attackPower = 30 + this.level * 11;
        this.baseOffset = this.level * 5;

        // Multiplication comes before integer division: level 3 gives 87/5 = 17, plus 8 is 25.
        this.experienceReward = 8 + this.level * 29 / 5;
    }

    public final int getAttackPower() {
        return this.attackPower;
    }

    /**
     * critical is written only on the type-0 Player path, so on every other path it keeps its last
     * value.
     */
    public final int calcDamage(int baseDamage, Sprite target, int damageType, boolean isCritical) {
        int finalDamage = 1;

        // Types other than 0 and 6, and type 0 against a target that is not a Player, deal 1.
        switch (damageType) {
            case 6:
                finalDamage = baseDamage;
                break;
            case 0:
                if (target instanceof Player) {
                    // levelDiff holds this creature's own level; the larger scales start at level
                    // 10.
                    int levelDiff = level;
                    int scale;

                    if (levelDiff < 10) {
                        // 当目标等级 >= 怪物等级, scale = 2, 反之 = 9
                        scale = (((Player) target).level >= level) ? 2 : 9;
                    } else {
                        // 当目标等级 >= 怪物等级, scale = 4, 反之 = 18
                        scale = (((Player) target).level >= level) ? 4 : 18;
                    }

                    // Example: baseDamage 100 at level 10 gives (100-50)*60/100 = 30. A target
                    // level of 12 adds 4*2 for 38, and a critical hit doubles it to 76.
                    int attack = (baseDamage - this.baseOffset) * 60 / 100;
                    // A lower-level target gets a negative term: baseDamage 100 at level 10
                    // against target 8 gives 30 - 18*2 = -6, clamped to 1 below.
                    attack += scale * (((Player) target).level - level);

                    // 最小伤害为 1
                    finalDamage = attack <= 0 ? 1 : attack;

                    // 暴击计算
                    this.critical = isCritical;
                    if (this.critical) {
                        finalDamage = finalDamage << 1;
                    }
                }
        }

        return finalDamage;
    }

    public final int getExperienceReward() {
        return this.experienceReward;
    }

    /**
     * Level 3 gives 33.
     */
    public final int getMoneyReward() {
        return 30 + this.level;
    }

    /**
     * Types 5 and 7-9 map to categories 1 and 2; type 6 and every other type fall to 0.
     */
    final int getCategory() {
        switch (this.type) {
            case 5:
                return 1;
            case 7:
            case 8:
            case 9:
                return 2;
            case 6:
            default:
                return 0;
        }
    }

    /**
     * extended is recomputed only when recalc is true, otherwise the last facing is kept.
     */
    protected final void applyState(int state, boolean recalc) {
        if (recalc) {
            // 说明 player 的 posX 在左侧. 屏幕当前是镜像翻转
            super.extended = defaultSprite.posX < super.posX;
        }

        // The facing rides in bit 31 of the value, and applyFlags runs only when the combined
        // value differs from the current flags.
        if (super.extended) {
            if (super.flags != (state | 0x80000000)) {
                this.applyFlags(state | 0x80000000);
            }
        } else if (super.flags != state) {
            this.applyFlags(state);
        }
    }
}
