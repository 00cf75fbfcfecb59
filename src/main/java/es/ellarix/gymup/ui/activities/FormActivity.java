package es.ellarix.gymup.ui.activities;

import android.os.Bundle;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.DataStore;
import es.ellarix.gymup.ui.fragments.FormFragment;

/**
 * Shows the form at the head of DataStore.mTests, so that queue must be non-empty when this
 * activity is created.
 */
public class FormActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed on: the dialog it would restore has lost its listener,
        // so a recreated activity shows only the new one below.
        super.onCreate(null);

        setContentView(R.layout.activity_form);

        FormFragment.newInstance(DataStore.getInstance().mTests.get(0), new FormFragment.FormFragmentListener() {
            @Override
            public void onClose(FormFragment fragment) {
                finish();
            }

            @Override
            public void onFinishedTest(FormFragment fragment) {
                finish();
            }
        }).show(getSupportFragmentManager(),"form");
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the current form is mandatory, so the activity can then close only
        // through the fragment's callbacks.
        if (!DataStore.getInstance().mTests.get(0).isMandatoryTest)
            super.onBackPressed();
    }
}
