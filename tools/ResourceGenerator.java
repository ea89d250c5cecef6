/*
 * Builds the game's resources in code. main takes the source and output directories and writes
 * loose PNG and MIDI files into the output. It then groups further images into packs, one per
 * sprite sheet and one per range of stages built from the text layouts. A pack is a one-byte entry
 * count, one 28-byte directory entry per file (20-byte name, offset, length), then the bodies in
 * directory order. Every pack field goes through the Le writer, and main must set the static out
 * directory before write runs.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The project's resource generator. The build runs it as
 * {@code java tools/ResourceGenerator.java res target/classes}: it writes the placeholder images,
 * the MIDI tracks and the packs that ResourceLoader reads, from the tables below and the level
 * layouts in res/levels. Art is flat colour, music a few plain notes. Numbers in packs are
 * little-endian.
 */
public class ResourceGenerator {
    /**
     * Set once by main; write resolves every file against out, and levelPack reads layouts under
     * src.
     */
    static File out;
    static File src;

    public static void main(String[] args) throws Exception {
        src = new File(args[0]);
        out = new File(args[1]);
        // If the directory cannot be made, mkdirs only returns false and the first
        // FileOutputStream throws.
        out.mkdirs();
        // jar root: GameCanvas, HelpScreen, MenuScreen
        write("logo.png", png(120, 40, 0xff3366cc));
        write("bbox.png", png(60, 30, 0xffcc9933));
        write("Logo1.png", png(160, 80, 0xff33aa55));
        // A two-colour strip is two 24 by 16 frames side by side, which makes a 48 by 16 image.
        write("loading.png", strip(24, 16, 0xffffcc00, 0xffff9900));
        write("loading1.png", png(100, 16, 0xff6699ff));
        write("back.png", strip(30, 20, 0xffcc3333, 0xff993333));
        write("help1.png", png(240, 320, 0xff99ccff));
        write("help2.png", png(240, 320, 0xffccff99));
        write("helpImage.png", png(240, 320, 0xfffff0d0));
        write("5.png", png(120, 30, 0xff886644));
        // music: the title, the ending, stages 1-2, stages 3-5, won (7) and try again (8)
        write("start.mid", midi(true, 60, 64, 67, 72));
        write("end.mid", midi(true, 72, 67, 64, 60));
        write("level01.mid", midi(true, 60, 62, 64, 65, 67));
        write("level03.mid", midi(true, 57, 60, 64, 69));
        write("7.mid", midi(false, 72, 76, 79, 84));
        write("8.mid", midi(false, 67, 63, 60));

        // LinkedHashMap keeps put order, so pack lists the entries and places their bodies in the
        // order written here.
        Map<String, byte[]> menu = new LinkedHashMap<String, byte[]>();
        menu.put("bobo.png", png(60, 60, 0xffff99cc));
        menu.put("bobo1.png", png(80, 40, 0xff66cc66));
        menu.put("bobo2.png", png(240, 320, 0xff88ccee));
        menu.put("bobo3.png", png(80, 40, 0xffffffff));
        menu.put("bobo4.png", png(100, 224, 0xff559944));
        menu.put("bobo5.png", png(40, 20, 0xffffee55));
        menu.put("bobo6.png", png(40, 20, 0xffeecc33));
        menu.put("bobo7.png", png(240, 320, 0xff334466));
        menu.put("bobo8.png", png(240, 320, 0xff445577));
        menu.put("bobo9.png", png(240, 320, 0xffffd700));
        menu.put("char.png", png(330, 20, 0xff993300));
        menu.put("m1.png", png(60, 60, 0xffddbb88));
        menu.put("m2.png", png(110, 120, 0xffddbb88));
        menu.put("m3.png", png(150, 180, 0xffeeddaa));
        menu.put("m4.png", png(12, 12, 0xffcc0000));
        menu.put("feidie.png", strip(20, 20, 0xff999999, 0xffaaaaaa, 0xffbbbbbb, 0xffaaaaaa, 0xff999999));
        menu.put("select.png", png(200, 200, 0xffffcc66));
        // star frames: unlocked selected, locked selected, unlocked, locked
        menu.put("star.png", strip(20, 20, 0xffffee00, 0xff996633, 0xffccaa00, 0xff777777));
        write("menu.MID", pack(menu));

        Map<String, byte[]> ui = new LinkedHashMap<String, byte[]>();
        ui.put("anniu.png", png(96, 80, 0xff336699));
        ui.put("jiao.png", strip(32, 32, 0xffff0000, 0xffcc0000, 0xff990000, 0xffcc0000));
        ui.put("number.png", png(110, 14, 0xff000000));
        ui.put("shou.png", strip(21, 25, 0xffffcc99, 0xffffbb88, 0xffffaa77, 0xff66cc66, 0xffcc3333));
        ui.put("tou.png", png(120, 40, 0xff663399));
        ui.put("zhuan.png", png(70, 28, 0xffffffff));
        ui.put("jiantou.png", png(47, 21, 0xffffff00));
        ui.put("tryAgain.png", png(120, 40, 0xff444444));
        ui.put("radar.png", strip(16, 16, 0xffff0000, 0xffffff00));
        write("jiemian.MID", pack(ui));

        Map<String, byte[]> tools = new LinkedHashMap<String, byte[]>();
        for (int i = 1; i <= 9; i++) {
            // The grey ramp i × 0x1c1c1c keeps each channel at most 9 × 0x1c = 252, so nothing
            // carries into the next channel; 009.png is 0xfffcfcfc.
            tools.put("00" + i + ".png", png(40, 40, 0xff000000 | i * 0x1c1c1c));
        }
        tools.put("tools0.png", png(30, 10, 0xff996600));
        tools.put("tools00.png", png(100, 10, 0xffffffff));
        tools.put("tools01.png", png(200, 150, 0xffccbb99));
        tools.put("tools02.png", png(200, 150, 0xffbbaa88));
        tools.put("tools03.png", png(200, 150, 0xffaa9977));
        tools.put("tools04.png", png(200, 150, 0xff998866));
        tools.put("tools05.png", png(200, 80, 0xff887755));
        tools.put("tools06.png", png(200, 80, 0xffffcc00));
        // The same 5.png is also written loose at the jar root.
        tools.put("5.png", png(120, 30, 0xff886644));
        write("tools.MID", pack(tools));

        sprites();
        levels();
    }

