class Card {
    public int index;
    public int cost;
    public int power;
    public int toughness;
    public int rarity;
    public int skillId;
    /**
     * Entry i reads data[i*5] through data[i*5+4], so data needs at least 5*(i+1) values.
     */
    public Card(int i, int[] data) {
        index=i;
        cost = data[i * 5 + 0];
        power = data[i * 5 + 1];
        toughness = data[i * 5 + 2];
        rarity = data[i * 5 + 3];
        skillId = data[i * 5 + 4];
    }
    
}
