/**
 * Base of the things that draw themselves on the screen, such as sprite frames.
 */
public abstract class Drawable {
}
