public class FrameSequence implements EventRule {

    public FrameSequence(int kind, boolean flag) {
        count = 0;
        index = kind;
        flipped = flag;
    }

    public int getKind() {
        return index;
    }

    public int[] getEventIds() {
        return data;
    }

    public int getParam() {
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
