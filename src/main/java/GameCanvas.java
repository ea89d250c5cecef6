/*
 * Runs the whole game on one full-screen MIDP canvas. A dedicated thread repaints it, paint
 * dispatches on screenState, and drawGameScene both advances and draws every object list of a
 * level on each frame. Inside a level, gameState selects the phase: 0 browsing, 1 playing, 2 to 5
 * tool bar, 6 moving a tool, 7 orienting it, 8 hand cursor, -1 won, -2 try again and -3 level
 * select. keyPressed and keyReleased move between these phases. Level objects are sorted once into
 * per-category Creature lists, copied to snapshots when a run starts, and restored from those
 * snapshots on retry, while cleared levels persist as five seven-byte records.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main gameplay canvas.
 * Handles rendering, input, object lifecycle, and level flow.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/** Splash and loading images */
	private Image imgLogo;
	private Image imgBorder;
	private Image imgLogo1;
	private Image imgLoading;
	private Image imgLoading1;
	/**
	 * Static, unlike the other images, because the static drawBackButton draws it; it holds two
	 * frames side by side, each half its width wide.
	 */
	private static Image imgBack;

	/** Selected level inside the current stage (also the "try again" menu cursor) */
	public static byte level = 0;
	/** Selected stage */
	public static byte worldIndex;
	/** Frame counter of the level select pop-up animation */
	private static byte starFrame = 0;

	/** Game loop running flag */
	public static boolean isRunning;

	/** Tool bar images */
	private Image imgToolIcon01;
	private Image imgToolIcon02;
	private Image imgToolIcon03;
	private Image imgToolIcon04;
	private Image imgToolIcon05;
	private Image imgToolIcon06;
	private Image imgToolIcon07;
	private Image imgToolIcon08;
	private Image imgToolIcon09;
	private Image imgToolBase;
	/**
	 * Ten equal-width frames, one per count 0 to 9; drawToolBar shows the frame whose index equals
	 * the selected slot's remaining count.
	 */
	private Image imgToolGauge;
	private Image imgToolBackground;
	private Image imgToolTransition3;
	private Image imgToolTransition2;
	private Image imgToolTransition1;
	/**
	 * A grid five slots wide and two slots high; columns 0 to 3 hold slots 0 to 7, and column 4
	 * holds slot 8 at full height. imgToolSlotSelected uses the same layout.
	 */
	private Image imgToolSlot;
	private Image imgToolSlotSelected;
	private Image imgBottomMenu;

	/**
	 * Set true before the reloads that follow a cleared stage or the ending, and false before a
	 * return to the main menu; this class only writes it.
	 */
	public static boolean demoMode = false;

	/** When set while playing, the camera follows the hero */
	private static boolean cameraFollows = false;

	/** Generic blink counter */
	private static int blinkCounter = 0;
	/** Screen shake counter, 0 when idle */
	public static int shakeTimer = 0;
	/** Frames counted after the hero died or got stuck */
	public static int failCounter = 0;

	/** In-game interface images */
	private Image imgButton;
	/**
	 * Four frames side by side, each a quarter of its width; shown in the bottom-left corner while
	 * a run plays.
	 */
	private Image imgCorner;
	/**
	 * Eleven frames side by side; frames 0 to 9 draw digits and frame 10 is drawn between the
	 * stage and level digits.
	 */
	private Image imgNumber;
	/**
	 * Frames 21 px wide: 0 to 2 animate the hand cursor, 3 marks a spot where a tool can be
	 * dropped and 4 one where it cannot.
	 */
	private Image imgHand;
	private Image imgHead;
	private Image imgRotate;
	/**
	 * Two 'try again' entries stacked vertically, each half the image height.
	 */
	private Image imgTryAgain;
	/**
	 * Two blink frames side by side, each half the image width.
	 */
	private Image imgRadar;
	/**
	 * One strip holding the labels of the six pause menu entries; drawPauseMenu clips each label
	 * out by its horizontal offset.
	 */
	private Image imgMenuChars;
	private Image imgMenuFrame1;
	private Image imgMenuFrame2;
	private Image imgMenuPanel;
	private Image imgMenuDecor;
	/**
	 * Four frames a quarter of its width each: unlocked selected, locked selected, unlocked plain
	 * and locked plain.
	 */
	private Image imgStar;
	/**
	 * Holds the left arrow at x 0 (13 px wide), the right arrow at x 13 (13 px) and the top arrow
	 * at x 26 (21 px).
	 */
	private Image imgArrow;

	/** Unlocked level matrix [worldIndex][level] */
	public static boolean[][] unlockedLevels = new boolean[5][7];

	/** Shared StringBuffer to avoid reallocations in path builders */
	private static StringBuffer pathBuffer = new StringBuffer();

	/** Camera scroll offsets */
	private int offsetX;
	/**
	 * Together with offsetX, holds the view origin computed for the hero start and later for the
	 * win recentring; runs and retries scroll back to it. Each value is clamped to the 720 by 480
	 * map minus the screen size.
	 */
	private int offsetY;

	/** Position of the target object shown by the radar */
	private int targetX;
	/**
	 * Together with targetX, taken from the type 19 object during loading; the radar blip drawn
	 * while browsing points towards this spot.
	 */
	private int targetY;

	/** Hero spawn position cached on level load */
	private int heroSpawnX;
	/**
	 * Together with heroSpawnX, taken from the type 24 marker; resetLevelObjects puts hero slot 0
	 * back on this spot.
	 */
	private int heroSpawnY;

	/** Cursor world coordinates while placing tools */
	public static int cursorX;
	/**
	 * Together with cursorX, measured in map pixels rather than screen pixels; each drawing call
	 * subtracts TileMap's view origin first.
	 */
	public static int cursorY;

	/** Frame pacing (ms) */
	private static long frameStartMs;
	/**
	 * Time spent in repaint and serviceRepaints for the current frame, which run subtracts from
	 * the frame budget.
	 */
	private static long frameElapsedMs;
	/**
	 * Gameplay frame budget: 55 ms gives about 18 frames per second.
	 */
	private static long targetFrameMs = 55L;

	/**
	 * -1 intro, 2 level, 3 main menu, 5 loading, 6 help, 9 soft-key wait, 12 pause menu, 13 music
	 * question, 15 end splash, 17 credits. paint, keyPressed and keyReleased all dispatch on this
	 * value.
	 */
	public static int screenState;

	/** Dedicated game loop thread */
	private static Thread gameLoopThread;

	/**
	 * A non-null value marks that a map is loaded; the map itself is reached through TileMap's
	 * static methods, and this reference is only created and dropped here.
	 */
	private static TileMap tileMap;
	private HelpScreen helpScreen;
	/** Number of each tool still available */
	private byte[] toolCount = new byte[9];
	/**
	 * Receives keys and paints while screenState is 17.
	 */
	private CreditsScreen creditsScreen;
	/**
	 * Built when the intro ends and by enterLevel, and released on every enterLevel call.
	 */
	private static MenuScreen menuScreen;

	/**
	 * Set by beginLoading. While it is set, paint draws only the loading screen, showNotify leaves
	 * the music off, and keyReleased in state 5 does not enter the level.
	 */
	public static boolean isLoading = false;
	/**
	 * Facing of the hero at the level start, taken from the type 24 marker's offsetX and reapplied
	 * on every retry.
	 */
	private static boolean heroMirrored = false;
	/**
	 * True once a level has been chosen. enterLevel loads a level when it is set and rebuilds the
	 * main menu when it is not; the soft-key wait and music screens branch on it as well.
	 */
	public static boolean bStarted = false;
	/**
	 * In this class it is only read, by showNotify, to keep music off while it is set.
	 */
	public static boolean inMenu = true;

	/** Direction keys currently held */
	private static int verticalKey;
	/**
	 * Together with verticalKey, records the direction last pressed, so that a release stops
	 * movement only when it matches the recorded direction.
	 */
	private static int horizontalKey;
	/** Soft key currently held */
	public static int softKeyPressed;

	/** Object counts per category of the loaded level */
	private int mapObjectCount;
	/**
	 * The five counts come from the first pass of loadLevelObjects and fix the size of each list
	 * and of its snapshot.
	 */
	private int mapToolCount;
	private int placedItemCount;
	private int placedToolCount;
	private int backgroundCount;

	/** All objects of the loaded level */
	private static Creature levelObjects;
	/**
	 * Group 0 objects that are neither tools, backgrounds nor the hero marker.
	 */
	public static Creature mapObjects;
	/**
	 * Group 0 objects of types 10 to 13 and 30.
	 */
	public static Creature mapTools;
	/**
	 * One slot: the tool being moved or oriented. It is also stepped during the win sequence,
	 * where its frame and action pace that sequence.
	 */
	public static Creature cursorObject;
	/**
	 * The player's non-tool items. Every slot starts free and is filled as the player drops items.
	 */
	public static Creature placedItems;
	/**
	 * Ten slots of short-lived objects. They have no snapshot and are all freed on retry.
	 */
	public static Creature effects;
	/**
	 * The player's tools of types 10 to 13 and 30. Every slot starts free and is filled as the
	 * player drops tools.
	 */
	public static Creature placedTools;
	/** Snapshots used to restart a level run */
	private static Creature mapObjectsSnapshot;
	private static Creature mapToolsSnapshot;
	private static Creature placedItemsSnapshot;
	private static Creature placedToolsSnapshot;
	/**
	 * Type 31 objects. They are stepped every frame and drawn behind the terrain.
	 */
	public static Creature backgroundObjects;
	private static Creature backgroundSnapshot;
	/**
	 * A Creature copy of terrainSprites, so that both gameplay and the pause menu can draw it with
	 * paintAll.
	 */
	private static Creature terrainObjects;
	/**
	 * Filled by TileMap.loadEntities. In this class it is only created, passed along and released.
	 */
	private static SpriteManager extraSprites;
	private static SpriteManager terrainSprites;
	/**
	 * Slot 0 is the hero. Slot 1 is also stepped each frame and is freed when a run starts.
	 */
	public static Player2 hero;

	/** Current tool index in the tool bar */
	public static byte selectedTool = 0;
	/**
	 * Highlighted pause menu entry, 0 to 5, wrapping at both ends.
	 */
	private byte pauseMenuIndex = 0;
	/**
	 * Pop-up counter of the pause panel, with the same thresholds 5 and 8 as starFrame.
	 */
	private byte pauseMenuFrame = 0;
	/**
	 * In this class it is only ever set to 0.
	 */
	private byte pauseMenuState = 0;
	/**
	 * Phase within a level. Negative values are the end screens, and drawGameScene skips cursor
	 * steering and the out-of-map check for them.
	 */
	public static byte gameState = 0;

	/** Text metrics */
	public static int charWidth;
	/**
	 * Together with charWidth, measured once from the small font on the first intro frame and
	 * reused for every text layout.
	 */
	public static int lineHeight;

	/**
	 * Intro progress: it grows by 4 per frame while below 120, then by 1 per frame until it passes
	 * 130.
	 */
	private static int logoFrame;
	/** Current hero state */
	public static byte heroMode = 0;
	/** Hero state at level start */
	private static byte initialHeroState = 0;
	/** Track visibility to avoid redundant resume/pause work */
	private volatile boolean isVisible = true;
	/**
	 * Blink counter of the markers on the music question screen.
	 */
	private int musicMenuFrame;
	/**
	 * 0 while the ending has not happened, 1 once it has been triggered, and 2 after its splash
	 * has been dismissed.
	 */
	public static byte endingStage = 0;
	/**
	 * Incremented at the start of every drawHud call and reset to 0 on each phase change. The
	 * slide animations end at step 10, and several blinks take it modulo 6 or 8.
	 */
	private int animStep;
	/**
	 * Grows once per frame in state 8; handFrame % 9 / 3 cycles hand frames 0, 1 and 2, each shown
	 * for three frames.
	 */
	private int handFrame;
	/** Whether the cursor object may be dropped at its current place */
	private boolean canPlace = true;
	/**
	 * One tip per level, 35 strings for 5 stages of 7 levels, indexed by (stage - 1) * 7 + level -
	 * 1. The '|' and '&' markers inside each string are read by HelpScreen.drawWrappedText.
	 */
	private String[] tips = {"|\u6e38\u620f\u63d0\u793a||\u8bf7\u60f3\u529e\u6cd5\u8ba9\u8d1d\u8d1d\u5403\u5230\u5927\u679c\u51bb.|\u6309\u5de6\u8f6f\u952e\u50cf\u7535\u5f71\u4e00\u6837\u64ad\u653e/\u505c\u6b62\u6e38\u620f;|\u64ad\u653e\u65f6\u5207\u6362\u955c\u5934:\u4e2d\u95f4\u952e/\u6570\u5b57\u952e5&",
			"|\u6e38\u620f\u63d0\u793a||\u8ba9\u6211\u4eec\u5728\u5730\u56fe\u4e2d\u653e\u597d\u9053\u5177!|\u5403\u4e2a\u72b6\u6001\u5361\u53d8\u8eab\u5fcd\u8005\u795e\u9f9f\u5427!&",
			"|\u6e38\u620f\u63d0\u793a||\u9053\u5177\u6570\u91cf\u6709\u9650\u8981\u914d\u5408\u4f7f\u7528.&",
			"|\u6e38\u620f\u63d0\u793a||\u5207\u6362\u5230\u624b\u5f62\u5149\u6807\u62ff\u8d77\u653e\u9519\u4f4d\u7f6e\u7684\u9053\u5177;|\u7136\u540e\u6309\u4e0b\u53f3\u8f6f\u952e\u8fd4\u56de\u9053\u5177\u680f.&",
			"|\u6e38\u620f\u63d0\u793a||\u6cb3\u9a6c\u4f7f\u4e3b\u89d2\u548c\u90e8\u5206\u9053\u5177\u98de\u7684\u53c8\u9ad8\u53c8\u8fdc;|\u4e24\u4e2a\u6cb3\u9a6c\u4e4b\u95f4\u53ef\u4ee5\u63a5\u529b\u55b7\u5c04.&",
			"|\u6e38\u620f\u63d0\u793a||\u5c4f\u5e55\u8fb9\u7f18\u95ea\u5149\u7684\u4eae\u70b9\u662f\u5927\u679c\u51bb\u96f7\u8fbe;|\u65b9\u4fbf\u627e\u5bfb\u5927\u679c\u51bb.&",
			"|\u6e38\u620f\u63d0\u793a||\u6cb3\u9a6c\u53ef\u4ee5\u628a\u6446\u653e\u597d\u7684\u9053\u5177\u53d1\u5c04\u5230\u5bf9\u5cb8;|\u9053\u5177\u4e4b\u95f4\u7684\u914d\u5408\u771f\u662f\u5343\u53d8\u4e07\u5316!!&",
			"|\u6e38\u620f\u63d0\u793a||\u4e00\u98a4\u4e00\u98a4\u7684\u4e2d\u679c\u51bb|\u5927\u529b\u6c34\u624b\u53ef\u4ee5\u5403\u5403\u6389\u5b83|\u770b\u770b\u4f1a\u53d1\u751f\u4ec0\u4e48\u53d8\u5316!&",
			"|\u6e38\u620f\u63d0\u793a||\u6bcf\u4e00\u5173\u7684\u89d2\u8272\u521d\u59cb\u72b6\u6001\u90fd\u4f1a\u4e0d\u4e00\u6837;|\u7531\u6b64\u5224\u65ad\u4f7f\u7528\u54ea\u4e9b\u9053\u5177.&",
			"|\u6e38\u620f\u63d0\u793a||\u9996\u5148\u8981\u89c2\u5bdf\u5730\u578b;|\u968f\u540e\u5bdf\u770b\u9053\u5177\u680f\u91cc\u7684\u9053\u5177;|\u5408\u7406\u6446\u653e\u4e89\u53d6\u4e00\u6b21\u6027\u901a\u5173!&",
			"|\u6e38\u620f\u63d0\u793a||\u53f3\u8f6f\u952e\u8c03\u7528\u6682\u505c\u83dc\u5355;|\u6446\u653e\u9053\u5177\u65f6,\u53f3\u8f6f\u952e\u6709\u8fd4\u56de\u4e0a\u4e00\u7ea7\u64cd\u4f5c\u7684\u529f\u80fd.&",
			"|\u6e38\u620f\u63d0\u793a||\u6709\u4e9b\u9053\u5177\u662f\u7528\u6765\u5145\u6570\u548c\u88c5\u9970\u7684;|\u5343\u4e07\u4e0d\u8981\u88ab\u5176\u8ff7\u60d1\u54e6,\u4f1a\u8d70\u5f2f\u8def\u7684!&",
			"|\u6e38\u620f\u63d0\u793a||\u4ece\u6682\u505c\u83dc\u5355\u4e2d\u53ef\u4ee5\u8c03\u51fa\u5c0f\u5173\u548c\u5927\u5173\u9009\u62e9\u754c\u9762;|\u4e5f\u53ef\u4ee5\u9009\u62e9\u56de\u5230\u4e3b\u83dc\u5355.&",
			"|\u6e38\u620f\u63d0\u793a||\u5730\u9762\u7684\u5229\u7528\u4e5f\u662f\u975e\u5e38\u91cd\u8981\u7684;|\u8df3\u8dc3\u4e0b\u843d\u65f6\u5e38\u5e38\u4f1a\u56e0\u78b0\u5230\u5730\u9762\u6539\u53d8\u4e86\u8fd0\u52a8\u65b9\u5411.&",
			"|\u6e38\u620f\u63d0\u793a||\u7528\u9053\u5177\u89e6\u53d1\u53d1\u5c04\u5668;|\u53d1\u5c04\u5668:\u5c04\u51fa\u70b8\u5f39\u732a;|\u7bad\u5934:\u6539\u53d8\u70b8\u5f39\u732a\u98de\u884c\u65b9\u5411.&",
			"|\u6e38\u620f\u63d0\u793a||\u653e\u597d\u6cb3\u9a6c\u548c\u72b6\u6001\u5361\u7684\u4f4d\u7f6e\u6765\u4e2a\u4e00\u77f3\u4e8c\u9e1f!&",
			"|\u6e38\u620f\u63d0\u793a||\u7b97\u597d\u65f6\u95f4\u653e\u597d\u70b8\u5f39,\u6210\u8d25\u5728\u65f6\u95f4\u5dee!|\u5b9a\u65f6\u70b8\u5f39:\u53ef\u4ee5\u8c03\u6574\u65f6\u95f4,\u4ece1\u79d2\u52309\u79d2.&",
			"|\u6e38\u620f\u63d0\u793a||\u4e00\u4e2a\u4e0d\u884c\u4e24\u4e2a\u4e0a;|\u89e3\u51b3\u95ee\u9898\u5c31\u662f\u8fd9\u4e48\u7b80\u5355!&",
			"|\u6e38\u620f\u63d0\u793a||\u5b9a\u65f6\u70b8\u5f39\u7684\u65f6\u95f4\u8981\u638c\u63e1\u597d;|\u5229\u7528\u65f6\u95f4\u5dee\u5b8c\u6210\u6e38\u620f.&",
			"|\u6e38\u620f\u63d0\u793a||\u591a\u5229\u7528\u5730\u56fe\u7684\u7269\u4f53\u505a\u53c2\u7167\u7269;|\u901a\u5173\u4f1a\u66f4\u5bb9\u6613.&",
			"|\u6e38\u620f\u63d0\u793a||\u4e00\u4e2a\u770b\u4f3c\u4e0d\u53ef\u80fd\u5b8c\u6210\u7684\u4efb\u52a1!&",
			"|\u6e38\u620f\u63d0\u793a||\u5f00\u52a8\u8111\u7b4b\u54e6!||\u66f4\u591a\u7cbe\u5f69\u7b49\u7740\u60a8!&",
			"|\u6e38\u620f\u63d0\u793a||\u7231\u62a4\u73af\u5883,\u5c31\u662f\u5173\u7231\u751f\u547d.|\u52b3\u9038\u7ed3\u5408,\u8bf7\u9002\u5f53\u6e38\u620f!&",
			"|\u6e38\u620f\u63d0\u793a||\u5f00\u52a8\u8111\u7b4b\uff0c||\u4f53\u9a8c\u5feb\u4e50\uff01&",
			"|\u6e38\u620f\u63d0\u793a||\u5f00\u52a8\u8111\u7b4b\uff0c||\u4f53\u9a8c\u5feb\u4e50\uff01&",
			"|\u6e38\u620f\u63d0\u793a||\u5f00\u52a8\u8111\u7b4b\u54e6!||\u66f4\u591a\u7cbe\u5f69\u7b49\u7740\u60a8!&",
			"|\u6e38\u620f\u63d0\u793a||\u4f11\u606f!\u4f11\u606f!|\u73a9\u4e00\u4e2a\u7bad\u5934\u63a5\u52b1\u8d5b\u5427!&",
			"|\u6e38\u620f\u63d0\u793a||\u5f00\u52a8\u8111\u7b4b\uff0c||\u4f53\u9a8c\u5feb\u4e50\uff01&",
			"|\u6e38\u620f\u63d0\u793a||\u6124\u6012\u7684\u673a\u5668\u4eba\u767b\u573a\u4e86|\u4ed6\u53ef\u662f\u4f1a\u6253\u98de\u4e00\u5207\u54e6!&",
			"|\u6e38\u620f\u63d0\u793a||\u66b4\u71e5\u7684\u98df\u4eba\u82b1\u767b\u573a\u4e86,\u5403\u4e2a\u5c0f\u679c\u51bb,\u8ba9\u5b83\u5b89\u9759\u4e0b\u6765\u5427!&",
			"|\u6e38\u620f\u63d0\u793a||\u5f00\u52a8\u8111\u7b4b\uff0c||\u4f53\u9a8c\u5feb\u4e50\uff01&",
			"|\u6e38\u620f\u63d0\u793a||\u7231\u62a4\u73af\u5883,\u5c31\u662f\u5173\u7231\u751f\u547d.|\u52b3\u9038\u7ed3\u5408,\u8bf7\u9002\u5f53\u6e38\u620f!&",
			"|\u6e38\u620f\u63d0\u793a||\u5f00\u52a8\u8111\u7b4b\uff0c||\u4f53\u9a8c\u5feb\u4e50\uff01&",
			"|\u6e38\u620f\u63d0\u793a||\u8c22\u8c22\u60a8\u4f7f\u7528\u6211\u4eec\u7684\u4ea7\u54c1!|\u8bf7\u7ee7\u7eed\u5173\u6ce8\u793a\u4f8b\u5de5\u4f5c\u5ba4\u51fa\u54c1!&",
			"|\u6e38\u620f\u63d0\u793a||\u518d\u6b21\u611f\u8c22\u60a8\u7684\u4f7f\u7528!|\u638c\u4e0a\u7684\u6e38\u4e50\u56ed\u5e26\u7ed9\u4f60\u98de\u4e00\u822c\u7684\u5feb\u4e50!&"};

	/**
	 * Loads progress before anything reads unlockedLevels, creates the help and credits screens,
	 * sets the splash state and loads the splash and back-button images.
	 */
	public GameCanvas() {
		this.setFullScreenMode(true);
		loadSaveData();
		// When the first level of the first stage already carries its flag, the level select opens
		// on stage index 1 instead of 0.
		if (unlockedLevels[0][0]) {
			worldIndex = 1;
		}
		this.helpScreen = new HelpScreen();
		this.creditsScreen = new CreditsScreen();
		GameUtil.onIdle();
		// first state is the splash screen
		screenState = -1;
		// A failed load stops the block, so every image after the failing one stays null; the
		// exception is only printed.
		try {
			this.imgLogo = Image.createImage("/logo.png");
			this.imgBorder = Image.createImage("/bbox.png");
			this.imgLogo1 = Image.createImage("/Logo1.png");
			this.imgLoading = Image.createImage("/loading.png");
			this.imgLoading1 = Image.createImage("/loading1.png");
			imgBack = Image.createImage("/back.png");
		} catch (Exception e) {
			System.out.println("noImage" + e.toString());
		}
	}

	/**
	 * Stops music only on the change from visible to hidden. While isVisible is false, run also
	 * skips painting.
	 */
	protected final void hideNotify() {
		if (this.isVisible) {
			this.isVisible = false;
			GameUtil.stopMusic();
		}
	}

	/**
	 * Music resumes only outside loading, outside menus and outside the music question, where
	 * music is deliberately off while the player chooses.
	 */
	protected final void showNotify() {
		super.showNotify();
		if (!this.isVisible) {
			this.isVisible = true;
			if (!isLoading && !inMenu && screenState != 13) {
				GameUtil.startMusic();
			}
		}
	}

	/** Copies the current object lists into the snapshots used on restart. */
	private void refreshObjectLists() {
		// Each snapshot is rebuilt at the size of its list's count and filled slot by slot from
		// the live list. Position, type, sprite kind, facing and offsets are copied, together with
		// the free flag. Per-frame values passed as 0 are not kept. Because this runs after
		// loading and again whenever a run starts, a retry restores the layout the player had when
		// pressing play, including the tools already dropped.
		placedToolsSnapshot = null;
		placedToolsSnapshot = new Creature(true);
		placedToolsSnapshot.allocate(this.placedToolCount);
		placedItemsSnapshot = null;
		placedItemsSnapshot = new Creature(true);
		placedItemsSnapshot.allocate(this.placedItemCount);
		backgroundSnapshot = null;
		backgroundSnapshot = new Creature(true);
		backgroundSnapshot.allocate(this.backgroundCount);
		for (int i = 0; i < backgroundObjects.capacity(); i++) {
			backgroundSnapshot.spawnSprite(backgroundObjects.getPosX(i), backgroundObjects.getPosY(i),
					backgroundObjects.getTypeId(i), backgroundObjects.getSpriteKind(i), (byte) 0,
					backgroundObjects.isFacingLeft(i), (byte) 0, (byte) 0, backgroundObjects.getOffsetX(i),
					backgroundObjects.getOffsetY(i));
			backgroundSnapshot.setFree(i, backgroundObjects.isFree(i));
		}
		for (int i = 0; i < placedTools.capacity(); i++) {
			placedToolsSnapshot.spawnSprite(placedTools.getPosX(i), placedTools.getPosY(i),
					placedTools.getTypeId(i), placedTools.getSpriteKind(i), (byte) 0, placedTools.isFacingLeft(i),
					(byte) 0, (byte) 0, placedTools.getOffsetX(i), placedTools.getOffsetY(i));
			placedToolsSnapshot.setFree(i, placedTools.isFree(i));
		}
		for (int i = 0; i < placedItems.capacity(); i++) {
			placedItemsSnapshot.spawnSprite(placedItems.getPosX(i), placedItems.getPosY(i),
					placedItems.getTypeId(i), placedItems.getSpriteKind(i), (byte) 0, placedItems.isFacingLeft(i),
					(byte) 0, (byte) 0, placedItems.getOffsetX(i), placedItems.getOffsetY(i));
			placedItemsSnapshot.setFree(i, placedItems.isFree(i));
		}
		mapToolsSnapshot = null;
		mapToolsSnapshot = new Creature(true);
		mapToolsSnapshot.allocate(this.mapToolCount);
		mapObjectsSnapshot = null;
		mapObjectsSnapshot = new Creature(true);
		mapObjectsSnapshot.allocate(this.mapObjectCount);
		for (int i = 0; i < mapTools.capacity(); i++) {
			mapToolsSnapshot.spawnSprite(mapTools.getPosX(i), mapTools.getPosY(i), mapTools.getTypeId(i),
					mapTools.getSpriteKind(i), (byte) 0, mapTools.isFacingLeft(i), (byte) 0, (byte) 0,
					mapTools.getOffsetX(i), mapTools.getOffsetY(i));
			mapToolsSnapshot.setFree(i, mapTools.isFree(i));
		}
		for (int i = 0; i < mapObjects.capacity(); i++) {
			mapObjectsSnapshot.spawnSprite(mapObjects.getPosX(i), mapObjects.getPosY(i), mapObjects.getTypeId(i),
					mapObjects.getSpriteKind(i), (byte) 0, mapObjects.isFacingLeft(i), (byte) 0, (byte) 0,
					mapObjects.getOffsetX(i), mapObjects.getOffsetY(i));
			mapObjectsSnapshot.setFree(i, mapObjects.isFree(i));
		}
	}

	/**
	 * Respawn objects to their initial states from the snapshots.
	 */
	private void resetLevelObjects() {
		// Run-only state is cleared first: camera following, the fail counter that opens try
		// again, and Creature's static order flag.
		cameraFollows = false;
		failCounter = 0;
		Creature.orderIssued = false;

		// Reset player
		hero.setFree(0, false);
		// Slot 0 is marked live again because a failed run can have freed it; position and facing
		// come from the values cached during loading.
		hero.setPosition(0, this.heroSpawnX, this.heroSpawnY);
		hero.setFlipped(0, heroMirrored);
		// The level returns to browsing with tool slot 0 selected and the map not scrolling, and
		// heroMode is restored to the level's starting state.
		selectedTool = 0;
		gameState = 0;
		TileMap.setSpeedX(0);
		TileMap.setSpeedY(0);
		heroMode = initialHeroState;
		// State -1 restarts with animation 9, state 1 with animation 11, and any other state with
		// animation 0.
		if (initialHeroState == -1) {
			hero.setAnim(0, 9, 0);
		} else if (initialHeroState == 1) {
			hero.setAnim(0, 11, 0);
		} else {
			hero.setAnim(0, 0, 0);
		}
		// One step loads the waiting action's velocity, so the run's last step is not applied again.
		hero.animate(0);

		// Every list is reallocated at its loaded size and refilled from its snapshot, so objects
		// moved, freed or changed during the run return to how they stood when the run started.
		placedTools = null;
		placedTools = new Creature(true);
		placedTools.allocate(this.placedToolCount);
		placedItems = null;
		placedItems = new Creature(true);
		placedItems.allocate(this.placedItemCount);
		backgroundObjects = null;
		backgroundObjects = new Creature(true);
		backgroundObjects.allocate(this.backgroundCount);
		for (int i = 0; i < backgroundSnapshot.capacity(); i++) {
			backgroundObjects.spawnSprite(backgroundSnapshot.getPosX(i), backgroundSnapshot.getPosY(i),
					backgroundSnapshot.getTypeId(i), backgroundSnapshot.getSpriteKind(i), (byte) 0,
					backgroundSnapshot.isFacingLeft(i), (byte) 0, (byte) 0, backgroundSnapshot.getOffsetX(i),
					backgroundSnapshot.getOffsetY(i));
			backgroundObjects.setFree(i, backgroundSnapshot.isFree(i));
		}
		for (int i = 0; i < placedToolsSnapshot.capacity(); i++) {
			placedTools.spawnSprite(placedToolsSnapshot.getPosX(i), placedToolsSnapshot.getPosY(i),
					placedToolsSnapshot.getTypeId(i), placedToolsSnapshot.getSpriteKind(i), (byte) 0,
					placedToolsSnapshot.isFacingLeft(i), (byte) 0, (byte) 0, placedToolsSnapshot.getOffsetX(i),
					placedToolsSnapshot.getOffsetY(i));
			placedTools.setFree(i, placedToolsSnapshot.isFree(i));
		}
		for (int i = 0; i < placedItemsSnapshot.capacity(); i++) {
			placedItems.spawnSprite(placedItemsSnapshot.getPosX(i), placedItemsSnapshot.getPosY(i),
					placedItemsSnapshot.getTypeId(i), placedItemsSnapshot.getSpriteKind(i), (byte) 0,
					placedItemsSnapshot.isFacingLeft(i), (byte) 0, (byte) 0, placedItemsSnapshot.getOffsetX(i),
					placedItemsSnapshot.getOffsetY(i));
			placedItems.setFree(i, placedItemsSnapshot.isFree(i));
		}
		mapTools = null;
		mapTools = new Creature(true);
		mapTools.allocate(this.mapToolCount);
		mapObjects = null;
		mapObjects = new Creature(true);
		mapObjects.allocate(this.mapObjectCount);
		for (int i = 0; i < mapToolsSnapshot.capacity(); i++) {
			mapTools.spawnSprite(mapToolsSnapshot.getPosX(i), mapToolsSnapshot.getPosY(i),
					mapToolsSnapshot.getTypeId(i), mapToolsSnapshot.getSpriteKind(i), (byte) 0,
					mapToolsSnapshot.isFacingLeft(i), (byte) 0, (byte) 0, mapToolsSnapshot.getOffsetX(i),
					mapToolsSnapshot.getOffsetY(i));
			mapTools.setFree(i, mapToolsSnapshot.isFree(i));
		}
		for (int i = 0; i < mapObjectsSnapshot.capacity(); i++) {
			mapObjects.spawnSprite(mapObjectsSnapshot.getPosX(i), mapObjectsSnapshot.getPosY(i),
					mapObjectsSnapshot.getTypeId(i), mapObjectsSnapshot.getSpriteKind(i), (byte) 0,
					mapObjectsSnapshot.isFacingLeft(i), (byte) 0, (byte) 0, mapObjectsSnapshot.getOffsetX(i),
					mapObjectsSnapshot.getOffsetY(i));
			mapObjects.setFree(i, mapObjectsSnapshot.isFree(i));
		}
		// Effects have no snapshot, so freeing every slot removes whatever the run spawned.
		for (int i = 0; i < effects.capacity(); i++) {
			effects.setFree(i, true);
		}
	}

	/**
	 * Sort the loaded level objects into lists, set the player spawn and
	 * initialize transient containers.
	 */
	private void loadLevelObjects() {
		// Terrain sprites are unflipped and copied into a Creature list so that the scene and the
		// pause menu can paint them with paintAll.
		if (terrainObjects != null) {
			terrainObjects.release();
		}
		terrainObjects = null;
		terrainObjects = new Creature(true);
		terrainObjects.allocate(terrainSprites.capacity());
		for (int i = 0; i < terrainSprites.capacity(); i++) {
			terrainSprites.setFlipped(i, false);
			terrainObjects.spawnSprite(terrainSprites.getPosX(i), terrainSprites.getPosY(i),
					terrainSprites.getTypeId(i), terrainSprites.getSpriteKind(i), (byte) 0,
					terrainSprites.isFacingLeft(i), (byte) 0, (byte) 0, terrainSprites.getOffsetX(i),
					terrainSprites.getOffsetY(i));
		}
		// Tool counts, list sizes, tool selection, phase and scrolling all start from zero for the
		// new level.
		for (int i = 0; i < this.toolCount.length; i++) {
			this.toolCount[i] = 0;
		}
		this.mapObjectCount = 0;
		this.mapToolCount = 0;
		this.placedItemCount = 0;
		this.placedToolCount = 0;
		this.backgroundCount = 0;
		selectedTool = 0;
		gameState = 0;
		TileMap.setSpeedX(0);
		TileMap.setSpeedY(0);

		// group 0 objects belong to the map, the others are the player's items
		for (int i = 0; i < levelObjects.capacity(); i++) {
			// The first pass only counts, so each list can be allocated at its exact size before
			// the second pass fills it. Types 10 to 13 and 30 are tools and type 31 is background.
			// For example, a group 1 object of type 12 adds one to placedToolCount, and a group 0
			// object of type 31 adds one to backgroundCount.
			if (levelObjects.getGroup(i) == 0) {
				if (levelObjects.getTypeId(i) >= 10 && levelObjects.getTypeId(i) <= 13
						|| levelObjects.getTypeId(i) == 30) {
					this.mapToolCount++;
				} else if (levelObjects.getTypeId(i) == 31) {
					this.backgroundCount++;
				} else {
					this.mapObjectCount++;
				}
			} else if (levelObjects.getTypeId(i) >= 10 && levelObjects.getTypeId(i) <= 13
					|| levelObjects.getTypeId(i) == 30) {
				this.placedToolCount++;
			} else {
				this.placedItemCount++;
			}
		}

		// Effects get ten slots and the cursor gets one; each older list is released before its
		// replacement is made.
		if (effects != null) {
			effects.release();
		}
		effects = null;
		effects = new Creature(true);
		effects.allocate(10);
		if (cursorObject != null) {
			cursorObject.release();
		}
		cursorObject = null;
		cursorObject = new Creature(true);
		cursorObject.allocate(1);
		if (placedTools != null) {
			placedTools.release();
		}
		placedTools = null;
		placedTools = new Creature(true);
		placedTools.allocate(this.placedToolCount);
		if (placedItems != null) {
			placedItems.release();
		}
		placedItems = null;
		placedItems = new Creature(true);
		placedItems.allocate(this.placedItemCount);
		if (mapTools != null) {
			mapTools.release();
		}
		mapTools = null;
		mapTools = new Creature(true);
		mapTools.allocate(this.mapToolCount);
		if (mapObjects != null) {
			mapObjects.release();
		}
		mapObjects = null;
		mapObjects = new Creature(true);
		mapObjects.allocate(this.mapObjectCount);
		if (backgroundObjects != null) {
			backgroundObjects.release();
		}
		backgroundObjects = null;
		backgroundObjects = new Creature(true);
		backgroundObjects.allocate(this.backgroundCount);

		// The second pass fixes facing, records the radar target and the hero start, and spawns
		// each object into its list using the same type rules as the counting pass.
		for (int i = 0; i < levelObjects.capacity(); i++) {
			if (!levelObjects.isFree(i)) {
				// Live objects start unflipped, and an offsetX of 1 in the level data then flips
				// any object; for the hero marker it also decides heroMirrored.
				levelObjects.setFlipped(i, false);
			}
			if (levelObjects.getOffsetX(i) == 1) {
				levelObjects.setFlipped(i, true);
			}
			// The last type 19 object found becomes the spot that the radar points to.
			if (levelObjects.getTypeId(i) == 19) {
				this.targetX = levelObjects.getPosX(i);
				this.targetY = levelObjects.getPosY(i);
			}
			if (levelObjects.getTypeId(i) == 100) {
				// A type 100 object starts on the animation given by its offsetY, from the same
				// indices 0 to 3 that the right, left, up and down keys pick while orienting.
				levelObjects.setAnim(i, levelObjects.getOffsetY(i), 0);
			}
			if (levelObjects.getGroup(i) == 0) {
				if (levelObjects.getTypeId(i) >= 10 && levelObjects.getTypeId(i) <= 13
						|| levelObjects.getTypeId(i) == 30) {
					mapTools.spawnSprite(levelObjects.getPosX(i), levelObjects.getPosY(i),
							levelObjects.getTypeId(i), levelObjects.getSpriteKind(i), (byte) 0,
							levelObjects.isFacingLeft(i), (byte) 0, (byte) 0, levelObjects.getOffsetX(i),
							levelObjects.getOffsetY(i));
				} else if (levelObjects.getTypeId(i) != 24) {
					if ((levelObjects.getTypeId(i) == 16 || levelObjects.getTypeId(i) == 15)
							&& levelObjects.getOffsetX(i) == 1) {
						levelObjects.setFlipped(i, true);
					}
					if (levelObjects.getTypeId(i) == 31) {
						backgroundObjects.spawnSprite(levelObjects.getPosX(i), levelObjects.getPosY(i),
								levelObjects.getTypeId(i), levelObjects.getSpriteKind(i), (byte) 0,
								levelObjects.isFacingLeft(i), (byte) 0, (byte) 0, levelObjects.getOffsetX(i),
								levelObjects.getOffsetY(i));
					} else {
						mapObjects.spawnSprite(levelObjects.getPosX(i), levelObjects.getPosY(i),
								levelObjects.getTypeId(i), levelObjects.getSpriteKind(i), (byte) 0,
								levelObjects.isFacingLeft(i), (byte) 0, (byte) 0, levelObjects.getOffsetX(i),
								levelObjects.getOffsetY(i));
					}
				}
			} else {
				// Any non-zero group belongs to the player. Such an object is spawned into
				// placedTools or placedItems and also adds to the count of its tool slot.
				if (levelObjects.getTypeId(i) >= 10 && levelObjects.getTypeId(i) <= 13
						|| levelObjects.getTypeId(i) == 30) {
					placedTools.spawnSprite(levelObjects.getPosX(i), levelObjects.getPosY(i),
							levelObjects.getTypeId(i), levelObjects.getSpriteKind(i), (byte) 0,
							levelObjects.isFacingLeft(i), (byte) 0, (byte) 0, levelObjects.getOffsetX(i),
							levelObjects.getOffsetY(i));
				} else if (levelObjects.getTypeId(i) != 24) {
					placedItems.spawnSprite(levelObjects.getPosX(i), levelObjects.getPosY(i),
							levelObjects.getTypeId(i), levelObjects.getSpriteKind(i), (byte) 0,
							levelObjects.isFacingLeft(i), (byte) 0, (byte) 0, levelObjects.getOffsetX(i),
							levelObjects.getOffsetY(i));
				}
				try {
					// The slot is the type minus 10, so types 10 to 16 fill slots 0 to 6, and type
					// 100 uses slot 7. A type whose slot falls outside 0 to 8 throws
					// ArrayIndexOutOfBoundsException, which is printed and adds no count. For
					// example, type 14 adds one to toolCount[4].
					if (levelObjects.getTypeId(i) == 100) {
						this.toolCount[7]++;
					} else {
						this.toolCount[levelObjects.getTypeId(i) - 10]++;
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			// type 24 marks the hero start
			if (levelObjects.getTypeId(i) == 24) {
				this.heroSpawnX = levelObjects.getPosX(i);
				this.heroSpawnY = levelObjects.getPosY(i);
				hero.setPosition(0, this.heroSpawnX, this.heroSpawnY);
				// The view is placed so the hero sits 130 px from the left and 170 px from the
				// top, clamped to the 720 by 480 map. For example, a hero at x 400 on a 240 px
				// screen gives offsetX 270, below the 480 limit, and a hero at y 100 gives offsetY
				// 0.
				if (levelObjects.getPosX(i) - 130 > 0) {
					this.offsetX = levelObjects.getPosX(i) - 130;
					if (this.offsetX > 720 - GameUtil.screenWidth) {
						this.offsetX = 720 - GameUtil.screenWidth;
					}
				} else {
					this.offsetX = 0;
				}
				if (levelObjects.getPosY(i) - 170 > 0) {
					this.offsetY = levelObjects.getPosY(i) - 170;
					if (this.offsetY > 480 - GameUtil.screenHeight) {
						this.offsetY = 480 - GameUtil.screenHeight;
					}
				} else {
					this.offsetY = 0;
				}
				TileMap.scrollTo(this.offsetX, this.offsetY);
				if (levelObjects.getOffsetX(i) == 0) {
					heroMirrored = false;
				} else if (levelObjects.getOffsetX(i) == 1) {
					heroMirrored = true;
				}
				hero.setFlipped(0, heroMirrored);
				// offsetY 2 starts the hero in state -1 with animation 9, offsetY 1 in state 1
				// with animation 11, and any other value in state 0 with animation 0;
				// resetLevelObjects replays the same choice.
				if (levelObjects.getOffsetY(i) == 2) {
					initialHeroState = -1;
					hero.setAnim(0, 9, 0);
				} else if (levelObjects.getOffsetY(i) == 1) {
					System.out.println("ss");
					initialHeroState = levelObjects.getOffsetY(i);
					hero.setAnim(0, 11, 0);
				} else {
					initialHeroState = 0;
					hero.setAnim(0, 0, 0);
				}
				System.out.println(hero.getActionId(0));
			}
			// This runs on every object, so heroMode only holds its final value after the type 24
			// marker has been seen.
			heroMode = initialHeroState;
		}
		// The player's items were spawned only to fill the lists. Freeing them leaves every slot
		// empty until the player drops a tool, while toolCount still holds how many may be
		// dropped.
		for (int i = 0; i < placedTools.capacity(); i++) {
			placedTools.setFree(i, true);
		}
		for (int i = 0; i < placedItems.capacity(); i++) {
			placedItems.setFree(i, true);
		}
		// The first snapshot is taken here, so a retry before any run has lists to restore.
		this.refreshObjectLists();
	}

	/**
	 * Only the first call starts a thread. gameLoopThread is not cleared in this class, so later
	 * calls find it set and do nothing.
	 */
	final synchronized void startLoop() {
		if (gameLoopThread == null) {
			isRunning = true;
			gameLoopThread = new Thread(this);
			gameLoopThread.start();
		}
	}

	/**
	 * run checks isRunning at the top of each pass, so the loop ends after the frame in progress.
	 */
	public static void stopLoop() {
		isRunning = false;
	}

	/**
	 * While the canvas is hidden, the loop does not paint or sleep and keeps checking isRunning
	 * and isVisible.
	 */
	public final void run() {
		while (isRunning) {
			if (this.isVisible) {
				try {
					// serviceRepaints waits until paint has finished, so the elapsed time covers
					// the whole update and draw. For example, a 20 ms gameplay frame sleeps 35 ms,
					// while a 70 ms frame does not sleep at all.
					frameStartMs = System.currentTimeMillis();
					this.repaint();
					this.serviceRepaints();
					frameElapsedMs = System.currentTimeMillis() - frameStartMs;
					// gameplay is paced to a fixed frame time, other screens sleep 20 ms
					if (screenState == 2) {
						if (frameElapsedMs < targetFrameMs) {
							sleepMillis(targetFrameMs - frameElapsedMs);
						}
						continue;
					}
					// Screens other than gameplay sleep a flat 20 ms after each frame, however
					// long the frame took.
					sleepMillis(20L);
				} catch (Exception e) {
					// A failing frame is printed and the loop carries on with the next frame.
					e.printStackTrace();
				}
			}
		}
	}

	/** Starts background loading. */
	public final void beginLoading() {
		// isLoading is set before the thread starts, so the next paint already shows the loading
		// screen.
		isLoading = true;
		new StartupThread(this).start();
	}

	/** Sleep helper (no exception propagation) */
	public static void sleepMillis(long millis) {
		// An interrupt only ends the sleep early.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** Builds a resource file name with the ".MID" suffix. */
	private static String musicFileName(String base) {
		// The shared buffer is emptied before each use. For example, "hero" gives "hero.MID", the
		// pack name that loadLevelResources passes to ResourceLoader.loadResource.
		pathBuffer.setLength(0);
		return pathBuffer.append(base).append(".MID").toString();
	}

	/** Fill screen with white */
	private static void clearScreen(Graphics g) {
		// The clip is reset because earlier drawing leaves a small clip behind. 16777215 is
		// 0xFFFFFF, white, and that colour stays set after this returns.
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		g.setColor(16777215);
		g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
	}

	/**
	 * Intro animation sequence: logo, then second logo reveal, then main menu.
	 */
	private void drawIntro(Graphics g) {
		// Font metrics are taken once, on the first intro frame, and kept for every later text
		// layout.
		if (logoFrame == 0) {
			g.setFont(GameUtil.smallFont);
			charWidth = g.getFont().charWidth('\u5b57');
			lineHeight = g.getFont().getHeight();
		}
		// First phase, 30 frames: the colour is still white from clearScreen, so a 116 by 20 white
		// bar over the area below the logo slides 4 px right on each frame and uncovers it from
		// the left.
		if (logoFrame < 120) {
			clearScreen(g);
			g.drawImage(this.imgLogo, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - 10,
					Graphics.HCENTER | Graphics.VCENTER);
			g.fillRect(GameUtil.screenWidth / 2 - 58 + logoFrame, GameUtil.screenHeight / 2 + 12, 116, 20);
			logoFrame += 4;
			return;
		}
		clearScreen(g);
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		g.drawImage(this.imgLogo1, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
				Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(16777215);
		// Second phase: ten 10 px strips are drawn with height 10 - (logoFrame - 116). That gives
		// 6 px at logoFrame 120 and 0 px from 126 on, so the second logo shows fully before the
		// intro ends.
		for (int i = 0; i < 10; i++) {
			g.fillRect(0, GameUtil.screenWidth / 2 - 50 + i * 10, GameUtil.screenHeight, 10 - (logoFrame - 116));
		}
		g.drawImage(this.imgBorder, GameUtil.screenWidth / 2 >> 1, GameUtil.screenHeight / 2 >> 1,
				Graphics.HCENTER | Graphics.VCENTER);
		// After logoFrame passes 130, the splash images are dropped and the main menu takes over.
		if (++logoFrame > 130) {
			this.imgLogo = null;
			this.imgBorder = null;
			this.imgLogo1 = null;
			logoFrame = 0;
			menuScreen = new MenuScreen(this);
			screenState = 3;
		}
	}

	/**
	 * Main render entry: dispatches per-screen drawing based on current screenState.
	 * Also paints letterbox bars when the logical canvas is smaller than the device.
	 */
	public final void paint(Graphics g) {
		// While loading, the loading screen replaces whatever screenState shows.
		if (isLoading) {
			this.drawLoading(g);
		} else {
			switch (screenState) {
				case -1 :
					this.drawIntro(g);
					break;
				case 2 :
					this.drawGameScene(g);
					break;
				case 3 :
					menuScreen.drawScene(g);
					break;
				case 5 :
					this.drawLoading(g);
					break;
				case 6 :
					if (this.helpScreen != null) {
						this.helpScreen.paint(g);
					}
					break;
				case 12 :
					if (isLoading) {
						this.drawLoading(g);
						break;
					}
					this.drawPauseMenu(g);
					break;
				case 13 :
					this.drawMusicMenu(g);
					break;
				case 15 :
					menuScreen.drawSplash(g);
					break;
				case 17 :
					this.creditsScreen.drawPage(g);
					break;
				default :
					break;
			}
		}
		// The game draws into a 240 by 320 area. When the device screen is smaller, the strips
		// beyond screenWidth and screenHeight are painted white; for example, a 176 px wide screen
		// gets white from x 176 to 240.
		g.setClip(0, 0, 240, 320);
		g.setColor(16777215);
		g.fillRect(GameUtil.screenWidth, 0, 240 - GameUtil.screenWidth, 320);
		g.fillRect(0, GameUtil.screenHeight, 240, 320 - GameUtil.screenHeight);
	}

	/** Updates and draws the running level, its interface and end screens. */
	private void drawGameScene(Graphics g) {
		// the cursor pushes the view when it gets near the screen border
		if (gameState == 6 || gameState == 8) {
			// The cursor moves 5 px per frame. Within 50 px of a side (70 px at the bottom), the
			// view scrolls 8 px per frame and the cursor is pinned 8 px further out. For example,
			// with viewX 100 and the cursor at 152, pressing left gives 147, which is below 150,
			// so the speed becomes -8 and the cursor goes to 142.
			if (horizontalKey == GameUtil.keyLeft) {
				if ((cursorX -= 5) < TileMap.getViewX() + 50) {
					TileMap.setSpeedX(-8);
					cursorX = TileMap.getViewX() + 50 - 8;
				} else {
					TileMap.setSpeedX(0);
				}
			} else if (horizontalKey == GameUtil.keyRight) {
				if ((cursorX += 5) > TileMap.getViewX() + GameUtil.screenWidth - 50) {
					TileMap.setSpeedX(8);
					cursorX = TileMap.getViewX() + GameUtil.screenWidth - 50 + 8;
				} else {
					TileMap.setSpeedX(0);
				}
			} else {
				TileMap.setSpeedX(0);
			}
			if (verticalKey == GameUtil.keyUp) {
				if ((cursorY -= 5) < TileMap.getViewY() + 50) {
					TileMap.setSpeedY(-8);
					cursorY = TileMap.getViewY() + 50 - 8;
				} else {
					TileMap.setSpeedY(0);
				}
			} else if (verticalKey == GameUtil.keyDown) {
				if ((cursorY += 5) > TileMap.getViewY() + GameUtil.screenHeight - 70) {
					TileMap.setSpeedY(8);
					cursorY = TileMap.getViewY() + GameUtil.screenHeight - 70 + 8;
				} else {
					TileMap.setSpeedY(0);
				}
			} else {
				TileMap.setSpeedY(0);
			}
		}
		try {
			// In the update pass each live object runs beginFrame, animate and endFrame in that
			// order. Both hero slots are stepped even when free.
			for (int i = 0; i < 2; i++) {
				hero.beginFrame(i);
				hero.animate(i);
				hero.endFrame(i);
			}
			for (int i = 0; i < mapTools.capacity(); i++) {
				if (!mapTools.isFree(i)) {
					mapTools.beginFrame(i);
					mapTools.animate(i);
					mapTools.endFrame(i);
				}
			}
			for (int i = 0; i < placedTools.capacity(); i++) {
				if (!placedTools.isFree(i)) {
					placedTools.beginFrame(i);
					placedTools.animate(i);
					placedTools.endFrame(i);
				}
			}
			for (int i = 0; i < mapObjects.capacity(); i++) {
				if (!mapObjects.isFree(i) || mapObjects.getTypeId(i) == 31) {
					// Type 14 objects only animate, without beginFrame or endFrame, unless a run
					// is playing; type 2 objects are skipped entirely on the end screens.
					if (mapObjects.getTypeId(i) == 14) {
						if (gameState != 1) {
							mapObjects.animate(i);
							continue;
						}
					} else if (mapObjects.getTypeId(i) == 2 && gameState < 0) {
						continue;
					}
					mapObjects.beginFrame(i);
					mapObjects.animate(i);
					mapObjects.endFrame(i);
				}
			}
			for (int i = 0; i < placedItems.capacity(); i++) {
				if (!placedItems.isFree(i)) {
					if (placedItems.getTypeId(i) == 14 && gameState != 1) {
						placedItems.animate(i);
					} else {
						placedItems.beginFrame(i);
						placedItems.animate(i);
						placedItems.endFrame(i);
					}
				}
			}
			// A failure while stepping effects is printed and the frame goes on, unlike failures
			// elsewhere in this method.
			try {
				for (int i = 0; i < effects.capacity(); i++) {
					if (!effects.isFree(i)) {
						effects.beginFrame(i);
						effects.animate(i);
						effects.endFrame(i);
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// Background objects are stepped whether or not their slot is free.
			for (int i = 0; i < backgroundObjects.capacity(); i++) {
				backgroundObjects.beginFrame(i);
				backgroundObjects.animate(i);
				backgroundObjects.endFrame(i);
			}
			// camera follows the hero while playing
			if (gameState == 1 && cameraFollows) {
				// While the hero shows action 3 the view stops. Otherwise the view keeps the hero
				// between screen x 110 and 130 and between screen y 160 and 170, scrolling by the
				// distance outside that box capped at 15 px per frame. For example, a hero at
				// screen x 138 scrolls 8 px right and one at x 200 scrolls 15 px.
				if (hero.getActionId(0) == 3) {
					TileMap.setSpeedX(0);
					TileMap.setSpeedY(0);
				} else {
					if (TileMap.toScreenX(hero.getPosX(0)) >= 130) {
						if (TileMap.toScreenX(hero.getPosX(0)) - 130 >= 15) {
							TileMap.setSpeedX(15);
						} else {
							TileMap.setSpeedX(TileMap.toScreenX(hero.getPosX(0)) - 130);
						}
					} else if (TileMap.toScreenX(hero.getPosX(0)) <= 110) {
						if (TileMap.toScreenX(hero.getPosX(0)) - 110 <= -15) {
							TileMap.setSpeedX(-15);
						} else {
							TileMap.setSpeedX(TileMap.toScreenX(hero.getPosX(0)) - 110);
						}
					} else {
						TileMap.setSpeedX(0);
					}
					if (TileMap.toScreenY(hero.getPosY(0)) >= 170) {
						if (TileMap.toScreenY(hero.getPosY(0)) - 170 > 15) {
							TileMap.setSpeedY(15);
						} else {
							TileMap.setSpeedY(TileMap.toScreenY(hero.getPosY(0)) - 170);
						}
					} else if (TileMap.toScreenY(hero.getPosY(0)) <= 160) {
						if (TileMap.toScreenY(hero.getPosY(0)) - 160 < -15) {
							TileMap.setSpeedY(-15);
						} else {
							TileMap.setSpeedY(TileMap.toScreenY(hero.getPosY(0)) - 160);
						}
					} else {
						TileMap.setSpeedY(0);
					}
				}
			}
			// Something else starts the shake by making shakeTimer positive. From 1, it climbs to
			// 15 while the vertical speed alternates +1 and -1, then at 16 it drops to 0 and the
			// speed is cleared.
			if (shakeTimer > 0) {
				if (++shakeTimer > 15) {
					shakeTimer = 0;
				}
				if (shakeTimer % 2 == 0) {
					TileMap.setSpeedY(1);
				} else {
					TileMap.setSpeedY(-1);
				}
				if (shakeTimer == 0) {
					TileMap.setSpeedY(0);
				}
			}
			// The speed chosen above is applied once, here, before any drawing, so every list
			// below is drawn against the same view.
			TileMap.updateScroll();
			TileMap.paintMap(g);
			// Draw order sets what covers what: map, background, terrain, map objects, placed
			// items, hero, map tools, placed tools, effects, cursor and then the interface.
			for (int i = 0; i < backgroundObjects.capacity(); i++) {
				if (!backgroundObjects.isFree(i)) {
					backgroundObjects.drawSprite(g, i);
				}
			}
			terrainObjects.paintAll(g);
			for (int i = 0; i < mapObjects.capacity(); i++) {
				if (!mapObjects.isFree(i)) {
					mapObjects.drawSprite(g, i);
				}
			}
			for (int i = 0; i < placedItems.capacity(); i++) {
				if (!placedItems.isFree(i)) {
					placedItems.drawSprite(g, i);
				}
			}
			// Each frame that hero slot 0 is free, or shows action 3, adds to failCounter. Because
			// the test is == 5, try again opens exactly once, on the fifth such frame, with its
			// cursor on retry.
			for (int i = 0; i < hero.capacity(); i++) {
				if (i == 0) {
					if (hero.isFree(i)) {
						if (++failCounter == 5) {
							TileMap.setSpeedX(0);
							TileMap.setSpeedY(0);
							level = 0;
							gameState = -2;
						}
					} else {
						if (hero.getActionId(0) == 3 && ++failCounter == 5) {
							TileMap.setSpeedX(0);
							TileMap.setSpeedY(0);
							level = 0;
							gameState = -2;
						}
						hero.drawSprite(g, i);
					}
				} else if (!hero.isFree(i)) {
					hero.drawSprite(g, i);
				}
			}
			for (int i = 0; i < mapTools.capacity(); i++) {
				if (!mapTools.isFree(i)) {
					mapTools.drawSprite(g, i);
				}
			}
			for (int i = 0; i < placedTools.capacity(); i++) {
				if (!placedTools.isFree(i)) {
					placedTools.drawSprite(g, i);
				}
			}
			for (int i = 0; i < effects.capacity(); i++) {
				if (!effects.isFree(i)) {
					effects.drawSprite(g, i);
				}
			}
			// On the end screens cursorObject keeps its own position, because the win sequence
			// uses that slot.
			if (gameState >= 0) {
				cursorObject.setPosition(0, cursorX, cursorY);
			}
			if (!cursorObject.isFree(0)) {
				cursorObject.drawSprite(g, 0);
			}
			this.drawHud(g);
			if (gameState == -1) {
				// level won
				if (GameUtil.currentMusic != 7) {
					GameUtil.playMusic(7);
				}
				TileMap.setSpeedX(0);
				TileMap.setSpeedY(0);
				cursorObject.beginFrame(0);
				cursorObject.animate(0);
				cursorObject.endFrame(0);
				// On the cursor object's frame 1, the view is recentred on the hero with the same
				// 130 and 170 px formula used at load time, and scrolled only when its x differs
				// from the current view.
				if (cursorObject.getFrameNumber(0) == 1) {
					System.out.println("asdjljoooo");
					if (hero.getPosX(0) - 130 > 0) {
						this.offsetX = hero.getPosX(0) - 130;
						if (this.offsetX > 720 - GameUtil.screenWidth) {
							this.offsetX = 720 - GameUtil.screenWidth;
						}
					} else {
						this.offsetX = 0;
					}
					if (hero.getPosY(0) - 170 > 0) {
						this.offsetY = hero.getPosY(0) - 170;
						if (this.offsetY > 480 - GameUtil.screenHeight) {
							this.offsetY = 480 - GameUtil.screenHeight;
						}
					} else {
						this.offsetY = 0;
					}
					if (TileMap.getViewX() != this.offsetX) {
						TileMap.scrollTo(this.offsetX, this.offsetY);
					}
				}
				// When the cursor object reaches action 1, the level's flag is set and saved if it
				// was not already. For example, GameUtil.level 23 sets unlockedLevels[1][2].
				if (cursorObject.getActionId(0) == 1) {
					if (!unlockedLevels[GameUtil.level / 10 - 1][GameUtil.level % 10 - 1]) {
						unlockedLevels[GameUtil.level / 10 - 1][GameUtil.level % 10 - 1] = true;
						saveProgress();
						// Only in the first stage does the cursor jump to the next level. For
						// example, winning level 13 leaves level 3, the 0-based index of the
						// fourth star.
						if (GameUtil.level / 10 == 1) {
							level = (byte) (GameUtil.level % 10);
						}
					}
					gameState = -3;
				}
				drawBackButton(g);
			} else if (gameState == -2) {
				this.drawTryAgain(g);
			} else if (gameState == -3) {
				// the whole game is cleared: show the ending once
				for (int col = 0; col < 7; col++) {
					// Only column 6 (the last level of each stage) is tested here. The inner loop
					// reaches row 4 only when rows 0..4 of that column are all unlocked. endingStage
					// 0 -> 1 makes this fire once, and enterLevel then shows screen 15.
					for (int row = 0; row < 5 && unlockedLevels[row][col]; row++) {
						if (col == 6 && row == 4 && endingStage == 0) {
							endingStage = 1;
							demoMode = true;
							bStarted = false;
							this.beginLoading();
							starFrame = 8;
							screenState = 5;
							return;
						}
					}
				}
				// the current stage is cleared: move to the next one
				for (int col = 0; col < 7 && unlockedLevels[worldIndex][col]; col++) {
					// Reaching column 6 means all seven flags of the stage are set. The stage
					// index then advances, capped at 4, and a reload starts; for example, stage
					// index 1 with flags [1][0..6] set moves to stage index 2. There is no return
					// here, so the level select below still draws for this frame.
					if (col == 6) {
						if (++worldIndex > 4) {
							worldIndex = 4;
						}
						demoMode = true;
						bStarted = false;
						this.beginLoading();
						starFrame = 8;
						screenState = 5;
					}
				}
				// The level select shows the stars of the current stage and the back button.
				this.drawLevelSelect(g);
				drawBackButton(g);
			}
			// hero left the map
			if (hero.getPosX(0) >= 20 && hero.getPosX(0) <= 700 && hero.getPosY(0) <= 460
					|| gameState < 0) {
				return;
			}
			// This is reached when the hero is outside x 20..700 or below y 460. Those are 20 px
			// margins inside the 720x480 map. It switches to the try again menu unless that menu,
			// or the level select it opens, is already shown.
			level = 0;
			gameState = -2;
			TileMap.setSpeedX(0);
			TileMap.setSpeedY(0);
		} catch (Exception e) {
			System.out.println("update game error: " + e.toString());
			// An exception's toString is only its class name when it has no message, so only a
			// message-less ArrayIndexOutOfBoundsException sends the level to try again; every
			// other failure is printed and the frame is skipped.
			if (e.toString().equals("java.lang.ArrayIndexOutOfBoundsException")) {
				level = 0;
				gameState = -2;
				TileMap.setSpeedX(0);
				TileMap.setSpeedY(0);
			}
		}
	}

	/** Draws the interface of the current game state. */
	private void drawHud(Graphics g) {
		// animStep grows by one on every call, so the first frame after a phase change sees 1.
		this.animStep++;
		// While playing, the corner cycles through its four frames, each shown for two frames; the
		// edge arrows show only while the view is steered by hand.
		if (gameState == 1) {
			g.setClip(0, GameUtil.screenHeight - this.imgCorner.getHeight(), this.imgCorner.getWidth() / 4,
					this.imgCorner.getHeight());
			g.drawImage(this.imgCorner, 0 - this.animStep % 8 / 2 * this.imgCorner.getWidth() / 4,
					GameUtil.screenHeight - this.imgCorner.getHeight(), 0);
			if (!cameraFollows) {
				this.drawEdgeArrows(g);
			}
		} else if (gameState == 0) {
			g.setClip((GameUtil.screenWidth - this.imgBottomMenu.getWidth()) / 2,
					GameUtil.screenHeight - this.imgBottomMenu.getHeight() - 7, this.imgBottomMenu.getWidth(),
					this.imgBottomMenu.getHeight());
			g.drawImage(this.imgBottomMenu, (GameUtil.screenWidth - this.imgBottomMenu.getWidth()) / 2,
					GameUtil.screenHeight - this.imgBottomMenu.getHeight() - 7, 0);
			this.drawSoftKeyBar(g);
			this.drawRightSoftKey(g, GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4);
			this.drawEdgeArrows(g);
			// radar blip pointing to the target when it is off screen
			if (this.targetX < TileMap.getViewX()) {
				// The blip sits on the screen edge towards the target: one of three columns (left,
				// centre, right) and three rows (top, middle, or 57 px above the bottom). For
				// example, a target right of the view and vertically inside it gets the right
				// column and the middle row; a target on screen gets no blip.
				if (this.targetY < TileMap.getViewY()) {
					this.drawRadarBlip(g, 0, 0);
				} else if (this.targetY > TileMap.getViewY() + GameUtil.screenHeight) {
					this.drawRadarBlip(g, 0, GameUtil.screenHeight - this.imgRadar.getHeight() - 57);
				} else {
					this.drawRadarBlip(g, 0, GameUtil.screenHeight / 2 - this.imgRadar.getHeight());
				}
			} else if (this.targetX > TileMap.getViewX() + GameUtil.screenWidth) {
				if (this.targetY < TileMap.getViewY()) {
					this.drawRadarBlip(g, GameUtil.screenWidth - this.imgRadar.getWidth() / 2, 0);
				} else if (this.targetY > TileMap.getViewY() + GameUtil.screenHeight) {
					this.drawRadarBlip(g, GameUtil.screenWidth - this.imgRadar.getWidth() / 2,
							GameUtil.screenHeight - this.imgRadar.getHeight() - 57);
				} else {
					this.drawRadarBlip(g, GameUtil.screenWidth - this.imgRadar.getWidth() / 2,
							GameUtil.screenHeight / 2 - this.imgRadar.getHeight());
				}
			} else if (this.targetY < TileMap.getViewY()) {
				this.drawRadarBlip(g, GameUtil.screenWidth / 2 - this.imgRadar.getWidth() / 2, 0);
			} else if (this.targetY > TileMap.getViewY() + GameUtil.screenHeight) {
				this.drawRadarBlip(g, GameUtil.screenWidth / 2 - this.imgRadar.getWidth() / 2,
						GameUtil.screenHeight - this.imgRadar.getHeight() - 57);
			}
		} else if (gameState == 2) {
			// tool bar slides in
			if (this.animStep >= 10) {
				g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				g.drawImage(this.imgToolBackground, (GameUtil.screenWidth - this.imgToolBackground.getWidth()) / 2,
						10, 0);
				this.drawToolBar(g);
			} else {
				g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				g.drawImage(this.imgToolBackground, (GameUtil.screenWidth - this.imgToolBackground.getWidth()) / 2,
						-this.imgToolBackground.getHeight() / 10 * (10 - this.animStep), 0);
			}
			this.drawSoftKeyBar(g);
			// The right soft key turns over in three steps, through row 3 frames of imgButton,
			// from its row 0 label to its row 2 label. At step 10 the tool bar is fully open with
			// the hand slot selected.
			if (this.animStep < 4) {
				g.setClip(GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, this.imgButton.getWidth() / 2 - 9,
						this.imgButton.getHeight() / 4);
				g.drawImage(this.imgButton, GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight(), 0);
			} else if (this.animStep < 7) {
				g.setClip(GameUtil.screenWidth - 27, GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, 14,
						this.imgButton.getHeight() / 4);
				g.drawImage(this.imgButton, GameUtil.screenWidth - 63,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight(), 0);
			} else if (this.animStep < 10) {
				g.setClip(GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3 + 9,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, this.imgButton.getWidth() / 2 - 9,
						this.imgButton.getHeight() / 4);
				g.drawImage(this.imgButton, GameUtil.screenWidth - this.imgButton.getWidth() - 3,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight(), 0);
			} else {
				gameState = 3;
				this.animStep = 0;
				selectedTool = 8;
				g.setClip(GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, this.imgButton.getWidth() / 2,
						this.imgButton.getHeight() / 4);
				g.drawImage(this.imgButton, GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4 * 3, 0);
			}
		} else if (gameState == 3) {
			// The tool bar is fully open: background at y 10, slots, and the right key showing its
			// row 2 label.
			g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
			g.drawImage(this.imgToolBackground, (GameUtil.screenWidth - this.imgToolBackground.getWidth()) / 2, 10,
					0);
			this.drawToolBar(g);
			this.drawSoftKeyBar(g);
			this.drawRightSoftKey(g, GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4 * 3);
		} else if (gameState == 4) {
			// tool bar slides out
			if (this.animStep < 10) {
				g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				g.drawImage(this.imgToolBackground, (GameUtil.screenWidth - this.imgToolBackground.getWidth()) / 2,
						-this.imgToolBackground.getHeight() / 10 * this.animStep, 0);
			}
			this.drawSoftKeyBar(g);
			if (this.animStep < 4) {
				g.setClip(GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3 + 9,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, this.imgButton.getWidth() / 2 - 9,
						this.imgButton.getHeight() / 4);
				g.drawImage(this.imgButton, GameUtil.screenWidth - this.imgButton.getWidth() - 3,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight(), 0);
			} else if (this.animStep < 7) {
				g.setClip(GameUtil.screenWidth - 27, GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, 14,
						this.imgButton.getHeight() / 4);
				g.drawImage(this.imgButton, GameUtil.screenWidth - 63,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight(), 0);
			} else if (this.animStep < 10) {
				g.setClip(GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, this.imgButton.getWidth() / 2 - 9,
						this.imgButton.getHeight() / 4);
				g.drawImage(this.imgButton, GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight(), 0);
			} else {
				gameState = 0;
				this.animStep = 0;
				g.setClip(GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, this.imgButton.getWidth() / 2,
						this.imgButton.getHeight() / 4);
				g.drawImage(this.imgButton, GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3,
						GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, 0);
			}
		} else if (gameState == 5) {
			// selection change animation
			g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
			g.drawImage(this.imgToolBackground, (GameUtil.screenWidth - this.imgToolBackground.getWidth()) / 2, 10,
					0);
			this.drawToolBar(g);
			if (this.animStep < 4) {
				g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				g.drawImage(this.imgToolTransition1,
						(GameUtil.screenWidth - this.imgToolBackground.getWidth()) / 2 - 13, 10, 0);
			} else if (this.animStep < 7) {
				g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				g.drawImage(this.imgToolTransition2,
						(GameUtil.screenWidth - this.imgToolBackground.getWidth()) / 2 - 8, -9, 0);
			} else if (this.animStep < 10) {
				g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				g.drawImage(this.imgToolTransition3, (GameUtil.screenWidth - this.imgToolBackground.getWidth()) / 2,
						6, 0);
			} else {
				gameState = 3;
			}
			this.drawSoftKeyBar(g);
			this.drawRightSoftKey(g, GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4 * 3);
		} else if (gameState == 6) {
			this.drawSoftKeyBar(g);
			this.drawRightSoftKey(g, GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4 * 3);
			// the cursor object may not overlap other objects, type 16 excepted
			boolean clearOfMapObjects = true;
			boolean clearOfPlacedItems = true;
			boolean clearOfMapTools = true;
			boolean clearOfPlacedTools = true;
			for (int i = 0; i < mapObjects.capacity(); i++) {
				if (!mapObjects.isFree(i) && GameUtil.collidesBoxes(cursorObject, 0, mapObjects, i)
						&& mapObjects.getTypeId(i) != 16) {
					clearOfMapObjects = false;
					break;
				}
			}
			for (int i = 0; i < placedItems.capacity(); i++) {
				if (!placedItems.isFree(i) && GameUtil.collidesBoxes(cursorObject, 0, placedItems, i)
						&& placedItems.getTypeId(i) != 16) {
					clearOfPlacedItems = false;
					break;
				}
			}
			for (int i = 0; i < mapTools.capacity(); i++) {
				if (!mapTools.isFree(i) && GameUtil.collidesBoxes(cursorObject, 0, mapTools, i)
						&& mapTools.getTypeId(i) != 16) {
					clearOfMapTools = false;
					break;
				}
			}
			for (int i = 0; i < placedTools.capacity(); i++) {
				if (!placedTools.isFree(i) && GameUtil.collidesBoxes(cursorObject, 0, placedTools, i)
						&& placedTools.getTypeId(i) != 16) {
					clearOfPlacedTools = false;
					break;
				}
			}
			// The spot is free only if none of the four lists has a live object, other than type
			// 16, whose box overlaps the cursor object. A type 16 cursor can be dropped anywhere
			// that is not blocked.
			this.canPlace = clearOfMapObjects && clearOfPlacedItems && clearOfMapTools && clearOfPlacedTools;
			if (cursorObject.getTypeId(0) == 16) {
				this.canPlace = true;
			}
			// The hand is clipped to 21 by 25 px with its top-left corner 10 px above and left of
			// the cursor; it shows frame 3 where the tool can be dropped and frame 4 where it
			// cannot.
			g.setClip(cursorX - 10 - TileMap.getViewX(), cursorY - 10 - TileMap.getViewY(), 21, 25);
			if (!cursorObject.isBlocked(0) && this.canPlace) {
				g.drawImage(this.imgHand, cursorX - 10 - 63 - TileMap.getViewX(), cursorY - 10 - TileMap.getViewY(),
						0);
			} else {
				g.drawImage(this.imgHand, cursorX - 10 - 84 - TileMap.getViewX(), cursorY - 10 - TileMap.getViewY(),
						0);
			}
		} else if (gameState == 7) {
			this.drawSoftKeyBar(g);
			this.drawRightSoftKey(g, GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4 * 3);
			// A type 100 tool shows a 20 by 22 px hint whose frame alternates between the image's
			// x offsets 30 and 50. Other tools show a 30 by 14 px hint that alternates between two
			// rows. Either way the hint changes every four frames.
			if (cursorObject.getTypeId(0) == 100) {
				g.setClip(cursorX - 15 - TileMap.getViewX() + 4, cursorY - TileMap.getViewY(), 20, 22);
				if (this.animStep % 8 < 4) {
					g.drawImage(this.imgRotate, cursorX - 45 - TileMap.getViewX() + 4, cursorY - TileMap.getViewY(),
							0);
				} else {
					g.drawImage(this.imgRotate, cursorX - 65 - TileMap.getViewX() + 4, cursorY - TileMap.getViewY(),
							0);
				}
			} else {
				g.setClip(cursorX - 15 - TileMap.getViewX(), cursorY - TileMap.getViewY(), 30, 14);
				if (this.animStep % 8 < 4) {
					g.drawImage(this.imgRotate, cursorX - 15 - TileMap.getViewX(), cursorY - TileMap.getViewY(), 0);
				} else {
					g.drawImage(this.imgRotate, cursorX - 15 - TileMap.getViewX(), cursorY - 14 - TileMap.getViewY(),
							0);
				}
			}
		} else if (gameState == 8) {
			this.drawSoftKeyBar(g);
			this.drawRightSoftKey(g, GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4 * 3);
			this.handFrame++;
			g.setClip(cursorX - 10 - TileMap.getViewX(), cursorY - 10 - TileMap.getViewY(), 21, 25);
			g.drawImage(this.imgHand, cursorX - 10 - this.handFrame % 9 / 3 * 21 - TileMap.getViewX(),
					cursorY - 10 - TileMap.getViewY(), 0);
		}
	}

	/** Draws both corner panels and the left soft key. */
	private void drawSoftKeyBar(Graphics g) {
		// The left half of imgHead is drawn at the bottom-left corner and its right half at the
		// bottom-right corner.
		g.setClip(0, GameUtil.screenHeight - this.imgHead.getHeight(), this.imgHead.getWidth() / 2,
				this.imgHead.getHeight());
		g.drawImage(this.imgHead, 0, GameUtil.screenHeight - this.imgHead.getHeight(), 0);
		g.setClip(GameUtil.screenWidth - this.imgHead.getWidth() / 2, GameUtil.screenHeight - this.imgHead.getHeight(),
				this.imgHead.getWidth() / 2, this.imgHead.getHeight());
		g.drawImage(this.imgHead, GameUtil.screenWidth - this.imgHead.getWidth(),
				GameUtil.screenHeight - this.imgHead.getHeight(), 0);
		// imgButton is a grid two columns wide and four rows high, each cell half its width by a
		// quarter of its height. The left key uses row 1, in column 0 normally and column 1 while
		// pressed.
		g.setClip(3, GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, this.imgButton.getWidth() / 2,
				this.imgButton.getHeight() / 4);
		if (softKeyPressed == GameUtil.keySoftLeft) {
			g.drawImage(this.imgButton, 3 - this.imgButton.getWidth() / 2,
					GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 2, 0);
		} else {
			g.drawImage(this.imgButton, 3, GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 2, 0);
		}
	}

	/** Draws the right soft key, pressed or not, using the given image row. */
	private void drawRightSoftKey(Graphics g, int imageY) {
		// imageY picks the row: clip top minus row * h/4. So H - 5 - h/4 shows row 0 and H - 5 -
		// h/4 * 3 shows row 2; pressing shifts to column 1.
		g.setClip(GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3,
				GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, this.imgButton.getWidth() / 2,
				this.imgButton.getHeight() / 4);
		if (softKeyPressed == GameUtil.keySoftRight) {
			g.drawImage(this.imgButton, GameUtil.screenWidth - this.imgButton.getWidth() - 3, imageY, 0);
		} else {
			g.drawImage(this.imgButton, GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3, imageY, 0);
		}
	}

	/** Draws the blinking scroll arrows on the left, right and top edges. */
	private void drawEdgeArrows(Graphics g) {
		// Every three frames all three arrows move 2 px inward and back.
		if (this.animStep % 6 < 3) {
			g.setClip(0, GameUtil.screenHeight / 3, 13, 21);
			g.drawImage(this.imgArrow, 0, GameUtil.screenHeight / 3, 0);
			g.setClip(GameUtil.screenWidth - 13, GameUtil.screenHeight / 3, 13, 21);
			g.drawImage(this.imgArrow, GameUtil.screenWidth - 26, GameUtil.screenHeight / 3, 0);
			g.setClip((GameUtil.screenWidth - 21) / 2, 0, 21, 21);
			g.drawImage(this.imgArrow, (GameUtil.screenWidth - 21) / 2 - 26, 0, 0);
		} else {
			g.setClip(2, GameUtil.screenHeight / 3, 13, 21);
			g.drawImage(this.imgArrow, 2, GameUtil.screenHeight / 3, 0);
			g.setClip(GameUtil.screenWidth - 15, GameUtil.screenHeight / 3, 13, 21);
			g.drawImage(this.imgArrow, GameUtil.screenWidth - 28, GameUtil.screenHeight / 3, 0);
			g.setClip((GameUtil.screenWidth - 21) / 2, 2, 21, 21);
			g.drawImage(this.imgArrow, (GameUtil.screenWidth - 21) / 2 - 26, 2, 0);
		}
	}

	/** Draws one blinking radar frame at the given position. */
	private void drawRadarBlip(Graphics g, int x, int y) {
		// Shows the left half of the radar image for three frames, then the right half for three.
		g.setClip(x, y, this.imgRadar.getWidth() / 2, this.imgRadar.getHeight());
		if (this.animStep % 6 < 3) {
			g.drawImage(this.imgRadar, x, y, 0);
		} else {
			g.drawImage(this.imgRadar, x - this.imgRadar.getWidth() / 2, y, 0);
		}
	}

	/** Draws the "try again" menu shown after a failed run. */
	private void drawTryAgain(Graphics g) {
		// Starts track 8 only when it is not already playing, so calling this each frame does not
		// restart it.
		if (GameUtil.currentMusic != 8) {
			GameUtil.playMusic(8);
		}
		blinkCounter++;
		// The two halves of imgTryAgain are drawn one full image height apart, which spaces the
		// entries so entry n sits at H/3 + n * h.
		g.setClip((GameUtil.screenWidth - this.imgTryAgain.getWidth()) / 2, GameUtil.screenHeight / 3,
				GameUtil.screenWidth, this.imgTryAgain.getHeight() / 2);
		g.drawImage(this.imgTryAgain, (GameUtil.screenWidth - this.imgTryAgain.getWidth()) / 2,
				GameUtil.screenHeight / 3, 0);
		g.setClip((GameUtil.screenWidth - this.imgTryAgain.getWidth()) / 2,
				GameUtil.screenHeight / 3 + this.imgTryAgain.getHeight(), GameUtil.screenWidth,
				this.imgTryAgain.getHeight() / 2);
		g.drawImage(this.imgTryAgain, (GameUtil.screenWidth - this.imgTryAgain.getWidth()) / 2,
				GameUtil.screenHeight / 3 + this.imgTryAgain.getHeight() / 2, 0);
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		// The markers flank the entry chosen by level and widen by 2 px on each side every three
		// frames.
		if (blinkCounter % 6 < 3) {
			g.drawImage(this.imgMenuDecor, (GameUtil.screenWidth - this.imgMenuDecor.getWidth()) / 2 + 50,
					GameUtil.screenHeight / 3 + level * this.imgTryAgain.getHeight() + 2, 0);
			g.drawImage(this.imgMenuDecor, (GameUtil.screenWidth - this.imgMenuDecor.getWidth()) / 2 - 50,
					GameUtil.screenHeight / 3 + level * this.imgTryAgain.getHeight() + 2, 0);
		} else {
			g.drawImage(this.imgMenuDecor, (GameUtil.screenWidth - this.imgMenuDecor.getWidth()) / 2 + 52,
					GameUtil.screenHeight / 3 + level * this.imgTryAgain.getHeight() + 2, 0);
			g.drawImage(this.imgMenuDecor, (GameUtil.screenWidth - this.imgMenuDecor.getWidth()) / 2 - 52,
					GameUtil.screenHeight / 3 + level * this.imgTryAgain.getHeight() + 2, 0);
		}
	}

	/** Draws the level select pop-up of the current stage. */
	private void drawLevelSelect(Graphics g) {
		// Panel and pop-up frames are centred horizontally and inside a 208 px tall band centred
		// vertically.
		int left = (GameUtil.screenWidth - this.imgMenuPanel.getWidth()) / 2;
		int top = (GameUtil.screenHeight - 208) / 2;
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		// starFrame is a byte. Past 127 it wraps to -128 and is set back to 8, so once the panel
		// is shown it stays shown.
		if (++starFrame < 0) {
			starFrame = 8;
		}
		if (starFrame < 5) {
			g.drawImage(this.imgMenuFrame1, left,
					top + (this.imgMenuPanel.getHeight() - this.imgMenuFrame1.getHeight()) / 2, 0);
		} else if (starFrame < 8) {
			g.drawImage(this.imgMenuFrame2, left,
					top + (this.imgMenuPanel.getHeight() - this.imgMenuFrame2.getHeight()) / 2, 0);
		} else {
			g.drawImage(this.imgMenuPanel, left, top, 0);
			// Seven stars are placed in a zigzag of three columns (x 25, 55, 85), one per level of
			// the current stage.
			this.drawLevelStar(g, left, top, 25, 25, 0);
			this.drawLevelStar(g, left, top, 55, 25 + 5, 1);
			this.drawLevelStar(g, left, top, 85, 25 + 10, 2);
			this.drawLevelStar(g, left, top, 55, 25 + 36, 3);
			this.drawLevelStar(g, left, top, 25, 25 + 48 + 14, 4);
			this.drawLevelStar(g, left, top, 55, 25 + 60 + 7, 5);
			this.drawLevelStar(g, left, top, 85, 25 + 72, 6);
		}
	}

	/** Draws one level star: locked or unlocked, selected or not. */
	private void drawLevelStar(Graphics g, int left, int top, int dx, int dy, int index) {
		// The source x picks the frame. Unlocked and selected uses frame 0, and locked moves one
		// frame right; not selected adds two more frames. For example, a locked star that is not
		// selected shows frame 3.
		int lockedLeft = left - this.imgStar.getWidth() / 4;
		g.setClip(left + dx, top + dy, this.imgStar.getWidth() / 4, this.imgStar.getHeight());
		int frameX = unlockedLevels[worldIndex][index] ? left + dx : lockedLeft + dx;
		if (index != level) {
			frameX -= this.imgStar.getWidth() / 2;
		}
		g.drawImage(this.imgStar, frameX, top + dy, 0);
	}

	/** Draws the music on/off question. */
	private void drawMusicMenu(Graphics g) {
		// The text is centred, with the title taken as four characters wide and each of the two
		// options as one character wide, and the options placed one and two lines below the
		// middle.
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		g.setColor(0);
		g.drawImage(HelpScreen.helpImage, 0, 0, 0);
		g.setFont(GameUtil.smallFont);
		g.setColor(0);
		GameUtil.drawOutlinedString(g, "\u97f3\u4e50\u5f00\u542f", (GameUtil.screenWidth - (charWidth << 2)) / 2,
				GameUtil.screenHeight / 2, 0);
		GameUtil.drawOutlinedString(g, "\u662f", (GameUtil.screenWidth - charWidth) / 2,
				GameUtil.screenHeight / 2 + lineHeight + 4, 0);
		GameUtil.drawOutlinedString(g, "\u5426", (GameUtil.screenWidth - charWidth) / 2,
				GameUtil.screenHeight / 2 + (lineHeight << 1) + 8, 0);
		this.musicMenuFrame++;
		// The markers flank the first option row while music is on and the second while it is off,
		// moving 3 px outward every three frames.
		if (GameUtil.musicOn) {
			if (this.musicMenuFrame % 6 < 3) {
				g.drawImage(MenuScreen.imgFoot,
						(GameUtil.screenWidth - (charWidth << 2)) / 2 - MenuScreen.imgFoot.getWidth() - 3,
						GameUtil.screenHeight / 2 + lineHeight + 3, 0);
				g.drawImage(MenuScreen.imgFoot, (GameUtil.screenWidth - (charWidth << 2)) / 2 + (charWidth << 2) + 3,
						GameUtil.screenHeight / 2 + lineHeight + 3, 0);
			} else {
				g.drawImage(MenuScreen.imgFoot,
						(GameUtil.screenWidth - (charWidth << 2)) / 2 - MenuScreen.imgFoot.getWidth(),
						GameUtil.screenHeight / 2 + lineHeight + 3, 0);
				g.drawImage(MenuScreen.imgFoot, (GameUtil.screenWidth - (charWidth << 2)) / 2 + (charWidth << 2),
						GameUtil.screenHeight / 2 + lineHeight + 3, 0);
			}
		} else if (this.musicMenuFrame % 6 < 3) {
			g.drawImage(MenuScreen.imgFoot,
					(GameUtil.screenWidth - (charWidth << 2)) / 2 - MenuScreen.imgFoot.getWidth(),
					GameUtil.screenHeight / 2 + lineHeight + 3 + (lineHeight + 4), 0);
			g.drawImage(MenuScreen.imgFoot, (GameUtil.screenWidth - (charWidth << 2)) / 2 + (charWidth << 2),
					GameUtil.screenHeight / 2 + lineHeight + 3 + (lineHeight + 4), 0);
		} else {
			g.drawImage(MenuScreen.imgFoot,
					(GameUtil.screenWidth - (charWidth << 2)) / 2 - MenuScreen.imgFoot.getWidth() - 3,
					GameUtil.screenHeight / 2 + lineHeight + 3 + (lineHeight + 4), 0);
			g.drawImage(MenuScreen.imgFoot, (GameUtil.screenWidth - (charWidth << 2)) / 2 + (charWidth << 2) + 3,
					GameUtil.screenHeight / 2 + lineHeight + 3 + (lineHeight + 4), 0);
		}
		drawBackButton(g);
	}

	public static void drawBackButton(Graphics g) {
		// blinkCounter is shared with drawTryAgain and drawLoading, so all of them advance the
		// same blink. The button alternates every four frames between its left half and its right
		// half, the right half drawn 1 px higher.
		if (++blinkCounter % 8 < 4) {
			g.setClip(GameUtil.screenWidth - imgBack.getWidth() / 2 - 5, GameUtil.screenHeight - imgBack.getHeight() - 5,
					imgBack.getWidth() / 2 - 1, imgBack.getHeight());
			g.drawImage(imgBack, GameUtil.screenWidth - imgBack.getWidth() / 2 - 5,
					GameUtil.screenHeight - imgBack.getHeight() - 5, 0);
			return;
		}
		g.setClip(GameUtil.screenWidth - imgBack.getWidth() / 2 - 5 - 1, GameUtil.screenHeight - imgBack.getHeight() - 6,
				imgBack.getWidth() / 2 + 2, imgBack.getHeight());
		g.drawImage(imgBack, GameUtil.screenWidth - imgBack.getWidth() - 5,
				GameUtil.screenHeight - imgBack.getHeight() - 6, 0);
	}

	/** Draws the pause menu over the level. */
	private void drawPauseMenu(Graphics g) {
		// The frozen level is drawn under the panel without stepping any object. Hero slot 0 is
		// drawn even when free, and placed items, tools and effects are not drawn.
		TileMap.paintMap(g);
		terrainObjects.paintAll(g);
		for (int i = 0; i < mapObjects.capacity(); i++) {
			if (!mapObjects.isFree(i)) {
				mapObjects.drawSprite(g, i);
			}
		}
		for (int i = 0; i < hero.capacity(); i++) {
			if (i == 0) {
				hero.drawSprite(g, i);
			} else if (!hero.isFree(i)) {
				hero.drawSprite(g, i);
			}
		}
		for (int i = 0; i < mapTools.capacity(); i++) {
			if (!mapTools.isFree(i)) {
				mapTools.drawSprite(g, i);
			}
		}
		// The soft keys are drawn unpressed, with the right key on its row 0 label.
		g.setClip(0, GameUtil.screenHeight - this.imgHead.getHeight(), this.imgHead.getWidth() / 2,
				this.imgHead.getHeight());
		g.drawImage(this.imgHead, 0, GameUtil.screenHeight - this.imgHead.getHeight(), 0);
		g.setClip(GameUtil.screenWidth - this.imgHead.getWidth() / 2, GameUtil.screenHeight - this.imgHead.getHeight(),
				this.imgHead.getWidth() / 2, this.imgHead.getHeight());
		g.drawImage(this.imgHead, GameUtil.screenWidth - this.imgHead.getWidth(),
				GameUtil.screenHeight - this.imgHead.getHeight(), 0);
		g.setClip(3, GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, this.imgButton.getWidth() / 2,
				this.imgButton.getHeight() / 4);
		g.drawImage(this.imgButton, 3, GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 2, 0);
		g.setClip(GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3,
				GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, this.imgButton.getWidth() / 2,
				this.imgButton.getHeight() / 4);
		g.drawImage(this.imgButton, GameUtil.screenWidth - this.imgButton.getWidth() / 2 - 3,
				GameUtil.screenHeight - 5 - this.imgButton.getHeight() / 4, 0);
		int left = (GameUtil.screenWidth - this.imgMenuPanel.getWidth()) / 2;
		int top = (GameUtil.screenHeight - 208) / 2;
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		// The pop-up works like the level select: frames 1 to 4 and 5 to 7 draw the opening
		// images, and the panel appears from frame 8. pauseMenuFrame is a byte, so 127 wraps
		// negative and resets to 8.
		this.pauseMenuFrame++;
		if (this.pauseMenuFrame < 0) {
			this.pauseMenuFrame = 8;
		}
		if (this.pauseMenuFrame < 5) {
			g.drawImage(this.imgMenuFrame1, left,
					top + (this.imgMenuPanel.getHeight() - this.imgMenuFrame1.getHeight()) / 2, 0);
			return;
		}
		if (this.pauseMenuFrame < 8) {
			g.drawImage(this.imgMenuFrame2, left,
					top + (this.imgMenuPanel.getHeight() - this.imgMenuFrame2.getHeight()) / 2, 0);
			return;
		}
		int height = this.imgMenuChars.getHeight();
		g.drawImage(this.imgMenuPanel, left, top, 0);
		g.drawImage(this.imgMenuDecor, left + 23 + 2, top + 65, 0);
		g.drawImage(this.imgMenuDecor, left + 105 - 2, top + 65, 0);
		// level number as "stage-level"
		g.setClip(left + 43, top + 25, this.imgNumber.getWidth() / 11, this.imgNumber.getHeight());
		// The digit frame is taken from the stage and level digits. For example, GameUtil.level 23
		// shows frame 2, frame 10 and then frame 3.
		g.drawImage(this.imgNumber, left + 43 - this.imgNumber.getWidth() / 11 * (GameUtil.level / 10), top + 25, 0);
		g.setClip(left + 63, top + 25, this.imgNumber.getWidth() / 11, this.imgNumber.getHeight());
		g.drawImage(this.imgNumber, left + 63 - this.imgNumber.getWidth() / 11 * 10, top + 25, 0);
		g.setClip(left + 83, top + 25, this.imgNumber.getWidth() / 11, this.imgNumber.getHeight());
		g.drawImage(this.imgNumber, left + 83 - this.imgNumber.getWidth() / 11 * (GameUtil.level % 10), top + 25, 0);
		// three visible entries of the scrolling menu
		if (this.pauseMenuIndex == 0) {
			// Each branch draws the entry above the highlighted one at top+44, the highlighted
			// entry at top+67 and the entry below at top+90, wrapping between 0 and 5. Some labels
			// are cut from the strip in two pieces with a gap between them.
			g.setClip(left + 43, top + 67 - 23, 50, height);
			g.drawImage(this.imgMenuChars, left + 45 - 230, top + 67 - 23, 0);
			g.setClip(left + 43, top + 67, 26, height);
			g.drawImage(this.imgMenuChars, left + 45 - 53, top + 67, 0);
			g.setClip(left + 43 + 26, top + 67, 26, height);
			g.drawImage(this.imgMenuChars, left + 45, top + 67, 0);
			g.setClip(left + 45, top + 67 + 23, 50, height);
			g.drawImage(this.imgMenuChars, left + 45 - 180, top + 67 + 23, 0);
			return;
		}
		if (this.pauseMenuIndex == 1) {
			g.setClip(left + 43, top + 67 - 23, 26, height);
			g.drawImage(this.imgMenuChars, left + 45 - 53, top + 67 - 23, 0);
			g.setClip(left + 43 + 26, top + 67 - 23, 26, height);
			g.drawImage(this.imgMenuChars, left + 45, top + 67 - 23, 0);
			g.setClip(left + 45, top + 67, 50, height);
			g.drawImage(this.imgMenuChars, left + 45 - 180, top + 67, 0);
			g.setClip(left + 43, top + 67 + 23, 13, height);
			g.drawImage(this.imgMenuChars, left + 45 - 80, top + 67 + 23, 0);
			g.setClip(left + 43 + 39, top + 67 + 23, 13, height);
			g.drawImage(this.imgMenuChars, left + 43 + 39 - 91, top + 67 + 23, 0);
			return;
		}
		if (this.pauseMenuIndex == 2) {
			g.setClip(left + 45, top + 67 - 23, 50, height);
			g.drawImage(this.imgMenuChars, left + 45 - 180, top + 67 - 23, 0);
			g.setClip(left + 43, top + 67, 13, height);
			g.drawImage(this.imgMenuChars, left + 45 - 80, top + 67, 0);
			g.setClip(left + 43 + 39, top + 67, 13, height);
			g.drawImage(this.imgMenuChars, left + 43 + 39 - 91, top + 67, 0);
			g.setClip(left + 43, top + 67 + 23, 13, height);
			g.drawImage(this.imgMenuChars, left + 45 - 106, top + 67 + 23, 0);
			g.setClip(left + 43 + 39, top + 67 + 23, 13, height);
			g.drawImage(this.imgMenuChars, left + 43 + 39 - 117, top + 67 + 23, 0);
			return;
		}
		if (this.pauseMenuIndex == 3) {
			g.setClip(left + 43, top + 67 - 23, 13, height);
			g.drawImage(this.imgMenuChars, left + 45 - 80, top + 67 - 23, 0);
			g.setClip(left + 43 + 39, top + 67 - 23, 13, height);
			g.drawImage(this.imgMenuChars, left + 43 + 39 - 91, top + 67 - 23, 0);
			g.setClip(left + 43, top + 67, 13, height);
			g.drawImage(this.imgMenuChars, left + 45 - 106, top + 67, 0);
			g.setClip(left + 43 + 39, top + 67, 13, height);
			g.drawImage(this.imgMenuChars, left + 43 + 39 - 117, top + 67, 0);
			g.setClip(left + 45, top + 67 + 23, 52, height);
			g.drawImage(this.imgMenuChars, left + 45 - 278, top + 67 + 23, 0);
			return;
		}
		if (this.pauseMenuIndex == 4) {
			g.setClip(left + 43, top + 67 - 23, 13, height);
			g.drawImage(this.imgMenuChars, left + 45 - 106, top + 67 - 23, 0);
			g.setClip(left + 43 + 39, top + 67 - 23, 13, height);
			g.drawImage(this.imgMenuChars, left + 43 + 39 - 117, top + 67 - 23, 0);
			g.setClip(left + 45, top + 67, 52, height);
			g.drawImage(this.imgMenuChars, left + 45 - 278, top + 67, 0);
			g.setClip(left + 43, top + 67 + 23, 50, height);
			g.drawImage(this.imgMenuChars, left + 45 - 230, top + 67 + 23, 0);
			return;
		}
		if (this.pauseMenuIndex == 5) {
			g.setClip(left + 45, top + 67 - 23, 52, height);
			g.drawImage(this.imgMenuChars, left + 45 - 278, top + 67 - 23, 0);
			g.setClip(left + 45, top + 67, 48, height);
			g.drawImage(this.imgMenuChars, left + 45 - 230, top + 67, 0);
			g.setClip(left + 43, top + 67 + 23, 26, height);
			g.drawImage(this.imgMenuChars, left + 45 - 53, top + 67 + 23, 0);
			g.setClip(left + 43 + 26, top + 67 + 23, 26, height);
			g.drawImage(this.imgMenuChars, left + 45, top + 67 + 23, 0);
		}
	}

	/**
	 * Render the tool bar slots, the counts and the icon of the selected tool.
	 */
	private void drawToolBar(Graphics g) {
		// Slots 0 to 7 fill columns 0 to 3 of two rows: column i % 4, row i / 4, from x (W -
		// slotW) / 2 + 8 and y 163. For example, slot 6 is column 2 of row 1. Slots with no tools
		// left are not drawn, except slot 8.
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		for (int i = 0; i < 9; i++) {
			if (this.toolCount[i] > 0 || i == 8) {
				if (i == 8) {
					if (i == selectedTool) {
						g.setClip((GameUtil.screenWidth - this.imgToolSlot.getWidth()) / 2 + 8
								+ 4 * (this.imgToolSlot.getWidth() / 5), 163, this.imgToolSlot.getWidth() / 5,
								this.imgToolSlot.getHeight());
						g.drawImage(this.imgToolSlotSelected,
								(GameUtil.screenWidth - this.imgToolSlot.getWidth()) / 2 + 8, 163, 0);
					} else {
						g.setClip((GameUtil.screenWidth - this.imgToolSlot.getWidth()) / 2 + 8
								+ 4 * (this.imgToolSlot.getWidth() / 5), 163, this.imgToolSlot.getWidth() / 5,
								this.imgToolSlot.getHeight());
						g.drawImage(this.imgToolSlot, (GameUtil.screenWidth - this.imgToolSlot.getWidth()) / 2 + 8,
								163, 0);
					}
				} else if (i == selectedTool) {
					// The selected slot is cut from imgToolSlotSelected and gets a base and a
					// gauge above it. The gauge is shifted by count * (gaugeW / 10), so a count of
					// 3 shows gauge frame 3.
					g.setClip((GameUtil.screenWidth - this.imgToolSlot.getWidth()) / 2 + 8
							+ i % 4 * (this.imgToolSlot.getWidth() / 5), 163 + i / 4 * (this.imgToolSlot.getHeight() / 2),
							this.imgToolSlot.getWidth() / 5, this.imgToolSlot.getHeight() / 2);
					g.drawImage(this.imgToolSlotSelected, (GameUtil.screenWidth - this.imgToolSlot.getWidth()) / 2 + 8,
							163, 0);
					g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
					g.drawImage(this.imgToolBase, (GameUtil.screenWidth - this.imgToolSlot.getWidth()) / 2 + 12
							+ i % 4 * (this.imgToolSlot.getWidth() / 5),
							163 + i / 4 * (this.imgToolSlot.getHeight() / 2) - this.imgToolBase.getHeight(), 0);
					g.setClip((GameUtil.screenWidth - this.imgToolSlot.getWidth()) / 2 + 20
							+ i % 4 * (this.imgToolSlot.getWidth() / 5),
							166 + i / 4 * (this.imgToolSlot.getHeight() / 2) - this.imgToolBase.getHeight(),
							this.imgToolGauge.getWidth() / 10, this.imgToolGauge.getHeight());
					g.drawImage(this.imgToolGauge, (GameUtil.screenWidth - this.imgToolSlot.getWidth()) / 2 + 20
							+ i % 4 * (this.imgToolSlot.getWidth() / 5)
							- this.toolCount[i] * (this.imgToolGauge.getWidth() / 10),
							166 + i / 4 * (this.imgToolSlot.getHeight() / 2) - this.imgToolBase.getHeight(), 0);
				} else {
					g.setClip((GameUtil.screenWidth - this.imgToolSlot.getWidth()) / 2 + 8
							+ i % 4 * (this.imgToolSlot.getWidth() / 5), 163 + i / 4 * (this.imgToolSlot.getHeight() / 2),
							this.imgToolSlot.getWidth() / 5, this.imgToolSlot.getHeight() / 2);
					g.drawImage(this.imgToolSlot, (GameUtil.screenWidth - this.imgToolSlot.getWidth()) / 2 + 8, 163, 0);
				}
			}
		}
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		// The large icon of the selected slot is drawn at y 35. The icon images do not follow the
		// slot order (slot 0 uses icon 07 and slot 4 uses icon 01), and every icon is placed using
		// the width of imgToolIcon01.
		if (selectedTool == 0) {
			g.drawImage(this.imgToolIcon07, (GameUtil.screenWidth - this.imgToolIcon01.getWidth()) / 2 - 12, 35, 0);
			return;
		}
		if (selectedTool == 1) {
			g.drawImage(this.imgToolIcon06, (GameUtil.screenWidth - this.imgToolIcon01.getWidth()) / 2 - 12, 35, 0);
			return;
		}
		if (selectedTool == 2) {
			g.drawImage(this.imgToolIcon05, (GameUtil.screenWidth - this.imgToolIcon01.getWidth()) / 2 - 12, 35, 0);
			return;
		}
		if (selectedTool == 3) {
			g.drawImage(this.imgToolIcon08, (GameUtil.screenWidth - this.imgToolIcon01.getWidth()) / 2 - 12, 35, 0);
			return;
		}
		if (selectedTool == 4) {
			g.drawImage(this.imgToolIcon01, (GameUtil.screenWidth - this.imgToolIcon01.getWidth()) / 2 - 12, 35, 0);
			return;
		}
		if (selectedTool == 5) {
			g.drawImage(this.imgToolIcon02, (GameUtil.screenWidth - this.imgToolIcon01.getWidth()) / 2 - 12, 35, 0);
			return;
		}
		if (selectedTool == 6) {
			g.drawImage(this.imgToolIcon03, (GameUtil.screenWidth - this.imgToolIcon01.getWidth()) / 2 - 12, 35, 0);
			return;
		}
		if (selectedTool == 7) {
			g.drawImage(this.imgToolIcon04, (GameUtil.screenWidth - this.imgToolIcon01.getWidth()) / 2 - 12, 35, 0);
			return;
		}
		if (selectedTool == 8) {
			g.drawImage(this.imgToolIcon09, (GameUtil.screenWidth - this.imgToolIcon01.getWidth()) / 2 - 12, 35, 0);
		}
	}

	/** Handle key presses across all screens/states. */
	protected final void keyPressed(int keyCode) {
		// Negative key codes are folded to positive so they compare against GameUtil's key
		// constants.
		int key = Math.abs(keyCode);
		switch (screenState) {
			case 2 :
				this.handleGameKeyPress(key);
				return;
			case 3 :
				menuScreen.handleKey(key);
				return;
			case 6 :
				this.helpScreen.handleKey(key);
				return;
			// Soft-key wait: the left soft key starts loading when a level was chosen and goes
			// back to the main menu otherwise.
			case 9 :
				if (key == GameUtil.keySoftLeft) {
					if (bStarted) {
						bStarted = false;
						this.beginLoading();
						return;
					}
					screenState = 3;
					return;
				}
				break;
			case 12 :
				this.handlePauseMenuKey(key);
				return;
			case 13 :
				// Music question: up or 2 turns music on, down or 8 turns it off. Soft right, fire
				// or 5 confirm and return to the pause menu when a level is started, or to the
				// main menu otherwise.
				if (key != GameUtil.keySoftRight && key != GameUtil.keyFire && key != GameUtil.keyNum5) {
					if (key != GameUtil.keyUp && key != GameUtil.keyNum2) {
						if (key != GameUtil.keyDown && key != GameUtil.keyNum8) {
							break;
						}
						GameUtil.musicOn = false;
						return;
					}
					GameUtil.musicOn = true;
					return;
				}
				if (bStarted) {
					screenState = 12;
				} else {
					screenState = 3;
				}
				GameUtil.startMusic();
				return;
			case 15 :
				// Any key leaves the end splash for good. endingStage 2 keeps both the ending check
				// and enterLevel from showing it again.
				endingStage = 2;
				screenState = 3;
				break;
			case 17 :
				this.creditsScreen.handleKey(key);
				return;
			default :
				break;
		}
	}

	/** Key presses while a level is shown. */
	private void handleGameKeyPress(int key) {
		// While browsing, soft keys are only recorded and act when released. The arrows scroll the
		// view 8 px per frame, and fire or 5 opens the tool bar on the hand slot with scrolling
		// stopped.
		if (gameState == 0) {
			// browsing the map
			if (key == GameUtil.keySoftLeft) {
				softKeyPressed = GameUtil.keySoftLeft;
			} else if (key == GameUtil.keySoftRight) {
				softKeyPressed = GameUtil.keySoftRight;
			} else if (key == GameUtil.keyRight || key == GameUtil.keyNum6) {
				horizontalKey = GameUtil.keyRight;
				TileMap.setSpeedX(8);
			} else if (key == GameUtil.keyLeft || key == GameUtil.keyNum4) {
				horizontalKey = GameUtil.keyLeft;
				TileMap.setSpeedX(-8);
			} else if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
				verticalKey = GameUtil.keyUp;
				TileMap.setSpeedY(-8);
			} else if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
				verticalKey = GameUtil.keyDown;
				TileMap.setSpeedY(8);
			} else if (key == GameUtil.keyFire || key == GameUtil.keyNum5) {
				gameState = 2;
				this.animStep = 0;
				selectedTool = 8;
				TileMap.setSpeedY(0);
				TileMap.setSpeedX(0);
			}
		} else if (gameState == 1) {
			// playing
			if (key == GameUtil.keyFire || key == GameUtil.keyNum5) {
				cameraFollows = !cameraFollows;
				TileMap.setSpeedY(0);
				TileMap.setSpeedX(0);
			}
			if (!cameraFollows) {
				if (key == GameUtil.keyRight || key == GameUtil.keyNum6) {
					horizontalKey = GameUtil.keyRight;
					TileMap.setSpeedX(8);
				} else if (key == GameUtil.keyLeft || key == GameUtil.keyNum4) {
					horizontalKey = GameUtil.keyLeft;
					TileMap.setSpeedX(-8);
				} else if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
					verticalKey = GameUtil.keyUp;
					TileMap.setSpeedY(-8);
				} else if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
					verticalKey = GameUtil.keyDown;
					TileMap.setSpeedY(8);
				}
			}
		} else if (gameState == 3) {
			// tool bar open
			if (key == GameUtil.keySoftLeft) {
				softKeyPressed = GameUtil.keySoftLeft;
			} else if (key == GameUtil.keySoftRight) {
				softKeyPressed = GameUtil.keySoftRight;
			} else if (key == GameUtil.keyRight || key == GameUtil.keyNum6) {
				// Right and left step through the slots, skipping empty ones. Slot 8 qualifies, so
				// nine steps always end on a slot. For example, with tools only in slot 1 and slot
				// 1 selected, right passes slots 2 to 7 and stops on 8.
				gameState = 5;
				this.animStep = 0;
				// skip empty slots; slot 8 is always available
				for (int i = 0; i < 9; i++) {
					if (++selectedTool == 9) {
						selectedTool = 0;
					}
					if (this.toolCount[selectedTool] > 0 || selectedTool == 8) {
						break;
					}
				}
			} else if (key == GameUtil.keyLeft || key == GameUtil.keyNum4) {
				gameState = 5;
				this.animStep = 0;
				for (int i = 0; i < 9; i++) {
					if (--selectedTool == -1) {
						selectedTool = 8;
					}
					if (this.toolCount[selectedTool] > 0 || selectedTool == 8) {
						break;
					}
				}
			} else if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
				// Up and down jump four slots between the two rows, and only onto a slot that
				// still has tools; otherwise the selection stays put and no transition plays.
				if (selectedTool >= 4 && selectedTool < 8) {
					selectedTool -= 4;
					if (this.toolCount[selectedTool] <= 0 && selectedTool != 8) {
						selectedTool += 4;
					} else {
						gameState = 5;
						this.animStep = 0;
					}
				}
			} else if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
				if (selectedTool <= 3) {
					selectedTool += 4;
					if (this.toolCount[selectedTool] <= 0 && selectedTool != 8) {
						selectedTool -= 4;
					} else {
						gameState = 5;
						this.animStep = 0;
					}
				}
			} else if (key == GameUtil.keyFire || key == GameUtil.keyNum5) {
				// Fire on slot 8 switches to the hand cursor. On any other slot with tools left,
				// it takes one tool: the cursor object becomes type 100 for slot 7 or type slot +
				// 10 otherwise, the count drops by one, and the cursor starts 20 px above the view
				// centre.
				if (selectedTool == 8) {
					gameState = 8;
					horizontalKey = 0;
					verticalKey = 0;
					cursorX = TileMap.getViewX() + GameUtil.screenWidth / 2;
					cursorY = TileMap.getViewY() + GameUtil.screenHeight / 2 - 20;
				} else if (selectedTool == 7 && this.toolCount[selectedTool] > 0) {
					horizontalKey = 0;
					verticalKey = 0;
					gameState = 6;
					cursorX = TileMap.getViewX() + GameUtil.screenWidth / 2;
					cursorY = TileMap.getViewY() + GameUtil.screenHeight / 2 - 20;
					cursorObject.spawnSprite(cursorX, cursorY, (short) 100, (byte) 1, (byte) 0, false, (byte) 0,
							(byte) 0, (byte) 0, (byte) 0);
					cursorObject.setFree(0, false);
					this.toolCount[selectedTool]--;
				} else if (this.toolCount[selectedTool] > 0) {
					horizontalKey = 0;
					verticalKey = 0;
					gameState = 6;
					cursorX = TileMap.getViewX() + GameUtil.screenWidth / 2;
					cursorY = TileMap.getViewY() + GameUtil.screenHeight / 2 - 20;
					cursorObject.spawnSprite(cursorX, cursorY, (short) (selectedTool + 10), (byte) 1, (byte) 0, false,
							(byte) 0, (byte) 0, (byte) 0, (byte) 0);
					cursorObject.setFree(0, false);
					this.toolCount[selectedTool]--;
				}
			}
		} else if (gameState == 6) {
			// moving a tool
			if (key == GameUtil.keySoftLeft) {
				softKeyPressed = GameUtil.keySoftLeft;
			} else if (key == GameUtil.keySoftRight) {
				softKeyPressed = GameUtil.keySoftRight;
			} else if (key == GameUtil.keyRight || key == GameUtil.keyNum6) {
				horizontalKey = GameUtil.keyRight;
			} else if (key == GameUtil.keyLeft || key == GameUtil.keyNum4) {
				horizontalKey = GameUtil.keyLeft;
			} else if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
				verticalKey = GameUtil.keyUp;
			} else if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
				verticalKey = GameUtil.keyDown;
			} else if (key == GameUtil.keyFire || key == GameUtil.keyNum5) {
				verticalKey = 0;
				horizontalKey = 0;
				if (!cursorObject.isBlocked(0) && this.canPlace) {
					// Slots 0 to 3, types 10 to 13, are dropped straight into placedTools and the
					// level returns to browsing. Slots 4 to 7 first go to orienting.
					if (selectedTool > 3) {
						gameState = 7;
						this.animStep = 0;
					} else {
						System.out.println("shiYongleiX+++++++");
						placedTools.spawnSprite(cursorObject.getPosX(0), cursorObject.getPosY(0),
								cursorObject.getTypeId(0), cursorObject.getSpriteKind(0), (byte) 0,
								cursorObject.isFacingLeft(0), (byte) 0, (byte) 0, cursorObject.getOffsetX(0),
								cursorObject.getOffsetY(0));
						cursorObject.setFree(0, true);
						gameState = 0;
						this.animStep = 0;
					}
				}
			}
		} else if (gameState == 7) {
			// orienting a tool
			if (key == GameUtil.keySoftLeft) {
				softKeyPressed = GameUtil.keySoftLeft;
			} else if (key == GameUtil.keySoftRight) {
				softKeyPressed = GameUtil.keySoftRight;
			} else if (key == GameUtil.keyRight || key == GameUtil.keyNum6) {
				// Right and left pick an orientation by type. Type 100 uses animations 0 and 1,
				// while up and down give 2 and 3. Types 15 and 16 flip in opposite senses. Type 14
				// steps its animation index, capped to 0 to 8.
				if (cursorObject.getTypeId(0) == 100) {
					cursorObject.setAnim(0, 0, 0);
				} else if (cursorObject.getTypeId(0) == 15) {
					cursorObject.setFlipped(0, true);
				} else if (cursorObject.getTypeId(0) == 16) {
					cursorObject.setFlipped(0, false);
				} else if (cursorObject.getTypeId(0) == 14) {
					// Type 14's current index is 14 minus its frame number. For example, frame 10
					// is index 4, so right gives 5 and left would give 3.
					int anim;
					if ((anim = 14 - cursorObject.getFrameNumber(0) + 1) > 8) {
						anim = 8;
					}
					cursorObject.setAnim(0, anim, 0);
				}
			} else if (key == GameUtil.keyLeft || key == GameUtil.keyNum4) {
				if (cursorObject.getTypeId(0) == 100) {
					cursorObject.setAnim(0, 1, 0);
				} else if (cursorObject.getTypeId(0) == 15) {
					cursorObject.setFlipped(0, false);
				} else if (cursorObject.getTypeId(0) == 16) {
					cursorObject.setFlipped(0, true);
				} else if (cursorObject.getTypeId(0) == 14) {
					int anim;
					if ((anim = 14 - cursorObject.getFrameNumber(0) - 1) < 0) {
						anim = 0;
					}
					cursorObject.setAnim(0, anim, 0);
				}
			} else if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
				if (cursorObject.getTypeId(0) == 100) {
					cursorObject.setAnim(0, 2, 0);
				}
			} else if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
				if (cursorObject.getTypeId(0) == 100) {
					cursorObject.setAnim(0, 3, 0);
				}
			} else if ((key == GameUtil.keyFire || key == GameUtil.keyNum5) && !cursorObject.isBlocked(0)
					&& this.canPlace) {
				// Dropping keeps the chosen orientation in the sprite kind: type 100 stores action
				// + 1 and type 14 stores 14 - frame; other types keep their kind. The level then
				// returns to browsing.
				if (cursorObject.getTypeId(0) == 100) {
					placedItems.spawnSprite(cursorObject.getPosX(0), cursorObject.getPosY(0),
							cursorObject.getTypeId(0), (byte) (cursorObject.getActionId(0) + 1), (byte) 0,
							cursorObject.isFacingLeft(0), (byte) 0, (byte) 0, cursorObject.getOffsetX(0),
							cursorObject.getOffsetY(0));
				} else if (cursorObject.getTypeId(0) == 14) {
					placedItems.spawnSprite(cursorObject.getPosX(0), cursorObject.getPosY(0),
							cursorObject.getTypeId(0), (byte) (14 - cursorObject.getFrameNumber(0)), (byte) 0,
							cursorObject.isFacingLeft(0), (byte) 0, (byte) 0, cursorObject.getOffsetX(0),
							cursorObject.getOffsetY(0));
				} else {
					placedItems.spawnSprite(cursorObject.getPosX(0), cursorObject.getPosY(0),
							cursorObject.getTypeId(0), cursorObject.getSpriteKind(0), (byte) 0,
							cursorObject.isFacingLeft(0), (byte) 0, (byte) 0, cursorObject.getOffsetX(0),
							cursorObject.getOffsetY(0));
				}
				cursorObject.setFree(0, true);
				gameState = 0;
				this.animStep = 0;
			}
		} else if (gameState == 8) {
			// hand cursor
			if (key == GameUtil.keySoftLeft) {
				softKeyPressed = GameUtil.keySoftLeft;
			} else if (key == GameUtil.keySoftRight) {
				softKeyPressed = GameUtil.keySoftRight;
			} else if (key == GameUtil.keyRight || key == GameUtil.keyNum6) {
				horizontalKey = GameUtil.keyRight;
			} else if (key == GameUtil.keyLeft || key == GameUtil.keyNum4) {
				horizontalKey = GameUtil.keyLeft;
			} else if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
				verticalKey = GameUtil.keyUp;
			} else if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
				verticalKey = GameUtil.keyDown;
			} else if (key == GameUtil.keyFire || key == GameUtil.keyNum5) {
				verticalKey = 0;
				horizontalKey = 0;
				// Fire in the hand cursor is only recorded in softKeyPressed, and its release
				// clears it again.
				softKeyPressed = GameUtil.keyFire;
			}
		}
		// The level select takes keys only once its panel is fully open. It is checked before try
		// again, so the fire press that moves from try again to the level select is not also read
		// as a level choice.
		if (gameState == -3 && starFrame >= 8) {
			// level select
			if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
				// In the first stage the cursor moves down only past levels whose flag is set; in
				// later stages it moves freely. For example, with [0][0] set and [0][1] not, the
				// cursor can reach index 1 and stops there.
				if (worldIndex != 0 || unlockedLevels[0][level]) {
					level++;
				}
				if (level > 6) {
					level = 6;
				}
			} else if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
				if (--level < 0) {
					level = 0;
				}
			} else if (key == GameUtil.keyFire || key == GameUtil.keyNum5) {
				// GameUtil.level packs the 1-based stage in the tens digit and the 1-based level
				// in the ones digit. For example, worldIndex 1 and level 2 give (1 + 1) * 10 + 2 +
				// 1 = 23. Every reader of GameUtil.level decodes it with /10 and %10, so both
				// parts must stay below 10.
				GameUtil.level = (byte) ((worldIndex + 1) * 10 + level + 1);
				this.beginLoading();
				bStarted = true;
				screenState = 5;
			} else if (key == GameUtil.keySoftRight) {
				// The right soft key opens the pause menu over the level select.
				screenState = 12;
			}
		}
		// The try again cursor stays between 0 and 1.
		if (gameState == -2) {
			// try again menu
			if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
				if (++level > 1) {
					level = 1;
				}
			} else if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
				if (--level < 0) {
					level = 0;
				}
			} else if (key == GameUtil.keyFire || key == GameUtil.keyNum5) {
				// Retry scrolls back to the saved offsets and restores every list from the
				// snapshot. Choice 1 opens the level select instead.
				if (level == 0) {
					TileMap.scrollTo(this.offsetX, this.offsetY);
					this.resetLevelObjects();
					return;
				}
				gameState = -3;
			}
		}
	}

	/** Key presses in the pause menu. */
	private void handlePauseMenuKey(int key) {
		// Keys are ignored until the panel has been fully shown for at least one frame.
		if (this.pauseMenuFrame != 0 && this.pauseMenuFrame > 8) {
			if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
				this.pauseMenuIndex--;
				if (this.pauseMenuIndex < 0) {
					this.pauseMenuIndex = 5;
				}
			} else if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
				this.pauseMenuIndex++;
				if (this.pauseMenuIndex > 5) {
					this.pauseMenuIndex = 0;
				}
			} else if (key == GameUtil.keyFire || key == GameUtil.keyNum5) {
				// Only resume and level select reset the menu's frame and index, so returning from
				// music, help or a reload does not replay the pop-up.
				switch (this.pauseMenuIndex) {
					// Resume keeps the level select when the menu was opened from it, and goes
					// back to browsing otherwise.
					case 0 :
						if (gameState == -3) {
							gameState = -3;
						} else {
							gameState = 0;
						}
						this.pauseMenuState = 0;
						this.pauseMenuFrame = 0;
						this.pauseMenuIndex = 0;
						screenState = 2;
						break;
					case 1 :
						gameState = -3;
						this.pauseMenuState = 0;
						this.pauseMenuFrame = 0;
						this.pauseMenuIndex = 0;
						screenState = 2;
						break;
					// Music stops here so the question screen is silent; confirming there restarts
					// it.
					case 2 :
						GameUtil.stopMusic();
						screenState = 13;
						break;
					case 3 :
						screenState = 6;
						break;
					// Back to the main menu: with bStarted false, the reload rebuilds the menu
					// instead of a level.
					case 4 :
						demoMode = false;
						bStarted = false;
						this.beginLoading();
						starFrame = 8;
						screenState = 3;
						break;
					// The level select is skipped by setting starFrame to 8, and screen 5 shows
					// loading until the player presses on.
					case 5 :
						demoMode = true;
						bStarted = false;
						this.beginLoading();
						starFrame = 8;
						screenState = 5;
						break;
					default :
						break;
				}
			}
		}
	}

	/** Handle key releases; mainly for movement stop and soft key actions. */
	protected final void keyReleased(int keyCode) {
		// Releases use the same folding of negative codes as presses.
		int key = Math.abs(keyCode);
		switch (screenState) {
			case 2 :
				this.handleGameKeyRelease(key);
				return;
			case 3 :
				return;
			// Once loading has finished, releasing any key enters the level screen.
			case 5 :
				if (!isLoading) {
					screenState = 2;
				}
				break;
			case 14 :
				return;
			default :
				break;
		}
	}

	/** Key releases while a level is shown. */
	private void handleGameKeyRelease(int key) {
		if (gameState == 0) {
			// Soft left starts a run: the hero's second slot is freed and a fresh snapshot is
			// taken, so a later retry restores the tools placed so far. When following is on, the
			// view first returns to the saved offsets.
			if (key == GameUtil.keySoftLeft) {
				softKeyPressed = 0;
				gameState = 1;
				if (cameraFollows) {
					TileMap.scrollTo(this.offsetX, this.offsetY);
				}
				// Slot 1 of hero is freed when every run starts.
				hero.setFree(1, true);
				this.refreshObjectLists();
				return;
			}
			// Soft right opens the pause menu.
			if (key == GameUtil.keySoftRight) {
				screenState = 12;
				softKeyPressed = 0;
				return;
			}
			// A release stops scrolling only when it matches the recorded direction. For example,
			// pressing left, then right, then releasing left keeps the view moving right.
			if (key == GameUtil.keyRight || key == GameUtil.keyNum6) {
				if (horizontalKey == GameUtil.keyRight) {
					TileMap.setSpeedX(0);
				}
			} else if (key == GameUtil.keyLeft || key == GameUtil.keyNum4) {
				if (horizontalKey == GameUtil.keyLeft) {
					TileMap.setSpeedX(0);
				}
			} else if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
				if (verticalKey == GameUtil.keyUp) {
					TileMap.setSpeedY(0);
				}
			} else if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
				if (verticalKey == GameUtil.keyDown) {
					TileMap.setSpeedY(0);
				}
			}
			return;
		}
		if (gameState == 1) {
			// Soft left during a run stops it and restores the level as it stood when the run
			// began.
			if (key == GameUtil.keySoftLeft) {
				gameState = 0;
				this.resetLevelObjects();
				softKeyPressed = 0;
			} else if (key == GameUtil.keySoftRight) {
				softKeyPressed = 0;
			}
			if (!cameraFollows) {
				if (key == GameUtil.keyRight || key == GameUtil.keyNum6) {
					if (horizontalKey == GameUtil.keyRight) {
						TileMap.setSpeedX(0);
					}
				} else if (key == GameUtil.keyLeft || key == GameUtil.keyNum4) {
					if (horizontalKey == GameUtil.keyLeft) {
						TileMap.setSpeedX(0);
					}
				} else if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
					if (verticalKey == GameUtil.keyUp) {
						TileMap.setSpeedY(0);
					}
				} else if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
					if (verticalKey == GameUtil.keyDown) {
						TileMap.setSpeedY(0);
					}
				}
			}
			return;
		}
		if (gameState == 3) {
			// Soft left starts a run straight from the tool bar, and soft right slides the tool
			// bar closed.
			if (key == GameUtil.keySoftLeft) {
				softKeyPressed = 0;
				gameState = 1;
				if (cameraFollows) {
					TileMap.scrollTo(this.offsetX, this.offsetY);
				}
				hero.setFree(1, true);
				this.refreshObjectLists();
				return;
			}
			if (key == GameUtil.keySoftRight) {
				this.animStep = 0;
				softKeyPressed = 0;
				gameState = 4;
			}
			return;
		}
		if (gameState == 5) {
			return;
		}
		if (gameState == 6) {
			if (key == GameUtil.keySoftLeft) {
				// the tool goes back to the tool bar
				this.toolCount[selectedTool]++;
				cursorObject.setFree(0, true);
				softKeyPressed = 0;
				gameState = 1;
				if (cameraFollows) {
					TileMap.scrollTo(this.offsetX, this.offsetY);
				}
				hero.setFree(1, true);
				this.refreshObjectLists();
				return;
			}
			// Soft right puts the held tool back on its slot and returns to the tool bar.
			if (key == GameUtil.keySoftRight) {
				this.toolCount[selectedTool]++;
				cursorObject.setFree(0, true);
				this.animStep = 0;
				softKeyPressed = 0;
				gameState = 3;
				return;
			}
			if (key == GameUtil.keyRight || key == GameUtil.keyNum6) {
				if (horizontalKey == GameUtil.keyRight) {
					horizontalKey = 0;
				}
			} else if (key == GameUtil.keyLeft || key == GameUtil.keyNum4) {
				if (horizontalKey == GameUtil.keyLeft) {
					horizontalKey = 0;
				}
			} else if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
				if (verticalKey == GameUtil.keyUp) {
					verticalKey = 0;
				}
			} else if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
				if (verticalKey == GameUtil.keyDown) {
					verticalKey = 0;
				}
			}
			return;
		}
		if (gameState == 7) {
			// Soft left puts the tool back and starts a run. Soft right goes back to moving the
			// same tool, so its count is not returned.
			if (key == GameUtil.keySoftLeft) {
				this.toolCount[selectedTool]++;
				cursorObject.setFree(0, true);
				softKeyPressed = 0;
				gameState = 1;
				if (cameraFollows) {
					TileMap.scrollTo(this.offsetX, this.offsetY);
				}
				hero.setFree(1, true);
				this.refreshObjectLists();
				return;
			}
			if (key == GameUtil.keySoftRight) {
				this.animStep = 0;
				softKeyPressed = 0;
				gameState = 6;
			}
			return;
		}
		if (gameState != 8) {
			return;
		}
		// In the hand cursor, soft left starts a run and soft right returns to the tool bar; arrow
		// releases clear only the matching direction.
		if (key == GameUtil.keySoftLeft) {
			softKeyPressed = 0;
			gameState = 1;
			if (cameraFollows) {
				TileMap.scrollTo(this.offsetX, this.offsetY);
			}
			hero.setFree(1, true);
			this.refreshObjectLists();
			return;
		}
		if (key == GameUtil.keySoftRight) {
			this.animStep = 0;
			softKeyPressed = 0;
			gameState = 3;
			return;
		}
		if (key == GameUtil.keyRight || key == GameUtil.keyNum6) {
			if (horizontalKey == GameUtil.keyRight) {
				horizontalKey = 0;
			}
			return;
		}
		if (key == GameUtil.keyLeft || key == GameUtil.keyNum4) {
			if (horizontalKey == GameUtil.keyLeft) {
				horizontalKey = 0;
			}
			return;
		}
		if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
			if (verticalKey == GameUtil.keyUp) {
				verticalKey = 0;
			}
			return;
		}
		if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
			if (verticalKey == GameUtil.keyDown) {
				verticalKey = 0;
			}
			return;
		}
		if (key == GameUtil.keyFire || key == GameUtil.keyNum5) {
			softKeyPressed = 0;
		}
	}

	/** Draw loading progress and, before a level, its tip. */
	private void drawLoading(Graphics g) {
		// enterLevel zeroes blinkCounter, so the bar restarts at each loading screen.
		blinkCounter++;
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		// The bar sits five eighths of the way down the screen.
		int barY = GameUtil.screenHeight * 5 / 8;
		// The walking frame moves 1 px per frame from x 20 and parks at W - 30. On a 240 px screen
		// it walks from 20 to 209 and then stays at 210, alternating two 24 px frames every four
		// frames.
		if (20 + blinkCounter < GameUtil.screenWidth - 30) {
			if (blinkCounter % 8 < 4) {
				g.setClip(20 + blinkCounter, barY, 24, this.imgLoading.getHeight());
				g.drawImage(this.imgLoading, 20 + blinkCounter, barY, 0);
			} else {
				g.setClip(20 + blinkCounter, barY, 70, this.imgLoading.getHeight());
				g.drawImage(this.imgLoading, 20 + blinkCounter - 24, barY, 0);
			}
		} else {
			g.setClip(GameUtil.screenWidth - 30, barY, 24, this.imgLoading.getHeight());
			g.drawImage(this.imgLoading, GameUtil.screenWidth - 30, barY, 0);
		}
		// The clip left edge moves right in steps of 8 as blinkCounter grows, so the right-aligned
		// imgLoading1 is uncovered less and less. For example, blinkCounter 17 clips from x 66.
		g.setClip(20 + (blinkCounter / 8 << 3) + 30, barY, GameUtil.screenWidth, this.imgLoading1.getHeight());
		g.drawImage(this.imgLoading1, GameUtil.screenWidth - this.imgLoading1.getWidth() - 3, barY, 0);
		g.setFont(GameUtil.smallFont);
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		g.setColor(16777215);
		g.drawLine(0, barY + this.imgLoading.getHeight(), GameUtil.screenWidth, barY + this.imgLoading.getHeight());
		// The first string shows once isLoading is clear, which is when keyReleased accepts a key.
		// The second shows while loading.
		if (!isLoading) {
			g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", GameUtil.screenWidth - charWidth * 7,
					barY + this.imgLoading.getHeight() + 10, 0);
		} else {
			g.drawString("\u8f7d\u5165\u4e2d...", GameUtil.screenWidth - charWidth * 7,
					barY + this.imgLoading.getHeight() + 10, 0);
		}
		// Before a level, that level's tip is drawn. For example, GameUtil.level 23 gives index (2
		// - 1) * 7 + 3 - 1 = 9.
		if (bStarted) {
			this.helpScreen.drawWrappedText(g, this.tips[(GameUtil.level / 10 - 1) * 7 + GameUtil.level % 10 - 1], 10,
					20, GameUtil.screenWidth - 20, GameUtil.screenHeight - 70);
		}
	}

	/** Read unlocked level flags from the RecordStore. */
	private static void loadSaveData() {
		// Any failure is printed and leaves the flags as they were, all false on a first start.
		try {
			RecordStore store;
			// On first use, five records of seven zero bytes are created. Record ids start at 1,
			// so record i + 1 holds stage i.
			if ((store = RecordStore.openRecordStore("dbs2", true)).getNumRecords() == 0) {
				for (int i = 0; i < 5; i++) {
					byte[] record = new byte[7];
					for (int j = 0; j < 7; j++) {
						record[j] = 0;
					}
					store.addRecord(record, 0, record.length);
				}
			}
			// Only a byte equal to 1 sets a flag.
			for (int i = 0; i < 5; i++) {
				byte[] record = store.getRecord(i + 1);
				for (int j = 0; j < record.length; j++) {
					unlockedLevels[i][j] = record[j] == 1;
				}
			}
			store.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			System.out.println("getRecord:" + e.toString());
		}
	}

	/** Persist unlocked level flags to the RecordStore. */
	private static void saveProgress() {
		// Creates the same five empty records when the store is new, then rewrites all 35 flags.
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("dbs2", true)).getNumRecords() == 0) {
				for (int i = 0; i < 5; i++) {
					byte[] record = new byte[7];
					for (int j = 0; j < 7; j++) {
						record[j] = 0;
					}
					store.addRecord(record, 0, record.length);
				}
			}
			for (int i = 0; i < 5; i++) {
				byte[] record = new byte[7];
				for (int j = 0; j < record.length; j++) {
					if (unlockedLevels[i][j]) {
						record[j] = 1;
					} else {
						record[j] = 0;
					}
				}
				// Each record is written on its own, so one failing record is printed and the
				// others are still saved.
				try {
					store.setRecord(i + 1, record, 0, record.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			store.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			System.out.println("saveRecord:" + e.toString());
		}
	}

	/** Loads interface images, the hero and the sprite types used in levels. */
	private void loadLevelResources() {
		// Interface images load only when imgButton is null, which is the case on the first level
		// or after enterLevel cleared it. Each group is read between loading its pack and
		// releaseResources.
		if (this.imgButton == null) {
			ResourceLoader.loadResource("jiemian.MID");
			this.imgButton = ResourceLoader.loadImage("anniu.png");
			this.imgCorner = ResourceLoader.loadImage("jiao.png");
			this.imgNumber = ResourceLoader.loadImage("number.png");
			this.imgHand = ResourceLoader.loadImage("shou.png");
			this.imgHead = ResourceLoader.loadImage("tou.png");
			this.imgRotate = ResourceLoader.loadImage("zhuan.png");
			this.imgArrow = ResourceLoader.loadImage("jiantou.png");
			this.imgTryAgain = ResourceLoader.loadImage("tryAgain.png");
			this.imgRadar = ResourceLoader.loadImage("radar.png");
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("menu.MID");
			this.imgMenuChars = ResourceLoader.loadImage("char.png");
			this.imgMenuFrame1 = ResourceLoader.loadImage("m1.png");
			this.imgMenuFrame2 = ResourceLoader.loadImage("m2.png");
			this.imgMenuPanel = ResourceLoader.loadImage("m3.png");
			this.imgMenuDecor = ResourceLoader.loadImage("m4.png");
			this.imgStar = ResourceLoader.loadImage("star.png");
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("tools.MID");
			this.imgToolIcon01 = ResourceLoader.loadImage("001.png");
			this.imgToolIcon02 = ResourceLoader.loadImage("002.png");
			this.imgToolIcon03 = ResourceLoader.loadImage("003.png");
			this.imgToolIcon04 = ResourceLoader.loadImage("004.png");
			this.imgToolIcon05 = ResourceLoader.loadImage("005.png");
			this.imgToolIcon06 = ResourceLoader.loadImage("006.png");
			this.imgToolIcon07 = ResourceLoader.loadImage("007.png");
			this.imgToolIcon08 = ResourceLoader.loadImage("008.png");
			this.imgToolIcon09 = ResourceLoader.loadImage("009.png");
			this.imgToolBase = ResourceLoader.loadImage("tools0.png");
			this.imgToolGauge = ResourceLoader.loadImage("tools00.png");
			this.imgToolBackground = ResourceLoader.loadImage("tools01.png");
			this.imgToolTransition3 = ResourceLoader.loadImage("tools02.png");
			this.imgToolTransition2 = ResourceLoader.loadImage("tools03.png");
			this.imgToolTransition1 = ResourceLoader.loadImage("tools04.png");
			this.imgToolSlot = ResourceLoader.loadImage("tools05.png");
			this.imgToolSlotSelected = ResourceLoader.loadImage("tools06.png");
			this.imgBottomMenu = ResourceLoader.loadImage("5.png");
			ResourceLoader.releaseResources();
		}
		// The hero is built once and survives later level loads; enterLevel drops it only when
		// returning to the menu.
		if (hero == null) {
			CharacterSprites.allocateSpriteTypes(1);
			String heroName = "hero";
			System.out.println(musicFileName(heroName));
			ResourceLoader.loadResource(musicFileName(heroName));
			ResourceLoader.loadSpriteExtension("hero.exp");
			CharacterSprites.loadCharacterData(heroName, 0);
			ResourceLoader.releaseResources();
			hero = new Player2(true);
			hero.update();
			CharacterSprites.destroyCharacterData(true);
		}
		// The 25 object sprite types are reloaded on every level entry, one pack per index from 1
		// to 25. A failure is printed and stops the remaining loads.
		try {
			CharacterSprites.allocateSpriteTypes(26);
			ResourceLoader.loadResource("behemot.MID");
			CharacterSprites.loadCharacterData("behemot", 1);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("efficacy.MID");
			CharacterSprites.loadCharacterData("efficacy", 2);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("hudei.MID");
			CharacterSprites.loadCharacterData("hudei", 3);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("shu.MID");
			CharacterSprites.loadCharacterData("shu", 4);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("niao.MID");
			CharacterSprites.loadCharacterData("niao", 5);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("mogu.MID");
			CharacterSprites.loadCharacterData("mogu", 6);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("guodong2.MID");
			CharacterSprites.loadCharacterData("guodong2", 7);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("arrow.MID");
			CharacterSprites.loadCharacterData("arrow", 8);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("bianshenka1.MID");
			CharacterSprites.loadCharacterData("bianshenka1", 9);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("bianshenka2.MID");
			CharacterSprites.loadCharacterData("bianshenka2", 10);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("bianshenka5.MID");
			CharacterSprites.loadCharacterData("bianshenka5", 11);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("star.MID");
			CharacterSprites.loadCharacterData("star", 12);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("launcher.MID");
			CharacterSprites.loadCharacterData("launcher", 13);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("zhuan.MID");
			CharacterSprites.loadCharacterData("zhuan", 14);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("zhadanzhu.MID");
			CharacterSprites.loadCharacterData("zhadanzhu", 15);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("from.MID");
			CharacterSprites.loadCharacterData("from", 16);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("baozha.MID");
			CharacterSprites.loadCharacterData("baozha", 17);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("hua.MID");
			CharacterSprites.loadCharacterData("hua", 18);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("shitou1.MID");
			CharacterSprites.loadCharacterData("shitou1", 19);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("shu1.MID");
			CharacterSprites.loadCharacterData("shu1", 20);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("guodong1.MID");
			CharacterSprites.loadCharacterData("guodong1", 21);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("shirenhua.MID");
			CharacterSprites.loadCharacterData("shirenhua", 22);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("feidei.MID");
			CharacterSprites.loadCharacterData("feidei", 23);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("shitou.MID");
			CharacterSprites.loadCharacterData("shitou", 24);
			ResourceLoader.releaseResources();
			ResourceLoader.loadResource("bob.MID");
			CharacterSprites.loadCharacterData("bob", 25);
			ResourceLoader.releaseResources();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/** Loads the map and the objects of the current level. */
	private void loadLevelMap() {
		// The old map is released before any new one is made, and a fresh object container and two
		// sprite managers are created for this level.
		try {
			if (tileMap != null) {
				TileMap.release();
				tileMap = null;
				System.gc();
			}
			levelObjects = new Creature(true);
			extraSprites = new SpriteManager(false);
			terrainSprites = new SpriteManager(false);
			tileMap = new TileMap(GameUtil.screenWidth, GameUtil.screenHeight, 16);
			// Stages 1 and 2 use pack level1.MID, stage 3 uses level3.MID, and stages 4 and 5 use
			// level4.MID; every stage reads its objects from level1.obl. The map name comes from
			// the level digits, so GameUtil.level 23 loads "level2-3.map". A stage above 5 loads
			// no map.
			if (GameUtil.level / 10 <= 2) {
				ResourceLoader.loadResource("level1.MID");
				TileMap.loadMap("level" + GameUtil.level / 10 + "-" + GameUtil.level % 10 + ".map");
				TileMap.loadEntities("level1.obl", terrainSprites, levelObjects, extraSprites);
				ResourceLoader.releaseResources();
			} else if (GameUtil.level / 10 == 3) {
				ResourceLoader.loadResource("level3.MID");
				TileMap.loadMap("level" + GameUtil.level / 10 + "-" + GameUtil.level % 10 + ".map");
				TileMap.loadEntities("level1.obl", terrainSprites, levelObjects, extraSprites);
				ResourceLoader.releaseResources();
			} else if (GameUtil.level / 10 <= 5) {
				ResourceLoader.loadResource("level4.MID");
				TileMap.loadMap("level" + GameUtil.level / 10 + "-" + GameUtil.level % 10 + ".map");
				TileMap.loadEntities("level1.obl", terrainSprites, levelObjects, extraSprites);
				ResourceLoader.releaseResources();
			}
			// Sorting runs only after a successful map load; any exception above is printed and
			// skips it.
			this.loadLevelObjects();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Level entry and teardown. Flushes managers and reloads assets, or goes
	 * back to the menu when no level is started.
	 */
	static void enterLevel(GameCanvas canvas) {
		// The counter is reset so the loading bar starts from the left on each load, and music
		// stops for the duration of the load.
		blinkCounter = 0;
		GameUtil.stopMusic();
		// When no level is started, part of the interface images and the hero are released;
		// clearing imgButton also makes the next level reload every interface image.
		if (!bStarted) {
			canvas.imgButton = null;
			canvas.imgCorner = null;
			canvas.imgNumber = null;
			canvas.imgHand = null;
			canvas.imgHead = null;
			canvas.imgRotate = null;
			if (hero != null) {
				CharacterSprites.destroyCharacterData(false);
				hero.release();
				hero = null;
			}
		}
		// Every per-level container and the menu screen are released before anything new is built.
		if (tileMap != null) {
			TileMap.release();
			tileMap = null;
		}
		if (levelObjects != null) {
			levelObjects.release();
			levelObjects = null;
		}
		if (extraSprites != null) {
			extraSprites.release();
			extraSprites = null;
		}
		if (terrainSprites != null) {
			terrainSprites.release();
			terrainSprites = null;
		}
		if (terrainObjects != null) {
			terrainObjects.release();
			terrainObjects = null;
		}
		if (backgroundObjects != null) {
			backgroundObjects.release();
			backgroundObjects = null;
		}
		if (menuScreen != null) {
			menuScreen.releaseImages();
			menuScreen = null;
		}
		System.gc();
		// Without a started level, a new menu is built, or the end splash is shown once when the
		// ending was triggered.
		if (!bStarted) {
			menuScreen = new MenuScreen(canvas);
			screenState = 3;
			// endingStage 1 means the ending was triggered, so the end splash shows instead of the
			// menu.
			if (endingStage == 1) {
				screenState = 15;
			}
		} else {
			// With a started level, interface resources load only if they were released, and the
			// map then loads; a failure is printed.
			if (canvas.imgButton == null) {
				canvas.loadLevelResources();
			}
			try {
				canvas.loadLevelMap();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		// Music restarts whichever screen follows.
		GameUtil.startMusic();
	}
}
