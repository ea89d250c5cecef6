/*
 * Shared game helpers: screen size and key codes, fonts, axis-aligned box tests between the hero
 * and creatures, outlined text, and MIDI music through a single Player. Each box test compares
 * position plus offset and size on both axes, and the hero is always element 0 of GameCanvas.hero.
 * startMusic and playMusic set bMusicing once a player starts, stopMusic closes the player and
 * clears the flag, and startMusic does nothing while the flag is set.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameUtil extends GameBase {

    public static int screenWidth = 240;
    public static int screenHeight = 320;

    // nível atual; as dezenas escolhem a música da fase
    public static byte level = 0;

    private static Player mp;
    public static boolean musicOn = false;
    private static boolean bMusicing = false;
    private static boolean bMusicRetry = false;

    /**
     * Face 32 is monospace; smallFont is plain and small (0, 8), and largeFont is bold and large
     * (1, 16).
     */
    public static final Font smallFont = Font.getFont(32, 0, 8);
    private static Font largeFont = Font.getFont(32, 1, 16);

    // Configurações de teclas
    public static int keySoftLeft = 21;
    public static int keySoftRight = 22;
    public static int keyUp = 1;
    public static int keyDown = 2;
    public static int keyLeft = 3;
    public static int keyRight = 4;
    public static int keyFire = 5;
    /**
     * The keyNum values are the character codes of digits '2', '4', '5', '6' and '8' (50..56).
     */
    public static int keyNum2 = 50;
    public static int keyNum4 = 52;
    public static int keyNum5 = 53;
    public static int keyNum6 = 54;
    public static int keyNum8 = 56;

    private static boolean optionFlag = false;
    private static int optionValue = 12;
    public static int invalidKey = -1;

    /**
     * Tests the hero's body box against creature i's attack box. Each test rejects only when one
     * box lies wholly past the other using strict comparisons, so touching edges count as a hit:
     * hero x 10..30 and box 30..50 collide. Free creatures are not skipped.
     */
    public static boolean collidesWithPlayer(Creature creature, int i) {
        if (GameCanvas.hero.getPosX(0) + GameCanvas.hero.getAnchorX(0) + GameCanvas.hero.getBoxWidth(0) < creature
                .getPosX(i) + creature.getAttackX(i)
                || GameCanvas.hero.getPosX(0) + GameCanvas.hero.getAnchorX(0) > creature.getPosX(i)
                        + creature.getAttackX(i) + creature.getAttackWidth(i)
                || GameCanvas.hero.getPosY(0) + GameCanvas.hero.getAnchorY(0) + GameCanvas.hero.getBoxHeight(0) < creature
                        .getPosY(i) + creature.getAttackY(i)
                || GameCanvas.hero.getPosY(0) + GameCanvas.hero.getAnchorY(0) > creature.getPosY(i)
                        + creature.getAttackY(i) + creature.getAttackHeight(i)) {
            return false;
        }
        return true;
    }

    public static boolean isPlayerHittingActive(Creature creature, int i) {
        // A free slot never collides; otherwise the hero's body box is tested against creature i's
        // body box.
        if (creature.isFree(i)) {
            return false;
        }
        if (GameCanvas.hero.getPosX(0) + GameCanvas.hero.getAnchorX(0) + GameCanvas.hero.getBoxWidth(0) < creature
                .getPosX(i) + creature.getAnchorX(i)
                || GameCanvas.hero.getPosX(0) + GameCanvas.hero.getAnchorX(0) > creature.getPosX(i)
                        + creature.getAnchorX(i) + creature.getBoxWidth(i)
                || GameCanvas.hero.getPosY(0) + GameCanvas.hero.getAnchorY(0) + GameCanvas.hero.getBoxHeight(0) < creature
                        .getPosY(i) + creature.getAnchorY(i)
                || GameCanvas.hero.getPosY(0) + GameCanvas.hero.getAnchorY(0) > creature.getPosY(i)
                        + creature.getAnchorY(i) + creature.getBoxHeight(i)) {
            return false;
        }
        return true;
    }

    /**
     * Tests creature2 element i2's body box against creature element i's body box, with edges
     * counting as overlap.
     */
    public static boolean collidesBoxes(Creature creature, int i, Creature creature2, int i2) {
        if (creature2.getPosX(i2) + creature2.getAnchorX(i2) + creature2.getBoxWidth(i2) < creature.getPosX(i)
                + creature.getAnchorX(i) || creature2.getPosX(i2) + creature2.getAnchorX(i2) > creature.getPosX(i)
                        + creature.getAnchorX(i) + creature.getBoxWidth(i)
                || creature2.getPosY(i2) + creature2.getAnchorY(i2) + creature2.getBoxHeight(i2) < creature.getPosY(i)
                        + creature.getAnchorY(i)
                || creature2.getPosY(i2) + creature2.getAnchorY(i2) > creature.getPosY(i) + creature.getAnchorY(i)
                        + creature.getBoxHeight(i)) {
            return false;
        }
        return true;
    }

    public static boolean isCursorInBox(Creature creature, int i) {
        if (creature.isFree(i)) {
            return false;
        }
        // The point cursorX/cursorY must lie inside the hit box, edges included.
        if (GameCanvas.cursorX < creature.getPosX(i) + creature.getAnchorX(i)
                || GameCanvas.cursorX > creature.getPosX(i) + creature.getAnchorX(i) + creature.getBoxWidth(i)
                || GameCanvas.cursorY < creature.getPosY(i) + creature.getAnchorY(i)
                || GameCanvas.cursorY > creature.getPosY(i) + creature.getAnchorY(i) + creature.getBoxHeight(i)) {
            return false;
        }
        return true;
    }

    /**
     * Tests creature element i's attack box against creature2 element i2's body box; neither is
     * checked for being free.
     */
    public static boolean attackBoxCollides(Creature creature, int i, Creature creature2, int i2) {
        if (creature2.getPosX(i2) + creature2.getAnchorX(i2) + creature2.getBoxWidth(i2) < creature.getPosX(i)
                + creature.getAttackX(i) || creature2.getPosX(i2) + creature2.getAnchorX(i2) > creature.getPosX(i)
                        + creature.getAttackX(i) + creature.getAttackWidth(i)
                || creature2.getPosY(i2) + creature2.getAnchorY(i2) + creature2.getBoxHeight(i2) < creature.getPosY(i)
                        + creature.getAttackY(i)
                || creature2.getPosY(i2) + creature2.getAnchorY(i2) > creature.getPosY(i) + creature.getAttackY(i)
                        + creature.getAttackHeight(i)) {
            return false;
        }
        return true;
    }

    // Desenha texto branco com contorno preto
