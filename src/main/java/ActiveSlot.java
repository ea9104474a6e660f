public class ActiveSlot implements Cell {

    public ActiveSlot(int kind, boolean flag) {
        count = 0;
        index = kind;
        flipped = flag;
    }

    public int getType() {
        return index;
    }

    public int[] getBonus() {
        return data;
    }

    public int getBonusAmount() {
        return count;
    }

    public int getValue() {
        return data != null ? data[2] * count : 0;
    }

    public void setResult(int[] seqs, int bnd) {
        data = seqs;
        count = bnd;
    }

    private int count;
    private int index;
    private boolean flipped;
    private int data[];
}
