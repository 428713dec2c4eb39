/**
 * Plain holder for a kind byte and an integer amount.
 */
public class Slot {
    public byte kind;
    public int amount;
}
