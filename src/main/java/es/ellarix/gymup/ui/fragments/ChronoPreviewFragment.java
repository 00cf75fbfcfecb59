/*
 * Dialog that lists the rounds passed in by its caller and starts the timed exercise for them. The
 * start button opens ChronoExerciseFragment with the same list. When that exercise finishes, this
 * dialog forwards onFinishedExercise to its own listener, so the caller decides what happens to
 * the rounds. Closing is reported through onClose, either from the cancel buttons or from
 * onDismiss.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.ChronoRound;
import es.ellarix.gymup.ui.adapter.ChronoPreviewAdapter;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.util.ArrayList;
import java.util.List;

public class ChronoPreviewFragment  extends BaseDialogFragment {

    private ChronoPreviewFragmentListener mListener;
    private RecyclerView mRecyclerView;
    private ChronoPreviewAdapter mAdapter;
    /**
     * Overwritten by newInstance with the caller's list; the empty default remains only on an
     * instance not built through newInstance.
     */
    private List<ChronoRound> mChronoRounds = new ArrayList<>();
    private CustomButton mBtPreview;

    public static ChronoPreviewFragment newInstance(ChronoPreviewFragmentListener listener, List<ChronoRound> chronoRounds) {
        ChronoPreviewFragment fragment = new ChronoPreviewFragment();
        fragment.mChronoRounds = chronoRounds;
        fragment.mListener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // As in the round list dialog, no view is built when closedAfterProcessEnd reports true
        // for the listener.
        if (closedAfterProcessEnd(mListener))
            return null;
        View view = inflater.inflate(R.layout.fragment_chrono_preview, container, false);
        mRecyclerView = view.findViewById(R.id.rv_chrono_preview_rounds);
        mBtPreview = view.findViewById(R.id.bt_chrono_preview_start);

        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtPreview);

        // Start is never disabled here; ChronoFragment opens this dialog only while its list holds
        // at least one round.
        mBtPreview.setOnClickListener(v -> {
            ChronoExerciseFragment.newInstance(new ChronoExerciseFragment.ChronoExerciseFragmentListener() {
                @Override
                public void onClose(ChronoExerciseFragment dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onFinishedExercise(ChronoExerciseFragment dialog) {
                    // The exercise dialog is closed first, and the result is forwarded to this
                    // dialog's listener only while this fragment is still attached to an activity.
                    dialog.dismiss();
                    if (getActivity() != null) {
                        mListener.onFinishedExercise(ChronoPreviewFragment.this);
                        dialog.dismiss();
                    }
                }
            }, mChronoRounds).show(getParentFragmentManager(), "dialog");
        });


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Clearing the listener after onClose keeps the following onDismiss from reporting the
        // close again.
        view.findViewById(R.id.ibt_cancel).setOnClickListener(view1 -> {
            mListener.onClose(ChronoPreviewFragment.this);
            mListener = null;
        });
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(view1 -> {
            mListener.onClose(ChronoPreviewFragment.this);
            mListener = null;
        });



        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setItemViewCacheSize(12);


        // Selecting a round in the preview does nothing.
        mAdapter = new ChronoPreviewAdapter(mChronoRounds, chronoRound -> {

        });
        mRecyclerView.setAdapter(mAdapter);

    }

    @Override
    public void onActivityCreated() {

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports closing for dismissals not started by the cancel buttons, which clear the
        // listener after reporting.
        if (getParentFragmentManager() != null) {
            if (mListener != null) {
                mListener.onClose(ChronoPreviewFragment.this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }







    /** INTERFAZ*/
    public interface ChronoPreviewFragmentListener {
        void onClose(ChronoPreviewFragment dialog);
        void onFinishedExercise(ChronoPreviewFragment dialog);
    }
}
