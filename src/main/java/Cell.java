/**
 * Holds a short slot id and a byte flag, both zero after construction.
 */
class Cell {
    short slotId;
    byte slotFlag;

    Cell() {
    }
}
