package unnamed;

/**
 * Area in map pixels. GameScene fills it with the player's body box each frame;
 * CommandPlayer tests it against the trigger areas.
 */
public final class ViewRect
{
	public int left;
	public int top;
	public int right;
	public int bottom;
}
