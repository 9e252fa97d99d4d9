/*
 * Presenter contract; BaseFragment calls destroy when its fragment detaches.
 */
package app.ui;

public interface Presenter {
     void destroy();
}
