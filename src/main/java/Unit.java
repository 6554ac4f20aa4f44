class Unit {
    // Six table entries per unit; the level raises the base stats.
    public Unit(int i, int[] units, int level) {
        index=i;
        id = units[i * 6 + 0];
        attack = units[i * 6 + 1] + level * 3;
        hp = units[i * 6 + 2] + level * 10;
         speed = units[i * 6 + 3] + level * 2;
        // Twice the levelled hp, not the base: a base of 50 at level 2 gives hp 70 and life 140.
        life = hp * 2;
        gold = units[i * 6 + 4];
        exp = units[i * 6 + 5];
        // The rewards grow with the level only when the table's exp reward is above zero;
        // otherwise both values stay as listed.
        if (exp > 0) {
            gold = units[i * 6 + 4] + level * 10;
            exp = units[i * 6 + 5] + level * 20;
        }
    }
    public int index;
    public int id;
    public int attack;
    public int hp;
    public int speed;
    public int life;
    public int gold;
    public int exp;
    
}
