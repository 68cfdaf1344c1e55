/*
 * Callback interface: its one method receives a MenuItem, and the implementer decides what to do
 * with it.
 */
package game.UI;

public interface Callback
{
   void accept(MenuItem item);
}
