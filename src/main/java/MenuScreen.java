/*
 * Draws and drives the title front end: an intro animation, a music on/off prompt, a six-entry
 * main menu, a five-spot map (worldIndex 0–4) with a seven-star picker (GameCanvas.level 0–6), a
 * scrolling story and two help pages. drawScene runs once per frame and advances the byte counters
 * frame and stage itself, so the animation and the screen changes keep pace with the frame rate.
 * handleKey reads those counters and the static GameCanvas fields demoMode, worldIndex, level and
 * unlockedLevels to move between screens. demoMode false covers intro, prompt and menu, and true
 * covers map and picker. The story and help overlays sit above both halves and take the first key
 * press.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 标题菜单：开场动画、音乐选择、关卡选择、故事与帮助画面。
 */
public final class MenuScreen {
    /**
     * Used only when a level is started from the star picker, to call beginLoading.
     */
    private GameCanvas game;
    /**
     * Screen phase. Outside demoMode, 0 is the music prompt, and from 1 upward the popup plays and
     * then the main menu shows. In demoMode, 0 is the map, and from 1 upward the popup plays and
     * then the star picker shows. drawScene advances it every frame while it is in a popup phase.
     * As a byte it wraps from 127 to -128, which drawScene turns back into 8.
     */
    private byte stage = 0;
    private Image frameA; // 帧动画A
    private Image frameB; // 帧动画B
    private Image frameBase; // 底框
    /**
     * Strip of menu label glyphs. drawScene shows one label by clipping a narrow window and
     * shifting the whole strip left, so that only the wanted columns fall inside the window.
     */
    private Image charImage;
    /**
     * Drawn twice beside the menu frame. On alternate three-frame halves of each six-frame cycle
     * the two copies shift 2 px toward each other. releaseImages does not clear this field.
     */
    public static Image imgFoot;
    /**
     * bobo2 is the full background, and bobo5 and bobo6 alternate over it. bobo3 and bobo1 sit
     * near the top right, and bobo0 stays at (30, 10) once it lands. bobo4 is drawn as three
     * separately clipped bands: image rows 0–99, 100–181 and 182–223.
     */
    private Image bobo1Image, bobo2Image, bobo3Image;
    private Image bobo4Image, bobo5Image, bobo6Image;
    private Image bobo7Image, bobo8Image, bobo0Image;
    /**
     * fallImage is split into five equal cells side by side and animated by cell frame % 5.
     * selectImage supplies the map highlights. starImage is split into four equal cells side by
     * side for the picker stars.
     */
    private Image fallImage, selectImage, starImage;
    /**
     * Fills the screen in drawSplash.
     */
    private Image bobo9Image;
    /**
     * While true, drawScene draws the story instead of checking the help pages, and the next key
     * press in handleKey leaves it.
     */
    private boolean showingStory;
    /**
     * drawScene reads this one char at a time, and its layout loop stops reading at the trailing
     * '&'.
     */
    private String storyText
            = "|贝贝自打出生就生活在一个连他自己也叫不上来名字的地方，这地方非常美丽，有山有水有河流，贝贝在这里生活的非常快乐。不过有一天贝贝无意中捡到了一张好似地图一样的东西，上面画着一条道路一直通向一座很高的山上，山上有一个金光闪闪的大果冻。果冻是贝贝最爱吃的东西。自从看到这张地图开始贝贝连着好几天都睡不好觉，梦里都是那个金光闪闪的果冻。这天早晨贝贝再一次的盯着地图看了好久，然后收拾了一下行囊，就出发了，向着地图中标记着大果冻的地方出发了。" + "&";
    /**
     * Pixels the story text has risen. It grows by one per drawn story frame and returns to 0 when
     * the end marker nears the top, so the text loops.
     */
    private int storyScroll;
    /**
     * Loaded from the resource path on first display and kept in static fields, so they outlive
     * this instance and are not touched by releaseImages.
     */
    public static Image help1Image, help2Image;
    /**
     * 0 means no help page; 1 and 2 name the page drawn and the page the next key advances from.
     * It is set to 1 when the story is dismissed.
     */
    public static byte helpPage;
    /**
     * Animation tick stored as a byte: after 127 it wraps to -128. Each branch of drawScene
     * replaces a negative value with its own restart point: 60 for the intro, 11 on the map, 0 for
     * the story.
     */
    private byte frame = 0;

    /**
     * Loads every menu image, then picks the entry point from static flags. With GameCanvas.inMenu
     * set, it clears the flag and keeps frame 0 and stage 0, so the intro plays from the start.
     * Otherwise frame 55 jumps to the intro's final pose, and stage becomes 0 (map) in demoMode or
     * 1 (menu popup) outside it.
     */
    public MenuScreen(GameCanvas game) {
        this.game = game;
        // Every loadImage call sits between loadResource and releaseResources; new images for this
        // screen belong in that span.
        ResourceLoader.loadResource("menu.MID");
        bobo1Image = ResourceLoader.loadImage("bobo1.png");
        bobo2Image = ResourceLoader.loadImage("bobo2.png");
        bobo3Image = ResourceLoader.loadImage("bobo3.png");
        bobo4Image = ResourceLoader.loadImage("bobo4.png");
        bobo5Image = ResourceLoader.loadImage("bobo5.png");
        bobo6Image = ResourceLoader.loadImage("bobo6.png");
        bobo7Image = ResourceLoader.loadImage("bobo7.png");
        bobo8Image = ResourceLoader.loadImage("bobo8.png");
        bobo9Image = ResourceLoader.loadImage("bobo9.png");
        bobo0Image = ResourceLoader.loadImage("bobo.png");
        charImage = ResourceLoader.loadImage("char.png");
        frameA = ResourceLoader.loadImage("m1.png");
        frameB = ResourceLoader.loadImage("m2.png");
        frameBase = ResourceLoader.loadImage("m3.png");
        imgFoot = ResourceLoader.loadImage("m4.png");
        fallImage = ResourceLoader.loadImage("feidie.png");
        selectImage = ResourceLoader.loadImage("select.png");
        starImage = ResourceLoader.loadImage("star.png");
        ResourceLoader.releaseResources();
        if (!GameCanvas.inMenu) {
            if (GameCanvas.demoMode) {
                frame = 55;
                stage = 0;
            } else {
                // Stage 1 rather than 0 skips the music prompt, so the popup starts on the next
                // drawn frame.
                frame = 55;
                stage = 1;
            }
        } else {
            GameCanvas.inMenu = false;
        }
    }

