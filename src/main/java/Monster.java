class Monster {
    public int id, type, attack, defense, speed, luck, hp, mp;
    public int gold, strength, agility, intellect, wisdom, vitality, cost, rank, score, exp;
    public long seedA, seedB;
    public Monster() {
        
    }
    /**
     * Five ints per entry; the fifth is widened into seedA, and fields not read here stay zero.
     */
    public Monster(int i, int[] data) {
        type = data[i * 5 + 0];
        attack = data[i * 5 + 1];
        defense = data[i * 5 + 2];
        agility = data[i * 5 + 3];
        seedA = data[i * 5 + 4];
    }
    
}
