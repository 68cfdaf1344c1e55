/*
 * Empty marker type whose only shown use is as an ignored argument to the PlayerController
 * constructor.
 */
package game.MEDIA;

final class PlayerAccessTag {}