    // ---------------------------------------------------------------- sprite sheets

    /**
     * Each sheet: module size, module colours, hit box {x, y, w, h} from the sprite position (also
     * its attack box), frame count (frame f draws module FRAME_MODULE(f)), and its actions.
     * An action is "C n" (chain to action n at its end), "L k" (loop back to entry k) or "H" (hold
     * the last entry), then entries "frame/hold/dx/dy".
     */
    static void sprites() throws Exception {
        // hero: frames 0-29 mode 0 (blue), 30-51 mode 1 (red), 52-72 mode -1 (green), 6 dead
        String[] hero = {
            "L0 0/4/0/0 1/4/0/0",            // 0 wait, mode 0
            "L0 2/2/3/0 3/2/3/0",            // 1 walk, mode 0
            "C1 4/2/0/0 9/3/0/0 5/2/0/0",    // 2 touch a card, mode 0
            "H 6/1/0/0",                     // 3 dead or stuck
            "C5 7/6/3/-3",                   // 4 ledge: small jump
            "L0 11/1/3/4",                   // 5 fall, mode 0
            "C1 12/2/0/0 12/2/0/0",          // 6 land, mode 0
            "H 0/1/0/0", "H 0/1/0/0",        // 7, 8
            "L0 52/4/0/0 54/4/0/0",          // 9 wait, mode -1
            "L0 30/4/0/0 31/4/0/0",          // 10 wait, mode 1 / cheer
            "L0 30/4/0/0 31/4/0/0",          // 11 wait, mode 1
            "L0 32/2/3/0 33/2/3/0",          // 12 walk, mode 1
            "C12 34/3/0/0 41/3/0/0 35/3/0/0", // 13 break a stone
            "L0 55/2/3/0 56/2/3/0",          // 14 walk (and land), mode -1
            "C14 64/2/0/0 57/3/0/0",         // 15 ledge: turn back, mode -1
            "C14 58/2/0/0 48/3/0/0 60/2/0/0", // 16 touch a card, mode -1
            "C12 36/2/0/0 50/3/0/0 37/2/0/0", // 17 touch a card, mode 1
            "C19 38/12/4/-6",                // 18 ledge: big jump, mode 1
            "L0 39/1/4/5",                   // 19 fall, mode 1
            "C12 40/2/0/0 40/2/0/0",         // 20 land, mode 1
            "C1 12/2/0/0", "C1 12/2/0/0",    // 21, 22
            "H 0/1/0/0", "H 0/1/0/0", "H 0/1/0/0", // 23-25
            "C5 28/2/4/-8 42/8/4/-8",        // 26 thrown by the hippo
            "L0 61/1/3/4"};                  // 27 fall, mode -1
        Map<String, byte[]> heroPack = new LinkedHashMap<String, byte[]>();
        Le exp = new Le().name("hero").s(1).s(2).s(0).s(0);
        heroPack.put("hero.exp", exp.bytes());
        // Four 12 by 24 modules, with a hit box centred on x and ending at the feet. The 73 frames
        // map onto modules through frameModule, not frame % 4.
        sheet(heroPack, "hero", 12, 24, new int[] {0xff3355ff, 0xffff3333, 0xff33aa33, 0xff888888},
                new int[] {-6, -24, 12, 24}, 73, hero);
        write("hero.MID", pack(heroPack));

        // A shared 16 by 16 box, with the sprite position at the middle of its bottom edge.
        int[] obj = {-8, -16, 16, 16};
        // the tools and map objects that move: idle, fall forward, land, knocked, land, bump,
        // fall, land, thrown
        String[] thing = {"L0 0/4/0/0 1/4/0/0", "L0 2/1/3/4", "C0 3/2/0/0", "C1 2/4/3/-3", "C0 3/2/0/0",
            "L0 2/1/0/4", "L0 2/1/0/4", "C0 3/2/0/0", "C1 4/6/4/-8"};
        String[] one = {"L0 0/4/0/0"};
        sheetPack("behemot", 20, 16, 0xff8866aa, new int[] {-10, -16, 20, 16}, 6,
                "L0 0/4/0/0", "C0 1/3/0/0 2/3/0/0 3/3/0/0");                  // 16 hippo
        sheetPack("efficacy", 16, 16, 0xffffff66, obj, 11, "H 7/2/0/0 8/2/0/0 10/2/0/0");   // 102
        sheetPack("hudei", 12, 12, 0xffff66ff, new int[] {-6, -12, 12, 12}, 2,
                "L0 0/4/0/0", "L0 1/3/2/-1 1/3/-2/1");                          // 23
        sheetPack("shu", 24, 40, 0xff227722, new int[] {-12, -40, 24, 40}, 2, "L0 0/4/0/0", "H 1/4/0/0"); // 22
        sheetPack("niao", 16, 12, 0xff6699cc, obj, 1, one);
        sheetPack("mogu", 16, 16, 0xffcc6633, obj, 1, one);
        sheetPack("guodong2", 16, 16, 0xffff9933, obj, 5, thing);              // 13
        sheetPack("arrow", 16, 16, 0xffffffff, obj, 4, "L0 0/4/0/0", "L0 1/4/0/0", "L0 2/4/0/0",
                "L0 3/4/0/0");                                                   // 100
        sheetPack("bianshenka1", 16, 16, 0xffff4444, obj, 5, thing);           // 10
        sheetPack("bianshenka2", 16, 16, 0xff44ff44, obj, 5, thing);           // 11
        sheetPack("bianshenka5", 16, 16, 0xff4444ff, obj, 5, thing);           // 12
        sheetPack("star", 24, 24, 0xffffee00, new int[] {-12, -24, 24, 24}, 4,
                "C1 0/6/0/0 1/4/0/0 2/20/0/0", "H 3/4/0/0");                   // 35
        sheetPack("launcher", 20, 16, 0xff666666, new int[] {-10, -16, 20, 16}, 6,
                "L0 0/4/0/0", "H 3/3/0/0 4/1/0/0 5/3/0/0");                     // 15
        sheetPack("zhuan", 16, 16, 0xffffffff, obj, 5, thing);                 // 30
        sheetPack("zhadanzhu", 12, 12, 0xffff88aa, new int[] {-6, -12, 12, 12}, 1,
                "L0 0/4/6/0", "L0 0/4/-6/0", "L0 0/4/6/0", "L0 0/4/-6/0", "L0 0/4/0/-6",
                "L0 0/4/0/6");                                                   // 18
        // Actions 0 to 8 each loop one frame, 14 down to 6. Action 9 runs through the same frames,
        // each held 6 updates while moving 4 down; action 12 does so in place. Both chain to
        // action 13, which holds frame 0, so the sheet needs 15 frames, 0 to 14.
        String[] bomb = new String[14];
        StringBuilder falling = new StringBuilder("C13");
        StringBuilder standing = new StringBuilder("C13");
        for (int k = 0; k < 9; k++) {
            bomb[k] = "L0 " + (14 - k) + "/4/0/0";
            falling.append(' ').append(14 - k).append("/6/0/4");
            standing.append(' ').append(14 - k).append("/6/0/0");
        }
        bomb[9] = falling.toString();
        bomb[10] = bomb[11] = "H 0/1/0/0";
        bomb[12] = standing.toString();
        bomb[13] = "H 0/2/0/0";
        sheetPack("from", 16, 16, 0xff222222, obj, 15, bomb);                  // 14
        sheetPack("baozha", 48, 48, 0xffff6600, new int[] {-24, -40, 48, 48}, 4,
                "C1 0/2/0/0 1/2/0/0 2/4/0/0 3/4/0/0", "H 3/1/0/0");            // 101
        sheetPack("hua", 16, 16, 0xffff99ff, obj, 1, one);
        sheetPack("shitou1", 48, 8, 0xff996633, new int[] {-24, -8, 48, 8}, 1, one); // 31
        sheetPack("shu1", 16, 16, 0xff336633, obj, 1, one);
        sheetPack("guodong1", 24, 24, 0xffffcc00, new int[] {-12, -24, 24, 24}, 2, "L0 0/4/0/0 1/4/0/0"); // 19
        sheetPack("shirenhua", 20, 24, 0xffaa0044, new int[] {-10, -24, 20, 24}, 9,
                "L0 0/4/0/0", "H 5/2/0/0 6/2/0/0 7/2/0/0 8/4/0/0", "H 0/1/0/0", "H 1/1/0/0"); // 1
        sheetPack("feidei", 16, 16, 0xff999999, obj, 1, one);
        sheetPack("shitou", 32, 32, 0xff777766, new int[] {-16, -32, 32, 32}, 8,
                "L0 0/4/0/0", "H 5/2/0/0 6/2/0/0 7/2/0/0");                     // 17
        sheetPack("bob", 16, 24, 0xff00aaaa, new int[] {-8, -24, 16, 24}, 8,
                "L0 0/4/0/0", "L0 1/2/2/0 2/2/2/0", "C1 3/2/0/0 7/2/0/0 4/2/0/0", "L0 5/1/2/4"); // 2
    }

