/*
 * Hands out F6Handler instances, either chosen by a boolean flag or the primary one.
 */
package app.device.api;

import app.handler.F6Handler;

public interface DeviceProvider {
    F6Handler getService(boolean flag);

    F6Handler getPrimaryService();
}
