class Segment {
    public int index;
    public int start;
    public int enabled;
    public int end;
    public Segment(int i, int[] data) {
        index=i;
        // Two ints per segment, start then end; every segment starts enabled.
        start = data[i * 2 + 0];
        end = data[i * 2 + 1];
        enabled = 1;
    }
    
}
