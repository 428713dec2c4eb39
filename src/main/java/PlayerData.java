/**
 * Unit subtype that adds a single public byte field, kind2.
 */
public final class PlayerData extends Unit
{
	public byte kind2;
}
