/*
 * Draws the help screen: a fixed instruction text laid out character by character with its own
 * wrapping, paging and colouring, framed by a background, a title, a back button and a bottom
 * image. paint calls drawWrappedText, which draws the current page and also raises maxPageIndex
 * when the text continues below it. handleKey pages through the text, cycles MenuScreen.helpPage
 * so that one of two full-screen pictures is drawn after the text, or leaves the screen and resets
 * the paging.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen {
    /**
     * Markup read by drawWrappedText: '|' starts a new line only when the current line already has
     * text, so repeated bars add no blank lines; '&' ends the text; '[' and ']' mark headings.
     */
    private String helpText = "||[基本玩法]|玩家不能直接控制主角,但可以在主角通过的路径上放置各种道具,改变主"
                              + "角的状态及方向,帮助主角越过各种陷阱和地形,最终吃到大果冻,完成游戏.||"
                              + "[主角有三种状态]|[普通状态]遇到地图边缘自动小跳跃.|[大力水手状态]遇到地图边缘自动大跳跃.|"
                              + "[忍者神龟状态]遇到地图边缘转身往回走.||[游戏可以摆放多种道具]||[中果冻]|忍者神龟状态碰到会"
                              + "转身,普通状态碰到会推着走,大力水手状态碰到会吃掉并变成普通状态.|[河马]|可以吸收状态卡,中果冻,"
                              + "小果冻道具,然后喷射出去,使其可以飞的很远很高.|[手形光标]|用来放置道具和抓起放置好的道具放回道具栏.|"
                              + "|[基本操作]|方向键或数字键[2,4,6,8]:移动屏幕或移动手形光标.|中间键或数字键[5]:调出道具板或确认选"
                              + "择.|左软键:播放或暂停游戏.|右软键:调出游戏菜单或取消选择.||[其他操作]|中间键或数字键[5]:游"
                              + "戏播放时镜头锁定主角.|道具操作:用手形光标放置在地图中的道具,可以随意移动或放回道具板(手形光标"
                              + "拿起道具时,按右软键取消选择,道具即消失出现在道具板中).|注意:地图中已事先放置好的道具不能移动"
                              + "不能放回道具板.||&";

    public static Image helpImage;
    private static Image bottomImage;
    /**
     * Counted in page steps, where one step is the visible text height rounded down to whole
     * lines.
     */
    private byte pageIndex;
    private byte maxPageIndex;

    public HelpScreen() {
        try {
            MenuScreen.help1Image=Image.createImage("/help1.png");
            MenuScreen.help2Image=Image.createImage("/help2.png");
            helpImage = Image.createImage("/helpImage.png");
        } catch (Exception ex) {
            System.out.println("noImage" + ex.toString());
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        g.setColor(0x000000);
        g.drawImage(helpImage, 0, 0, 0);

        // 绘制标题
        g.setColor(0);
        g.setFont(GameUtil.smallFont);
        // The title is two characters, so it is centred on a width of two charWidth.
        g.drawString("帮助",
            (GameUtil.screenWidth - (GameCanvas.charWidth << 1)) / 2,
            21, 0);

        // 帮助文本区域参数
        int infoHeight = GameUtil.screenHeight - 80 - (GameCanvas.lineHeight << 1);

        // 绘制自动换行的帮助文本
       g.setFont(GameUtil.smallFont);
        drawWrappedText(g, helpText,
            20,
            25 + GameCanvas.lineHeight,
            GameUtil.screenWidth-40,
            infoHeight);
        GameCanvas.drawBackButton(g);
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        // Reloaded from /5.png on every paint, then drawn centred 50 pixels above the bottom edge.
        try {
            bottomImage = Image.createImage("/5.png");
        } catch (Exception ex) {
            System.out.println("noImage" + ex.toString());
        }
        g.drawImage(bottomImage,
            (GameUtil.screenWidth - bottomImage.getWidth()) / 2,
            GameUtil.screenHeight - 50, 0);
        
         g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
         // helpPage 1 or 2 draws its picture at the top-left after the text; 0 shows only the
         // text.
         if(MenuScreen.helpPage==1){
             g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
             g.drawImage(MenuScreen.help1Image,0,0,0);
         }else if(MenuScreen.helpPage==2){
             g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
             g.drawImage(MenuScreen.help2Image,0,0,0);
         }
        
        

    }

    /**
     * 绘制自动换行的文本
     *
     * @param g Graphics
     * @param text String
     * @param x int
     * @param y int
     * @param width int
     * @param height int
     */
    public final void drawWrappedText(Graphics g, String text, int x, int y,
                                int width,
                                int height) {
        // Lays characters out in fixed cells of charWidth and wraps when the next cell would pass
        // width. curX is relative to x, and curY is the unshifted layout position from which each
        // page offset is subtracted.
        final char[] textChars = text.toCharArray();
        int curX = 0;
        int curY = y;
        int lineY = GameCanvas.lineHeight + 4;
        // The clip keeps whole lines only. With lineY 16 and height 200 it is 192 pixels tall, and
        // 192 is also the page step used below.
        g.setClip(x, y, width, height / lineY * lineY);
        for (int cahrIndex = 0; cahrIndex < textChars.length; cahrIndex++) {
            if (curX + GameCanvas.charWidth > width) {
                curX = 0;
                curY += lineY;
            }
            if (textChars[cahrIndex] == '|') {
                if (curX != 0) {
                    curY += lineY;
                }
                curX = 0;
            } else if (textChars[cahrIndex] == '&') {
                // At the end marker one more page is allowed if the last line, shifted for this
                // page, lies below height. Because this is rechecked on each paint, Down can go at
                // most one page further each time.
                if ((curY - pageIndex * (height / lineY * lineY)) > height) {
                    maxPageIndex = (byte) (pageIndex + 1);
                }
            } else {
                // A line is drawn only if its shifted top is positive and its bottom stays above y
                // + height. Hidden characters still advance curX.
                if ( (curY - pageIndex * (height / lineY * lineY) +
                      GameCanvas.lineHeight < y + height) &&
                    (curY - pageIndex * (height / lineY * lineY) > 0)) {
                    // Colour is sticky: the key digits turn it red, a character just after '['
                    // turns it blue, and ']' resets it to black. The bracket checks start at the
                    // third character.
                    if (textChars[cahrIndex] == '2' ||
                        textChars[cahrIndex] == '4' ||
                        textChars[cahrIndex] == '6' ||
                        textChars[cahrIndex] == '8' ||
                        textChars[cahrIndex] == '5') {
                        g.setColor(0xff0000);

                    } else if (cahrIndex > 1) {
                        if (textChars[cahrIndex - 1] == '[') {
                            g.setColor(0x0000ff);
                        } else if (textChars[cahrIndex] == ']') {
                            g.setColor(0x000000);
                        }
                    }
                    if (textChars[cahrIndex] == '[' ||
                        textChars[cahrIndex] == ']' ||
                        textChars[cahrIndex] == '/') {
                        g.drawChar(textChars[cahrIndex], x + curX + 3,
                            curY - pageIndex * (height / lineY * lineY), 0);
                    } else {
                        g.drawChar(textChars[cahrIndex], x + curX,
                            curY - pageIndex * (height / lineY * lineY), 0);
                    }


                }
                // Bars and the end marker take no cell; every other character takes one, drawn or
                // not.
                curX += GameCanvas.charWidth;
            }
        }
    }

    /**
     * The right soft key goes to screen state 12 once a game has started, otherwise to 3. It also
     * resets paging and the picture, so the next visit opens on the first text page.
     */
    public final void handleKey(int key) {
        if (key == GameUtil.keySoftRight) {
            if (GameCanvas.bStarted) {
                GameCanvas.screenState = 12;
            } else {
                GameCanvas.screenState = 3;
            }
            pageIndex = 0;
            maxPageIndex = 0;
            MenuScreen.helpPage=0;
        } else if (key == GameUtil.keyUp || key == GameUtil.keyNum2) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = 0;
            }
        } else if (key == GameUtil.keyDown || key == GameUtil.keyNum8) {
            pageIndex++;
            if (pageIndex > maxPageIndex) {
                pageIndex = maxPageIndex;
            }
        }else if (key == GameUtil.keyFire || key == GameUtil.keyNum5) {
            // Cycles helpPage 0, 1, 2, then back to 0.
            if(MenuScreen.helpPage==0){
             MenuScreen.helpPage=1;
            }else if(MenuScreen.helpPage==1){
             MenuScreen.helpPage=2;
            }else if(MenuScreen.helpPage==2){
             MenuScreen.helpPage=0;
            }
           
        }

    }

}
