/**
 * Keeps a slot's kind and the row and amount setResult stores; getValue is the row's third entry
 * times the amount, e.g. 4 times 3 gives 12, or 0 before any row is set.
 */
public class ActiveSlot implements Cell {

    public ActiveSlot(int kind, boolean flag) {
        count = 0;
        type = kind;
        flipped = flag;
    }

    public int getType() {
        return type;
    }

    public int[] getBonus() {
        return bonus;
    }

    public int getBonusAmount() {
        return count;
    }

    public int getValue() {
        return bonus != null ? bonus[2] * count : 0;
    }

    public void setResult(int[] row, int amount) {
        bonus = row;
        count = amount;
    }

    private int count;
    private int type;
    private boolean flipped;
    private int bonus[];
}
