/*
 * Integer predicate whose threshold test() picks from minCount. ClarityFilter builds one of each
 * kind, one to count flagged quadrants and one to spot a heavily flagged quadrant.
 */
package app.util;

import java.util.function.Predicate;

public final class CountPredicate implements Predicate<Integer> {
    public final int minCount;

    /**
     * 构造一个谓词，用于测试一个整数是否达到阈值。
     *
     * @param minCount 为 0 时阈值为 1，其他值时阈值为 2。
     */
    public CountPredicate(int minCount) {
        this.minCount = minCount;
    }

    /**
     * 判断给定的整数是否满足条件（大于或等于阈值）。
     *
     * @param count 要测试的整数。
     * @return 如果 count 达到阈值，则为 true；否则为 false。
     */
    public final boolean test(Integer count) {
        // For example, with minCount 5 test(1) is false and test(2) is true, because every nonzero
        // value takes the default branch. A null count throws NullPointerException on unboxing.
        switch (minCount) {
            case 0:
                return count >= 1;
            default:
                return count >= 2;
        }
    }
}
