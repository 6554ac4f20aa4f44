/**
 * Mutable record pairing an x, y position with kind and state.
 */
class Rect {
    public int x, y, kind,state;
}
