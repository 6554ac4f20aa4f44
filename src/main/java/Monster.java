class Monster {
    public int id, constitution, strength, spirit, attack, equipAttack, magic, defense;
    public int equipDefense, life, level, money, facing, pixelX, pixelY, tileX, tileY, evasion;
    public long exp, nextExp;
    public Monster() {
        
    }
    /**
     * Five ints per entry; the fifth is widened into exp, and fields not read here stay zero.
     */
    public Monster(int i, int[] data) {
        constitution = data[i * 5 + 0];
        strength = data[i * 5 + 1];
        spirit = data[i * 5 + 2];
        level = data[i * 5 + 3];
        exp = data[i * 5 + 4];
    }
    
}
