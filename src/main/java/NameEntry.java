public class NameEntry {
    public String label;
    public int count;
}
