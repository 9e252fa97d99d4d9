/*
 * Message text paired with how to present it; BaseFragment.showMessage shows a toast or a dialog
 * based on the kind.
 */
package app.ui;

public class UiMessage {

    public enum Kind {
        TOAST, DIALOG
    }

    public UiMessage(Kind kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    private Kind kind;
    private String text;

    public String getText() {
        return text;
    }

    public Kind getKind() {
        return kind;
    }
}
