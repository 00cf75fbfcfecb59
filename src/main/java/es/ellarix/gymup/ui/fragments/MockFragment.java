package es.ellarix.gymup.ui.fragments;

/**
 * Empty screen with no view. MainActivity stacks it under a modal dialog so the dialog takes a
 * back-stack entry (the toolbar back buttons show while it is open), and removes it when the
 * dialog closes.
 */
public class MockFragment extends BaseFragment {

    public MockFragment() {
        // Required empty public constructor
    }

    public static MockFragment newInstance() {
        return new MockFragment();
    }

    /**
     * Empty override: the activity's back handling pops this entry.
     */
    @Override
    public void onBackPressed() {
    }
}
