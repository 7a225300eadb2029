package car;

import com.jme3.bullet.control.VehicleControl;
import com.jme3.font.BitmapText;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.jme3.system.Timer;

import java.util.concurrent.Callable;

/**
 * Runs a RaceCar without a display, on jME's own headless context. Each frame counts as 1/60 s for
 * the physics, however slowly or fast the machine runs it.
 */
class Headless {

    static RaceCar start(RaceCar app) throws Exception {
        AppSettings settings = new AppSettings(true);
        settings.setAudioRenderer(null);
        settings.setFrameRate(60);
        app.setSettings(settings);
        app.setShowSettings(false);
        // Time counts frames, not the clock: getTime is frames * 1e9 / 60 ns, so 120 frames read
        // as 2e9 ns, or 2 s. Frames is volatile because the test thread reads it while the game
        // thread counts.
        app.setTimer(new Timer() {
            private volatile long frames;

            public long getTime() {
                return frames * getResolution() / 60;
            }

            public long getResolution() {
                return 1000000000L;
            }

            public float getFrameRate() {
                return 60;
            }

            public float getTimePerFrame() {
                return 1f / 60;
            }

            public void update() {
                frames++;
            }

            public void reset() {
                frames = 0;
            }
        });
        app.start(JmeContext.Type.Headless);
        // Enqueued calls only run in the update loop, so this returns after the game has
        // initialised and run its first update.
        call(app, () -> null);
        return app;
    }

    /** Runs the call on the game's thread, between two frames, and waits for its result. */
    static <T> T call(RaceCar app, Callable<T> call) throws Exception {
        return app.enqueue(call).get();
    }

    static VehicleControl car(RaceCar app) throws Exception {
        return call(app, () -> find(app.getRootNode()));
    }

    /**
     * When several spatials hold a VehicleControl, the last one visited wins; with none, the
     * result is null.
     */
    private static VehicleControl find(Spatial spatial) {
        VehicleControl[] found = new VehicleControl[1];
        spatial.depthFirstTraversal(s -> {
            if (s.getControl(VehicleControl.class) != null) {
                found[0] = s.getControl(VehicleControl.class);
            }
        });
        return found[0];
    }

    /** Lets the game run the given number of frames. */
    static void frames(RaceCar app, int frames) throws Exception {
        // The target is in timer units; 60 frames is 1e9 ns past now. Polling every 5 ms, the game
        // may run a few frames past the target.
        long end = app.getTimer().getTime() + frames * app.getTimer().getResolution() / 60;
        while (app.getTimer().getTime() < end) {
            Thread.sleep(5);
        }
    }

    /** The HUD's lines, one a line; call it on the game's thread. */
    static String hudText(RaceCar app) {
        StringBuilder text = new StringBuilder();
        for (Spatial child : app.getGuiNode().getChildren()) {
            if (child instanceof BitmapText) {
                text.append(((BitmapText) child).getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** The number that follows the label on the HUD. */
    static float hudNumber(RaceCar app, String label) throws Exception {
        String hud = call(app, () -> hudText(app));
        // (?s) lets .* span lines. The greedy leading .* makes the label's last occurrence win.
        // The label counts as regex text. If the label is missing, the whole HUD stays in place
        // and parseFloat throws.
        return Float.parseFloat(hud.replaceAll("(?s).*" + label + "(-?[0-9.]+).*", "$1"));
    }
}
