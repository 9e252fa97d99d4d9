/*
 * Event listener that receives a single string value.
 */
package app.sytalin;

import java.util.EventListener;

public interface StringListener extends EventListener {
    void accept(String value);
}
