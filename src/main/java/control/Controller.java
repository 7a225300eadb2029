package control;

import car.VehicleProperties;

/**
 * Implementeer deze interface om een eigen racecontroller te starten.
 */
public interface Controller {

    /**
     * Deze functie wordt elke game-frame aangeroepen. Voor het belangrijke
     * informatie moet je gebruik maken van vp.
     *
     * @param vp Voertuiginformatie
     * @return De besturingsoutput voor deze gameframe
     */
    public FrameControl getFrameControl(VehicleProperties vp);

}
