/*
 * One day's vocabulary practice counts, as VocabularyProgressStore keeps them under "daily_v1":
 * the date (yyyy-MM-dd), new and review words, right and wrong answers.
 */
package data;

public final class DailyStats {
    public String date;
    public int newCount;
    public int reviewCount;
    public int right;
    public int wrong;

    public DailyStats(int newCount) {
        this.newCount = newCount;
    }
}
