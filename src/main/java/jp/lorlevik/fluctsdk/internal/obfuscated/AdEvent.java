package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.net.Uri;

/**
 * A command the ad page sends as an mraid:// URL: mraid://open?url=..., mraid://playVideo?url=...
 * or mraid://addEventListener?event=....
 */
public abstract class AdEvent {
    private final String url;

    /**
     * Package-private, so only the nested subclasses extend it.
     */
    AdEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** The event for the URL's host, or null for an unknown command. */
    public static AdEvent fromUri(Uri uri) {
        JsCommand command = JsCommand.fromScriptName(uri.getHost());
        if (command == null) {
            return null;
        }
        switch (command) {
            case OPEN:
                // getQueryParameter gives null when "url" is absent, so the event's URL can be
                // null.
                return new OpenEvent(uri.getQueryParameter("url"));
            case PLAY_VIDEO:
                return new PlayVideoEvent(uri.getQueryParameter("url"));
            case ADD_EVENT_LISTENER:
                // An unknown or missing event name gives a ListenerEvent whose type is null, not a
                // null event.
                return new ListenerEvent(ListenerEvent.Type.fromName(uri.getQueryParameter("event")));
            default:
                return null;
        }
    }

    public static class OpenEvent extends AdEvent {
        OpenEvent(String url) {
            super(url);
        }
    }

    public static class PlayVideoEvent extends AdEvent {
        PlayVideoEvent(String url) {
            super(url);
        }
    }

    public static class ListenerEvent extends AdEvent {
        public enum Type {
            VIEWABLE_CHANGE("viewableChange"),
            EXPOSURE_CHANGE("exposureChange"),
            READY("ready");

            private final String eventName;

            Type(String eventName) {
                this.eventName = eventName;
            }

            /**
             * Matches on the page's event name, not the constant name. A null name matches none.
             */
            static Type fromName(String name) {
                for (Type type : values()) {
                    if (type.eventName.equals(name)) {
                        return type;
                    }
                }
                return null;
            }
        }

        private final Type type;

        ListenerEvent(Type type) {
            // Listener events have no URL, so getUrl returns null for them.
            super(null);
            this.type = type;
        }

        /** Null for an event the SDK does not support. */
        public Type getType() {
            return type;
        }
    }
}
