/*
 * Event listener that receives a raw list together with a message string.
 */
package app.sytalin;

import java.util.ArrayList;
import java.util.EventListener;

public interface ListResultListener extends EventListener {
    void accept(ArrayList list, String message);
}
