/*
 * Plain holder of public fields, with no methods and no defaults beyond Java's zero values.
 */
package game.ADR;

public final class FeedbackInfo {

    public int[] sizes;
    public int[] ranks;
    public int score;
    public int count;
    public String title;
    public String text;
    public int total;
    public int id;
    public String[] tags;
    public int kind;
}
