/*
 * Keeps character graphics in numbered sprite-type slots and draws them. loadCharacterData fills a
 * slot with a sheet image, module rectangles and frame and action byte tables, and drawSprite
 * walks a slot's frame table to blit each module, mirrored or not. A separate frame table is
 * filled by allocateFrames then setFrame and searched by findFrame. findFrame records its match in
 * lastIndex, which the following getActionIds reads. destroyCharacterData(true) parks slot 0 in
 * the hero fields, and the next allocateSpriteTypes puts it back in slot 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CharacterSprites {
    /**
     * spriteRects holds four shorts per module (source x, y, width, height in the sheet). The hero
     * fields hold slot 0 only between destroyCharacterData(true) and the next allocateSpriteTypes.
     */
    private static short spriteRects[][] = null, heroRects[] = null, spriteWidths[] = null, heroWidth;
    private static byte frameData[][] = null, actionData[][] = null;
    private static byte heroFrameData[] = null, heroActionData[] = null;
    /**
     * getActionInfo and getActionEntry overwrite and return these same arrays on every call, so a
     * caller must read or copy the result before calling again.
     */
    private static byte[] frameInfoBuf = new byte[8];
    private static byte[] actionInfoBuf = new byte[12];
    private static boolean keepHero = false;
    private static Image sprites[] = null, heroSprite = null;
    private static String spriteNames[] = null;

    // Arrays: files frames
    private static short frameIds[];
    /**
     * Parallel arrays with one entry per frame; frameNameIndex points into spriteNames and
     * frameTypeIndex into the rows of actionTable.
     */
    private static byte frameKinds[], frameHitWidths[], frameHitHeights[], frameNameIndex[], frameActions[], frameTypeIndex[];


    // Variables: data frames
    private static int lastIndex;
    /**
     * The first element of each row is the id that findActionIndex matches; the rest of the row
     * holds the action ids that getActionIds returns.
     */
    protected static short actionTable[][];
    // =======================================================================================

    protected static void allocateFrames(int frameCount) {
        frameIds = new short[frameCount];
        frameKinds = new byte[frameCount];
        frameHitWidths = new byte[frameCount];
        frameHitHeights = new byte[frameCount];
        frameNameIndex = new byte[frameCount];
        frameActions = new byte[frameCount];
        frameTypeIndex = new byte[frameCount];
    }

    protected static void setFrame(int index, short id, byte kind, byte hitWidth,
                                   byte hitHeight, byte action, String spriteName) {
        int k;

        frameIds[index] = id;
        frameKinds[index] = kind;
        frameHitWidths[index] = hitWidth;
        frameHitHeights[index] = hitHeight;
        // The name index falls back to slot 0 when no slot has spriteName, and a duplicate name
        // resolves to the lowest slot; spriteNames must already be allocated.
        frameNameIndex[index] = 0;
        for (k = 0; k < spriteNames.length; k++) {
            if (spriteNames[k].equals(spriteName)) {
                frameNameIndex[index] = (byte) k;
                break;
            }
        }
        frameActions[index] = action;
        // Stores the row of actionTable for this id, so actionTable must be filled before setFrame
        // runs.
        frameTypeIndex[index] = findActionIndex(id);
    }

    protected static byte[] findFrame(int id, int frameType) {
        // Returns hit width, hit height, name index and action in that order. All four are zero
        // when id is 0 or nothing matches both id and frame type.
        byte infos[] = new byte[4];
        if (id != 0) {
            int i;
            // The first entry matching both id and kind wins; when nothing matches, lastIndex
            // keeps its previous value.
            for (i = 0; i < frameActions.length; i++) {
                if ((frameIds[i] == id) && (frameKinds[i] == frameType)) {
                    infos[0] = frameHitWidths[i];
                    infos[1] = frameHitHeights[i];
                    infos[2] = frameNameIndex[i];
                    infos[3] = frameActions[i];
                    lastIndex = i;
                    return infos;
                }
            }
        } else {
            // 999 is a marker rather than an index: it makes getActionIds use the row whose id is
            // 0.
            lastIndex = 999;
        }
        return infos;
    }


    /**
     * Call this after findFrame. It copies the chosen row without its leading id, so {7, 3, 4, 5}
     * yields {3, 4, 5}.
     */
    protected static final short[] getActionIds() {
        short actionIds[];
        if (lastIndex == 999) {
            actionIds = new short[actionTable[findActionIndex(0)].length - 1];
            System.arraycopy(actionTable[findActionIndex(0)], 1, actionIds, 0, actionIds.length);
        } else {
            actionIds = new short[actionTable[frameTypeIndex[lastIndex]].length - 1];
            System.arraycopy(actionTable[frameTypeIndex[lastIndex]], 1, actionIds, 0, actionIds.length);
        }
        return actionIds;
    }


    /**
     * Returns 0 both for a match in row 0 and for no match at all.
     */
    private static final byte findActionIndex(int id) {
        int i;
        byte index = 0;
        for (i = 0; i < actionTable.length; i++) {
            if (id == actionTable[i][0]) {
                index = (byte) i;
                break;
            }

        }
        return index;
    }
    // =======================================================================================

    public static void allocateSpriteTypes(int spriteTypeCount) {
        try {
            sprites = new Image[spriteTypeCount];
            spriteRects = new short[spriteTypeCount][];
            frameData = new byte[spriteTypeCount][];
            actionData = new byte[spriteTypeCount][];
            spriteWidths = new short[spriteTypeCount];
            spriteNames = new String[spriteTypeCount];

            // spriteTypeCount must be at least 1 here; otherwise the exception is only printed.
            // The hero fields are cleared afterwards so that slot 0 alone holds the data.
            if (keepHero) {
                sprites[0] = heroSprite;
                spriteRects[0] = heroRects;
                frameData[0] = heroFrameData;
                actionData[0] = heroActionData;
                spriteWidths[0] = heroWidth;
                spriteNames[0] = "Hero";

                heroSprite = null;
                heroRects = null;
                heroFrameData = null;
                heroActionData = null;
                heroWidth = 0;
                System.gc();
                Thread.sleep(500);
            }

        } catch (Exception e) {
            System.out.println("NewSpriteTypeList Err: " + e.toString());
        }
    }

    public static void destroyCharacterData(boolean keepHeroData) {
        try {
            keepHero = keepHeroData;
            // Slot 0 is what gets saved, so it must hold the hero. sprites must be allocated, or
            // the exception is printed after keepHero has already been set.
            if (keepHeroData) {
                heroSprite = sprites[0];
                heroRects = spriteRects[0];
                heroFrameData = frameData[0];
                heroActionData = actionData[0];
                heroWidth = spriteWidths[0];
            } else if (heroSprite != null) {
                heroSprite = null;

                heroRects = null;
                heroFrameData = null;
                heroActionData = null;
                heroWidth = 0;
            }
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
                spriteRects[i] = null;
                frameData[i] = null;
                actionData[i] = null;
            }
            sprites = null;
            spriteRects = null;
            frameData = null;
            actionData = null;
            spriteWidths = null;
            spriteNames = null;
            // This catch absorbs an interrupted sleep so that the outer collection and sleep still
            // run.
            try {
                frameIds = null;
                frameKinds = null;
                frameHitWidths = null;
                frameHitHeights = null;
                frameNameIndex = null;
                frameActions = null;
                frameTypeIndex = null;

                System.gc();
                Thread.sleep(500);
            } catch (Exception e) {
            }
            System.gc();
            Thread.sleep(500);
        } catch (Exception e) {
            System.out.println("DestoryCharacterData Err: " + e.toString());
        }
    }

    public static void loadCharacterData(String sprName, int index) {
        try {
            // An occupied slot is never overwritten; allocateSpriteTypes or destroyCharacterData
            // must empty it first.
            if (sprites[index] != null) {
                System.out.println("LoadCharacterData Err: SpriteImg[" + index + "] is not empty");
                return;
            }
            // All four files share the base name (hero gives hero.png, hero.cmu, hero.frm,
            // hero.act), and the name is recorded only after every load succeeds.
            sprites[index] = ResourceLoader.loadImage(sprName + ".png");
            spriteWidths[index] = (short) sprites[index].getWidth();

            spriteRects[index] = ResourceLoader.loadModule(sprName + ".cmu");
            frameData[index] = ResourceLoader.loadFrames(sprName + ".frm");
            actionData[index] = ResourceLoader.loadActions(sprName + ".act");
            spriteNames[index] = sprName;

        } catch (Exception e) {
            System.out.println("LoadCharacterData Err" + e.toString() + "FileName: " + sprName);
            // A slot that failed part way is left empty, so that it can be loaded again.
            sprites[index] = null;
        }
    }

    // =======================================================================================

    protected static byte[] getActionInfo(int spriteIndex, int actionId) {
        // After a two-byte prefix come eight-byte records: a little-endian short, then six bytes.
        // The short is split back into its low and high bytes, so bytes 0x34,0x12 give 0x1234 and
        // then 0x34,0x12 again.
        short actionIndex = (short) (actionData[spriteIndex][actionId * 8 + 2] & 0xFF | (actionData[spriteIndex][actionId * 8 + 3] << 8));
        frameInfoBuf[0] = (byte) ((actionIndex << 8) >> 8);
        frameInfoBuf[1] = (byte) (actionIndex >> 8);
        System.arraycopy(actionData[spriteIndex], actionId * 8 + 4, frameInfoBuf, 2, 6);
        return frameInfoBuf;
    }


    protected static byte[] getActionEntry(int spriteIndex, int entryId, short actionIndex) {
        // Each entry is twelve bytes from actionIndex onward, so actionIndex 100 with entryId 2
        // copies bytes 124 to 135. The start is cast to short.
        System.arraycopy(actionData[spriteIndex], (short) (actionIndex + entryId * 12), actionInfoBuf, 0, 12);
        return actionInfoBuf;
    }


    protected static void drawSprite(Graphics g, int x, int y, int spriteIndex, int actionId, boolean flipped) {

        int offset, realAType = actionId;
        // Action ids above 127 can arrive as negative bytes, and adding 256 restores them, so -3
        // becomes 253.
        if (realAType < 0) {
            realAType += 256;
        }
        short xs = TileMap.toScreenX(x);
        short ys = TileMap.toScreenY(y);
        // After a two-byte prefix, each action has three bytes: a little-endian offset to its
        // parts, then a part count.
        offset = (short) ((frameData[spriteIndex][realAType * 3 + 2] & 0xFF) | ((frameData[spriteIndex][realAType * 3 + 3] << 8)));
        short m;
        int n = frameData[spriteIndex][realAType * 3 + 4];

        for (int i = 0; i < n; i++) {
            // Each part is six bytes: the module index, then the x and y offsets. The high bytes
            // are sign-extended, so offsets can be negative.
            m = (short) ((frameData[spriteIndex][offset + i * 6] & 0xFF) | ((frameData[spriteIndex][offset + i * 6 + 1] << 8)));
            int lx = ((frameData[spriteIndex][offset + i * 6 + 2] & 0xFF) | ((frameData[spriteIndex][offset + i * 6 + 3] << 8)));
            int ly = ((frameData[spriteIndex][offset + i * 6 + 4] & 0xFF) | ((frameData[spriteIndex][offset + i * 6 + 5] << 8)));
            // This is recomputed for every part because the mirrored branch overwrites xs.
            xs = TileMap.toScreenX(x);
            ys = TileMap.toScreenY(y);
            int sprX = spriteRects[spriteIndex][m << 2];
            int sprY = spriteRects[spriteIndex][(m << 2) + 1];
            int sprW = spriteRects[spriteIndex][(m << 2) + 2];
            int sprH = spriteRects[spriteIndex][(m << 2) + 3];
            if (flipped) {
                // The part is reflected about x: with xs 100, lx 5 and width 20 it spans 75 to 95
                // instead of 105 to 125.
                xs = (short) (xs - lx - sprW);
                g.setClip(xs, ys + ly, sprW, sprH);
                g.drawRegion(sprites[spriteIndex], sprX, sprY, sprW, sprH, Sprite.TRANS_MIRROR, xs, ys + ly, 20);
            } else {
                // Clips to the part's screen rectangle and shifts the whole sheet so the module
                // lands there, so xs 100, lx 5 and sprX 32 draw the sheet at 73. The clip is left
                // set afterwards.
                g.setClip(xs + lx, ys + ly, sprW, sprH);
                g.drawImage(sprites[spriteIndex], xs + lx - sprX, ys + ly - sprY, 20);
            }
        }
    }

}
