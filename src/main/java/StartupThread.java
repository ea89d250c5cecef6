/**
 * Runs GameCanvas.enterLevel when isLoading is set, then waits 300 ms and clears the flag.
 */
final class StartupThread extends Thread
{
    private GameCanvas canvas;
    
    StartupThread(final GameCanvas canvas) {
        this.canvas = canvas;
    }
    
    public final void run() {
        if (GameCanvas.isLoading) {
            GameCanvas.enterLevel(this.canvas);
        }
        GameCanvas.sleepMillis(300L);
        GameCanvas.isLoading = false;
    }
}
