public final class CharacterInfo {
    public String name;
    public boolean online;
    public byte strength;
    public byte agility;
    public byte wisdom;
    public byte luck;
}
