/**
 * Every field starts at zero, and alive starts false.
 */
class Slot {
    public int pixelX;
    public int pixelY;
    public int tileX;
    public int tileY;
    public int dir;
    public int frame;
    public boolean alive;
    
   }
