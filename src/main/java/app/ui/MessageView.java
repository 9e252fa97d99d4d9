/*
 * View contract for progress indicators keyed by string id, and for messages.
 */
package app.ui;

public interface MessageView {

    void dismissProgress(int messageId);

    void showProgress(int messageId);

    void showMessage(UiMessage message);
}
