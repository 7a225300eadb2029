package car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jme3.bullet.control.VehicleControl;
import com.jme3.effect.ParticleEmitter;
import com.jme3.math.Vector3f;

import control.BasicController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Driving by hand with the keys' actions, Reset, and the sensors on open ground. */
public class ManualTest {

    // the start pixel (892, 527) of texas1024 in world coordinates
    private static final Vector3f START = new Vector3f(380, 0, 15);

    @Rule
    public Timeout timeout = Timeout.seconds(120); // a game stopped by an error hangs the test

    @Test
    public void carWaitsForThrottleThenDrivesTowardTheGreenPixelAndBrakes() throws Exception {
        RaceCar app = Headless.start(new RaceCar("hand", "texas1024", new BasicController(), true));
        try {
            VehicleControl car = Headless.car(app);
            Thread.sleep(3500); // past the countdown of a controller's race
            // Without throttle the car stays within 0.5 of the start, even after the countdown.
            assertEquals(0, Headless.call(app, () -> car.getPhysicsLocation()).distance(START), 0.5);

            key(app, "Ups", true);
            Headless.frames(app, 120);
            Vector3f location = Headless.call(app, () -> car.getPhysicsLocation());
            assertTrue("moved toward the green pixel, -z: " + location, location.z < START.z - 5);
            // Drifting less than 1 sideways shows the car drove straight.
            assertEquals(START.x, location.x, 1);

            key(app, "Ups", false);
            key(app, "Downs", true);
            Headless.frames(app, 60);
            // Holding Downs for one second leaves the car no faster than 5 km/h backward.
            assertTrue(Headless.call(app, () -> car.getCurrentVehicleSpeedKmHour()) > -5);
        } finally {
            app.stop();
        }
    }

    @Test
    public void resetPutsTheCarBackAtTheStartAndClearsTheRecords() throws Exception {
        RaceCar app = Headless.start(new RaceCar("hand", "texas1024", new BasicController(), true));
        try {
            VehicleControl car = Headless.car(app);
            key(app, "Ups", true);
            Headless.frames(app, 480); // straight on into the outer wall
            key(app, "Ups", false);
            // Only a crash lifts the sum this high, so the later check under 100 proves Reset
            // cleared it.
            assertTrue(Headless.hudNumber(app, "Collision sum: ") > 1000);
            assertEquals(1, Headless.call(app, () -> app.getRootNode().descendantMatches(ParticleEmitter.class).size()).intValue());

            // Reset and the readings share one call on the game thread, so no physics step runs
            // between them and the velocity must already be zero.
            Vector3f[] pose = Headless.call(app, () -> {
                app.onAction("Reset", true, 1f / 60);
                return new Vector3f[] {car.getPhysicsLocation(), car.getLinearVelocity(), travelDirection(car)};
            });
            assertEquals(0, pose[0].distance(START), 0.5);
            assertEquals(0, pose[1].length(), 0.001);
            // Facing -z is facing the green pixel, as at the start.
            assertEquals(0, pose[2].distance(new Vector3f(0, 0, -1)), 0.01);

            key(app, "Ups", true); // a new lap starts, with the records cleared
            key(app, "Ups", false);
            // Two frames let the HUD show the new lap's values.
            Headless.frames(app, 2);
            assertTrue(Headless.call(app, () -> Headless.hudText(app)).contains("Drift records - time(0.0) distance(0.0)"));
            // settling on the road adds a little; the crash had added far more
            assertTrue(Headless.hudNumber(app, "Collision sum: ") < 100);
        } finally {
            app.stop();
        }
    }

    /** The car faces the green pixel also when it stands on the blue one's row, at start and reset. */
    @Test
    public void startAndResetFaceTheGreenPixelOnTheSameRow() throws Exception {
        // The green pixel lies 60 pixels to the right of the start pixel (892, 527), on the same
        // row, so the car must face +x. Pixel (892, 472) is blacked out.
        copyTrack("samerow", false, new int[] {892, 472, 0}, new int[] {952, 527, 0x00ff00});
        RaceCar app = Headless.start(new RaceCar("hand", "samerow", new BasicController(), true));
        try {
            VehicleControl car = Headless.car(app);
            assertEquals(0, Headless.call(app, () -> travelDirection(car)).distance(Vector3f.UNIT_X), 0.01);
            key(app, "Reset", true);
            assertEquals(0, Headless.call(app, () -> travelDirection(car)).distance(Vector3f.UNIT_X), 0.01);
        } finally {
            app.stop();
        }
    }

