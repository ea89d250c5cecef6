import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Test code that the tests load through the MIDlet class loader, so that it works on the same
 * game classes and statics as the running game. It answers with plain JDK values.
 */
public final class Inside {
    private Inside() {
    }

    /** Width and height of an image entry of a pack, or null when the pack lacks it. */
    public static int[] imageSize(String pack, String entry) {
        ResourceLoader.loadResource(pack);
        Image image = ResourceLoader.loadImage(entry);
        ResourceLoader.releaseResources();
        return image == null ? null : new int[] {image.getWidth(), image.getHeight()};
    }

    public static short[] modules(String pack, String entry) {
        ResourceLoader.loadResource(pack);
        short[] modules = ResourceLoader.loadModule(entry);
        ResourceLoader.releaseResources();
        return modules;
    }

    /**
     * Level 1-2 read from level1.MID: planes, rows, columns, collision left and right of the pit
     * edge, tile 2's source x and y, then the entity file's three list counts and its first
     * record's x, y, list, type and group.
     */
    public static int[] levelPack() {
        ResourceLoader.loadResource("level1.MID");
        ResourceLoader.loadMap("level1-2.map");
        ResourceLoader.loadTiles();
        byte[] counts = ResourceLoader.loadSprite();
        byte[] first = ResourceLoader.readNextSprite();
        ResourceLoader.releaseResources();
        return new int[] {TileMap.Map.length, TileMap.Map[0].length, TileMap.Map[0][0].length,
            TileMap.collision[22][14], TileMap.collision[22][15], TileMap.tileSrcX[2], TileMap.tileSrcY[2],
            counts[0] | counts[1] << 8, counts[2] | counts[3] << 8, counts[4] | counts[5] << 8,
            (first[0] & 0xff) | first[1] << 8, (first[2] & 0xff) | first[3] << 8, first[4],
            (first[33] & 0xff) | first[34] << 8, (first[9] & 0xff) | first[10] << 8};
    }

    /** hero.frm and hero.act as ResourceLoader lays them out. */
    public static byte[][] heroFramesAndActions() {
        ResourceLoader.loadResource("hero.MID");
        byte[][] data = {ResourceLoader.loadFrames("hero.frm"), ResourceLoader.loadActions("hero.act")};
        ResourceLoader.releaseResources();
        return data;
    }

    /** What level1.obl gave findFrame for a type and kind: hit padding, sheet, start action. */
    public static byte[] obstacle(int type, int kind) {
        return CharacterSprites.findFrame(type, kind);
    }

    /** One frame of the canvas, painted into an image: 240 x 320 RGB values. */
    public static int[] frame(Object canvas) {
        Image image = Image.createImage(240, 320);
        ((GameCanvas) canvas).paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    /** A record of a record store of the game. */
    public static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        return data;
    }

    // ------------------------------------------------------------ rules, on the loaded sprites

    /** Runs n update steps of a slot as GameCanvas does: beginFrame, then animate. */
    static void step(SpriteManager pool, int i, int n) {
        for (int k = 0; k < n; k++) {
            pool.beginFrame(i);
            pool.animate(i);
        }
    }

    static Creature pool(int size) {
        Creature pool = new Creature(true);
        pool.allocate(size);
        return pool;
    }

