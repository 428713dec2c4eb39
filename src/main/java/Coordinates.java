public final class Coordinates extends NameEntry {
    public int id;
    public String name;
    public int posX;
    public int posY;
    public int posZ;
}
