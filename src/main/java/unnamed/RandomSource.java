/*
 * Wraps java.util.Random for bounded and signed integers: each instance owns a generator seeded
 * from GameCanvas.currentTimeMillis, and one static generator seeded from the system clock serves
 * nextSharedBounded.
 */
package unnamed;

import java.util.Random;

public final class RandomSource {
    /* 实例随机数生成器 */
    private Random random;

    /* 共享随机数生成器 */
    private static Random sharedRandom;

    /*
     * static: 相当于全局变量
     * static 语句块只会在类初始化时执行一次
     */
    static {
        sharedRandom = new Random();
        sharedRandom.setSeed(System.currentTimeMillis());
    }

    public RandomSource() {
        this.random = new Random();
        this.random.setSeed(GameCanvas.currentTimeMillis());
    }

    /**
     * Math.abs covers Integer.MIN_VALUE, whose negation stays negative; a bound of 0 throws
     * ArithmeticException.
     */
    public final int nextBounded(int bound) {
        int num;
        if ((num = this.random.nextInt()) < 0) {
            num = -num;
        }

        return Math.abs(num % bound);
    }

    /**
     * Keeps the sign of the random value, so the result lies between -(dividend-1) and dividend-1.
     */
    public final int nextRemainder(int dividend) {
        int num = this.random.nextInt();
        return num % dividend;
    }

    public static int nextSharedBounded(int bound) {
        int num;
        if ((num = sharedRandom.nextInt()) < 0) {
            num = -num;
        }

        return Math.abs(num % bound);
    }
}
