/* Overwrites what the console echoes with the mask while a password is typed, until stopped. */
public class MaskingThread implements Runnable {
    /**
     * volatile, so the loop sees a stop set from the reading thread.
     */
    private volatile boolean stop;
    private final String mask;

    public MaskingThread(String mask) {
        this.mask = mask;
    }

    public void run() {
        while (!stop) {
            // \010 is a backspace: it steps back over the character just echoed and prints the
            // mask in its place.
            System.out.print("\010" + mask);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void stopMasking() {
        this.stop = true;
    }
}
