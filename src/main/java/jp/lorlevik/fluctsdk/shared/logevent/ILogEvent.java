/*
 * Common view of an event to send: its endpoint plus its serialized JSON body.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

/**
 * A log event ready to send: where it goes and its JSON body.
 */
public interface ILogEvent {
    String getEndpoint();

    String getJsonString();
}
