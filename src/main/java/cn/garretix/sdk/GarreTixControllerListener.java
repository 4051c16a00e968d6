package cn.garretix.sdk;

/**
 * The camera screen's side of the controller: told when GL and the engine are ready.
 */
public interface GarreTixControllerListener {
    void OnInitGL();
    void OnInitialize();
}
