/*
 * Contract for any object that can return a title string.
 */
package app.ui;

public interface Titled {
  String getTitle();
}
