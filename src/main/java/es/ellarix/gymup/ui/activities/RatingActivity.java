package es.ellarix.gymup.ui.activities;

import android.os.Bundle;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.DataStore;
import es.ellarix.gymup.ui.fragments.RatingFragment;

/**
 * Shows the rating group at the head of DataStore.mRatingGroups, so that queue must be non-empty
 * when this activity is created.
 */
public class RatingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed on: the dialog it would restore has lost its listener,
        // so a recreated activity shows only the new one below.
        super.onCreate(null);

        setContentView(R.layout.activity_form);

        RatingFragment.newInstance(DataStore.getInstance().mRatingGroups.get(0), new RatingFragment.RatingFragmentListener() {
            @Override
            public void onClose(RatingFragment fragment) {
                finish();
            }

            @Override
            public void onFinishedTest(RatingFragment fragment) {
                finish();
            }
        }).show(getSupportFragmentManager(),"form");
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the current rating group is mandatory, so the activity can then
        // close only through the fragment's callbacks.
        if (!DataStore.getInstance().mRatingGroups.get(0).isMandatoryRating)
            super.onBackPressed();
    }
}
