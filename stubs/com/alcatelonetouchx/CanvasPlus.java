// Stand-in for the handset maker's full-screen canvas, which no registry serves. It is a plain
// MIDP Canvas that hands the host's key events to keyPressee and keyReleasee.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {

    protected void keyPressed(int keyCode) {
        keyPressee(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyReleasee(keyCode);
    }

    protected abstract void keyPressee(int keyCode);

    protected abstract void keyReleasee(int keyCode);
}