    /** After a Reset the lap needs the checkpoint again, and it can finish again. */
    @Test
    public void aLapAfterResetStartsOverAndFinishes() throws Exception {
        // the checkpoint just past the finishing line, at world z -32
        copyTrack("checkpointahead", false, new int[] {106, 512, 0}, new int[] {158, 512, 0},
                new int[] {866, 480, 0xff6400}, new int[] {918, 480, 0xff6400});
        RaceCar app = Headless.start(new RaceCar("hand", "checkpointahead", new BasicController(), true));
        try {
            VehicleControl car = Headless.car(app);
            // The second pass shows Reset re-arms the checkpoint: the lap only finishes after the
            // checkpoint is passed again.
            for (int lap = 0; lap < 2; lap++) {
                key(app, "Ups", true); // the lap starts
                key(app, "Ups", false);
                driveTo(app, car, -800, -5); // over the finishing line
                // The lap time appears once the car is over the finishing line.
                assertTrue(Headless.call(app, () -> Headless.hudText(app)).contains("Lap time: "));
                driveTo(app, car, -800, -40); // past the checkpoint
                driveTo(app, car, 800, 5); // back over the finishing line
                assertTrue(Headless.hudNumber(app, "Lap finished: ") > 0);
                key(app, "Reset", true);
            }
        } finally {
            app.stop();
        }
    }

    /** On open ground no width scan ray hits; the car's other sensors still read. */
    @Test
    public void sensorsReadOnOpenGround() throws Exception {
        // The height map is replaced by a new all-black image of the same size, which makes level
        // ground with nothing for a scan ray to hit.
        copyTrack("flat", true);
        RaceCar app = Headless.start(new RaceCar("hand", "flat", new BasicController(), true));
        try {
            key(app, "Ups", true);
            Headless.frames(app, 60);
            // A speed over 5 after one second shows the speed reading still works without any ray
            // hits.
            assertTrue(Headless.hudNumber(app, "speed: ") > 5);
        } finally {
            app.stop();
        }
    }

    /** Writes texas1024 as the track name, with the control pixels {x, y, rgb}, flat if asked. */
    private static void copyTrack(String name, boolean flat, int[]... pixels) throws Exception {
        // The copies go into the Textures folder of the test classes' root, so they lie on the
        // class path as /Textures/<name>height.png and so on.
        File textures = new File(new File(ManualTest.class.getResource("/").toURI()), "Textures");
        textures.mkdirs();
        for (String map : new String[] {"height", "alpha", "control"}) {
            BufferedImage image = ImageIO.read(RaceCar.class.getResource("/Textures/texas1024" + map + ".png"));
            if (map.equals("height") && flat) {
                image = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            }
            // Pixels are written only into the control map.
            for (int i = 0; map.equals("control") && i < pixels.length; i++) {
                image.setRGB(pixels[i][0], pixels[i][1], pixels[i][2]);
            }
            ImageIO.write(image, "png", new File(textures, name + map + ".png"));
        }
    }

    /** Throttles forward (force below 0) or backward until the car passes z. */
    private static void driveTo(RaceCar app, VehicleControl car, float force, float z) throws Exception {
        // The brake is released first, or it would hold the car against the force.
        key(app, "Downs", false);
        Headless.call(app, () -> {
            car.accelerate(force);
            return null;
        });
        // The loop is capped at 1200 frames (20 s) in steps of 5. If z is never passed, the helper
        // returns anyway and the caller's next assertion fails.
        for (int frame = 0; frame < 1200; frame += 5) {
            float carZ = Headless.call(app, () -> car.getPhysicsLocation().z);
            // A negative force moves the car toward -z, a positive one toward +z.
            if (force < 0 ? carZ < z : carZ > z) {
                break;
            }
            Headless.frames(app, 5);
        }
        key(app, "Downs", true);
    }

    /** The model faces backwards, so the car travels against its forward vector. */
    private static Vector3f travelDirection(VehicleControl car) {
        // Zeroing y keeps a tilted car comparable to a level unit vector.
        return car.getForwardVector(null).negateLocal().setY(0).normalizeLocal();
    }

    /**
     * Sends the action through the same onAction handler the keys use, on the game's thread.
     */
    private static void key(RaceCar app, String action, boolean pressed) throws Exception {
        Headless.call(app, () -> {
            app.onAction(action, pressed, 1f / 60);
            return null;
        });
    }
}
