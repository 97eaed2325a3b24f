/*
 * Draws map objects from tables shared by all instances. For each sprite id, objectFrames lists
 * triples of rect index and x/y offset, and tileRects gives each rect's image, source area and
 * optional transform. An object keeps only its sprite id and tile cell; the other fields are
 * scratch values overwritten on each draw.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class MapObjects {
	public static Image[] layerImages;
	public static Image[] tileImages;
	public static short[][] tileRects;
	public static short[][] objectFrames;

	int spriteId;
	int tileY;
	int tileX;
	int srcIndex;
	int offsetX;
	int offsetY;
	int imageIndex;
	int srcX;
	int srcY;
	int regionW;
	int regionH;
	int screenX;
	int screenY;

	MapObjects(short inputSpriteId, int row, int col) {
		spriteId = inputSpriteId;
		tileY = row;
		tileX = col;
	}

	public void drawObjects() {
		Scene.graphics.setClip(0, 0, 240, GameCanvas.screenHeight);

		for (int i = 0; i < objectFrames[spriteId].length / 3; i++) {
			srcIndex = objectFrames[spriteId][i * 3];
			offsetX = objectFrames[spriteId][i * 3 + 1];
			offsetY = objectFrames[spriteId][i * 3 + 2];
			imageIndex = tileRects[srcIndex][0];
			srcX = tileRects[srcIndex][1];
			srcY = tileRects[srcIndex][2];
			regionW = tileRects[srcIndex][3];
			regionH = tileRects[srcIndex][4];

			// Centres the region on its tile: tileX 5, regionW 32 and offsetX 0 give 80 - 16 + 0 +
			// 8 = 72.
			screenX = tileX * 16 - regionW / 2 + offsetX + 8;
			screenY = tileY * 16 - regionH / 2 + offsetY + 8;

			// Regions that lie wholly outside the camera's 240 by screenHeight view are skipped.
			if (screenX > Camera.x - regionW && screenX < Camera.x + 240 && screenY > Camera.y - regionH
					&& screenY < Camera.y + GameCanvas.screenHeight) {
				// The rect's image must still be held in tileImages, whose blankImageIndex slot is
				// released after loading.
				Scene.graphics.drawRegion(tileImages[imageIndex], srcX, srcY, regionW, regionH,
						tileRects[srcIndex].length < 6 ? Sprite.TRANS_NONE : (int) tileRects[srcIndex][5], screenX - Camera.x,
						screenY - Camera.y, 0);
			}
		}
	}
}
