/*
 * Mutable pair of int coordinates with public x and y and no behaviour.
 */
package math;

public final class IntPoint {
   public int x;
   public int y;
}
