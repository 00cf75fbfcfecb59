/*
 * Dialog that edits one new ChronoRound through three time pickers, for preparing, exercise and
 * rest time. Each picker change writes its total in seconds into the round and rechecks whether
 * the create button may be enabled. The create button hands that same round object to the
 * listener's onRoundCreated. The close buttons and onDismiss call onCloseClick, and the listener
 * decides whether to dismiss.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.ChronoRound;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.ChronoTimeView;
import es.ellarix.gymup.ui.views.CustomButton;

public class ChronoRoundCreateFragment extends BaseDialogFragment {

    private static final String TAG = ("ChronoRoundCreateFragment");

    ChronoRoundCreateListener mListener;
    private TextView tvTitle;
    private CustomButton btCreate;
    private ChronoTimeView timePreparing;
    private ChronoTimeView timeExercise;
    private ChronoTimeView timeRest;
    /**
     * Created in newInstance and filled in as the pickers change; it has no initializer, so it is
     * null on an instance not built through newInstance.
     */
    ChronoRound chronoRound;


    public static ChronoRoundCreateFragment newInstance(ChronoRoundCreateListener listener) {
        ChronoRoundCreateFragment fragment = new ChronoRoundCreateFragment();
        fragment.mListener = listener;
        fragment.chronoRound = new ChronoRound();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Here the round, not the listener, is the value checked; both are set only in
        // newInstance.
        if (closedAfterProcessEnd(chronoRound))
            return null;

        return bindPermission(inflater, container);

    }






    /**
     * Inflates the layout and wires every control; the picker listeners and the create button all
     * work on the same chronoRound.
     */
    private View bindPermission(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_chrono_round_create, container, false);
        view.findViewById(R.id.ibt_cancel).setOnClickListener(view1 -> mListener.onCloseClick(ChronoRoundCreateFragment.this));
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(view1 -> mListener.onCloseClick(ChronoRoundCreateFragment.this));
        tvTitle = view.findViewById(R.id.tv_chrono_round_create_title);

        tvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        btCreate = view.findViewById(R.id.bt_chrono_round_create_create);

        // The round passed on is the live object the pickers keep writing to, not a snapshot.
        btCreate.setOnClickListener(view1 -> mListener.onRoundCreated(ChronoRoundCreateFragment.this, chronoRound));

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.sv);

        timePreparing = view.findViewById(R.id.time_chrono_round_create_preparing);
        timeExercise = view.findViewById(R.id.time_chrono_round_create_exercise);
        timeRest = view.findViewById(R.id.time_chrono_round_create_rest);

        prepareLabel(timePreparing, getString(R.string.cronos_training), getString(R.string.preparing_time));
        prepareLabel(timeExercise, getString(R.string.cronos_exercise), getString(R.string.exercise_time));
        prepareLabel(timeRest, getString(R.string.cronos_break), getString(R.string.rest_time));

        timePreparing.setOnTimeChangeListener((minutes, seconds) -> {
            // Converts the picker's value to seconds; for example, 1 minute 30 seconds gives 1 *
            // 60 + 30 = 90.
            chronoRound.preparingTimeInSeconds = minutes * 60 + seconds;
            checkCreateButton();

        });

        timeExercise.setOnTimeChangeListener((minutes, seconds) -> {
            chronoRound.exerciseTimeInSeconds = minutes * 60 + seconds;
            checkCreateButton();
        });

        timeRest.setOnTimeChangeListener((minutes, seconds) -> {
            chronoRound.restTimeInSeconds = minutes * 60 + seconds;
            checkCreateButton();
        });

        // Sets the button's starting state from the round's current times before any picker
        // changes.
        checkCreateButton();
        return view;
    }











    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



    }

    @Override
    protected void hideKeyboard(){
        ((MainActivity) getActivity()).hideSystemUI();
        // The host is cast to MainActivity, so this dialog must be shown from that activity and
        // have a view; it hides the system UI and then the soft keyboard for this view's window.
        InputMethodManager imm = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    // the round can only be created when every time is set
    private void checkCreateButton(){
        // The principal colour styling is applied again on every check, before the enabled state
        // is set.
        ContextResourceHelper.preparePrincipalColorButton(getContext(), btCreate);


        // The product is above zero only when no time is zero: exercise 30, preparing 10 and rest
        // 15 give 4500 and enable the button, while a rest of 0 gives 0 and disables it.
        boolean isFilled = chronoRound.exerciseTimeInSeconds *
                chronoRound.preparingTimeInSeconds *
                chronoRound.restTimeInSeconds > 0L;

        btCreate.setEnabled(isFilled);
    }



    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports closing on every dismissal while a listener is set; unlike the other two
        // dialogs, the close buttons here do not clear the listener.
        if (getParentFragmentManager() != null) {
            if (mListener != null) {
                mListener.onCloseClick(ChronoRoundCreateFragment.this);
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



    // Métodos de ayuda

    private void prepareLabel(ChronoTimeView timeView, String icon, String text) {
        // Both TextViews are looked up inside the given time view, so each picker's labels are set
        // on its own children; the icon string is parsed as HTML, while the text is set as is.
        TextView tv = timeView.findViewById(R.id.tv_chrono_time_label);
        tv.setText(text);
        TextView tvIcon = timeView.findViewById(R.id.tv_chrono_time_label_icon);
        tvIcon.setText(Html.fromHtml(icon));
    }




    /** INTERFAZ*/

    public interface ChronoRoundCreateListener {
        void onCloseClick(ChronoRoundCreateFragment dialog);
        void onRoundCreated(ChronoRoundCreateFragment dialog, ChronoRound round);
    }
}
