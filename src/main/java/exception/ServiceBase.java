/*
 * Abstract main-thread coroutine dispatcher with delay support, constructible only through the
 * marker-taking constructor.
 */
package exception;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ServiceBase extends MainCoroutineDispatcher implements Delay{

    private ServiceBase() {
    }
     public ServiceBase(DefaultConstructorMarker contextHolder) {
         this();
     }

}
