/*
 * Declares an empty package-private final class with no fields or methods.
 */
package game.SCR;

final class ItemRendererAccess
{
}
