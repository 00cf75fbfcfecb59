/*
 * Dispatches lifecycle events to a BaseDialogFragment: calls for ON_ANY are ignored, and on
 * ON_CREATE it calls onCreated if there is no logger or the logger approves the call.
 */
package es.ellarix.gymup.ui.fragments;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Adaptador que invoca onCreated del BaseDialogFragment en el evento ON_CREATE
 */
public class BaseDialogFragment_LifecycleAdapter implements GeneratedAdapter {

    /**
     * The fragment whose onCreated is invoked.
     */
    final BaseDialogFragment mReceiver;

    BaseDialogFragment_LifecycleAdapter(BaseDialogFragment receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The fragment has no handler for ON_ANY, so these calls return at once.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("onCreated", 1)) {
                mReceiver.onCreated();
            }
        }
    }
}