    static Creature one(int type, int kind, int x, int y) {
        Creature pool = pool(1);
        pool.spawnSprite(x, y, (short) type, (byte) kind, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        return pool;
    }

    /**
     * A 45 x 30 collision map: ground from row 22 under columns 0..9 and 16..44, a pit between, a
     * wall at column 30 in rows 20 and 21. The hero, the map pools and the run state are fresh.
     */
    public static void smallLevel() {
        TileMap.collision = new byte[30][45];
        for (int r = 22; r < 30; r++) {
            for (int c = 0; c < 45; c++) {
                TileMap.collision[r][c] = (byte) (c < 10 || c >= 16 ? 1 : 0);
            }
        }
        TileMap.collision[20][30] = 1;
        TileMap.collision[21][30] = 1;
        GameCanvas.hero = new Player2(true);
        GameCanvas.hero.update();
        GameCanvas.heroMode = 0;
        GameCanvas.gameState = 1;
        GameCanvas.failCounter = 0;
        GameCanvas.shakeTimer = 0;
        Creature.selectedIndex = -1;
        Creature.orderIssued = false;
        GameCanvas.mapTools = pool(0);
        GameCanvas.placedTools = pool(0);
        GameCanvas.mapObjects = pool(0);
        GameCanvas.placedItems = pool(0);
        GameCanvas.backgroundObjects = pool(0);
        GameCanvas.effects = pool(10);
        GameCanvas.cursorObject = pool(1);
    }

    /** The hero at (x, y) in action a, stepped n times: its x, y, action, frame, flipped. */
    public static int[] hero(int x, int y, int action, boolean flipped, int n) {
        Player2 hero = GameCanvas.hero;
        if (action >= 0) {
            hero.setPosition(0, x, y);
            hero.setFlipped(0, flipped);
            hero.setAnim(0, action, 0);
            hero.animate(0);
        }
        step(hero, 0, n);
        return new int[] {hero.getPosX(0), hero.getPosY(0), hero.getActionId(0), hero.getFrameNumber(0),
            hero.isFacingLeft(0) ? 1 : 0};
    }

    /**
     * A mode -1 hero walks on a stone (type 17, 184..216 wide, top 320) from x toward the edge it
     * faces: whether it faces left after n steps of the hero and the stone. The stone steps first
     * once, so that it holds the hero up as it does in a run.
     */
    public static boolean onStone(int x, boolean left, int n) {
        GameCanvas.heroMode = -1;
        GameCanvas.mapObjects = one(17, 0, 200, 352);
        hero(x, 320, 14, left, 0);
        step(GameCanvas.mapObjects, 0, 1);
        for (int k = 0; k < n; k++) {
            step(GameCanvas.hero, 0, 1);
            step(GameCanvas.mapObjects, 0, 1);
        }
        return GameCanvas.hero.isFacingLeft(0);
    }

    /** The hero's x, y, action, frame and flipped now. */
    public static int[] heroNow() {
        return hero(GameCanvas.hero.getPosX(0), GameCanvas.hero.getPosY(0), -1, GameCanvas.hero.isFacingLeft(0), 0);
    }

    /** Steps the hero until its action is the one given, at most n steps; answers the steps. */
    public static int heroUntil(int action, int n) {
        for (int k = 1; k <= n; k++) {
            step(GameCanvas.hero, 0, 1);
            if (GameCanvas.hero.getActionId(0) == action) {
                return k;
            }
        }
        return -1;
    }

    /**
     * The hero walks (action 1) into a card of the type given, lying where it stands: the hero's
     * action after the touch, then the card's slot freed, the hero's mode, and its action when
     * the touch action ends.
     */
    public static int[] card(int type) {
        GameCanvas.mapTools = one(type, 0, 100, 352);
        hero(100, 352, 1, false, 0);
        GameCanvas.mapTools.beginFrame(0);
        int touch = GameCanvas.hero.getActionId(0);
        for (int k = 0; k < 10 && !GameCanvas.mapTools.isFree(0); k++) {
            GameCanvas.hero.animate(0);
            GameCanvas.mapTools.beginFrame(0);
        }
        step(GameCanvas.hero, 0, 12);
        return new int[] {touch, GameCanvas.mapTools.isFree(0) ? 1 : 0, GameCanvas.heroMode,
            GameCanvas.hero.getActionId(0)};
    }

    /** The hero touches the big jelly: the game state, the jelly freed, the win animation's type. */
    public static int[] goal() {
        GameCanvas.mapObjects = one(19, 0, 100, 352);
        hero(100, 352, 1, false, 0);
        GameCanvas.mapObjects.beginFrame(0);
        return new int[] {GameCanvas.gameState, GameCanvas.mapObjects.isFree(0) ? 1 : 0,
            GameCanvas.cursorObject.getTypeId(0), GameCanvas.hero.getActionId(0)};
    }

    /**
     * The hero walks into a man-eating flower: its action on contact, then the hero's slot freed
     * once the flower bites. With the order card taken first, the flower's action instead.
     */
    public static int[] trap(boolean order) {
        Creature.orderIssued = order;
        GameCanvas.mapObjects = one(1, 0, 100, 352);
        hero(100, 352, 1, false, 0);
        GameCanvas.mapObjects.beginFrame(0);
        int bite = GameCanvas.mapObjects.getActionId(0);
        for (int k = 0; k < 12; k++) {
            step(GameCanvas.mapObjects, 0, 1);
        }
        return new int[] {bite, GameCanvas.hero.isFree(0) ? 1 : 0};
    }

    /**
     * An explosion over a platform: the platform freed, the shake started, and the explosion
     * freed once its action 1 comes. Then a launched pig that meets a wall: freed, with an
     * explosion in its place.
     */
    public static int[] explosion() {
        GameCanvas.backgroundObjects = one(31, 0, 300, 344);
        GameCanvas.effects.spawnSprite(300, 352, (short) 101, (byte) 1, (byte) 0, true, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0);
        int shake = 0;
        for (int k = 0; k < 20 && !GameCanvas.effects.isFree(0); k++) {
            step(GameCanvas.effects, 0, 1);
            shake = Math.max(shake, GameCanvas.shakeTimer);
        }
        int platform = GameCanvas.backgroundObjects.isFree(0) ? 1 : 0;
        int freed = GameCanvas.effects.isFree(0) ? 1 : 0;
        GameCanvas.effects.spawnSprite(470, 340, (short) 18, (byte) 1, (byte) 0, false, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0);
        int pig = 0;
        while (GameCanvas.effects.getTypeId(pig) != 18) {
            pig++;
        }
        for (int k = 0; k < 20 && !GameCanvas.effects.isFree(pig); k++) {
            step(GameCanvas.effects, pig, 1);
        }
        int blast = -1;
        for (int k = 0; k < GameCanvas.effects.capacity(); k++) {
            if (!GameCanvas.effects.isFree(k)) {
                blast = GameCanvas.effects.getTypeId(k);
            }
        }
        return new int[] {platform, shake, freed, GameCanvas.effects.isFree(pig) ? 1 : 0, blast};
    }

    /**
     * The hand (game state 8, fire held) over a tool: from the player's tools it goes to the
     * cursor; from the map's tools it stays. Answers the state, the cursor's type and the slot
     * freed, for the player's tool, then the state for the map's tool.
     */
    public static int[] pickUp() {
        GameCanvas.gameState = 8;
        GameCanvas.softKeyPressed = GameUtil.keyFire;
        GameCanvas.cursorX = 200;
        GameCanvas.cursorY = 350;
        GameCanvas.mapTools = one(11, 0, 200, 352);
        GameCanvas.mapTools.beginFrame(0);
        int mapState = GameCanvas.gameState;
        GameCanvas.placedTools = one(11, 1, 200, 352);
        GameCanvas.placedTools.beginFrame(0);
        return new int[] {GameCanvas.gameState, GameCanvas.cursorObject.getTypeId(0),
            GameCanvas.placedTools.isFree(0) ? 1 : 0, GameCanvas.selectedTool, mapState};
    }

    /** Frame numbers of slot 0 over n animation steps after an action starts. */
    public static int[] frames(int type, int kind, int action, int n) {
        Creature pool = one(type, kind, 0, 0);
        pool.setAnim(0, action, 0);
        int[] frames = new int[n];
        for (int k = 0; k < n; k++) {
            pool.animate(0);
            frames[k] = pool.getFrameNumber(0) * 100 + pool.getActionId(0);
        }
        return frames;
    }

    /**
     * Slots that spawns take in a pool of 3 after slot 1, then slot 0, are freed, and after one
     * more spawn into the full pool.
     */
    public static int[] slots() {
        Creature pool = pool(3);
        for (int k = 0; k < 3; k++) {
            pool.spawnSprite(0, 0, (short) 10, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        }
        pool.setFree(1, true);
        pool.spawnSprite(0, 0, (short) 11, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        pool.setFree(0, true);
        pool.spawnSprite(0, 0, (short) 12, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        pool.spawnSprite(0, 0, (short) 13, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        return new int[] {pool.getTypeId(0), pool.getTypeId(1), pool.getTypeId(2)};
    }

    /** The view after scrolling far each way: right, left, down, up. */
    public static int[] scrollClamps() {
        int[] view = new int[4];
        TileMap.setSpeedX(5000);
        TileMap.updateScroll();
        view[0] = TileMap.getViewX();
        TileMap.setSpeedX(-5000);
        TileMap.updateScroll();
        view[1] = TileMap.getViewX();
        TileMap.setSpeedX(0);
        TileMap.setSpeedY(5000);
        TileMap.updateScroll();
        view[2] = TileMap.getViewY();
        TileMap.setSpeedY(-5000);
        TileMap.updateScroll();
        view[3] = TileMap.getViewY();
        TileMap.setSpeedY(0);
        return view;
    }

    /**
     * The progress table through dbs2: after the store is deleted the game creates it locked;
     * a level set and saved reads back unlocked. Answers the unlocked count after each load.
     */
    public static int[] saveRoundTrip() throws Exception {
        RecordStore.deleteRecordStore("dbs2");
        GameCanvas.unlockedLevels[1][1] = true;
        run("loadSaveData");
        int fresh = unlocked();
        GameCanvas.unlockedLevels[2][3] = true;
        run("saveProgress");
        GameCanvas.unlockedLevels[2][3] = false;
        run("loadSaveData");
        return new int[] {fresh, unlocked(), GameCanvas.unlockedLevels[2][3] ? 1 : 0};
    }

    /** Runs one of GameCanvas's private static steps. */
    static void run(String method) throws Exception {
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(null);
    }

    static int unlocked() {
        int n = 0;
        for (int s = 0; s < 5; s++) {
            for (int l = 0; l < 7; l++) {
                n += GameCanvas.unlockedLevels[s][l] ? 1 : 0;
            }
        }
        return n;
    }
}
