package control;

/**
 * Gebruik deze klasse om informatie door te geven voor de besturing in een
 * gameframe.
 */
public class FrameControl {

    private float steering;
    private float acceleration;
    private float brake;
    private double scanangle;

    /**
     * Every input is clamped on construction, so controllers may pass out-of-range values.
     */
    public FrameControl(float steering, float acceleration, float brake, double scanangle) {
        //clamp the steering between its minimum and maximum
        steering = Math.max(steering, -.5f);
        steering = Math.min(steering, .5f);
        this.steering = steering;
        //clamp the acceleration between zero and the maximum acceleration
        acceleration = Math.max(acceleration, 0f);
        acceleration = Math.min(acceleration, 1600);
        this.acceleration = acceleration;
        //clamp the brake between zero and the maximum brake power
        this.brake = Math.max(brake, 0f);
        this.brake = Math.min(this.brake, 40);
        //clamp the scan angle between zero and pi
        this.scanangle=Math.max(0, scanangle);
        this.scanangle=Math.min(Math.PI, this.scanangle);
    }

    public float getAcceleration() {
        return acceleration;
    }

    public float getBrake() {
        return brake;
    }

    public float getSteering() {
        return steering;
    }

    public double getScanAngle() {
        return scanangle;
    }
}
