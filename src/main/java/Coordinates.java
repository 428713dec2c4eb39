/**
 * NameEntry subtype that adds two public int stat fields and an amount.
 */
public final class Coordinates extends NameEntry {
    public int firstStat;
    public int secondStat;
    public int amount;
}
