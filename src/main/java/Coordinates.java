public final class Coordinates extends NameEntry {
    public int posX;
    public int posY;
    public int posZ;
}
