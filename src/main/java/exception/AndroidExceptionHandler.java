/*
 * Forwards an exception that a coroutine did not handle to the platform's uncaught-exception
 * pre-handler, but only on API levels 26 and 27. handleException checks the SDK range and asks
 * findPreHandler for the reflective method. It then invokes that method statically and hands the
 * exception to the result if it is a Thread.UncaughtExceptionHandler. The lookup result is cached
 * in a volatile field shared by all calls, so the reflection runs once per instance in the usual
 * case.
 */
package exception;

import android.os.Build;

import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

public final class AndroidExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    // Holds this until the reflective lookup has run, then its result (possibly null).
    private volatile Object _preHandler = this;

    public AndroidExceptionHandler() {
        super(CoroutineExceptionHandler.Key);
    }

    /**
     * Any Throwable during the lookup leaves the result null, and a method that is not both public
     * and static is rejected because it is later invoked with a null receiver; the null outcome is
     * cached too, so a failed lookup is not retried.
     */
    private final Method findPreHandler() {
        Object cached=_preHandler;
        if(cached !=this){
          return (Method)cached;
        }
        Method preHandler=null;
        try{
           Method declaredMethod=Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
           boolean valid=Modifier.isPublic(declaredMethod.getModifiers())&& Modifier.isStatic(declaredMethod.getModifiers());;
            if(valid){
                preHandler=declaredMethod;
            }
        }catch(Throwable throwable){
        }
         _preHandler=preHandler;
        return preHandler;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // Only on API 26 and 27 the exception is passed to the platform's pre-handler
        boolean valid;
        if(Build.VERSION.SDK_INT>=26 && Build.VERSION.SDK_INT<28){
            valid=true;
        }else{
            valid=false;
        }
        if(valid){
            Method preHandler=findPreHandler();
            Object preHandlerResult=null;
            if(preHandler !=null){
                // Access or invocation failures are rethrown as IllegalStateException, so a broken
                // pre-handler surfaces instead of being silently skipped.
                try { preHandlerResult=preHandler.invoke(null); } catch (IllegalAccessException | InvocationTargetException e) { throw new IllegalStateException(e); }
            }
            Thread.UncaughtExceptionHandler handler=null;
             // A null or non-handler result means the exception is dropped here without further
             // action.
             if(preHandlerResult instanceof Thread.UncaughtExceptionHandler){
               handler=((Thread.UncaughtExceptionHandler)preHandlerResult);
             }else{
                 handler=null;
             }

            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
