package control;

import car.VehicleProperties;

/**
 * Voorbeeld controller
 */
public class BasicController implements Controller {

    @Override
    public FrameControl getFrameControl(VehicleProperties vp) {
        float steering = 0;
        float acceleration = 0;
        float brake = 0;
        // The smallest of the three sensor distances, used to pick the wall that is closest.
        float minSensorDistance = Math.min(vp.getDistanceFromFrontSensor(), Math.min(
                vp.getDistanceFromLeftSensor(), vp.getDistanceFromRightSensor()));

        if (vp.getCurrentCarSpeedKph() < 150) {
            acceleration = 1600;
        }
        // Uses exact equality with the minimum. If left and right are equally close, the left
        // branch wins.
        if (vp.getDistanceFromLeftSensor() == minSensorDistance && vp.getDistanceFromLeftSensor() < 15) {
            //korter bij de muur dan de rechter of voorste sensor -> van muur af draaien
            //Mindere steering, want je draait toch al van de muur af
            steering = .5f;
        } else if (vp.getDistanceFromRightSensor() == minSensorDistance && vp.getDistanceFromRightSensor() < 15) {
            //korter bij de muur dan de linker of voorste sensor -> van muur af draaien
            steering = -.5f;
        }

        // Braking overrides the acceleration set above. Near an obstacle at over 100 kph the car
        // coasts with the brake at 40, the largest value FrameControl allows.
        if (vp.getDistanceFromFrontSensor() < 50 && vp.getCurrentCarSpeedKph() > 100) {
            acceleration = 0;
            brake = 40;
        }
        return new FrameControl(steering, acceleration, brake, vp.getScanAngle());
    }
}
