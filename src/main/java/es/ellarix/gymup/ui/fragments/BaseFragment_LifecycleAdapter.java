/*
 * Sends lifecycle events to BaseFragment's annotated method: the pass made for any event returns
 * at once, and ON_CREATE calls onCreated. A logger that is present must approve that call first;
 * without one the call always runs.
 */
package es.ellarix.gymup.ui.fragments;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class BaseFragment_LifecycleAdapter implements GeneratedAdapter {

    final BaseFragment mReceiver;

    BaseFragment_LifecycleAdapter(BaseFragment receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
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
