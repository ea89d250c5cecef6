/*
 * Reads one packed resource archive into memory and cuts named entries out of it for maps, tiles,
 * sprites, animation tables and images. loadResource must run first, because it fills the index
 * arrays and the data buffer that every other method reads. findEntry moves the shared cursor
 * readPos to a named entry, and each loader then advances it field by field, decoding
 * little-endian shorts and trimmed 20-byte names. Some loaders rely on earlier ones: loadMap
 * stores the names that loadTiles and loadSprite look up, loadTiles sets the image name
 * loadTileImage uses, and readNextSprite continues wherever the cursor was left.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    /**
     * Parallel index arrays filled by readResourceIndex: entry name, offset from the start of the
     * archive file, and length in bytes.
     */
    private static String[] resourceNames;
    private static int[] resourceOffsets;
    private static int[] resourceSizes;
    /**
     * Holds the archive from file offset 0 up to the end of its last entry, index header included,
     * so index offsets can be used directly.
     */
    private static byte[] data;
    private static String tileImageName;
    private static String levelName;
    private static String spriteFileName;
    private static int dataLength;
    private static Object lock = new Object();
    private static InputStream resourceStream;
    /**
     * Shared cursor: findEntry sets it to an entry's start and loaders advance it. readLength is
     * the entry size and is used only by loadImage.
     */
    private static int readPos = 0;
    private static int readLength = 0;

    /**
     * 加载资源文件
     */
    public static void loadResource(String filename) {
        try {
            // The index is read through one stream and the file is then reopened, so data starts
            // at file offset 0.
            readResourceIndex("/" + filename);
            // The buffer size comes from the last index entry. For example, offset 5000 and size
            // 300 give a 5300-byte buffer.
            dataLength = resourceOffsets[resourceNames.length - 1] +
                         resourceSizes[resourceNames.length - 1];
            resourceStream = lock.getClass().getResourceAsStream("/" +
                filename);
            data = new byte[dataLength];
            // readFully either fills all dataLength bytes or throws; any failure here is only
            // printed.
            new DataInputStream(resourceStream).readFully(data, 0, dataLength);
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
            System.out.println("res init err: " + e.toString());
        }
    }

    /**
     * 加载地图数据
     */
    protected static void loadMap(String filename) {
        // Entry layout: 3 skipped bytes, a 20-byte level name, a 20-byte sprite file name, a plane
        // count byte, width and height shorts, and two view bytes. These are followed by the plane
        // bytes and then one collision byte per cell.
        byte[] strBuffer = new byte[20];
        int planeCount = 0;
        int mapWidth = 0;
        int mapHeight = 0;

        try {
            if (findEntry(filename)) {
                readPos += 2;

                readPos += 1;
                // Kept for loadTiles, which looks up an entry under this name.
                System.arraycopy(data, readPos, strBuffer, 0, strBuffer.length);
                levelName = bytesToString(strBuffer);
                readPos += 20;

                System.arraycopy(data, readPos, strBuffer, 0, strBuffer.length);
                // Kept for loadSprite.
                spriteFileName = bytesToString(strBuffer);
                readPos += 20;

                planeCount = data[readPos];
                readPos += 1;

                // Low byte first: the bytes 0x2C then 0x01 give 0x012C, which is 300. Every short
                // in this class is decoded this way.
                mapWidth = (short) ( ( (short) data[readPos + 1] << 8) |
                            ( ( (short) data[readPos] & 0xff)));
                readPos += 2;

                mapHeight = (short) ( ( (short) data[readPos + 1] << 8) |
                             ( ( (short) data[readPos] & 0xff)));
                readPos += 2;

                TileMap.viewTileX = data[readPos++];
                TileMap.viewTileY = data[readPos++];

                // The plane index comes first, then mapWidth, then mapHeight, and the loops store
                // bytes with the last index varying fastest. For 2 planes on a 10 by 8 map they
                // read 160 plane bytes, then 80 collision bytes.
                TileMap.Map = new byte[planeCount][mapWidth][mapHeight];
                TileMap.collision = new byte[mapWidth][mapHeight];

                for (int planes = 0; planes < TileMap.Map.length; planes++) {
                    for (int y = 0; y < TileMap.Map[0].length; y++) {
                        for (int x = 0; x < TileMap.Map[0][0].length; x++) {
                            TileMap.Map[planes][y][x] = data[readPos++];
                        }
                    }
                }

                for (int x = 0; x < TileMap.Map[0].length; x++) {
                    for (int y = 0; y < TileMap.Map[0][0].length; y++) {
                        TileMap.collision[x][y] = data[readPos++];
                    }
                }
            }

            // Requests a collection after the large map arrays are allocated.
            System.gc();
        } catch (Exception ex) {
            System.out.println("Load map err: " + ex.toString() + " MapName:" +
                               filename);
        }
    }

    /**
     * 加载地图图块
     */
    protected static void loadTiles() {
        byte[] strBuffer = new byte[20];
        try {
            // The entry named by loadMap's level name holds a 20-byte image name and a tile count,
            // then 9 bytes per tile: one skipped byte, source x and y shorts, and four skipped
            // bytes.
            if (findEntry(levelName)) {
                System.arraycopy(data, readPos, strBuffer, 0, strBuffer.length);
                tileImageName = bytesToString(strBuffer);
                // Replaces the last four characters, so a name such as tiles.bmp becomes
                // tiles.png. A name shorter than four characters throws, and the error is only
                // printed.
                tileImageName = tileImageName.substring(0,
                    tileImageName.length() - 4) + ".png";
                readPos += 20;

                short tileCount = (short) ( ( (short) data[readPos + 1] << 8) |
                                   ( ( (short) data[readPos] & 0xff)));
                readPos += 2;

                // Sized count + 1 so tile numbers index directly from 1, and slot 0 stays 0.
                TileMap.tileSrcX = new short[tileCount + 1];
                TileMap.tileSrcY = new short[tileCount + 1];
                for (int index = 1; index < tileCount + 1; index++) {
                    readPos += 1;

                    TileMap.tileSrcX[index] = (short) ( ( (short) data[readPos + 1] << 8) |
                        ( ( (short) data[readPos] & 0xff)));
                    readPos += 2;

                    TileMap.tileSrcY[index] = (short) ( ( (short) data[readPos + 1] << 8) |
                        ( ( (short) data[readPos] & 0xff)));
                    readPos += 2;

                    readPos += 4;
                }
            }
        } catch (Exception ex) {
            System.out.println("Load Tile Err:" + ex.toString());
        }
    }

    /**
     * 加载并返回图块图片
     */
    protected static Image loadTileImage() {
        // Returns null until loadTiles has set a name that is found in the index.
        return loadImage(tileImageName);
    }

    /**
     * 加载地形障碍
     */
    protected static final void loadObstacles(String filename) {
        byte[] strBuffer = new byte[20];

        try {
            if (findEntry(filename)) {
                // A single count byte precedes the records, and the sprite table is sized from it
                // before any setFrame call.
                byte count = data[readPos];
                readPos += 1;
                CharacterSprites.allocateFrames(count);

                // Each record is 27 bytes: id and kind shorts, the hit padding width and height
                // bytes, a 20-byte image name and the starting action byte. kind is narrowed to a
                // byte when passed on.
                for (int index = 0; index < count; index++) {
                    short id = (short) ( ( (short) data[readPos + 1] << 8) |
                                  ( ( (short) data[readPos] & 0xff)));
                    readPos += 2;

                    short kind = (short) ( ( (short) data[readPos + 1] << 8) |
                                  ( ( (short) data[readPos] & 0xff)));
                    readPos += 2;

                    byte hitWidth = data[readPos];
                    readPos += 1;

                    byte hitHeight = data[readPos];
                    readPos += 1;

                    System.arraycopy(data, readPos, strBuffer, 0,
                                     strBuffer.length);
                    String imgname = bytesToString(strBuffer);
                    readPos += 20;

                    byte action = data[readPos];
                    readPos += 1;

                    CharacterSprites.setFrame(index, id, (byte) kind, hitWidth, hitHeight,
                                              action, imgname);
                }
            }
        } catch (Exception e) {
            System.out.println("load LoadOblFile error" + e.toString());
        }
    }

    /**
     * 加载精灵数据
     */
    protected static final byte[] loadSprite() {
        byte[] playerSprite = new byte[6];
        try {
            if (findEntry(spriteFileName)) {
                // Skips two bytes and copies the next six; if the entry is missing, the six bytes
                // stay zero.
                readPos += 2;

                System.arraycopy(data, readPos, playerSprite, 0,
                                 playerSprite.length);
                // Leaves the cursor just past these bytes, where readNextSprite picks up the
                // following records.
                readPos += 6;
            }
        } catch (Exception e) {
            System.out.println("LoadSpriteInMap error" + e.toString());
        }
        return playerSprite;
    }

    /**
     * 读取下一个精灵
     */
    protected static final byte[] readNextSprite() {
        byte[] nextSprite = new byte[44];
        try {
            // Copies 44 bytes from wherever the cursor stands, so repeated calls after loadSprite
            // walk consecutive records. A copy past the end is printed, and the returned bytes
            // stay zero.
            System.arraycopy(data, readPos, nextSprite, 0, nextSprite.length);
            readPos += 44;
        } catch (Exception e) {
            System.out.println("Get_NextSprite error" + e.toString());
        }
        return nextSprite;
    }

    /**
     * 根据名称加载图像
     */
    public static Image loadImage(String imageName) {
        Image image = null;
        if (findEntry(imageName)) {
            // Decodes the image straight from the entry's bytes inside data; returns null when the
            // name is not in the index.
            image = Image.createImage(data, readPos, readLength);
        }
        return image;
    }

    /**
     * 加载模块
     */
    protected static short[] loadModule(String Modulename) {
        short[] module = null;
        try {
            short count = 0;
            // Entry: a 20-byte name, a count, then four shorts per module, so a count of 3 reads
            // 12 shorts (24 bytes). Returns null if the entry is missing.
            if (findEntry(Modulename)) {
                readPos += 20;
                count = (short) ( ( (short) data[readPos + 1] << 8) |
                         ( ( (short) data[readPos] & 0xff)));
                readPos += 2;

                module = new short[count << 2];
                for (int index = 0; index < (count << 2); index++) {
                    module[index] = (short) ( ( (short) data[readPos + 1] << 8) |
                                     ( ( (short) data[readPos] & 0xff)));
                    readPos += 2;
                }
            }
        } catch (Exception ex) {
            System.out.println("LoadModule Err: " + ex.toString() + Modulename);
        }
        return module;
    }

    /**
     * 加载帧数据
     */
    protected static byte[] loadFrames(String framesname) {
        byte[] frames = null;
        try {
            short count = 0;
            short arraylength = 0;
            // Builds a self-indexed table. Bytes 0-1 copy the count, then comes a 3-byte header
            // per group (little-endian offset into this array, frame count), then each group's
            // 6-byte frame records back to back.
            if (findEntry(framesname)) {
                readPos += 20;
                count = (short) ( ( (short) data[readPos + 1] << 8) |
                         ( ( (short) data[readPos] & 0xff)));
                readPos += 2;
                // The first pass only sizes the array. For 2 groups holding 1 and 3 frames, 2*3+2
                // = 8 header bytes plus 24 data bytes make 32 in all.
                arraylength = (short) (count * 3 + 2);
                // 第一遍扫描：计算所需数组长度
                for (int index = 0; index < count; index++) {
                    short frameCount = data[readPos];
                    readPos += 1;

                    arraylength += frameCount * 6;
                    readPos += frameCount * 6;
                }

                // Resets the cursor to the entry start for the second pass.
                findEntry(framesname);
                frames = new byte[arraylength];
                readPos += 20;

                count = (short) ( ( (short) data[readPos + 1] << 8) |
                         ( ( (short) data[readPos] & 0xff)));
                frames[0] = data[readPos];
                frames[1] = data[readPos + 1];
                readPos += 2;

                arraylength = (short) (count * 3 + 2);

                for (int index = 0; index < count; index++) {
                    byte fcount = data[readPos];
                    readPos += 1;

                    // Writes the current offset low byte first; in the example above the groups
                    // start at 8 and 14.
                    frames[index * 3 + 2] = (byte) (arraylength << 8 >> 8);
                    frames[index * 3 + 3] = (byte) (arraylength >> 8);
                    frames[index * 3 + 4] = fcount;
                    System.arraycopy(data, readPos, frames, arraylength,
                                     fcount * 6);

                    readPos += fcount * 6;
                    arraylength += fcount * 6;
                }
            }
        } catch (Exception ex) {
            System.out.println("LoadFrames Err: " + ex.toString() + framesname);
        }

        return frames;
    }

    /**
     * 加载动作数据
     */
    protected static byte[] loadActions(String actionname) {
        byte[] actions = null;
        try {
            short count = 0;
            short arraylength = 0;

            // Source layout per action: a 20-byte name, a frame count, 5 attribute bytes, and 22
            // bytes per frame. Output: bytes 0-1 hold the count, then an 8-byte header per action
            // (little-endian offset, the 5 attribute bytes, frame count), then 12 bytes per frame.
            if (findEntry(actionname)) {
                readPos += 20;
                count = (short) ( ( (short) data[readPos + 1] << 8) |
                         ( ( (short) data[readPos] & 0xff)));
                readPos += 2;
                // For one action with 2 frames this gives 8+2 = 10 header bytes plus 24 frame
                // bytes.
                arraylength = (short) ( (count << 3) + 2);
                // 第一遍扫描：计算所需数组长度
                for (int index = 0; index < count; index++) {
                    readPos += 20;
                    short frameCount = data[readPos];
                    readPos += 1;
                    arraylength += frameCount * 12;
                    // Skips the 5 attribute bytes plus 22 source bytes per frame.
                    readPos += frameCount * 22 + 5;
                }

                findEntry(actionname);
                actions = new byte[arraylength];
                readPos += 20;

                count = (short) ( ( (short) data[readPos + 1] << 8) |
                         ( ( (short) data[readPos] & 0xff)));

                actions[0] = data[readPos];
                actions[1] = data[readPos + 1];
                readPos += 2;

                arraylength = (short) ( (count << 3) + 2);

                for (int index = 0; index < count; index++) {
                    readPos += 20;
                    short fcount = data[readPos];
                    readPos += 1;

                    actions[(index << 3) + 2] = (byte) (arraylength << 8 >> 8);
                    actions[(index << 3) + 3] = (byte) (arraylength >> 8);

                    System.arraycopy(data, readPos, actions,
                                     (index << 3) + 4, 5);
                    readPos += 5;

                    actions[(index << 3) + 9] = (byte) fcount;
                    // Each 22-byte source frame yields 12 bytes: its first two bytes as they are,
                    // then only the first (low) byte of each of ten two-byte fields.
                    for (int j = 0; j < fcount; j++) {
                        actions[arraylength + j * 12] = data[readPos];
                        readPos += 1;
                        actions[arraylength + j * 12 + 1] = data[readPos];
                        readPos += 1;

                        actions[arraylength + j * 12 + 2] = data[readPos];
                        readPos += 2;

                        actions[arraylength + j * 12 + 3] = data[readPos];
                        readPos += 2;

                        actions[arraylength + j * 12 + 4] = data[readPos];
                        readPos += 2;

                        actions[arraylength + j * 12 + 5] = data[readPos];
                        readPos += 2;

                        actions[arraylength + j * 12 + 6] = data[readPos];
                        readPos += 2;

                        actions[arraylength + j * 12 + 7] = data[readPos];
                        readPos += 2;

                        actions[arraylength + j * 12 + 8] = data[readPos];
                        readPos += 2;

                        actions[arraylength + j * 12 + 9] = data[readPos];
                        readPos += 2;

                        actions[arraylength + j * 12 + 10] = data[readPos];
                        readPos += 2;

                        actions[arraylength + j * 12 + 11] = data[readPos];
                        readPos += 2;
                    }
                    arraylength += fcount * 12;
                }
            }
        } catch (Exception ex) {
            System.out.println("LoadAction Err: " + ex.toString() + actionname);
        }
        return actions;
    }

    /**
     * 加载精灵扩展属性
     */
    public static final void loadSpriteExtension(String actionExtension) {
        short rowCount = 0;
        short columnCount = 0;
        // Entry: a 20-byte name, row and column counts, then rows times columns shorts in row
        // order. actionTable is replaced only when the entry is found.
        if (findEntry(actionExtension)) {
            try {
                readPos += 20;
                rowCount = (short) ( ( (short) data[readPos + 1] << 8) |
                     ( ( (short) data[readPos] & 0xff)));
                readPos += 2;

                columnCount = (short) ( ( (short) data[readPos + 1] << 8) |
                     ( ( (short) data[readPos] & 0xff)));
                readPos += 2;

                CharacterSprites.actionTable = null;
                CharacterSprites.actionTable = new short[rowCount][columnCount];

                for (int i = 0; i < rowCount; i++) {
                    for (int j = 0; j < columnCount; j++) {
                        CharacterSprites.actionTable[i][j] = (short) ( ( (short)
                            data[readPos + 1] << 8) |
                            ( ( (short) data[readPos] & 0xff)));
                        readPos += 2;
                    }
                }
            } catch (Exception e) {
                System.out.println("LoadSpriteExtentionProperties: " +
                                   e.toString());
            }
        }

    }

    /**
     * 在所有的Entry中查找某个Entry是否存在
     */
    private static final boolean findEntry(String filename) {
        boolean result = false;
        // A linear, case-sensitive search that takes the first matching name. On a miss the cursor
        // keeps its old position and false is returned.
        for (int index = 0; index < resourceNames.length; index++) {
            if (resourceNames[index].equals(filename)) {
                readPos = resourceOffsets[index];
                readLength = resourceSizes[index];
                result = true;
                break;
            }
        }
        if (!result) {
            System.out.println("Get File Error: " + filename + " Not Found.");
        }
        return result;
    }

    /**
     * 读取资源索引
     */
    private static final void readResourceIndex(String filename) {
        try {
            // Index layout: one count byte, then for each entry a 20-byte name and two 4-byte
            // little-endian ints, the offset and the size.
            Object lock = new Object();
            InputStream in;
            in = lock.getClass().getResourceAsStream(filename);
            byte numRes = (byte) in.read();

            resourceNames = new String[numRes];
            resourceOffsets = new int[numRes];
            resourceSizes = new int[numRes];

            for (int index = 0; index < numRes; index++) {
                // 读取文件名（20字节）
                resourceNames[index] = readFixedString(in, (byte) 20);
                resourceOffsets[index] = readInt(in);
                resourceSizes[index] = readInt(in);
            }

            in.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("LoadResFile: " + e.toString() + filename);
        }
    }

    /**
     * 读取固定长度字符串
     */
    private static String readFixedString(InputStream in,
                                          byte length) throws IOException {
        // Always reads 20 bytes, whatever length is passed. Each byte becomes one char, and trim
        // strips leading and trailing characters at or below space, zero padding included.
        byte[] stringBytes = new byte[20];
        StringBuffer sb = new StringBuffer();

        new DataInputStream(in).readFully(stringBytes);
        for (int j = 0; j < 20; j++) {
            sb.append((char) stringBytes[j]);
        }
        return sb.toString().trim();
    }

    /**
     * 读取32位整数（小端序）
     */
    private static int readInt(InputStream in) throws IOException {
        byte[] intBytes = new byte[4];
        new DataInputStream(in).readFully(intBytes);
        // Little-endian: bytes 10 27 00 00 (hex) give 0x2710, which is 10000.
        return ( (intBytes[3] & 0xFF) << 24) |
            ( (intBytes[2] & 0xFF) << 16) |
            ( (intBytes[1] & 0xFF) << 8) |
            (intBytes[0] & 0xFF);
    }

    /**
     * 字节数组转字符串
     */
    private static String bytesToString(byte[] array) {
        // Uses the same byte-per-char conversion and trim as readFixedString, for names already
        // held in data.
        StringBuffer sb = new StringBuffer();
        for (int index = 0; index < array.length; index++) {
            sb.append((char) array[index]);
        }
        return sb.toString().trim();
    }

    /**
     * 释放资源
     */
    public static void releaseResources() {
        // Drops the archive and the stored names so their memory can be reclaimed. loadResource
        // must run again before any loader, since findEntry reads resourceNames.
        resourceNames = null;
        resourceOffsets = null;
        resourceSizes = null;
        tileImageName = null;
        levelName = null;
        spriteFileName = null;
        data = null;

        try {
            // Requests a collection, then yields and sleeps for 500 ms, which blocks the caller
            // for at least that long.
            System.gc();
            Thread.yield();
            Thread.sleep(500);
        } catch (Exception e) {
            System.out.println("FreeRes Err: " + e.toString());
        }
    }
}
