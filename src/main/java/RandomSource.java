/**
 * The game's random numbers. CLDC 1.1's java.util.Random already has nextInt(bound), which is all
 * the game uses.
 */
public class RandomSource extends java.util.Random {
}
