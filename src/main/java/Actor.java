/**
 * Keeps one character's position, sprite ids and animation progress, and draws it through
 * SpriteLoader, which returns the animation state to store for the next call. World drawing is
 * camera-relative; battle drawing uses the coordinates as they are.
 */
public class Actor {
	public short id;
	public short worldX;
	public short worldY;
	public short spriteId;
	public short bspriteId;
	public short lastAnim = -1;
	public byte animIndex;
	public byte mirrored;
	public short cooldown = -1;
	public int animState;
	public boolean enabled;

	public void updateAnimation(boolean battleMode) {
		if (enabled) {
			// A changed animIndex restarts animState at 0, so the new animation begins from its
			// start.
			if (lastAnim != animIndex) {
				lastAnim = animIndex;
				animState = 0;
			}
			if (!battleMode) {
				if (mirrored == 1) {
					// World position minus the camera gives screen pixels; the +8 adds half of a
					// 16-pixel tile.
					animState = SpriteLoader.instance.drawSprite(worldX - Camera.x + 8,
							worldY - Camera.y + 8, spriteId, bspriteId, animIndex, animState, true);
				} else {
					animState = SpriteLoader.instance.drawSprite(worldX - Camera.x + 8,
							worldY - Camera.y + 8, spriteId, bspriteId, animIndex, animState, false);
				}
			} else if (mirrored == 1) {
				animState = SpriteLoader.instance.drawSprite(worldX, worldY, spriteId, bspriteId, animIndex, animState, true);
			} else {
				animState = SpriteLoader.instance.drawSprite(worldX, worldY, spriteId, bspriteId, animIndex, animState, false);
			}
			// cooldown drops by one only on calls where drawSprite hands back state 0, and stops
			// at 0.
			if (cooldown > 0 && animState == 0) {
				cooldown--;
			}
		}
	}
}
