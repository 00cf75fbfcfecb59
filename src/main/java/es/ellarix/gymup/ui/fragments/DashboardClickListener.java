/*
 * Click listener that passes the long and the two strings given to its constructor to
 * DashboardFragment.showAcceptBusinessRequest; it keeps no other state.
 */
package es.ellarix.gymup.ui.fragments;

import android.view.View;

public final class DashboardClickListener implements View.OnClickListener {
    public final DashboardFragment fragment;
    public final long longArg;
    public final String firstArg;
    public final String secondArg;

    public DashboardClickListener(DashboardFragment fragment, long longArg, String firstArg, String secondArg) {
        this.fragment = fragment;
        this.longArg = longArg;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.fragment.showAcceptBusinessRequest(this.longArg, this.firstArg, this.secondArg);
    }
}
