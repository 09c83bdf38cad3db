import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once per JVM, and waits, bounded, for what
 * the program shows.
 */
final class Host {

    interface Condition {
        boolean holds();
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;

    static final int KEY_1 = 49, KEY_3 = 51;

    /** Starts MG and waits until its main menu is current. */
    static void startToMenu() {
        if (MG.display == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MG" });
        }
        await(() -> MG.display != null && MG.display.getCurrent() == MG.game);
    }

    static void await(Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the program");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
