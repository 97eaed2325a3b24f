/**
 * Plain data holder: a rectangle, a filled flag and an index.
 */
public class Slot {
	public int x;
	public int y;
	public int w;
	public int h;
	public boolean filled;
	public int index;
}