    /**
     * Full-screen splash. The clip is widened first because drawScene leaves small clip rectangles
     * behind.
     */
    public final void drawSplash(Graphics out) {
        out.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        out.drawImage(bobo9Image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one frame and advances the counters. It is the only place frame and stage grow, so
     * handleKey tests such as frame >= 55 or stage > 8 become true only after enough frames have
     * been drawn. x and y are reused. In the intro branch they hold the centred popup origin from
     * the start. In demoMode they are zeroed for the map and recomputed before the popup.
     */
    public final void drawScene(Graphics out) {
        int x, y;
        String s = null;
        if (!GameCanvas.demoMode) {
            // After wrapping, frame restarts at 60, so the intro stays in its final (>= 55) pose
            // for good; for example 127 becomes -128 and then 60.
            this.frame++;
            if (this.frame < 0) {
                this.frame = 60;
            }

            // Popup origin: frameBase is centred horizontally and a 208-pixel band is centred
            // vertically. For example, a 320-pixel-high screen gives y = (320 − 208) / 2 = 56.
            x = (GameUtil.screenWidth - this.frameBase.getWidth()) / 2; // 底框坐标
            y = (GameUtil.screenHeight - 208) / 2;

            out.drawImage(this.bobo2Image, 0, 0, Graphics.TOP | Graphics.LEFT);
            // For the first ten frames bobo3 rises 3 px per frame: frame 0 puts it at y 50 and
            // frame 9 at y 23. After that it is pinned at y 20.
            if (this.frame < 10) {
                out.drawImage(this.bobo3Image,
                        GameUtil.screenWidth - this.bobo3Image.getWidth() - 10,
                        50 - this.frame * 3, Graphics.TOP | Graphics.LEFT);
            } else {
                // frame % 6 < 3 swaps bobo5 and bobo6 every three frames.
                if (this.frame % 6 < 3) {
                    out.drawImage(this.bobo5Image, 0, 0, Graphics.TOP
                            | Graphics.LEFT);
                } else {
                    out.drawImage(this.bobo6Image, 0, 0, Graphics.TOP
                            | Graphics.LEFT);
                }
                out.drawImage(this.bobo3Image,
                        GameUtil.screenWidth - this.bobo3Image.getWidth() - 10,
                        20, Graphics.TOP | Graphics.LEFT);
            }
            out.drawImage(this.bobo1Image, GameUtil.screenWidth
                    - this.bobo1Image.getWidth(), 36, Graphics.TOP
                    | Graphics.LEFT);
            // 贝贝飞
            if (this.frame >= 10 & this.frame < 15) {
                // Frames 10–14: bobo0 moves 5 px left and 42 px up per frame from (90,
                // screenHeight). For example, frame 12 draws it at (80, screenHeight − 84).
                out.drawImage(this.bobo0Image, 90 - (this.frame - 10) * 5,
                        GameUtil.screenHeight - (this.frame - 10) * 42,
                        Graphics.TOP | Graphics.LEFT);
            } else if (this.frame >= 15 & this.frame < 20) {
                out.drawImage(this.bobo0Image, 30, 10, Graphics.TOP
                        | Graphics.LEFT);
                // Frames 15–19: the top band of bobo4 slides in from the left at x = (frame − 15)
                // × 19 − 75, which is −75 at frame 15 and 1 at frame 19. The 100-px clip keeps the
                // lower bands hidden.
                out.setClip((this.frame - 15) * 19 - 75,
                        GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 40
                        - 100, this.bobo4Image.getWidth(), 100);
                out.drawImage(this.bobo4Image, (this.frame - 15) * 19 - 75,
                        GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 40
                        - 100, Graphics.TOP | Graphics.LEFT);

                // The shift binds looser than the subtraction, so this is (frame − 15) × 16, and
                // the middle band enters from the right, reaching screenWidth − 64 at frame 19.
                // Drawing the image 100 px above its 82-px clip exposes image rows 100–181.
                out.setClip(GameUtil.screenWidth - (this.frame - 15 << 4),
                        GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 40
                        - 82, this.bobo4Image.getWidth(), 82);
                out.drawImage(this.bobo4Image, GameUtil.screenWidth - (this.frame - 15 << 4),
                        GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 40
                        - 100 - 82, Graphics.TOP | Graphics.LEFT);
            } else if ((this.frame >= 20) & (this.frame < 40)) {
                // Frames 20–39: both bands rest at x 15 and screenWidth − 112, while fallImage
                // moves 10 px left and 6 px down per frame.
                out.drawImage(this.bobo0Image, 30, 10, Graphics.TOP
                        | Graphics.LEFT);
                out.setClip(15, GameUtil.screenHeight - GameCanvas.lineHeight
                        * 1 - 40 - 100, this.bobo4Image.getWidth(), 100);
                out
                        .drawImage(this.bobo4Image, 15, GameUtil.screenHeight
                                - GameCanvas.lineHeight * 1 - 40 - 100,
                                Graphics.TOP | Graphics.LEFT);

                out.setClip(GameUtil.screenWidth - 112,
                        GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 40
                        - 82, this.bobo4Image.getWidth(), 82);
                out.drawImage(this.bobo4Image, GameUtil.screenWidth - 112,
                        GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 40
                        - 100 - 82, Graphics.TOP | Graphics.LEFT);
                // 飞碟
                out.setClip(GameUtil.screenWidth - (this.frame - 20) * 10 - 20,
                        27 + (this.frame - 20) * 6, this.fallImage.getWidth() / 5,
                        this.fallImage.getHeight());
                // Shifting the sheet left by (frame % 5) cell widths puts cell frame % 5 inside
                // the one-cell clip. For example, frame 23 shows cell 3, with the clip's left edge
                // at screenWidth − 50.
                out.drawImage(this.fallImage, GameUtil.screenWidth
                        - (this.frame - 20) * 10
                        - (this.frame % 5) * (this.fallImage.getWidth() / 5) - 20, 27
                        + (this.frame - 20) * 6, Graphics.TOP | Graphics.LEFT);
            } else if ((this.frame >= 40) & (this.frame < 55)) {
                // Frames 40–54 keep bobo0 and the first two bands fixed, slide the third band in,
                // and hold fallImage at (29, 143).
                out.drawImage(this.bobo0Image, 30, 10, Graphics.TOP
                        | Graphics.LEFT);
                out.setClip(15, GameUtil.screenHeight - GameCanvas.lineHeight
                        * 1 - 40 - 100, this.bobo4Image.getWidth(), 100);
                out
                        .drawImage(this.bobo4Image, 15, GameUtil.screenHeight
                                - GameCanvas.lineHeight * 1 - 40 - 100,
                                Graphics.TOP | Graphics.LEFT);

                out.setClip(GameUtil.screenWidth - 112,
                        GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 40
                        - 82, this.bobo4Image.getWidth(), 82);
                out.drawImage(this.bobo4Image, GameUtil.screenWidth - 112,
                        GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 40
                        - 100 - 82, Graphics.TOP | Graphics.LEFT);

                // The clip sits 182 px below the draw position, so it exposes image rows 182–223.
                // x = (frame − 45) × 15 runs from −75 at frame 40 to 135 at frame 54.
                out.setClip((this.frame - 45) * 15,
                        GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 5 - 42,
                        this.bobo4Image.getWidth(), 42);
                out.drawImage(this.bobo4Image, (this.frame - 45) * 15,
                        GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 5
                        - 100 - 82 - 42, Graphics.TOP | Graphics.LEFT);
                // 飞碟
                out.setClip(29, 143, this.fallImage.getWidth() / 5,
                        this.fallImage.getHeight());
                // Same cell selection as above, now at a fixed spot.
                out.drawImage(this.fallImage,
                        29 - (this.frame % 5) * (this.fallImage.getWidth() / 5), 143,
                        Graphics.TOP | Graphics.LEFT);
            } else if (this.frame >= 55) {
                // From frame 55 on, the picture is still apart from the fallImage cell cycle.
                out.drawImage(this.bobo0Image, 30, 10, Graphics.TOP
                        | Graphics.LEFT);
                out.setClip(15, GameUtil.screenHeight - GameCanvas.lineHeight
                        * 1 - 40 - 100, this.bobo4Image.getWidth(), 100);
                out
                        .drawImage(this.bobo4Image, 15, GameUtil.screenHeight
                                - GameCanvas.lineHeight * 1 - 40 - 100,
                                Graphics.TOP | Graphics.LEFT);

                out.setClip(GameUtil.screenWidth - 112,
                        GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 40
                        - 82, this.bobo4Image.getWidth(), 82);
                out.drawImage(this.bobo4Image, GameUtil.screenWidth - 112,
                        GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 40
                        - 100 - 82, Graphics.TOP | Graphics.LEFT);

                // The third band now rests 5 px from the right edge.
                out.setClip(GameUtil.screenWidth - this.bobo4Image.getWidth() - 5,
                        GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 5 - 42,
                        this.bobo4Image.getWidth(), 42);
                out.drawImage(this.bobo4Image, GameUtil.screenWidth
                        - this.bobo4Image.getWidth() - 5, GameUtil.screenHeight
                        - GameCanvas.lineHeight * 1 - 5 - 100 - 82 - 42,
                        Graphics.TOP | Graphics.LEFT);
                // 飞碟
                out.setClip(29, 143, this.fallImage.getWidth() / 5,
                        this.fallImage.getHeight());
                out.drawImage(this.fallImage,
                        29 - (this.frame % 5) * (this.fallImage.getWidth() / 5), 143,
                        Graphics.TOP | Graphics.LEFT);
            }
            // Music prompt. Nothing is drawn here until the intro reaches frame 55, which is also
            // when handleKey starts accepting the soft keys.
            if (stage == 0) {
                if (this.frame >= 55) {
                    out.setFont(GameUtil.smallFont);
                    out.setColor(0xffffff);
                    // Reset the clip, which the intro bands left narrowed, before drawing text.
                    out.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

                    s = "音乐开启";
                    // Centres a label four characters wide, using charWidth × 4.
                    x = (GameUtil.screenWidth - (GameCanvas.charWidth << 2)) / 2;
                    y = GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 5;
                    // Black copies one pixel left, right, up and down, then a white copy on top,
                    // give the label a dark outline. The two corner labels below repeat this
                    // pattern.
                    out.setColor(0x0);
                    out.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
                    out.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
                    out.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
                    out.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
                    out.setColor(0xffffff);
                    out.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
                    s = "是";
                    // The left-corner label sits 5 px in, beside the left soft key, which
                    // handleKey treats as music on.
                    x = 0;
                    y = GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 5;
                    out.setColor(0x0);
                    out.drawString(s, x + 1 + 5, y, Graphics.LEFT | Graphics.TOP);
                    out.drawString(s, x - 1 + 5, y, Graphics.LEFT | Graphics.TOP);
                    out.drawString(s, x + 5, y - 1, Graphics.LEFT | Graphics.TOP);
                    out.drawString(s, x + 5, y + 1, Graphics.LEFT | Graphics.TOP);
                    out.setColor(0xffffff);
                    out.drawString(s, x + 5, y, Graphics.LEFT | Graphics.TOP);
                    s = "否";
                    // The right-corner label sits charWidth + 5 px from the right edge, beside the
                    // right soft key, which turns music off.
                    x = GameUtil.screenWidth - GameCanvas.charWidth - 5;
                    y = GameUtil.screenHeight - GameCanvas.lineHeight * 1 - 5;
                    out.setColor(0x0);
                    out.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
                    out.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
                    out.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
                    out.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
                    out.setColor(0xffffff);
                    out.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                // Outside demoMode, any nonzero stage is the popup, and stage grows every frame.
                out.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                this.stage++;
                // A byte past 127 wraps negative. Restarting at 8 keeps the full menu on screen,
                // and handleKey's stage > 8 test passes again one frame later.
                if (this.stage < 0) {
                    this.stage = 8;
                }
                // 弹出部分
                if (this.stage < 5) {
                    // Popup timeline: stages 1–4 show frameA and 5–7 show frameB, each centred
                    // vertically against frameBase's height. From stage 8 the full frame and the
                    // menu are shown.
                    out
                            .drawImage(this.frameA, x, y + (this.frameBase.getHeight() - this.frameA.getHeight()) / 2, Graphics.TOP
                            | Graphics.LEFT);
                } else if (this.stage < 8) {
                    out
                            .drawImage(this.frameB, x, y + (this.frameBase.getHeight() - this.frameB.getHeight()) / 2, Graphics.TOP
                            | Graphics.LEFT);
                } else {
                    // Menu body: three label rows at y + 44, y + 67 and y + 90 show the entries
                    // before, at and after worldIndex, wrapping between 0 and 5.
                    int charHeight = this.charImage.getHeight();
                    out.drawImage(this.frameBase, x, y, Graphics.TOP
                            | Graphics.LEFT);
                    // The feet shift 2 px inward for three frames out of every six.
                    if (this.frame % 6 < 3) {
                        out.drawImage(this.imgFoot, x + 23 + 2, y + 65,
                                Graphics.TOP | Graphics.LEFT);
                        out.drawImage(this.imgFoot, x + 105 - 2, y + 65,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        out.drawImage(this.imgFoot, x + 23, y + 65,
                                Graphics.TOP | Graphics.LEFT);
                        out.drawImage(this.imgFoot, x + 105, y + 65,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    // 按当前选项从 char.png 中截取字块
                    if (GameCanvas.worldIndex == 0) {
                        // Each 13-px window shows one glyph. Here the window starts at x + 43 and
                        // the strip is drawn at x + 45 − 157, so strip columns 155–167 appear,
                        // then 168–180 in the next window. These are the same columns entry 5 uses
                        // for its middle row.
                        out.setClip(x + 43, y + 67 - 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 45 - 157, y + 67 - 23,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 39, y + 67 - 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 43 + 39 - 168, y + 67 - 23,
                                Graphics.TOP | Graphics.LEFT);

                        out.setClip(x + 43, y + 67, 53, charHeight);
                        out.drawImage(this.charImage, x + 45, y + 67,
                                Graphics.TOP | Graphics.LEFT);

                        out.setClip(x + 43, y + 67 + 23, 26, charHeight);
                        out.drawImage(this.charImage, x + 45 - 53, y + 67 + 23,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 26, y + 67 + 23, 26, charHeight);
                        out.drawImage(this.charImage, x + 45, y + 67 + 23,
                                Graphics.TOP | Graphics.LEFT);
                    } else if (GameCanvas.worldIndex == 1) {
                        // Entry 1: the previous row reuses entry 0's 53-px window. The current row
                        // puts strip columns 51–76 in the left 26-px window and columns 24–49 in
                        // the right one.
                        out.setClip(x + 43, y + 67 - 23, 53, charHeight);
                        out.drawImage(this.charImage, x + 45, y + 67 - 23,
                                Graphics.TOP | Graphics.LEFT);

                        out.setClip(x + 43, y + 67, 26, charHeight);
                        out.drawImage(this.charImage, x + 45 - 53, y + 67,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 26, y + 67, 26, charHeight);
                        out.drawImage(this.charImage, x + 45, y + 67,
                                Graphics.TOP | Graphics.LEFT);

                        out.setClip(x + 43, y + 67 + 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 45 - 80, y + 67 + 23,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 39, y + 67 + 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 43 + 39 - 91, y + 67 + 23,
                                Graphics.TOP | Graphics.LEFT);
                    } else if (GameCanvas.worldIndex == 2) {
                        out.setClip(x + 43, y + 67 - 23, 26, charHeight);
                        out.drawImage(this.charImage, x + 45 - 53, y + 67 - 23,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 26, y + 67 - 23, 26, charHeight);
                        out.drawImage(this.charImage, x + 45, y + 67 - 23,
                                Graphics.TOP | Graphics.LEFT);

                        out.setClip(x + 43, y + 67, 13, charHeight);
                        out.drawImage(this.charImage, x + 45 - 80, y + 67,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 39, y + 67, 13, charHeight);
                        out.drawImage(this.charImage, x + 43 + 39 - 91, y + 67,
                                Graphics.TOP | Graphics.LEFT);

                        out.setClip(x + 43, y + 67 + 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 45 - 106, y + 67 + 23,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 39, y + 67 + 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 43 + 39 - 117, y + 67 + 23,
                                Graphics.TOP | Graphics.LEFT);
                    } else if (GameCanvas.worldIndex == 3) {
                        out.setClip(x + 43, y + 67 - 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 45 - 80, y + 67 - 23,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 39, y + 67 - 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 43 + 39 - 91, y + 67 - 23,
                                Graphics.TOP | Graphics.LEFT);

                        out.setClip(x + 43, y + 67, 13, charHeight);
                        out.drawImage(this.charImage, x + 45 - 106, y + 67,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 39, y + 67, 13, charHeight);
                        out.drawImage(this.charImage, x + 43 + 39 - 117, y + 67,
                                Graphics.TOP | Graphics.LEFT);

                        out.setClip(x + 43, y + 67 + 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 45 - 131, y + 67 + 23,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 39, y + 67 + 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 43 + 39 - 142, y + 67 + 23,
                                Graphics.TOP | Graphics.LEFT);
                    } else if (GameCanvas.worldIndex == 4) {
                        out.setClip(x + 43, y + 67 - 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 45 - 106, y + 67 - 23,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 39, y + 67 - 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 43 + 39 - 117, y + 67 - 23,
                                Graphics.TOP | Graphics.LEFT);

                        out.setClip(x + 43, y + 67, 13, charHeight);
                        out.drawImage(this.charImage, x + 45 - 131, y + 67,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 39, y + 67, 13, charHeight);
                        out.drawImage(this.charImage, x + 43 + 39 - 142, y + 67,
                                Graphics.TOP | Graphics.LEFT);

                        out.setClip(x + 43, y + 67 + 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 45 - 157, y + 67 + 23,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 39, y + 67 + 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 43 + 39 - 168, y + 67 + 23,
                                Graphics.TOP | Graphics.LEFT);
                    } else if (GameCanvas.worldIndex == 5) {
                        out.setClip(x + 43, y + 67 - 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 45 - 131, y + 67 - 23,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 39, y + 67 - 23, 13, charHeight);
                        out.drawImage(this.charImage, x + 43 + 39 - 142, y + 67 - 23,
                                Graphics.TOP | Graphics.LEFT);

                        out.setClip(x + 43, y + 67, 13, charHeight);
                        out.drawImage(this.charImage, x + 45 - 157, y + 67,
                                Graphics.TOP | Graphics.LEFT);
                        out.setClip(x + 43 + 39, y + 67, 13, charHeight);
                        out.drawImage(this.charImage, x + 43 + 39 - 168, y + 67,
                                Graphics.TOP | Graphics.LEFT);

                        // Entry 5's next row wraps around to entry 0's 53-px window.
                        out.setClip(x + 43, y + 67 + 23, 53, charHeight);
                        out.drawImage(this.charImage, x + 45, y + 67 + 23,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else { // demoMode
            // demoMode branch: map and star picker.
            this.frame++;
            if (this.frame < 0) {
                // Restarting at 11 keeps frame ≥ 10, so bobo3 stays pinned and bobo5/bobo6 keep
                // alternating instead of replaying the slide.
                this.frame = 11;
            }

            out.drawImage(this.bobo2Image, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (this.frame < 10) {
                out.drawImage(this.bobo3Image,
                        GameUtil.screenWidth - this.bobo3Image.getWidth() - 10,
                        50 - this.frame * 3, Graphics.TOP | Graphics.LEFT);
            } else {
                if (this.frame % 6 < 3) {
                    out.drawImage(this.bobo5Image, 0, 0, Graphics.TOP
                            | Graphics.LEFT);
                } else {
                    out.drawImage(this.bobo6Image, 0, 0, Graphics.TOP
                            | Graphics.LEFT);
                }
                out.drawImage(this.bobo3Image,
                        GameUtil.screenWidth - this.bobo3Image.getWidth() - 10,
                        20, Graphics.TOP | Graphics.LEFT);
            }
            out.drawImage(this.bobo1Image, GameUtil.screenWidth
                    - this.bobo1Image.getWidth(), 36, Graphics.TOP
                    | Graphics.LEFT);

            // 标识焦点
            x = y = 0;
            // Map highlights: each of the five spots is clipped to a fixed rectangle and filled
            // from one of two selectImage offsets. One offset is used when worldIndex equals the
            // spot's index, the other when it does not. Spots 0 and 1 also move their clip between
            // the two cases.
            switch (GameCanvas.worldIndex) {
                case 0:
                    // Selected, spot 0 shows selectImage columns 0–49 and rows 32–91. Unselected,
                    // drawn from x 27 with a clip starting at y 201, it shows columns 50–99 and
                    // rows 28–90.
                    out.setClip(x + 50 + 27, y + 68 + 137, 50, 60);
                    out.drawImage(selectImage, x + 50 + 27, y + 68 + 105,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    out.setClip(x + 50 + 27, y + 64 + 137, 50, 63);
                    out.drawImage(selectImage, x + 50 - 23, y + 68 + 105,
                            Graphics.TOP | Graphics.LEFT);
                    break;
            }
            switch (GameCanvas.worldIndex) {
                case 1:
                    out.setClip(x + 118 + 77, y + 118 + 67, 28, 36);
                    out.drawImage(selectImage, x + 118 + 77 - 94, y + 118 + 67,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    out.setClip(x + 118 + 79, y + 118 + 67, 28, 36);
                    out.drawImage(selectImage, x + 118 + 79 - 124, y + 118 + 67,
                            Graphics.TOP | Graphics.LEFT);
                    break;
            }
            // Spots 2 and 3 keep one clip in both cases, so only the draw offset picks the cell. A
            // 100-px shift shows columns 100–127 for selected, and a 128-px shift shows columns
            // 128–155 otherwise.
            out.setClip(x + 85 + 37, y + 86 + 95, 28, 24);
            switch (GameCanvas.worldIndex) {
                case 2:
                    out.drawImage(selectImage, x + 85 + 37 - 100, y + 86 + 59,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    out.drawImage(selectImage, x + 85 + 37 - 128, y + 86 + 59,
                            Graphics.TOP | Graphics.LEFT);
                    break;
            }
            out.setClip(x + 135 + 37, y + 52 + 86, 28, 24);
            switch (GameCanvas.worldIndex) {
                case 3:
                    out.drawImage(selectImage, x + 135 + 37 - 100, y + 52 + 22,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    out.drawImage(selectImage, x + 135 + 37 - 128, y + 52 + 22,
                            Graphics.TOP | Graphics.LEFT);
                    break;
            }
            // Spot 4 shows columns 0–47 when selected and 47–94 otherwise.
            switch (GameCanvas.worldIndex) {
                case 4:
                    out.setClip(x + 85 + 37, y + 19 + 87, 48, 28);
                    out.drawImage(selectImage, x + 85 + 37, y + 19 + 87,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    out.setClip(x + 85 + 37, y + 19 + 87, 48, 28);
                    out.drawImage(selectImage, x + 85 - 10, y + 19 + 87,
                            Graphics.TOP | Graphics.LEFT);
                    break;
            }
            // Recompute the popup origin, because x and y were zeroed for the map coordinates
            // above.
            x = (GameUtil.screenWidth - this.frameBase.getWidth()) / 2; // 底框坐标
            y = (GameUtil.screenHeight - 208) / 2;
            out.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            // In demoMode, stage 0 means no popup, so stage only advances after handleKey sets it
            // to 1.
            if (this.stage > 0) {
                this.stage++;
                if (this.stage < 0) {
                    this.stage = 8;
                }

                if (this.stage < 5) {
                    out
                            .drawImage(this.frameA, x, y + (this.frameBase.getHeight() - this.frameA.getHeight()) / 2, Graphics.TOP
                            | Graphics.LEFT);
                } else if (this.stage < 8) {
                    out
                            .drawImage(this.frameB, x, y + (this.frameBase.getHeight() - this.frameB.getHeight()) / 2, Graphics.TOP
                            | Graphics.LEFT);
                } else {
                    out.drawImage(this.frameBase, x, y, Graphics.TOP
                            | Graphics.LEFT);
                    // starImage has four cells. Drawing from x + offset shows cell 0, from sx (one
                    // cell further left) shows cell 1, and subtracting half the width adds two
                    // cells. So a set flag shows cell 0 when selected and cell 2 otherwise, and a
                    // clear flag shows cell 1 or cell 3. For example, with a 64-px sheet, a
                    // selected clear-flag star at x + 25 exposes columns 16–31.
                    int sx = x - starImage.getWidth() / 4;
                    // 绘制星星*关卡个数
                    if (!GameCanvas.unlockedLevels[GameCanvas.worldIndex][0]) {
                        // Each of the seven stars repeats this four-way choice at its own offset.
                        // Star 0 sits at (x + 25, y + 25).
                        if (GameCanvas.level == 0) {
                            out.setClip(x + 25, y + 25, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 25, y + 25, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 25, y + 25, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 25 - starImage.getWidth() / 2, y + 25, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    } else {
                        if (GameCanvas.level == 0) {
                            out.setClip(x + 25, y + 25, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 25, y + 25, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 25, y + 25, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 25 - starImage.getWidth() / 2, y + 25, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    }
                    // Star 1 is at (55, 30) from the popup origin. The later stars follow at (85,
                    // 35), (55, 61), (25, 87), (55, 92) and (85, 97).
                    if (!GameCanvas.unlockedLevels[GameCanvas.worldIndex][1]) {
                        if (1 == GameCanvas.level) {
                            out.setClip(x + 55, y + 25 + 5, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 55, y + 25 + 5, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 55, y + 25 + 5, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 55 - starImage.getWidth() / 2, y + 25 + 5, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    } else {
                        if (1 == GameCanvas.level) {
                            out.setClip(x + 55, y + 25 + 5, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 55, y + 25 + 5, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 55, y + 25 + 5, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 55 - starImage.getWidth() / 2, y + 25 + 5, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    }
                    // Star 2 ends the first diagonal row.
                    if (!GameCanvas.unlockedLevels[GameCanvas.worldIndex][2]) {
                        if (2 == GameCanvas.level) {
                            out.setClip(x + 85, y + 25 + 10, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 85, y + 25 + 10, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 85, y + 25 + 10, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 85 - starImage.getWidth() / 2, y + 25 + 10, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    } else {
                        if (2 == GameCanvas.level) {
                            out.setClip(x + 85, y + 25 + 10, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 85, y + 25 + 10, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 85, y + 25 + 10, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 85 - starImage.getWidth() / 2, y + 25 + 10, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    }
                    if (!GameCanvas.unlockedLevels[GameCanvas.worldIndex][3]) {
                        if (3 == GameCanvas.level) {
                            out.setClip(x + 55, y + 25 + 36, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 55, y + 25 + 36, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 55, y + 25 + 36, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 55 - starImage.getWidth() / 2, y + 25 + 36, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    } else {
                        if (3 == GameCanvas.level) {
                            out.setClip(x + 55, y + 25 + 36, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 55, y + 25 + 36, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 55, y + 25 + 36, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 55 - starImage.getWidth() / 2, y + 25 + 36, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    }
                    if (!GameCanvas.unlockedLevels[GameCanvas.worldIndex][4]) {
                        if (4 == GameCanvas.level) {
                            out.setClip(x + 25, y + 25 + 48 + 14, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 25, y + 25 + 48 + 14, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 25, y + 25 + 48 + 14, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 25 - starImage.getWidth() / 2, y + 25 + 48 + 14, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    } else {
                        if (4 == GameCanvas.level) {
                            out.setClip(x + 25, y + 25 + 48 + 14, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 25, y + 25 + 48 + 14, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 25, y + 25 + 48 + 14, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 25 - starImage.getWidth() / 2, y + 25 + 48 + 14, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    }
                    if (!GameCanvas.unlockedLevels[GameCanvas.worldIndex][5]) {
                        if (5 == GameCanvas.level) {
                            out.setClip(x + 55, y + 25 + 60 + 7, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 55, y + 25 + 60 + 7, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 55, y + 25 + 60 + 7, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 55 - starImage.getWidth() / 2, y + 25 + 60 + 7, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    } else {
                        if (5 == GameCanvas.level) {
                            out.setClip(x + 55, y + 25 + 60 + 7, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 55, y + 25 + 60 + 7, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 55, y + 25 + 60 + 7, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 55 - starImage.getWidth() / 2, y + 25 + 60 + 7, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    }
                    // Star 6 is the highest index, matching handleKey's clamp of GameCanvas.level
                    // to 6.
                    if (!GameCanvas.unlockedLevels[GameCanvas.worldIndex][6]) {
                        if (6 == GameCanvas.level) {
                            out.setClip(x + 85, y + 25 + 72, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 85, y + 25 + 72, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 85, y + 25 + 72, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, sx + 85 - starImage.getWidth() / 2, y + 25 + 72, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    } else {
                        if (6 == GameCanvas.level) {
                            out.setClip(x + 85, y + 25 + 72, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 85, y + 25 + 72, Graphics.TOP | Graphics.LEFT);
                        } else {
                            out.setClip(x + 85, y + 25 + 72, starImage.getWidth() / 4,
                                    starImage.getHeight());
                            out.drawImage(starImage, x + 85 - starImage.getWidth() / 2, y + 25 + 72, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    }
                }
            }
            // Only the map branch draws the back button, and it draws it after any popup.
            GameCanvas.drawBackButton(out);
        }
        // The story is shown only outside demoMode, where frame was already incremented above.
        // Here it moves by 2 per call, so the 12-tick picture cycle takes 6 calls.
        if (showingStory) {
            out.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            this.frame++;
            if (this.frame < 0) {
                this.frame = 0;
            }

            // bobo7 and bobo8 swap every 6 ticks of frame % 12.
            if (this.frame % 12 < 6) {
                out
                        .drawImage(this.bobo7Image, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                out
                        .drawImage(this.bobo8Image, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Fills the band from y 250 to the bottom, behind the text, in the colour last set on
            // the Graphics.
            out.fillRect(0, 250, GameUtil.screenWidth, GameUtil.screenHeight - 250);

            // 故事文字向上滚动：'|' 换段并缩进两字，'&' 为结尾
            int textX = 8, textY = 250;
            // The text box is inset 8 px at each side and ends lineHeight + 5 px above the bottom.
            // For example, a 240×320 screen with lineHeight 16 gives a 224 × 49 box.
            int width = GameUtil.screenWidth - textX * 2;
            int height = GameUtil.screenHeight - textY - 5 - GameCanvas.lineHeight;
            s = this.storyText;
            out.setClip(textX, textY, width, height);
            char[] array = s.toCharArray();
            int xx = 0;
            // The first row starts 20 px above the box's bottom edge and rises 1 px per call as
            // storyScroll grows.
            int yy = textY - this.storyScroll + height - 20;
            int i = 0;
            out.setColor(0xffffff);
            out.setFont(GameUtil.smallFont);
            // Lays out characters row by row until the pen passes below the box. Rows are
            // lineHeight + 6 px apart.
            while (yy <= textY + height) {
                // Wraps before any character that would overrun the box width. The continue
                // re-examines the same character on the new row.
                if (xx + GameCanvas.charWidth > width) {
                    xx = 0;
                    yy += GameCanvas.lineHeight + 6;
                    continue;
                }
                // '|' is consumed and starts a new row indented by two character widths; the text
                // begins with one.
                if (array[i] == '|') {
                    i++;
                    xx = GameCanvas.charWidth << 1;
                    yy += GameCanvas.lineHeight + 6;
                } else if (array[i] == '&') {
                    // '&' is not consumed, so i stays on it. Each pass adds one box height until
                    // the loop exits, and the test below still reads array[i] as '&'.
                    yy += height;
                } else if (i < array.length) {
                    // Rows wholly above the box are laid out but not drawn; the clip trims rows
                    // that are partly visible.
                    if (yy + GameCanvas.lineHeight + 6 >= textY) {
                        out.drawChar(array[i], textX + xx, yy, Graphics.TOP
                                | Graphics.LEFT);
                    }
                    i++;
                    xx += GameCanvas.charWidth;
                }
            }
            // Restarts the scroll once the '&' row comes within 5 px of the box top. With textY
            // 250 and height 50, an '&' met at yy 254 exits at 304, and 304 − 50 = 254 ≤ 255, so
            // the scroll resets. An '&' met at yy 256 does not reset it.
            boolean b = yy - height <= textY + 5 & array[i] == '&';
            if (b) {
                this.storyScroll = 0;
            }
            // The increment follows the possible reset, so the next call starts at storyScroll 1.
            this.storyScroll++;
        } else {
            // Help pages are drawn only while the story is not showing, on top of whatever the
            // scene drew.
            if (helpPage == 1) {
                // Loads on first use; later calls reuse the static image.
                if (help1Image == null) {
                    try {
                        help1Image = Image.createImage("/help1.png");
                    } catch (Exception e) {
                        // A failed load only prints a message and leaves the field null.
                        System.out.println("noImage" + e.toString());
                    }
                }
                out.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                out.drawImage(help1Image, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (helpPage == 2) {
                if (help2Image == null) {
                    try {
                        help2Image = Image.createImage("/help2.png");
                    } catch (Exception e) {
                        System.out.println("noImage" + e.toString());
                    }
                }
                out.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                out.drawImage(help2Image, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Drops references to the menu images so they can be reclaimed once nothing else holds them.
     * drawScene and drawSplash dereference these fields, so neither must run on this instance
     * afterwards. imgFoot, starImage and the help images are left as they are.
     */
    public final void releaseImages() {
        bobo1Image = null;
        bobo2Image = null;
        bobo3Image = null;
        bobo4Image = null;
        bobo5Image = null;
        bobo6Image = null;
        bobo7Image = null;
        bobo8Image = null;
        bobo0Image = null;
        charImage = null;
        frameA = null;
        frameB = null;
        frameBase = null;
        fallImage = null;
        selectImage = null;
        bobo9Image = null;
    }

    /**
     * Routes one key press by priority: story first, then help page 1, help page 2, and then
     * either the map and picker (demoMode) or the prompt and menu. The next drawScene call picks
     * up every state change made here.
     */
    public final void handleKey(int key) {
        int unlockLevels;
        if (showingStory) {
            // Any key closes the story. It clears the whole 5×7 unlockedLevels table, resets
            // endingStage and opens help page 1.
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    GameCanvas.unlockedLevels[row][col] = false;
                }
            }
            GameCanvas.endingStage = 0;
            showingStory = false;
            helpPage = 1;
            return;
        }
        // Page 1 advances to page 2. demoMode, worldIndex 0 and stage 0 are set now, so the map is
        // ready when help ends.
        if (helpPage == 1) {
            helpPage = 2;
            GameCanvas.demoMode = true;
            GameCanvas.worldIndex = 0;
            stage = 0;
            return;
        }
        // Page 2 closes help, which leaves the map at spot 0 showing.
        if (helpPage == 2) {
            helpPage = 0;
            GameCanvas.demoMode = true;
            GameCanvas.worldIndex = 0;
            stage = 0;
            return;
        }
        if (GameCanvas.demoMode) {
            if (stage == 0) {
                // Down moves to the previous spot, never below 0, and the sound plays only when
                // the spot changes.
                if ((key == GameUtil.keyDown) || (key == GameUtil.keyNum8)) {
                    if (GameCanvas.worldIndex > 0) {
                        GameUtil.playSound(10);
                        GameCanvas.worldIndex--;
                    }
                } else if ((key == GameUtil.keyUp) || (key == GameUtil.keyNum2)) {
                    // Up first counts the set flags in the current spot's row of unlockedLevels.
                    unlockLevels = 0;
                    for (int i = 0; i < 7; i++) {
                        if (GameCanvas.unlockedLevels[GameCanvas.worldIndex][i]) {
                            unlockLevels++;
                        }
                    }
                    // Spot 0 needs all seven flags to move up, and other spots need five. For
                    // example, spot 2 with flags 0–4 set moves to 3, but with four set it stays.
                    if (GameCanvas.worldIndex == 0) {
                        if (unlockLevels >= 7) {
                            GameCanvas.worldIndex++;
                            GameUtil.playSound(10);
                        }
                    } else if (unlockLevels >= 5) {
                        GameUtil.playSound(10);
                        GameCanvas.worldIndex++;
                    }
                    // From spot 4 with five flags the index briefly becomes 5 and is clamped back
                    // to 4; the sound has already played.
                    if (GameCanvas.worldIndex > 4) {
                        GameCanvas.worldIndex = 4;
                        return;
                    }
                } else if ((key == GameUtil.keyFire) || (key == GameUtil.keyNum5)) {
                    // Fire opens the picker on star 0 and starts the popup at stage 1.
                    GameCanvas.level = 0;
                    stage = 1;
                } else if (key == GameUtil.keySoftRight) {
                    // The right soft key returns to the main menu with entry 1 highlighted. Stage
                    // 9 skips the popup and already passes the menu's stage > 8 check.
                    GameCanvas.worldIndex = 1;
                    stage = 9;
                    GameCanvas.demoMode = false;
                }
                return;
            }
            // Picker keys work only once the popup reaches stage 8; at stages 1–7 keys are
            // ignored.
            if (stage >= 8) {
                if ((key == GameUtil.keyDown) || (key == GameUtil.keyNum8)) {
                    // On spot 0 the cursor moves down only if the current star's flag is set; on
                    // other spots it moves freely. level is then clamped to 6.
                    if (GameCanvas.worldIndex != 0 || GameCanvas.unlockedLevels[0][GameCanvas.level]) {
                        GameCanvas.level++;
                    }
                    if (GameCanvas.level > 6) {
                        GameCanvas.level = 6;
                        return;
                    }
                } else if ((key == GameUtil.keyUp) || (key == GameUtil.keyNum2)) {
                    // Up moves to the previous star, clamped at 0.
                    GameCanvas.level--;
                    if (GameCanvas.level < 0) {
                        GameCanvas.level = 0;
                        return;
                    }
                } else if ((key == GameUtil.keyFire) || (key == GameUtil.keyNum5)) {
                    // Encodes the choice as (spot + 1) × 10 + star + 1; for example, spot 2 and
                    // star 3 give 34.
                    GameUtil.level = (byte) ((GameCanvas.worldIndex + 1) * 10 + GameCanvas.level + 1);
                    GameCanvas.level = 0;
                    // GameCanvas.level is reset to 0 after it is encoded, and then loading starts
                    // and screenState becomes 5.
                    game.beginLoading();
                    GameCanvas.bStarted = true;
                    GameCanvas.screenState = 5;
                } else if (key == GameUtil.keySoftRight) {
                    // The right soft key closes the picker back to the map. Frame 70 keeps bobo3
                    // pinned rather than replaying its slide.
                    frame = 70;
                    stage = 0;
                    GameCanvas.level = 0;
                }
            }
        } else {
            if (stage == 0) {
                // Soft keys count only once the intro reaches frame 55, which is when the prompt
                // appears.
                if (frame >= 55) {
                    if (key == GameUtil.keySoftLeft) {
                        // Either soft key stores the music choice, moves to stage 1 to start the
                        // popup, and calls startMusic.
                        GameUtil.musicOn = true;
                        stage++;
                        GameUtil.startMusic();
                        return;
                    } else if (key == (GameUtil.keySoftRight)) {
                        GameUtil.musicOn = false;
                        stage++;
                        GameUtil.startMusic();
                        return;
                    }
                }
            } else {
                // Menu keys wait for stage 9, one frame after the full menu first appears at stage
                // 8.
                if (stage > 8) {
                    if ((key == GameUtil.keyUp) || (key == GameUtil.keyNum2)) {
                        System.out.println("sasd");
                        // Up and down cycle worldIndex through the six entries, wrapping between 0
                        // and 5.
                        GameCanvas.worldIndex--;
                        if (GameCanvas.worldIndex < 0) {
                            GameCanvas.worldIndex = 5;
                            return;
                        }
                    } else if ((key == GameUtil.keyDown) || (key == GameUtil.keyNum8)) {
                        GameCanvas.worldIndex++;
                        if (GameCanvas.worldIndex > 5) {
                            GameCanvas.worldIndex = 0;
                            return;
                        }
                    } else if ((key == GameUtil.keyFire) || (key == GameUtil.keyNum5)) {
                        // Fire acts on the highlighted entry.
                        switch (GameCanvas.worldIndex) {
                            case 0:
                                // Entry 0 opens the story. Dismissing it clears unlockedLevels and
                                // leads through both help pages to the map.
                                showingStory = true;
                                break;
                            case 1:
                                // Entry 1 sets the first star flag of spot 0 and goes straight to
                                // the map at spot 0.
                                GameCanvas.unlockedLevels[0][0] = true;
                                GameCanvas.demoMode = true;
                                GameCanvas.worldIndex = 0;
                                stage = 0;
                                break;
                            case 2:
                                // Entry 2 stops the music before switching to screenState 13.
                                // Entries 3 and 4 switch to 6 and 17 without stopping it.
                                GameUtil.stopMusic();
                                GameCanvas.screenState = 13;
                                break;
                            case 3:
                                GameCanvas.screenState = 6;
                                break;
                            case 4:
                                GameCanvas.screenState = 17;
                                break;
                            case 5:
                                // Entry 5 stops the loop, destroys the MIDlet, notifies the
                                // platform and then clears the static instance, in that order.
                                GameCanvas.isRunning = false;
                                GameCanvas.stopLoop();
                                Midlet.instance.destroyApp(true);
                                ((MIDlet) Midlet.instance).notifyDestroyed();
                                Midlet.instance = null;
                                break;
                        }
                    }
                }
            }
        }
    }
}
