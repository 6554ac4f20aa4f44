class Segment {
    public int index;
    public int imageId;
    public int count;
    public int price;
    public Segment(int i, int[] data) {
        index=i;
        // Two ints per segment, imageId then price; every segment starts with a count of 1.
        imageId = data[i * 2 + 0];
        price = data[i * 2 + 1];
        count = 1;
    }
    
}
