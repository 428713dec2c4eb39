/**
 * Mutable record of a name, an online flag and four byte fields.
 */
public final class CharacterInfo {
    public String name;
    public boolean online;
    public byte strength;
    public byte chapter;
    public byte wisdom;
    public byte luck;
}
