/*
 * Checks two things with fixed inputs: that FrameControl clamps each requested value into its
 * range, and which frame BasicController returns for given sensor distances and speed. The drive
 * helper builds a fresh VehicleProperties and BasicController for each call, so no state passes
 * between assertions.
 */
package car;

import static org.junit.Assert.assertEquals;

import control.BasicController;
import control.FrameControl;

import org.junit.Test;

/** What FrameControl lets a controller ask for, and BasicController's choices. */
public class ControllerTest {

    @Test
    public void frameControlClampsEveryValue() {
        // Every argument is above its limit, so each getter returns the upper bound: steering .5,
        // acceleration 1600, brake 40, scan angle pi.
        FrameControl high = new FrameControl(1f, 2000, 50, 4);
        assertEquals(.5f, high.getSteering(), 0);
        assertEquals(1600, high.getAcceleration(), 0);
        assertEquals(40, high.getBrake(), 0);
        assertEquals(Math.PI, high.getScanAngle(), 0);
        FrameControl low = new FrameControl(-1f, -1, -1, -1);
        assertEquals(-.5f, low.getSteering(), 0);
        assertEquals(0, low.getAcceleration(), 0);
        assertEquals(0, low.getBrake(), 0);
        assertEquals(0, low.getScanAngle(), 0);
    }

    @Test
    public void basicControllerAcceleratesBelow150AndSteersAwayFromTheNearerWall() {
        FrameControl fc = drive(100, 100, 100, 149);
        assertEquals(1600, fc.getAcceleration(), 0);
        assertEquals(0, fc.getSteering(), 0);
        // At exactly 150 no acceleration is asked for, so the cutoff is strictly below 150.
        assertEquals(0, drive(100, 100, 100, 150).getAcceleration(), 0);
        assertEquals(.5f, drive(100, 10, 10, 120).getSteering(), 0); // left wins a tie
        assertEquals(-.5f, drive(100, 12, 10, 120).getSteering(), 0);
        // Walls at 15 and 20 draw no steering, unlike the pairs at 10 and 12 above.
        assertEquals(0, drive(100, 15, 20, 120).getSteering(), 0);
    }

    @Test
    public void basicControllerBrakesAndCoastsNearAFrontObstacleAbove100() {
        // Braking needs both a front distance under 50 and a speed over 100: 49 at 101 brakes with
        // 40 and no throttle, 49 at exactly 100 throttles instead, and 50 at 120 does not brake.
        FrameControl fc = drive(49, 100, 100, 101);
        assertEquals(40, fc.getBrake(), 0);
        assertEquals(0, fc.getAcceleration(), 0);
        fc = drive(49, 100, 100, 100);
        assertEquals(0, fc.getBrake(), 0);
        assertEquals(1600, fc.getAcceleration(), 0);
        assertEquals(0, drive(50, 100, 100, 120).getBrake(), 0);
    }

    private static FrameControl drive(float front, float left, float right, float kph) {
        VehicleProperties vp = new VehicleProperties();
        vp.setDistanceFromFrontSensor(front);
        vp.setDistanceFromLeftSensor(left);
        vp.setDistanceFromRightSensor(right);
        vp.updateCarSpeed(kph);
        return new BasicController().getFrameControl(vp);
    }
}
