/*
 * Maps the three script command names to enum constants, matching names without regard to case and
 * returning null for a null or unknown name.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

public enum JsCommand {
    OPEN("open"),
    PLAY_VIDEO("playVideo"),
    ADD_EVENT_LISTENER("addEventListener");

    public final String scriptName;

    public static JsCommand fromScriptName(String key) {
        if (key == null) {
            return null;
        }
        for (JsCommand command : values()) {
            if (command.scriptName.equalsIgnoreCase(key)) {
                return command;
            }
        }
        return null;
    }

    private JsCommand(String text) {
        this.scriptName = text;
    }

    public static boolean isSupported(JsCommand command) {
        if (command == null) {
            return false;
        }
        // Each current constant has a case, so only null is rejected now; a constant added to the
        // enum without a case here returns false.
        switch (command) {
            case OPEN:
            case ADD_EVENT_LISTENER:
            case PLAY_VIDEO:
                return true;
            default:
                return false;
        }
    }
}
