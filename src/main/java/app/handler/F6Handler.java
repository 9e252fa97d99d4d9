package app.handler;

/**
 * The service a DeviceProvider hands out.
 */
public interface F6Handler {
}
