/**
 * Plain holder pairing a name with an integer id.
 */
public class NameEntry {
    public String name;
    public int id;
}
