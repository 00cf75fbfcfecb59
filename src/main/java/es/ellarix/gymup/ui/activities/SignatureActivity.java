/*
 * Hosts a SignatureFragment set up from the launching intent's extras and returns what it
 * produces. When the fragment calls back with data, the data is added as "data" to that same
 * intent and returned with RESULT_OK, so the caller's own extras come back too. A null result is
 * handled as a back press.
 */
package es.ellarix.gymup.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.fragments.SignatureFragment;

import java.util.Date;

public class SignatureActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signature);

        // Absent extras give null for the date and strings and 0 for mode and reportId.
        SignatureFragment sigFr = SignatureFragment.newInstance((fragment, data) -> {
            if (data != null) {
                Intent intent = getIntent();
                intent.putExtra("data", data);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                onBackPressed();
            }
        }, (Date) getIntent().getSerializableExtra("date"),
                getIntent().getIntExtra("mode", 0),
                getIntent().getStringExtra("action"),
                getIntent().getStringExtra("method"),
                getIntent().getStringExtra("title"),
                getIntent().getStringExtra("subtitle"),
                getIntent().getStringArrayExtra("subtitleBold"),
                getIntent().getIntExtra("reportId",0));

        // replace swaps out whatever the container holds, including a fragment restored from saved
        // state, for this new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, sigFr).commit();
    }
}
