/*
 * Holds the per-frame state of one vehicle that a Controller reads: speed, three sensor distances,
 * per-wheel friction, lateral velocity, front-wheel angle, scan angle, road width and an impulse
 * value. Most setters are package-private, so only code in the car package writes the sensor,
 * speed, friction and impulse data. Road width, scan angle and wheel angle also have public
 * setters.
 */
package car;

/**
 * Bevat belangrijke data.
 */
public class VehicleProperties {

    private float carSpeedKph;
    /**
     * Sensor distances start at Float.MAX_VALUE, so before any reading a sensor reports no
     * obstacle. The 15 and 50 thresholds in BasicController never trigger on this value.
     */
    private float frontSensorDistance = Float.MAX_VALUE;
    private float leftSensorDistance = Float.MAX_VALUE;
    private float rightSensorDistance = Float.MAX_VALUE;
    /**
     * setAppliedImpulseRecord overwrites this field without comparing it to the previous value.
     */
    private float biggestAppliedImpulse;
    private float frontLeftFriction;
    private float backRightFriction;
    private float backLeftFriction;
    private float frontRightFriction;
    private float lateralVelocity;
    private float frontwheelangle;
    /**
     * BasicController passes this value back unchanged, and FrameControl clamps it to the range 0
     * to pi.
     */
    private double scanAngle;
    private float currentRoadWidth;

    public float getCurrentRoadWidth() {
        return currentRoadWidth;
    }

    public void setCurrentRoadWidth(float currentRoadWidth) {
        this.currentRoadWidth = currentRoadWidth;
    }

    public double getScanAngle() {
        return scanAngle;
    }

    public void setScanAngle(double scanAngle) {
        this.scanAngle = scanAngle;
    }

    public float getAngleFrontWheels() {
        return frontwheelangle;
    }

    public void setAngleFrontWheels(float frontwheelangle) {
        this.frontwheelangle = frontwheelangle;
    }

    void setDistanceFromFrontSensor(float distance) {
        frontSensorDistance = distance;

    }

    void setDistanceFromLeftSensor(float distance) {
        leftSensorDistance = distance;
    }

    void setDistanceFromRightSensor(float distance) {
        rightSensorDistance = distance;
    }

    /**
     * Speed is kept in km/h. BasicController accelerates below 150 and brakes above 100 when the
     * front sensor reads under 50.
     */
    void updateCarSpeed(float kph) {
        carSpeedKph = kph;
    }

    void setAppliedImpulseRecord(float biggestAppliedImpulse) {
        this.biggestAppliedImpulse = biggestAppliedImpulse;
    }

    public float getAppliedImpulseRecord() {
        return biggestAppliedImpulse;
    }

    public float getCurrentCarSpeedKph() {
        return carSpeedKph;
    }

    public float getLateralVelocity() {
        return lateralVelocity;
    }

    public float getDistanceFromFrontSensor() {
        return frontSensorDistance;
    }

    public float getDistanceFromLeftSensor() {
        return leftSensorDistance;
    }

    public float getDistanceFromRightSensor() {
        return rightSensorDistance;
    }

    public float getBackLeftWheelFriction() {
        return backLeftFriction;
    }

    public float getBackRightWheelFriction() {
        return backRightFriction;
    }

    public float getFrontLeftWheelFriction() {
        return frontLeftFriction;
    }

    public float getFrontRightWheelFriction() {
        return frontRightFriction;
    }

    /**
     * Each wheel's value is stored exactly as given, with no range check.
     */
    void setFrontLeftWheelFriction(float skidInfo) {
        frontLeftFriction = skidInfo;
    }

    void setFrontRightWheelFriction(float skidInfo) {
        frontRightFriction = skidInfo;
    }

    void setBackLeftWheelFriction(float skidInfo) {
        backLeftFriction = skidInfo;
    }

    void setBackRightWheelFriction(float skidInfo) {
        backRightFriction = skidInfo;
    }

    void setLateralVelocity(float lateralVelocity) {
        this.lateralVelocity = lateralVelocity;
    }

}
