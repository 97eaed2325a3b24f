/*
 * Loads and draws multi-part animated sprites kept in slot-indexed tables. loadSprite caches an
 * image in images[imageSlot] and parses a little-endian data file into six tables under
 * spriteSlot. drawSprite translates the shared Scene.graphics, draws one step of an animation by
 * composing image regions, and returns the next step index for the caller to pass back. frameTable
 * leads to spriteLayout, spriteLayout to a layer's run in partRanges, and each tilePart to a
 * regionData source rectangle. releaseEntry clears slots so they can be loaded again.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteLoader {
    /**
     * A permutation of 0..7 applied to transform codes read from the file, so the stored values
     * can be passed straight to Graphics.drawRegion as its transform argument.
     */
    private int[] rotationMap;
    /**
     * transformTable[part][layer] combines a part's transform with its layer's; nextTransform is
     * read only through column 2, in rotateSpritePart.
     */
    public static int[][] transformTable;
    public static int[][] nextTransform;
    public static SpriteLoader instance;
    /**
     * Each table has 400 slots. regionData rows are image slot, x, y, width and height; tileParts
     * rows are region, dx, dy and transform; partRanges rows are part count and first part.
     * spriteLayout uses layer at 0, offset at 2 and 3 and transform at 4, and frameTable rows are
     * step count and first layout row.
     */
    int[][][] regionData;
    int[][][] tileParts;
    int[][][] partRanges;
    int[][][] partOffsets;
    int[][][] spriteLayout;
    int[][][] frameTable;
    Image[] images;

    {
        this.rotationMap = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
        this.regionData = new int[400][][];
        this.tileParts = new int[400][][];
        this.partRanges = new int[400][][];
        this.partOffsets = new int[400][][];
        this.spriteLayout = new int[400][][];
        this.frameTable = new int[400][][];
        this.images = new Image[400];
    }

    /**
     * Returns the byte sign-extended to -128..127, or 0 after printing a read error, so a
     * truncated file yields zeros instead of an exception.
     */
    private int readSignedByte(DataInputStream dis) {
        try {
            return dis.readByte();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Reads the low byte first, unsigned: bytes 0x34 then 0x12 give 0x1234, which is 4660. The
     * result is 0..65535, or 0 if a read fails.
     */
    private int readLittleEndianShort(DataInputStream dis) {
        int value = 0;
        try {
            value = (dis.readByte() & 0xFF) + ((dis.readByte() & 0xFF) << 8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Keeps the first image put in a slot; later calls for an occupied slot are ignored.
     */
    private void cacheImage(Image img, int slot) {
        if (this.images[slot] == null) {
            this.images[slot] = img;
        }
    }

    /**
     * The two slots are cleared independently, and an out-of-range or negative value, such as -1,
     * skips its kind.
     */
    public void releaseEntry(int imageSlot, int spriteSlot) {
        if (imageSlot >= 0 && imageSlot < this.images.length) {
            this.images[imageSlot] = null;
        }
        if (spriteSlot >= 0 && spriteSlot < this.frameTable.length) {
            this.frameTable[spriteSlot] = null;
            this.spriteLayout[spriteSlot] = null;
            this.partOffsets[spriteSlot] = null;
            this.partRanges[spriteSlot] = null;
            this.tileParts[spriteSlot] = null;
            this.regionData[spriteSlot] = null;
        }
    }

    /**
     * Each slot loads once. An image loads only into an empty image slot, and parsing is skipped
     * while regionData for spriteSlot exists, even for a different dataFile, until releaseEntry
     * clears it.
     */
    public void loadSprite(String imageFile, String dataFile, int imageSlot, int spriteSlot) {
        if (this.images[imageSlot] == null) {
            this.cacheImage(Scene.loadImage(imageFile), imageSlot);
        }
        if (this.regionData[spriteSlot] != null) {
            return;
        }
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(dataFile));
        // Skips a 6-byte header, a short and four bytes, before the region count.
        this.readLittleEndianShort(dis);
        this.readSignedByte(dis);
        this.readSignedByte(dis);
        this.readSignedByte(dis);
        this.readSignedByte(dis);
        int count = this.readLittleEndianShort(dis);
        this.regionData[spriteSlot] = new int[count][5];
        for (int i = 0; i < count; ++i) {
            // Region coordinates and sizes are signed bytes, so values above 127 read as negative.
            // Column 0 records the image slot for every region.
            this.regionData[spriteSlot][i][0] = imageSlot;
            this.regionData[spriteSlot][i][1] = this.readSignedByte(dis);
            this.regionData[spriteSlot][i][2] = this.readSignedByte(dis);
            this.regionData[spriteSlot][i][3] = this.readSignedByte(dis);
            this.regionData[spriteSlot][i][4] = this.readSignedByte(dis);
        }
        count = this.readLittleEndianShort(dis);
        this.tileParts[spriteSlot] = new int[count][4];
        for (int i = 0; i < count; ++i) {
            for (int pp = 0; pp < 4; ++pp) {
                this.tileParts[spriteSlot][i][pp] = this.readSignedByte(dis);
            }
            // The file's transform byte indexes rotationMap, so only 0 to 7 are accepted; anything
            // else throws ArrayIndexOutOfBoundsException. Layout rows are mapped the same way
            // further down.
            this.tileParts[spriteSlot][i][3] = this.rotationMap[this.tileParts[spriteSlot][i][3]];
        }
        count = this.readLittleEndianShort(dis);
        this.partRanges[spriteSlot] = new int[count][2];
        for (int i = 0; i < count; ++i) {
            for (int pp = 0; pp < 2; ++pp) {
                this.partRanges[spriteSlot][i][pp] = this.readLittleEndianShort(dis);
            }
        }
        // partOffsets reuses the partRanges count; the file has no separate count for it.
        this.partOffsets[spriteSlot] = new int[count][4];
        for (int i = 0; i < count; ++i) {
            for (int pp = 0; pp < 4; ++pp) {
                this.partOffsets[spriteSlot][i][pp] = this.readSignedByte(dis);
            }
        }
        count = this.readLittleEndianShort(dis);
        this.spriteLayout[spriteSlot] = new int[count][5];
        for (int i = 0; i < count; ++i) {
            for (int pp = 0; pp < 5; ++pp) {
                this.spriteLayout[spriteSlot][i][pp] = this.readSignedByte(dis);
            }
            this.spriteLayout[spriteSlot][i][4] = this.rotationMap[this.spriteLayout[spriteSlot][i][4]];
        }
        count = this.readLittleEndianShort(dis);
        this.frameTable[spriteSlot] = new int[count][2];
        for (int i = 0; i < count; ++i) {
            this.frameTable[spriteSlot][i][0] = this.readLittleEndianShort(dis);
            this.frameTable[spriteSlot][i][1] = this.readLittleEndianShort(dis);
        }
        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int drawSprite(int x, int y, int imageSlot, int spriteSlot, int frameIdx, int posIdx, boolean mirror) {
        Scene.graphics.translate(x, y);
        // The clip spans 480 wide and twice screenHeight tall around the translated anchor, so
        // parts placed left of or above it are not cut off.
        Scene.graphics.setClip(-240, -GameCanvas.screenHeight, 480, 2 * GameCanvas.screenHeight);
        if (mirror) {
            // Column 2 of nextTransform maps 0↔2, 1↔3, 4↔5 and 6↔7, so the second call restores
            // the stored transform after the mirrored draw.
            this.rotateSpritePart(spriteSlot, frameIdx);
            this.drawSpriteFrame(imageSlot, spriteSlot, frameIdx, posIdx);
            this.rotateSpritePart(spriteSlot, frameIdx);
        } else {
            this.drawSpriteFrame(imageSlot, spriteSlot, frameIdx, posIdx);
        }
        Scene.graphics.translate(-x, -y);
        // The returned index is what the caller passes as posIdx on the next frame.
        return this.nextFrameIndex(spriteSlot, frameIdx, posIdx);
    }

    private void drawSpriteFrame(int imageSlot, int spriteSlot, int frameIdx, int posIdx) {
        // The transform comes from spriteLayout row frameIdx, while layer and offset come from row
        // posIdx + frameTable[frameIdx][1]. With transform 0, each part is drawn at layer offset
        // plus part offset using only its own transform.
        int flip = this.spriteLayout[spriteSlot][frameIdx][4];
        if (flip == 0) {
            int layer = this.spriteLayout[spriteSlot][posIdx + this.frameTable[spriteSlot][frameIdx][1]][0];
            int count = this.partRanges[spriteSlot][layer][0];
            for (int j = 0; j < count; ++j) {
                int part = j + this.partRanges[spriteSlot][layer][1];
                int imgIdx = this.tileParts[spriteSlot][part][0];
                int destX = this.spriteLayout[spriteSlot][layer][2] + this.tileParts[spriteSlot][part][1];
                int destY = this.spriteLayout[spriteSlot][layer][3] + this.tileParts[spriteSlot][part][2];
                int cat = this.tileParts[spriteSlot][part][3];
                int srcX = this.regionData[spriteSlot][imgIdx][1];
                int srcY = this.regionData[spriteSlot][imgIdx][2];
                int w = this.regionData[spriteSlot][imgIdx][3];
                int h = this.regionData[spriteSlot][imgIdx][4];
                Scene.graphics.drawRegion(this.images[imageSlot], srcX, srcY, w, h, cat, destX, destY, 0);
            }
        } else {
            int layer = this.spriteLayout[spriteSlot][posIdx + this.frameTable[spriteSlot][frameIdx][1]][0];
            int count = this.partRanges[spriteSlot][layer][0];
            for (int j = 0; j < count; ++j) {
                int part = j + this.partRanges[spriteSlot][layer][1];
                int imgIdx = this.tileParts[spriteSlot][part][0];
                int destX = this.spriteLayout[spriteSlot][layer][2] + this.tileParts[spriteSlot][part][1];
                int destY = this.spriteLayout[spriteSlot][layer][3] + this.tileParts[spriteSlot][part][2];
                int cat = this.tileParts[spriteSlot][part][3];
                int srcX = this.regionData[spriteSlot][imgIdx][1];
                int srcY = this.regionData[spriteSlot][imgIdx][2];
                int w = this.regionData[spriteSlot][imgIdx][3];
                int h = this.regionData[spriteSlot][imgIdx][4];
                // With a layer transform, the part's transform goes through transformTable and its
                // position is reflected about the anchor. Under transform 2, a part at x 5 with
                // width 10 spans 5 to 15 and moves to x -15, spanning -15 to -5.
                int fx = -destX;
                int fy = -destY;
                cat = SpriteLoader.transformTable[cat][flip];
                switch (flip) {
                    case 0: {
                        break;
                    }
                    case 2: {
                        // Combined transforms 4 to 7 make drawRegion swap width and height, so the
                        // reflected span uses h.
                        destX = -((cat >= 4) ? (h - fx) : (w - fx));
                        break;
                    }
                    case 1: {
                        destY = -(h - fy);
                        break;
                    }
                    case 7: {
                        // Transforms 4 to 7 swap axes, so x is taken from the part's y and height,
                        // and y from its x and width.
                        destX = -(h - fy);
                        destY = -(w - fx);
                        break;
                    }
                    case 3: {
                        destX = -(w - fx);
                        destY = -(h - fy);
                        break;
                    }
                    case 5: {
                        destX = -(h - fy);
                        destY = -fx;
                        break;
                    }
                    case 6: {
                        destX = -fy;
                        destY = -(w - fx);
                        break;
                    }
                    case 4: {
                        destX = -fy;
                        destY = -fx;
                        break;
                    }
                }
                Scene.graphics.drawRegion(this.images[imageSlot], srcX, srcY, w, h, cat, destX, destY, 0);
            }
        }
    }

    private int nextFrameIndex(int spriteSlot, int frameIdx, int posIdx) {
        // For example, posIdx 3 with a step count of 4 returns 0, looping the animation; a step
        // count of 0 divides by zero.
        return ++posIdx % this.getFrameCount(spriteSlot, frameIdx);
    }

    public int getFrameCount(int spriteSlot, int frameIdx) {
        return this.frameTable[spriteSlot][frameIdx][0];
    }

    private void rotateSpritePart(int spriteSlot, int frameIdx) {
        // Rewrites row frameIdx in place, and that row is shared by every draw of this sprite
        // slot, so each call must be paired with a second one.
        int cur = this.spriteLayout[spriteSlot][frameIdx][4];
        this.spriteLayout[spriteSlot][frameIdx][4] = SpriteLoader.nextTransform[cur][2];
    }

    static {
        // Row 0 and column 0 are both the identity, so combining with 0 leaves a transform
        // unchanged; every row is a permutation of 0..7.
        SpriteLoader.transformTable = new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 0, 3, 2, 5, 4, 7, 6 },
                { 2, 3, 0, 1, 6, 7, 4, 5 }, { 3, 2, 1, 0, 7, 6, 5, 4 }, { 4, 6, 5, 7, 0, 2, 1, 3 },
                { 5, 7, 4, 6, 1, 3, 0, 2 }, { 6, 4, 7, 5, 2, 0, 3, 1 }, { 7, 5, 6, 4, 3, 1, 2, 0 } };
        SpriteLoader.nextTransform = new int[][] { { 6, 5, 2, 1 }, { 7, 4, 3, 0 }, { 4, 7, 0, 3 }, { 5, 6, 1, 2 },
                { 1, 2, 5, 6 }, { 0, 3, 4, 7 }, { 3, 0, 7, 4 }, { 2, 1, 6, 5 } };
        SpriteLoader.instance = new SpriteLoader();
    }
}
