/**
 * The world map's view: the map pixel drawn at the screen's top-left corner.
 */
public class Camera {
	public static int x;
	public static int y;
}
