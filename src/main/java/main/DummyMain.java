/*
 * Starts a race on track texas1024 by handing a BasicController to RaceCar and calling start.
 */
package main;

import car.RaceCar;

import control.BasicController;
import control.Controller;

public class DummyMain {

    public static void main(String[] args) {
        Controller controller = new BasicController();
        String trackname = "texas1024";

        RaceCar app = new RaceCar("devname", trackname, controller, false);
        app.start();

    }
}
