/*
 * The receiving end of ApplianceDetector: found appliances, error codes and the end of a run.
 */
package app.discovery;

import smartlink.appliance.Appliance;

/**
 * Hears the results of one detection run: each appliance found, errors, and the end of the run.
 */
public interface DetectListener {

    void onDetect(Appliance appliance);

    void onDetectFailed(int code);

    void onDetectFinished();
}
