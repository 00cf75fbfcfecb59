/*
 * Dialog that builds a list of timed rounds and opens a preview of them. Rounds are added through
 * a ChronoRoundCreateFragment, which opens from the adapter's add action. They are removed through
 * the adapter's delete action; both paths change mChronoRounds in place and then refresh the
 * adapter. The preview button is enabled only while the list holds at least one round, and it
 * passes that same list to ChronoPreviewFragment. When the preview reports a finished exercise,
 * the list is emptied and the button is disabled again. Closing is reported through
 * ChronoFragmentListener.onClose, either from a cancel button or from onDismiss.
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
import es.ellarix.gymup.ui.adapter.ChronoAdapter;
import es.ellarix.gymup.ui.adapter.OnChronoRoundSelectedListener;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.util.ArrayList;
import java.util.List;

public class ChronoFragment  extends BaseDialogFragment {

    private ChronoFragmentListener mListener;
    private RecyclerView mRecyclerView;
    private ChronoAdapter mAdapter;
    /**
     * Replaced by a new empty list in onViewCreated; the click handlers read this field when they
     * run, so they see that later list.
     */
    private List<ChronoRound> mChronoRounds = new ArrayList<>();
    private CustomButton mBtPreview;

    /**
     * The listener is set only here, so an instance built any other way (rebuilt by the system
     * after its process ended) has a null listener and closes itself.
     */
    public static ChronoFragment newInstance(ChronoFragmentListener listener) {
        ChronoFragment fragment = new ChronoFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No view is built when closedAfterProcessEnd reports true for the listener.
        if (closedAfterProcessEnd(mListener))
            return null;
        View view = inflater.inflate(R.layout.fragment_chrono, container, false);
        mRecyclerView = view.findViewById(R.id.rv_chrono_rounds);
        mBtPreview = view.findViewById(R.id.bt_chrono_preview);

        // Starts disabled because the round list is empty until a round is created.
        mBtPreview.setEnabled(false);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtPreview);

        // The preview dialog receives this fragment's own list reference, so it shows exactly the
        // rounds built here.
        mBtPreview.setOnClickListener(v -> {
            ChronoPreviewFragment.newInstance(new ChronoPreviewFragment.ChronoPreviewFragmentListener() {
                @Override
                public void onClose(ChronoPreviewFragment dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onFinishedExercise(ChronoPreviewFragment dialog) {
                    // Once the exercise is done the rounds are discarded, so the next session
                    // starts from an empty list with preview disabled.
                    mChronoRounds.clear();
                    mBtPreview.setEnabled(false);
                    mAdapter.setList(mChronoRounds);
                    dialog.dismiss();
                }
            }, mChronoRounds).show(getParentFragmentManager(), "dialog");
        });


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The listener is cleared right after onClose so that the onDismiss that follows does not
        // call onClose a second time.
        view.findViewById(R.id.ibt_cancel).setOnClickListener(view1 -> {
            mListener.onClose(ChronoFragment.this);
            mListener = null;
        });
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(view1 -> {
            mListener.onClose(ChronoFragment.this);
            mListener = null;
        });



        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setItemViewCacheSize(12);
        mChronoRounds = new ArrayList<>();

        mAdapter = new ChronoAdapter(mChronoRounds, new OnChronoRoundSelectedListener() {
            @Override
            public void onItemSelected(ChronoRound chronoRound) {

            }

            @Override
            public void onAddItemClick() {
                // Rounds come only from this create dialog, and each created round is appended to
                // the end of the list.
                ChronoRoundCreateFragment.newInstance(new ChronoRoundCreateFragment.ChronoRoundCreateListener() {
                    @Override
                    public void onCloseClick(ChronoRoundCreateFragment dialog) {
                        //sólo cierro el diálogo
                        dialog.dismiss();
                    }

                    @Override
                    public void onRoundCreated(ChronoRoundCreateFragment dialog, ChronoRound newRound) {
                        dialog.dismiss();
                        mChronoRounds.add(newRound);
                        mAdapter.notifyDataSetChanged();

                        // At least one round now exists, so preview becomes available.
                        mBtPreview.setEnabled(true);
                    }

                }).show(getParentFragmentManager(), "dialog");



            }

            @Override
            public void onItemDeleted(ChronoRound chronoRound) {
                // remove(Object) drops the first round equal to the given one; preview is turned
                // off again when that leaves the list empty.
                mChronoRounds.remove(chronoRound);
                mAdapter.notifyDataSetChanged();
                mBtPreview.setEnabled(!mChronoRounds.isEmpty());
            }
        });




        mRecyclerView.setAdapter(mAdapter);

    }

    @Override
    public void onActivityCreated() {

    }


    /**
     * Reports closing for dismissals not started by the cancel buttons; those buttons have already
     * reported it and cleared the listener.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null) {
            if (mListener != null) {
                mListener.onClose(ChronoFragment.this);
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
    public interface ChronoFragmentListener {
        void onClose(ChronoFragment dialog);
    }
}
