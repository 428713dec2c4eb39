/**
 * One battle entry; GameCanvas saves and restores only its chapter byte.
 */
public class Battle {
    public byte chapter;
}
