/**
 * Every field starts at zero, and equipped starts false.
 */
class Slot {
    public int index;
    public int count;
    public int itemId;
    public int level;
    public int durability;
    public int price;
    public boolean equipped;
    
   }