public static final void drawOutlinedString(Graphics g, String s, int i, int i2, int i3) {
        g.setFont(smallFont);
        // White is drawn last, over black copies shifted one pixel left, right, up and down.
        // Anchor 20 is TOP|LEFT, and the colour and font stay changed afterwards.
        int textColor = 16777215;
        g.setColor(0);
        g.drawString(s, i + 1, i2, 20);
        g.drawString(s, i - 1, i2, 20);
        g.drawString(s, i, i2 - 1, 20);
        g.drawString(s, i, i2 + 1, 20);
        g.setColor(textColor);
        g.drawString(s, i, i2, 20);
    }

    public static void startMusic(){
        // This object exists only to reach a Class for getResourceAsStream; paths starting with /
        // resolve from the resource root.
        Object lock = new Object();
        try {
            if(!musicOn){
        return;
        }
        // A running player is never replaced, so changing tracks needs stopMusic first.
        if(bMusicing){
        return;
        }
        InputStream fis = null;
        if(GameCanvas.screenState == 3){
        fis = lock.getClass().getResourceAsStream("/start.mid");
    }else if(GameCanvas.screenState == 15){
        fis = lock.getClass().getResourceAsStream("/end.mid");
    }else if(level / 10 <= 2){
        fis = lock.getClass().getResourceAsStream("/level01.mid");
    }else{
        fis = lock.getClass().getResourceAsStream("/level03.mid");
    }
        mp = Manager.createPlayer(fis, "audio/midi");
        // A loop count of -1 repeats until the player is stopped. Level 30 is on VolumeControl's 0
        // to 100 scale.
        mp.setLoopCount(- 1);
        mp.prefetch();
        VolumeControl vc = (VolumeControl) mp.getControl("VolumeControl");
        vc.setLevel(30);
        mp.start();
        bMusicing = true;
    }catch(Exception e){
        System.out.println("Open mid Err "+e);
        // Only this exact error text triggers stopMusic and one fresh attempt. Any other error,
        // or the same one again, leaves music off.
        if(!bMusicRetry && e.toString().equals("javax.microedition.media.MediaException: -18")){
        // The flag is raised around the nested call so it cannot retry again, then lowered so
        // later calls may retry.
        bMusicRetry = true;
        stopMusic();
        startMusic();
        bMusicRetry = false;
    }
    }
    }

    /** Track played once by playMusic, 0 when none; stopMusic forgets it. */
    public static int currentMusic = 0;

    /** Stops what plays and, when music is on, plays track id (/id.mid) once. */
    public static void playMusic(int id) {
        // stopMusic zeroes currentMusic, so the id is stored after it, and it is kept even when
        // music is off.
        stopMusic();
        currentMusic = id;
        if (!musicOn) {
            return;
        }
        try {
            mp = Manager.createPlayer(new Object().getClass().getResourceAsStream("/" + id + ".mid"), "audio/midi");
            mp.prefetch();
            mp.start();
            // Marks the player as running, so startMusic leaves it alone and stopMusic closes it.
            bMusicing = true;
        } catch (Exception e) {
            System.out.println("Open mid Err " + e);
        }
    }

    /**关闭声音文件*/
public static void stopMusic(){
        // Cleared even when nothing is playing.
        currentMusic = 0;
        try {
            if(!bMusicing){
        return;
        }
        mp.realize();
        mp.close();
        bMusicing = false;
    }catch(Exception e){
        System.out.println("Close Mid Err "+e);
        }
    }

    public static void onIdle(){}

    public static void playSound(int id){}

}
