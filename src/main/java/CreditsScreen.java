/*
 * Draws one of two credits pages over the help background and handles keys on that screen. Up or 2
 * selects page 0 and down or 8 selects page 1 for drawPage. The right soft key leaves by setting
 * GameCanvas.screenState to 12 once a game has started, and to 3 otherwise.
 */
import javax.microedition.lcdui.Graphics;

/**
 * @explain
 * The class defines the credits screen.
 */
public final class CreditsScreen {

    // The following variable is used for specify the page to display.
    private byte page;

    /**
     * @explain
     * This method draws credits screen.
     */
    public final void drawPage(Graphics g) {
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        g.setColor(0);
        g.drawImage(HelpScreen.helpImage, 0, 0, 0);
        g.setColor(0);
        g.setFont(GameUtil.smallFont);
        // Rows sit one line height plus a pixel apart, and the heading is one row above startY.
        // For example, lineHeight 12 gives rows at 65, 78 and 91.
        int offsetY = GameCanvas.lineHeight + 1;
        int startY = 52 + (offsetY << 1);
        if (page == 0) {
            g.drawString("开发公司：", 72, startY - offsetY, 0);
            g.drawString("示例游戏", 72, startY, 0);
            g.drawString("工作室", 72, startY + offsetY, 0);
            g.drawString("客服电话:", 72, startY + (offsetY << 1), 0);
            g.drawString("000-12345678", 72, startY + offsetY * 3, 0);
            g.drawString("客服邮箱:", 72, startY + (offsetY << 2), 0);
            g.drawString("support@studio.example", 72, startY + offsetY * 5, 0);
            // Centred on the assumption that the label is three characters wide, placed one row
            // plus 8 pixels above the bottom edge.
            g.drawString("下一页", (GameUtil.screenWidth - GameCanvas.charWidth * 3) / 2, GameUtil.screenHeight - offsetY - 8, 0);
        } else {
            g.drawString("制作小组:", 72, startY - offsetY, 0);
            g.drawString("策划(原案):张三", 72, startY, 0);
            g.drawString("策划(执行):赵六", 72, startY + offsetY, 0);
            g.drawString("美术:孙七", 72, startY + (offsetY << 1), 0);
            g.drawString("程序:周八", 72, startY + offsetY * 3, 0);
            g.drawString("上一页", (GameUtil.screenWidth - GameCanvas.charWidth * 3) / 2, GameUtil.screenHeight - offsetY - 8, 0);
        }
        GameCanvas.drawBackButton(g);
    }

    /**
     * @explain
     * This method handle key event of  credits screen.
     * @param keyId : key code of some key.
     */
    public final void handleKey(int keyId) {
        if (keyId == GameUtil.keySoftRight) {
            if (GameCanvas.bStarted) {
                GameCanvas.screenState = 12;
            } else {
                GameCanvas.screenState = 3;
            }
        } else if (keyId == GameUtil.keyUp || keyId == GameUtil.keyNum2) {
            page = 0;
        } else if (keyId == GameUtil.keyDown || keyId == GameUtil.keyNum8) {
            page = 1;
        }
    }

}