    /**
     * Gives a sheet up to four modules, each one darker step of colour, and writes it as its own
     * pack named after the sheet.
     */
    static void sheetPack(String name, int w, int h, int colour, int[] box, int frames, String... actions)
            throws Exception {
        Map<String, byte[]> p = new LinkedHashMap<String, byte[]>();
        int[] colours = new int[Math.min(frames, 4)];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = shade(colour, i);
        }
        sheet(p, name, w, h, colours, box, frames, actions);
        write(name + ".MID", pack(p));
    }

    /**
     * Applies Color.darker step times; step 0 returns the colour as given.
     */
    static int shade(int argb, int step) {
        Color c = new Color(argb, true);
        for (int i = 0; i < step; i++) {
            c = c.darker();
        }
        return c.getRGB();
    }

    /** Writes X.png, X.cmu, X.frm and X.act into the pack. */
    static void sheet(Map<String, byte[]> p, String name, int w, int h, int[] colours, int[] box, int frames,
            String[] actions) throws Exception {
        p.put(name + ".png", strip(w, h, colours));
        // .cmu holds the name, the module count, then x, y, w, h per module. Module m sits at x =
        // m × w in the strip, so four 16-wide modules start at 0, 16, 32 and 48.
        Le cmu = new Le().name(name).s(colours.length);
        for (int m = 0; m < colours.length; m++) {
            cmu.s(m * w).s(0).s(w).s(h);
        }
        p.put(name + ".cmu", cmu.bytes());
        // Each frame has one part: its module, drawn with its top-left at the box's x, y from the
        // sprite position. With {-8, -16}, a 16 by 16 module covers the box exactly.
        Le frm = new Le().name(name).s(frames);
        for (int f = 0; f < frames; f++) {
            frm.b(1).s(frameModule(name, f, colours.length)).s(box[0]).s(box[1]);
        }
        p.put(name + ".frm", frm.bytes());
        // Per action: a 20-byte name a0, a1, ..., the entry count and five header bytes. Then come
        // 22 bytes per entry: frame and hold as bytes, dx and dy as shorts, and the box twice.
        Le act = new Le().name(name).s(actions.length);
        for (int a = 0; a < actions.length; a++) {
            String[] parts = actions[a].trim().split("\\s+");
            char mode = parts[0].charAt(0);
            // H carries no number and gets 0; any mode letter other than L or C writes both flags
            // as 0, the same as H.
            int arg = parts[0].length() > 1 ? Integer.parseInt(parts[0].substring(1)) : 0;
            act.name("a" + a).b(parts.length - 1);
            // loop to start, loop start entry, next action, chain, unused
            act.b(mode == 'L' ? 1 : 0).b(mode == 'L' ? arg : 0).b(mode == 'C' ? arg : 0).b(mode == 'C' ? 1 : 0).b(0);
            for (int e = 1; e < parts.length; e++) {
                String[] v = parts[e].split("/");
                // Frame and hold are single bytes, so values above 255 keep only their low 8 bits.
                act.b(Integer.parseInt(v[0])).b(Integer.parseInt(v[1]));
                act.s(Integer.parseInt(v[2])).s(Integer.parseInt(v[3]));
                for (int k = 0; k < 2; k++) {
                    act.s(box[0]).s(box[1]).s(box[2]).s(box[3]);
                }
            }
        }
        p.put(name + ".act", act.bytes());
    }

    /**
     * Hero frames pick modules by range: 0-29 module 0, 30-51 module 1, 52-72 module 2, and frame
     * 6 module 3. Other sheets cycle, so frame 7 of a four-module sheet draws module 3.
     */
    static int frameModule(String name, int f, int modules) {
        if (name.equals("hero")) {
            return f == 6 ? 3 : f < 30 ? 0 : f < 52 ? 1 : 2;
        }
        return f % modules;
    }

    // ---------------------------------------------------------------- levels

    /** Packs that GameCanvas.loadLevelMap opens, and the stages each holds. */
    static void levels() throws Exception {
        // Stages 1 and 2 share level1.MID, stage 3 has level3.MID, and stages 4 and 5 share
        // level4.MID.
        levelPack("level1.MID", 1, 2);
        levelPack("level3.MID", 3, 3);
        levelPack("level4.MID", 4, 5);
    }

    /** Layout of level stage-level: 1-1 to 1-4 each have their own, the others are flat. */
    static String layout(int stage, int level) {
        if (stage == 1 && level <= 4) {
            // Level 3 of stage 1 takes the one-letter slice C, so the layout read is levels/C.txt.
            return "ABCD".substring(level - 1, level);
        }
        return "A";
    }

    static void levelPack(String packName, int firstStage, int lastStage) throws Exception {
        Map<String, byte[]> p = new LinkedHashMap<String, byte[]>();
        Map<String, byte[]> entities = new LinkedHashMap<String, byte[]>();
        for (int s = firstStage; s <= lastStage; s++) {
            // Seven levels per stage, each map named level<stage>-<level>.map, such as
            // level3-4.map.
            for (int l = 1; l <= 7; l++) {
                String name = layout(s, l);
                List<String> lines = Files.readAllLines(new File(src, "levels/" + name + ".txt").toPath(),
                        StandardCharsets.UTF_8);
                p.put("level" + s + "-" + l + ".map", map(lines, name + ".ent"));
                // Entity lists are keyed by layout name, so levels sharing a layout share one .ent
                // entry. Putting the same key again keeps its first position and replaces the
                // bytes with identical ones.
                entities.put(name + ".ent", entities(lines));
            }
        }
        // Entity files follow all the maps in the directory, and every level pack carries the same
        // obstacle table and tiles.
        p.putAll(entities);
        p.put("level1.obl", obstacles());
        // tile 1 sky, tile 2 ground
        p.put("tiles.def", new Le().name("tiles.bmp").s(2).b(0).s(0).s(0).i(0).b(0).s(16).s(0).i(0).bytes());
        p.put("tiles.png", strip(16, 16, 0xffaaddff, 0xff996633));
        write(packName, pack(p));
    }

    /** Map rows are the lines of 45 characters: '#' ground (solid), anything else sky. */
    static byte[] map(List<String> lines, String entityName) {
        StringBuilder grid = new StringBuilder();
        int rows = 0;
        for (String line : lines) {
            // Only lines of exactly 45 characters count as rows; other lengths, and lines starting
            // with obj, are skipped.
            if (line.length() == 45 && !line.startsWith("obj")) {
                grid.append(line);
                rows++;
            }
        }
        // The header is three zero bytes, the tiles.def and entity names as 20-byte fields, a 1,
        // the row count and the width 45 as shorts, then two zero bytes.
        Le m = new Le().b(0).b(0).b(0).name("tiles.def").name(entityName).b(1).s(rows).s(45).b(0).b(0);
        // Two layers of rows × 45 bytes follow: tile ids, 2 for ground and 1 for sky, then the
        // solid flags, 1 for ground.
        for (int i = 0; i < grid.length(); i++) {
            m.b(grid.charAt(i) == '#' ? 2 : 1);
        }
        for (int i = 0; i < grid.length(); i++) {
            m.b(grid.charAt(i) == '#' ? 1 : 0);
        }
        return m.bytes();
    }

    /** Lines "obj type kind x y group offsetX offsetY", all in list 1 (level objects). */
    static byte[] entities(List<String> lines) {
        Le records = new Le();
        int count = 0;
        for (String line : lines) {
            if (!line.startsWith("obj ")) {
                continue;
            }
            // Text after # is dropped and the fields split on spaces. A missing field throws
            // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
            String[] v = line.split("#")[0].trim().split("\\s+");
            int type = Integer.parseInt(v[1]);
            // Each record is 44 bytes: x, y, a list byte 1, kind, 0, group, 0, 20 zeros, type, 7
            // zeros, then the two offsets as single bytes, so -3 is stored as 0xfd.
            records.s(Integer.parseInt(v[3])).s(Integer.parseInt(v[4])).b(1).s(Integer.parseInt(v[2])).s(0)
                    .s(Integer.parseInt(v[5])).s(0).zeros(20).s(type).zeros(7)
                    .b(Integer.parseInt(v[6])).b(Integer.parseInt(v[7]));
            count++;
        }
        // A header of four shorts, the third being the record count, then the records.
        return new Le().s(0).s(0).s(count).s(0).raw(records.bytes()).bytes();
    }

    /** Sheet, hit padding and start action of every (type, kind) that a level or the code spawns. */
    static byte[] obstacles() {
        Object[][] rows = {
            {0, 0, "Hero", 0}, {1, 0, "shirenhua", 0}, {2, 0, "bob", 0}, {10, 0, "bianshenka1", 0},
            {11, 0, "bianshenka2", 0}, {12, 0, "bianshenka5", 0}, {13, 0, "guodong2", 0}, {15, 0, "launcher", 0},
            {16, 0, "behemot", 0}, {17, 0, "shitou", 0}, {19, 0, "guodong1", 0}, {22, 0, "shu", 0},
            {23, 0, "hudei", 0}, {30, 0, "zhuan", 0}, {31, 0, "shitou1", 0}, {35, 0, "star", 0},
            {10, 1, "bianshenka1", 0}, {11, 1, "bianshenka2", 0}, {12, 1, "bianshenka5", 0},
            {13, 1, "guodong2", 0}, {15, 1, "launcher", 0}, {16, 1, "behemot", 0},
            {18, 1, "zhadanzhu", 0}, {18, 2, "zhadanzhu", 1}, {101, 1, "baozha", 0},
            {102, 4, "efficacy", 0}, {102, 5, "efficacy", 0}};
        // The count byte covers the 27 rows plus 9 bomb and 4 arrow records, 40 in all, each 27
        // bytes long.
        Le o = new Le().b(rows.length + 9 + 4);
        for (Object[] r : rows) {
            obstacle(o, (Integer) r[0], (Integer) r[1], (String) r[2], (Integer) r[3]);
        }
        for (int k = 0; k <= 8; k++) {
            // A bomb, type 14, of kind k starts in action k of its sheet, for kinds 0 to 8.
            obstacle(o, 14, k, "from", k);
        }
        for (int k = 1; k <= 4; k++) {
            // Arrows, type 100, are kinds 1 to 4 and start in actions 0 to 3.
            obstacle(o, 100, k, "arrow", k - 1);
        }
        return o.bytes();
    }

    static void obstacle(Le o, int type, int kind, String sheet, int action) {
        // A record holds type and kind as shorts, the two padding bytes 32, the sheet name in 20
        // bytes, and the start action.
        o.s(type).s(kind).b(32).b(32).name(sheet).b(action);
    }

    // ---------------------------------------------------------------- formats

    static byte[] pack(Map<String, byte[]> entries) {
        // The count is one byte, so the format holds at most 255 entries.
        Le header = new Le().b(entries.size());
        // Bodies start after the count and one 28-byte directory entry per file. With 3 entries
        // the first body is at 85, and the next at 85 plus its length.
        int offset = 1 + 28 * entries.size();
        Le body = new Le();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            header.name(e.getKey()).i(offset).i(e.getValue().length);
            offset += e.getValue().length;
            body.raw(e.getValue());
        }
        return header.raw(body.bytes()).bytes();
    }

    static byte[] png(int w, int h, int argb) throws Exception {
        return strip(w, h, argb);
    }

    /** Frames of w x h side by side, each one flat colour. */
    static byte[] strip(int w, int h, int... argb) throws Exception {
        // The image is w × count wide, and each frame is filled with its colour, alpha included.
        BufferedImage img = new BufferedImage(w * argb.length, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < argb.length; i++) {
            g.setColor(new Color(argb[i], true));
            g.fillRect(i * w, 0, w, h);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** A one-track MIDI file that plays the notes in turn, a quarter note each. */
    static byte[] midi(boolean loop, int... notes) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // The track opens with delta 0 and a program change on channel 0 (0xC0). Then each note
        // gets a note-on with velocity 90 and, 480 ticks later, its note-off.
        track.write(0);
        track.write(0xC0);
        track.write(loop ? 0 : 11);
        for (int n : notes) {
            track.write(0);
            track.write(0x90);
            track.write(n);
            track.write(90);
            // 0x83 0x60 is the variable-length delta 3 × 128 + 0x60 = 480, one quarter note at the
            // header's 0x01E0 = 480 ticks per quarter.
            track.write(0x83);
            track.write(0x60);
            track.write(0x80);
            track.write(n);
            track.write(0);
        }
        // End-of-track meta event FF 2F 00; four notes give a track of 3 + 4 × 9 + 4 = 43 bytes.
        track.write(0);
        track.write(0xFF);
        track.write(0x2F);
        track.write(0);
        byte[] t = track.toByteArray();
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        // The header chunk has length 6, format 0, one track and division 480, then the MTrk tag.
        // The track length is written big-endian as MIDI requires, unlike the pack numbers.
        f.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xE0, 'M', 'T', 'r', 'k'}, 0, 18);
        f.write(t.length >>> 24);
        f.write(t.length >>> 16);
        f.write(t.length >>> 8);
        f.write(t.length);
        f.write(t, 0, t.length);
        return f.toByteArray();
    }

    static void write(String name, byte[] data) throws Exception {
        // Replaces any existing file of that name in out.
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(data);
        f.close();
    }

    /** Little-endian writer. */
    static class Le {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Le b(int v) {
            // ByteArrayOutputStream.write keeps the low 8 bits, so b(-3) writes 0xfd and b(300)
            // writes 0x2c.
            b.write(v);
            return this;
        }

        Le s(int v) {
            // Low byte first: s(0x1234) writes 0x34, then 0x12.
            return b(v).b(v >> 8);
        }

        Le i(int v) {
            // Two shorts, the low one first, so i(0x12345678) writes 78 56 34 12.
            return s(v).s(v >> 16);
        }

        /** A 20-byte name padded with NUL. */
        Le name(String n) {
            byte[] t = n.getBytes(StandardCharsets.ISO_8859_1);
            b.write(t, 0, t.length);
            // A name longer than 20 bytes gets no padding and shifts every later field, so each
            // name must fit in 20 bytes.
            return zeros(20 - t.length);
        }

        Le zeros(int n) {
            for (int k = 0; k < n; k++) {
                b.write(0);
            }
            return this;
        }

        Le raw(byte[] data) {
            b.write(data, 0, data.length);
            return this;
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }
}
