/**
 * Slot subtype that adds a single public int field, count.
 */
public class Unit extends Slot {
    public int count;
}
