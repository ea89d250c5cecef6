/**
 * Superclass of GameUtil. It holds nothing of its own.
 */
public class GameBase {
}
