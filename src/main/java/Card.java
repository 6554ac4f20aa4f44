/**
 * Unpacks entry i of a flat table with five ints per card: image id, owner, attack bonus, defense
 * bonus, price.
 */
class Card {
    public int index;
    public int imageId;
    public int owner;
    public int attackBonus;
    public int defenseBonus;
    public int price;
    public Card(int i, int[] data) {
        index=i;
        imageId = data[i * 5 + 0];
        owner = data[i * 5 + 1];
        attackBonus = data[i * 5 + 2];
        defenseBonus = data[i * 5 + 3];
        price = data[i * 5 + 4];
    }
    
}
