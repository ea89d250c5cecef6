/*
 * Keeps a fixed pool of animated sprites as parallel arrays indexed by slot, with free marking the
 * unused slots. allocate sizes every array and frees all slots. spawnSprite or addSprite fills a
 * slot and starts its action through setAnim, which loads the action header and the first entry
 * from CharacterSprites. Each paintAll pass runs animate, beginFrame and endFrame on every
 * occupied slot it reaches, then draws the slot when onScreen is set. animate counts ticks per
 * entry and steps through the entries, while advanceLoop wraps, holds or chains actions. release
 * drops the arrays, so allocate must run again before the slots are used.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteManager {
    /**
     * The number of animate calls each entry lasts, from entry byte 1; animate compares frameStep
     * against it.
     */
    private byte[] frameCount;
    private byte[] frameDeltaX;
    private byte[] frameDeltaY;
    /**
     * Ticks already spent on the current entry, starting at 1.
     */
    private byte[] frameStep;
    /**
     * The position advanceLoop wraps to when loopToStart is set.
     */
    private byte[] loopStart;
    /**
     * The action that a chaining action starts when it reaches its end.
     */
    private byte[] nextAction;
    /**
     * Margins that endFrame adds around the screen position to decide visibility; spawnSprite
     * takes them from the type's frame data.
     */
    private byte[] hitWidth;
    private byte[] hitHeight;
    private byte[] spriteKind;
    private byte[] offsetX;
    private byte[] offsetY;
    private byte[] attackX;
    private byte[] attackY;
    private byte[] attackWidth;
    private byte[] attackHeight;
    private byte[] anchorX;
    private byte[] anchorY;
    private byte[] boxWidth;
    private byte[] boxHeight;
    private byte[] frameNumber;
    /**
     * Per-tick movement that animate sets from the current entry's deltas, negated in x when
     * facing left; applyVelocity adds it to the position.
     */
    private byte[] velocityX;
    private byte[] velocityY;
    private byte[] actionId;
    private byte[] spriteSheet;
    /**
     * The end position of the current action, from header byte 7.
     */
    private short[] entryCount;
    /**
     * The current position in the action's entry list.
     */
    private short[] entryIndex;
    private short[] speedX;
    private short[] group;
    private short[] accelY;
    /**
     * The start of the action's entries, passed to getActionEntry with entryIndex.
     */
    private short[] entryOffset;
    private short[] typeId;
    /**
     * Scratch copies of the last action header and entry read from CharacterSprites, shared by all
     * slots.
     */
    private byte[] frameBuffer;
    private byte[] spriteBuffer;
    /**
     * The slot after the most recent spawn. spawnSprite starts its search here, and addSprite
     * writes straight into it.
     */
    private int spriteCount;
    /**
     * The first slot paintAll scans when scanAll is false.
     */
    private int paintStart;
    private int[] posX;
    private int[] posY;
    private short[][] sequences;
    /**
     * Mirrors the anchor and attack offsets and negates x velocity.
     */
    private boolean[] facingLeft;
    /**
     * When set, reaching entryCount starts nextAction instead of wrapping or holding.
     */
    private boolean[] looping;
    private boolean[] loopToStart;
    private boolean[] onScreen;
    private boolean[] free;
    /**
     * When true, paintAll scans from slot 0 and never stops early.
     */
    private boolean scanAll;

    public SpriteManager() {
        // Both buffers are replaced by the arrays CharacterSprites returns before they are read.
        frameBuffer = new byte[6];
        spriteBuffer = new byte[12];
        scanAll = false;
        paintStart = 0;
    }

    public SpriteManager(final boolean scanAll) {
        frameBuffer = new byte[6];
        spriteBuffer = new byte[12];
        this.scanAll = scanAll;
        paintStart = 0;
    }

    /**
     * Replaces every per-slot array with a fresh one of the given size, so all earlier slot state
     * is lost.
     */
    public final void allocate(final int size) {
        frameCount = new byte[size];
        frameDeltaX = new byte[size];
        frameDeltaY = new byte[size];
        frameStep = new byte[size];
        loopStart = new byte[size];
        nextAction = new byte[size];
        attackX = new byte[size];
        attackY = new byte[size];
        attackWidth = new byte[size];
        attackHeight = new byte[size];
        anchorX = new byte[size];
        anchorY = new byte[size];
        boxWidth = new byte[size];
        boxHeight = new byte[size];
        frameNumber = new byte[size];
        velocityX = new byte[size];
        velocityY = new byte[size];
        actionId = new byte[size];
        hitWidth = new byte[size];
        hitHeight = new byte[size];
        spriteKind = new byte[size];
        spriteSheet = new byte[size];
        offsetX = new byte[size];
        offsetY = new byte[size];
        entryCount = new short[size];
        entryIndex = new short[size];
        speedX = new short[size];
        group = new short[size];
        accelY = new short[size];
        entryOffset = new short[size];
        typeId = new short[size];
        sequences = new short[size][];
        posX = new int[size];
        posY = new int[size];
        facingLeft = new boolean[size];
        looping = new boolean[size];
        loopToStart = new boolean[size];
        onScreen = new boolean[size];
        free = new boolean[size];
        spriteCount = 0;
        // typeId.length equals size here, so every new slot starts free.
        for (int i = 0; i < typeId.length; ++i) {
            free[i] = true;
        }
    }

    /**
     * Writes straight into slot spriteCount without searching for a free one. When spriteCount
     * equals the capacity, the first store throws ArrayIndexOutOfBoundsException. Facing is always
     * set to left, and onScreen is left for endFrame to decide.
     */
    protected final void addSprite(final byte sheet, final int x, final int y, final short type, final byte kind, final short vx, final short group, final short ay, final byte hitW, final byte hitH, final byte action, final short[] sequence, final byte offX, final byte offY) {
        posX[spriteCount] = x;
        posY[spriteCount] = y;
        spriteKind[spriteCount] = kind;
        speedX[spriteCount] = vx;
        this.group[spriteCount] = group;
        accelY[spriteCount] = ay;
        hitWidth[spriteCount] = hitW;
        hitHeight[spriteCount] = hitH;
        spriteSheet[spriteCount] = sheet;
        typeId[spriteCount] = type;
        free[spriteCount] = false;
        facingLeft[spriteCount] = true;
        sequences[spriteCount] = sequence;
        offsetX[spriteCount] = offX;
        offsetY[spriteCount] = offY;
        // setAnim reads spriteSheet, so the sheet must be stored before this call.
        this.setAnim(spriteCount, action, 0);
        ++spriteCount;
    }

    public final void setPosition(final int index, final int x, final int y) {
        posX[index] = x;
        posY[index] = y;
    }

    public final void setFlipped(final int index, final boolean flipped) {
        facingLeft[index] = flipped;
    }

    public final void setVisible(final int index, final boolean visible) {
        onScreen[index] = visible;
    }

    public final void setFree(final int index, final boolean value) {
        free[index] = value;
    }

    /**
     * Forces chaining, so advanceLoop starts action at the end of the current action. The next
     * setAnim overwrites both fields from the action header.
     */
    public final void setNextAction(final int index, final byte action) {
        looping[index] = true;
        nextAction[index] = action;
    }

    /**
     * When flipped, x is mirrored as -attackX minus attackWidth read unsigned. attackX 3 and
     * attackWidth 10 give -13; results below -128 wrap on the byte cast.
     */
    public final byte getAttackX(final int index) {
        int attackX = 0;
        if (facingLeft[index]) {
            attackX = -this.attackX[index] - ((this.attackWidth[index] < 0) ? (this.attackWidth[index] + 256) : this.attackWidth[index]);
        } else {
            attackX = this.attackX[index];
        }
        return (byte)attackX;
    }

    public final byte getAttackY(final int index) {
        return attackY[index];
    }

    public final byte getAttackWidth(final int index) {
        return attackWidth[index];
    }

    public final byte getAttackHeight(final int index) {
        return attackHeight[index];
    }

    /**
     * When facing left, x is mirrored as -anchorX minus boxWidth read unsigned; anchorX 2 and
     * boxWidth 12 give -14.
     */
    public final byte getAnchorX(final int index) {
        int anchorX = 0;
        if (facingLeft[index]) {
            anchorX = -this.anchorX[index] - ((boxWidth[index] < 0) ? (boxWidth[index] + 256) : boxWidth[index]);
        } else {
            anchorX = this.anchorX[index];
        }
        return (byte)anchorX;
    }

    public final byte getAnchorY(final int index) {
        return anchorY[index];
    }

    public final byte getBoxWidth(final int index) {
        return boxWidth[index];
    }

    public final byte getBoxHeight(final int index) {
        return boxHeight[index];
    }

    public final int getActionId(final int index) {
        return actionId[index];
    }

    public final int getFrameNumber(final int index) {
        return frameNumber[index];
    }

    public final int getPosX(final int index) {
        return posX[index];
    }

    public final int getPosY(final int index) {
        return posY[index];
    }

    public final int getVelocityX(final int index) {
        return velocityX[index];
    }

    public final int getVelocityY(final int index) {
        return velocityY[index];
    }

    public final boolean isFacingLeft(final int index) {
        return facingLeft[index];
    }

    public final byte getSpriteKind(final int index) {
        return spriteKind[index];
    }

    public final short getTypeId(final int index) {
        return typeId[index];
    }

    public final boolean isFree(final int index) {
        return free[index];
    }

    public final byte getOffsetX(final int index) {
        return offsetX[index];
    }

    public final byte getOffsetY(final int index) {
        return offsetY[index];
    }

    /**
     * The slot count from the last allocate.
     */
    public final int capacity() {
        return typeId.length;
    }

    public final short getGroup(final int index) {
        return group[index];
    }

    /**
     * paintAll never calls this itself; a beginFrame override must call it for a slot to move.
     */
    public final void applyVelocity(final int index) {
        posX[index] += velocityX[index];
        posY[index] += velocityY[index];
    }

    /**
     * Starts action at sequence position frame. entryIndex is the position, entryCount is where
     * advanceLoop ends or wraps it, and frameBuffer is overwritten on every call.
     */
    public final void setAnim(final int index, final int action, final int frame) {
        entryIndex[index] = (short)frame;
        actionId[index] = (byte)action;
        frameBuffer = CharacterSprites.getActionInfo(spriteSheet[index], actionId[index]);
        // The offset is little-endian: bytes 0x10 and 0x02 give 0x0210.
        entryOffset[index] = (short)((frameBuffer[1] << 8) | (frameBuffer[0] & 0xFF));
        loopToStart[index] = (frameBuffer[2] != 0);
        loopStart[index] = frameBuffer[3];
        nextAction[index] = frameBuffer[4];
        looping[index] = (frameBuffer[5] != 0);
        entryCount[index] = frameBuffer[7];
        // Restarting at 1 makes the entry last frameCount animate calls; with frameCount 0 or 1 it
        // advances on the next call.
        frameStep[index] = 1;
        // This must come after entryIndex and entryOffset are set, because loadFrame reads both.
        this.loadFrame(index);
    }

    /**
     * Copies the 12-byte entry at entryIndex into the slot: frame number, duration, x and y
     * deltas, attack box, anchor and box size.
     */
    private final void loadFrame(final int index) {
        spriteBuffer = CharacterSprites.getActionEntry(spriteSheet[index], entryIndex[index], entryOffset[index]);
        frameNumber[index] = spriteBuffer[0];
        frameCount[index] = spriteBuffer[1];
        frameDeltaX[index] = spriteBuffer[2];
        frameDeltaY[index] = spriteBuffer[3];
        attackX[index] = spriteBuffer[4];
        attackY[index] = spriteBuffer[5];
        attackWidth[index] = spriteBuffer[6];
        attackHeight[index] = spriteBuffer[7];
        anchorX[index] = spriteBuffer[8];
        anchorY[index] = spriteBuffer[9];
        boxWidth[index] = spriteBuffer[10];
        boxHeight[index] = spriteBuffer[11];
    }

    /**
     * With frameCount 3 and frameStep 1, two calls raise frameStep to 3 and the third moves to the
     * next entry. Velocity is recomputed on every call, even in the middle of an entry.
     */
    public final void animate(final int index) {
        if (frameStep[index] >= frameCount[index]) {
            ++entryIndex[index];
            frameStep[index] = 1;
            this.advanceLoop(index);
            // Loading after advanceLoop reads the wrapped or held position rather than one past
            // the end.
            this.loadFrame(index);
        } else {
            ++frameStep[index];
            this.advanceLoop(index);
        }
        // Negating the byte wraps: a delta of -128 stays -128.
        velocityX[index] = (facingLeft[index] ? (byte)-frameDeltaX[index] : frameDeltaX[index]);
        velocityY[index] = frameDeltaY[index];
    }

    /**
     * At the end position a chained action restarts from position 0 through setAnim. Otherwise the
     * position wraps to loopStart or steps back one to hold the last entry; with entryCount 6,
     * position 6 goes back to 5.
     */
    private final void advanceLoop(final int index) {
        if (looping[index]) {
            if (entryIndex[index] >= entryCount[index]) {
                if (loopToStart[index]) {
                    entryIndex[index] = loopStart[index];
                } else {
                    --entryIndex[index];
                }
                this.setAnim(index, nextAction[index], 0);
            }
        } else if (entryIndex[index] >= entryCount[index]) {
            if (loopToStart[index]) {
                entryIndex[index] = loopStart[index];
            } else {
                --entryIndex[index];
            }
            // A held last entry therefore replays every frameCount ticks, because each overrun
            // steps back and reloads it.
            frameStep[index] = 1;
        }
    }

    public final void drawSprite(final Graphics graphics, final int index) {
        CharacterSprites.drawSprite(graphics, posX[index], posY[index], spriteSheet[index], frameNumber[index], facingLeft[index]);
    }

    /**
     * This hook runs for each occupied slot between animate and endFrame; the base version does
     * nothing.
     */
    public void beginFrame(final int index) {
    }

    /**
     * A slot is visible when its screen position, widened by hitWidth and hitHeight, overlaps 0 to
     * getMapWidth and 0 to getMapHeight. Both branches give the same result. Example: screenX -10
     * with hitWidth 12 sums to 2, which is above 0, so the slot stays in range on that side.
     */
    public final void endFrame(final int index) {
        final short screenX = TileMap.toScreenX(posX[index]);
        final short screenY = TileMap.toScreenY(posY[index]);
        if (onScreen[index]) {
            if (screenX + hitWidth[index] <= 0 || screenY + hitHeight[index] <= 0 || screenX - hitWidth[index] >= TileMap.getMapWidth() || screenY - hitHeight[index] >= TileMap.getMapHeight()) {
                onScreen[index] = false;
            }
            return;
        }
        if (screenX + hitWidth[index] <= 0 || screenY + hitHeight[index] <= 0 || screenX - hitWidth[index] >= TileMap.getMapWidth() || screenY - hitHeight[index] >= TileMap.getMapHeight()) {
            onScreen[index] = false;
            return;
        }
        onScreen[index] = true;
    }

    /**
     * Unlike addSprite, this takes the hit size, sheet and starting action from bytes 0 to 3 of
     * CharacterSprites.findFrame, and marks the slot visible at once.
     */
    public final void spawnSprite(final int x, final int y, final short type, final byte kind, final byte vx, final boolean flipped, final byte group, final byte ay, final byte offX, final byte offY) {
        try {
            // The search runs from spriteCount to the end, then once more from 0, so slots fill
            // round-robin. With no free slot the search from 0 finds none, and nothing is spawned.
            int slot = 0;
            int found = 0;
            for (int i = spriteCount; i < typeId.length; ++i) {
                if (free[i]) {
                    slot = i;
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                // No free slot after the current one: restart the search from the beginning.
                if (spriteCount == 0) {
                    // This guard lets the recursion run at most once.
                    return;
                }
                spriteCount = 0;
                this.spawnSprite(x, y, type, kind, vx, flipped, group, ay, offX, offY);
                return;
            }
            final byte[] frame = CharacterSprites.findFrame(type, kind);
            // spriteCount is set to the found slot and incremented at the end, so the next search
            // starts just past it.
            spriteCount = slot;
            posX[slot] = x;
            posY[slot] = y;
            spriteKind[slot] = kind;
            speedX[slot] = vx;
            this.group[slot] = group;
            accelY[slot] = ay;
            hitWidth[slot] = frame[0];
            hitHeight[slot] = frame[1];
            spriteSheet[slot] = frame[2];
            typeId[slot] = type;
            free[slot] = false;
            facingLeft[slot] = flipped;
            onScreen[slot] = true;
            offsetX[slot] = offX;
            offsetY[slot] = offY;
            this.setAnim(slot, frame[3], 0);
            final short[] actionIds = CharacterSprites.getActionIds();
            sequences[slot] = actionIds;
            ++spriteCount;
        } catch (Exception ex) {
            System.out.println("ActiveSprite Err: " + ex.toString() + " ,SpriteTypeId: " + type);
        }
    }

    /**
     * Without scanAll, the scan stops at the first occupied, invisible slot that follows a visible
     * one, so later slots are neither animated nor drawn in that pass.
     */
    public final void paintAll(final Graphics graphics) {
        try {
            paintStart = (this.scanAll ? 0 : paintStart);
            int found = 0;
            for (int i = paintStart; i < typeId.length; ++i) {
                if (!free[i]) {
                    // Order matters: animate sets velocity, beginFrame applies it and reads
                    // collisions, and visibility is then judged on the moved position.
                    this.animate(i);
                    this.beginFrame(i);
                    this.endFrame(i);
                    if (found == 0 && onScreen[i]) {
                        found = 1;
                        // The next pass starts four slots early: a first visible slot of 10 gives
                        // 6, and slots 0 to 3 give 0.
                        paintStart = ((i - 4 < 0) ? 0 : (i - 4));
                    }
                    if (!this.scanAll && !onScreen[i] && found != 0) {
                        return;
                    }
                    if (onScreen[i]) {
                        this.drawSprite(graphics, i);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Paint Expection " + ex);
        }
    }

    /**
     * Drops the per-slot arrays and resets both counters, then requests garbage collection and
     * waits 500 ms; exceptions, including an interrupt during the wait, are swallowed. sequences,
     * the two scratch buffers and scanAll keep their values.
     */
    public final void release() {
        try {
            frameCount = null;
            frameDeltaX = null;
            frameDeltaY = null;
            frameStep = null;
            loopStart = null;
            nextAction = null;
            hitWidth = null;
            hitHeight = null;
            spriteKind = null;
            offsetX = null;
            offsetY = null;
            attackX = null;
            attackY = null;
            attackWidth = null;
            attackHeight = null;
            anchorX = null;
            anchorY = null;
            boxWidth = null;
            boxHeight = null;
            frameNumber = null;
            velocityX = null;
            velocityY = null;
            actionId = null;
            spriteSheet = null;
            entryCount = null;
            entryIndex = null;
            speedX = null;
            group = null;
            accelY = null;
            entryOffset = null;
            typeId = null;
            spriteCount = 0;
            paintStart = 0;
            posX = null;
            posY = null;
            facingLeft = null;
            looping = null;
            loopToStart = null;
            onScreen = null;
            free = null;
            System.gc();
            Thread.sleep(500L);
        } catch (Exception ex) {
        }
    }
}
