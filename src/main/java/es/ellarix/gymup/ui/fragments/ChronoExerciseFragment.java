/*
 * Runs a round-based interval timer inside a dialog. Each ChronoRound becomes three ChronoFrame
 * steps (prepare, exercise, rest) queued in frames, and a CountDownTimer counts down the head
 * frame, then removes it in onFinish and starts the next. Every tick updates the remaining time,
 * the arc progress and a preview of what follows, on both a portrait and a landscape copy of each
 * widget, while checkOrientation shows only the set for the current configuration. Pause and
 * resume buttons, onPause and onResume share mIsPaused, mCurrentSeconds and
 * mPauseButtonClickedBeforeOnPause, so a restart continues from the last whole second shown. When
 * the queue empties, the completion panel appears and mFinished makes closing report
 * onFinishedExercise instead of onClose.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.ChronoRound;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.ArcProgress;
import es.ellarix.gymup.ui.views.CustomButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment whose rounds and listener are set only through newInstance, as plain fields
 * rather than arguments.
 */
public class ChronoExerciseFragment extends BaseDialogFragment {

    /**
     * Queue of pending steps. Index 0 is the step being counted down and index 1 is the one
     * previewed as next. It is filled once in onCreateView and shrinks by one in each onFinish.
     */
    public List<ChronoFrame> frames = new ArrayList<>();
    /**
     * A new timer replaces this one on every start or resume, so each cancel acts on the latest
     * instance.
     */
    CountDownTimer mChrono;
    /**
     * Whole seconds left in the current frame, updated on each tick. Resuming restarts from this
     * value, so the running fraction of a second is dropped: 12 700 ms left is stored as 12 and
     * resumes as a 12 000 ms timer.
     */
    private long mCurrentSeconds = 0;
    private List<ChronoRound> mChronoRounds = new ArrayList<>();
    /**
     * True while no timer runs. setAndStartStepChrono clears it, and the pause buttons and onPause
     * set it again.
     */
    private boolean mIsPaused = true;
    /**
     * Root of the portrait layout. Widget fields without a suffix belong to it, and the fields
     * ending in 2 belong to the landscape root below.
     */
    private ViewGroup mVgPortrait;
    private ViewGroup mVgLand;
    private CustomButton mBtResume;
    private CustomButton mBtResume2;
    private CustomButton mBtPause;
    private CustomButton mBtPause2;
    private TextView mTvStepTime;
    private TextView mTvStepTime2;
    private ArcProgress mArcProgress;
    private ArcProgress mArcProgress2;
    private TextView mTvSubtitle;
    private TextView mTvSubtitle2;
    private TextView mTvNextStep;
    private TextView mTvNextStep2;
    private ViewGroup mVgNextStep;
    private ViewGroup mVgNextStep2;
    private ViewGroup mVgNextRound;
    private ViewGroup mVgNextRound2;
    private ViewGroup mVgFooter;
    private ViewGroup mVgFooter2;
    private TextView mTvNext;
    private TextView mTvNext2;
    private TextView mTvNextTime;
    private TextView mTvNextTime2;
    private TextView mTvNextStepIcon;
    private TextView mTvNextStepIcon2;
    private TextView mTvTitle;
    private TextView mTvTitle2;

    /**
     * Nulled before the first notification, so the listener hears from this fragment at most once.
     */
    private ChronoExerciseFragmentListener mListener;

    /**
     * Copies the listener and clears the field before calling it, so any later call, such as the
     * one from onDismiss, finds null and does nothing.
     */
    public void closeAndResetListener() {
        ChronoExerciseFragmentListener listener = mListener;
        mListener = null;
        if (listener == null) {
            return;
        }
        // mFinished is set only after the last frame ends, so closing at any earlier point reports
        // onClose.
        if (mFinished) {
            listener.onFinishedExercise(this);
        } else {
            listener.onClose(this);
        }
    }

    private View mVSeparatorHorizontal;
    private View mVSeparator;
    private ViewGroup mVgCompletedExercise;
    private CustomButton mBtCompleted;
    private ImageView mIvPodium;
    private TextView mTvNextRoundExercise;
    private TextView mTvNextRoundExercise2;
    private TextView mTvNextRoundRest;
    private TextView mTvNextRoundRest2;
    private TextView mTvNextRoundPreparing;
    private TextView mTvNextRoundPreparing2;

    private final boolean mAutoResume = true;
    /**
     * True after a pause button and false after a resume button. onResume does not restart the
     * timer while it is true, and checkOrientation uses it to decide whether resume or pause is
     * shown.
     */
    private boolean mPauseButtonClickedBeforeOnPause = false;

    private boolean mFinished = false;

    /**
     * The rounds list is kept by reference and expanded into frames in onCreateView. It needs at
     * least one round, because onCreateView starts the timer from frames.get(0).
     */
    public static ChronoExerciseFragment newInstance(
            ChronoExerciseFragmentListener listener,
            List<ChronoRound> rounds) {
        ChronoExerciseFragment dialog = new ChronoExerciseFragment();
        dialog.mChronoRounds = rounds;
        dialog.mListener = listener;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When closedAfterProcessEnd returns true for the listener, no view is inflated and no
        // timer starts.
        if (closedAfterProcessEnd(mListener))
            return null;
        View v = inflater.inflate(R.layout.fragment_chrono_exercise, container, false);

        mVgPortrait = v.findViewById(R.id.la_chrono_exercise_portrait);
        mVgLand = v.findViewById(R.id.la_chrono_exercise_land);

        mBtResume = v.findViewById(R.id.bt_chrono_exercise_resume);
        mVSeparator = v.findViewById(R.id.v_chrono_exercise_separator);
        mVSeparatorHorizontal = v.findViewById(R.id.v_chrono_exercise_separator2);
        // The horizontal separator starts hidden. Only a rest step that has a following frame
        // shows it.
        mVSeparatorHorizontal.setVisibility(View.GONE);
        mBtPause = v.findViewById(R.id.bt_chrono_exercise_pause);
        mBtResume2 = v.findViewById(R.id.bt_chrono_exercise_resume2);
        mBtPause2 = v.findViewById(R.id.bt_chrono_exercise_pause2);
        mVgFooter = v.findViewById(R.id.la_chrono_exercise_footer);
        mVgFooter2 = v.findViewById(R.id.la_chrono_exercise_footer2);

        mTvNextTime = v.findViewById(R.id.tv_chrono_exercise_next_time);
        mTvNextTime2 = v.findViewById(R.id.tv_chrono_exercise_next_time2);

        mTvNext = v.findViewById(R.id.tv_chrono_exercise_next);
        mTvNext2 = v.findViewById(R.id.tv_chrono_exercise_next2);

        mTvNextStep = v.findViewById(R.id.tv_chrono_exercise_next_step);
        mTvNextStep2 = v.findViewById(R.id.tv_chrono_exercise_next_step2);

        mTvNextStepIcon = v.findViewById(R.id.tv_chrono_exercise_next_step_icon);
        mTvNextStepIcon2 = v.findViewById(R.id.tv_chrono_exercise_next_step_icon2);

        mTvSubtitle = v.findViewById(R.id.tv_chrono_exercise_subtitle);
        mTvSubtitle2 = v.findViewById(R.id.tv_chrono_exercise_subtitle2);

        mTvTitle = v.findViewById(R.id.tv_chrono_exercise_title);
        mTvTitle2 = v.findViewById(R.id.tv_chrono_exercise_title2);

        mTvStepTime = v.findViewById(R.id.tv_chrono_exercise_step_time);
        mTvStepTime2 = v.findViewById(R.id.tv_chrono_exercise_step_time2);

        mVgNextRound = v.findViewById(R.id.la_chrono_exercise_next_round);
        mVgNextRound2 = v.findViewById(R.id.la_chrono_exercise_next_round2);

        mArcProgress = v.findViewById(R.id.ap_chrono_exercise_progress);
        // 13 dp converted to pixels. For example, a density of 3.0 gives a 39 px stroke.
        mArcProgress.setStrokeWidth(13f * getResources().getDisplayMetrics().density);
        mArcProgress.setFinishedStrokeColor(ContextResourceHelper.getPrincipalColor(getContext()));

        mArcProgress2 = v.findViewById(R.id.ap_chrono_exercise_progress2);
        mArcProgress2.setStrokeWidth(13f * getResources().getDisplayMetrics().density);
        mArcProgress2.setFinishedStrokeColor(ContextResourceHelper.getPrincipalColor(getContext()));

        mVgNextStep = v.findViewById(R.id.la_chrono_exercise_next_step);
        mVgNextStep2 = v.findViewById(R.id.la_chrono_exercise_next_step2);

        mVgCompletedExercise = v.findViewById(R.id.la_chrono_exercise_completed);
        mBtCompleted = v.findViewById(R.id.bt_chrono_exercise_finish);
        mIvPodium = v.findViewById(R.id.iv_chrono_exercise_podium_podium);
        mIvPodium.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));

        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtCompleted);
        mBtCompleted.setOnClickListener(v1 -> closeAndResetListener());

        mTvNextRoundExercise = v.findViewById(R.id.tv_item_chrono_exercise_next_exercise_time);
        mTvNextRoundExercise2 = v.findViewById(R.id.tv_item_chrono_exercise_next_exercise_time2);

        mTvNextRoundRest = v.findViewById(R.id.tv_item_chrono_exercise_next_rest_time);
        mTvNextRoundRest2 = v.findViewById(R.id.tv_item_chrono_exercise_next_rest_time2);

        mTvNextRoundPreparing = v.findViewById(R.id.tv_item_chrono_exercise_next_preparing_time);
        mTvNextRoundPreparing2 = v.findViewById(R.id.tv_item_chrono_exercise_next_preparing_time2);

        int principalColor = ContextResourceHelper.getPrincipalColor(getContext());
        mTvNext.setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
        mTvNext2.setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));

        mTvNextStep.setTextColor(principalColor);
        mTvNextStep2.setTextColor(principalColor);

        mTvSubtitle.setTextColor(principalColor);
        mTvSubtitle2.setTextColor(principalColor);

        // Shows round 1 of N until the first tick replaces it with the current frame's round.
        mTvTitle.setText(String.format(getString(R.string.round_index_total), 1, mChronoRounds.size()));
        mTvTitle2.setText(String.format(getString(R.string.round_index_total), 1, mChronoRounds.size()));

        ContextResourceHelper.prepareIconPrincipalColorButton(getContext(), mBtResume);
        ContextResourceHelper.prepareIconPrincipalColorButton(getContext(), mBtPause);

        ContextResourceHelper.prepareIconPrincipalColorButton(getContext(), mBtResume2);
        ContextResourceHelper.prepareIconPrincipalColorButton(getContext(), mBtPause2);

        // Cancels the timer but keeps mCurrentSeconds, so resume continues from the last second
        // shown. The flag keeps onResume from restarting the timer on its own.
        mBtPause.setOnClickListener(click -> {
            mIsPaused = true;
            mChrono.cancel();
            mBtPause.setVisibility(View.GONE);
            mBtResume.setVisibility(View.VISIBLE);
            mPauseButtonClickedBeforeOnPause = true;
        });
        // Resume builds a new timer from mCurrentSeconds rather than restarting the cancelled one.
        mBtResume.setOnClickListener(c -> {
            setAndStartStepChrono(mCurrentSeconds);
            mBtPause.setVisibility(View.VISIBLE);
            mBtResume.setVisibility(View.GONE);
            mPauseButtonClickedBeforeOnPause = false;
        });

        // Landscape copy of the pause handler, with the same state changes on the "2" buttons.
        mBtPause2.setOnClickListener(click -> {
            mIsPaused = true;
            mChrono.cancel();
            mBtPause2.setVisibility(View.GONE);
            mBtResume2.setVisibility(View.VISIBLE);
            mPauseButtonClickedBeforeOnPause = true;
        });
        // Landscape copy of the resume handler.
        mBtResume2.setOnClickListener(c -> {
            setAndStartStepChrono(mCurrentSeconds);
            mBtPause2.setVisibility(View.VISIBLE);
            mBtResume2.setVisibility(View.GONE);
            mPauseButtonClickedBeforeOnPause = false;
        });

        // Each round becomes three frames in order: prepare (0), exercise (1) and rest (2), all
        // with the 1-based round number. For example, two rounds give six frames with positions
        // 1,1,1,2,2,2.
        for (int i = 0; i < mChronoRounds.size(); i++) {
            ChronoRound round = mChronoRounds.get(i);
            for (int j = 0; j < 3; j++) {
                frames.add(new ChronoFrame(i + 1, round, j));
            }
        }

        // The first round's preparing time starts counting as soon as the view is built.
        setAndStartStepChrono(frames.get(0).getSeconds());

        return v;
    }

    /**
     * Starts a fresh timer of the given length that ticks every 50 ms. It does not cancel an
     * earlier timer, so each call here follows a cancel (pause button, onPause) or a finish
     * (onFinish).
     */
    public void setAndStartStepChrono(long seconds) {
        mIsPaused = false;
        // The 50 ms interval keeps the displayed second and the arc close to real time.
        mChrono = new CountDownTimer(seconds * 1000, 50) {
            @Override
            public void onTick(long l) {
                if (frames.size() > 0) {
                    ChronoFrame currentFrame = frames.get(0);
                    // Integer division floors the value, so 59 999 ms shows 59. Below 60 the time
                    // shows as two digits; from 60 up it shows as mm:ss, so 125 shows as "02:05".
                    long secondsLeft = l / 1000;
                    mCurrentSeconds = secondsLeft;

                    mTvStepTime.setText(secondsLeft < 60 ? String.format("%02d", secondsLeft) :
                            String.format("%02d:%02d", secondsLeft / 60, secondsLeft % 60));

                    mTvStepTime2.setText(secondsLeft < 60 ? String.format("%02d", secondsLeft) :
                            String.format("%02d:%02d", secondsLeft / 60, secondsLeft % 60));

                    // Only the copy for the current orientation is resized: 80 or 140 sp in
                    // portrait, 60 or 100 sp in landscape, using the same 60-second threshold as
                    // the format.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mTvStepTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, secondsLeft >= 60 ? 80 : 140);
                    } else {
                        mTvStepTime2.setTextSize(TypedValue.COMPLEX_UNIT_SP, secondsLeft >= 60 ? 60 : 100);
                    }

                    // Remaining milliseconds against the frame's full duration
                    double progress = Double.valueOf(l) / Double.valueOf(currentFrame.getSeconds() * 1000);
                    // The fraction is scaled to 0–100 and truncated. For example, 7 500 ms left of
                    // a 15 s frame gives 0.5, which becomes 50, so the arc shrinks as the step
                    // runs down.
                    mArcProgress.setProgress((int) (progress * 100));
                    mArcProgress2.setProgress((int) (progress * 100));

                    // Stays null while the current frame is the last one, which makes the rest
                    // branch show the end of the workout.
                    ChronoFrame nextFrame = null;
                    if (frames.size() > 1) {
                        nextFrame = frames.get(1);
                    }

                    // position is the 1-based round number shared by all three frames of a round.
                    mTvTitle.setText(String.format(getString(R.string.round_index_total), currentFrame.position, mChronoRounds.size()));
                    mTvTitle2.setText(String.format(getString(R.string.round_index_total), currentFrame.position, mChronoRounds.size()));
                    // The step sets the subtitle and chooses what the next-step area previews.
                    switch (currentFrame.step) {
                        case 0:
                            mTvSubtitle.setText(R.string.be_prepared);
                            mTvSubtitle2.setText(R.string.be_prepared);

                            mVgNextRound.setVisibility(View.GONE);
                            mVgNextRound2.setVisibility(View.GONE);
                            mVSeparatorHorizontal.setVisibility(View.GONE);

                            // After a prepare frame comes the same round's exercise frame, so its
                            // exercise time is previewed. Only the next-step group for the current
                            // orientation is made visible.
                            if (nextFrame != null) {
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    mVgNextStep.setVisibility(View.VISIBLE);
                                } else {
                                    mVgNextStep2.setVisibility(View.VISIBLE);
                                }
                                mTvNextStep.setText(R.string.exercise);
                                mTvNextStepIcon.setText(R.string.cronos_exercise);

                                mTvNextTime.setText(nextFrame.round.getFormattedExerciseTime());

                                mTvNextStep2.setText(R.string.exercise);
                                mTvNextStepIcon2.setText(R.string.cronos_exercise);

                                mTvNextTime2.setText(nextFrame.round.getFormattedExerciseTime());
                            } else {
                                mVgNextRound.setVisibility(View.GONE);
                                mVgNextRound2.setVisibility(View.GONE);
                                mVSeparatorHorizontal.setVisibility(View.GONE);
                            }
                            break;
                        case 1:
                            mTvSubtitle.setText(R.string.be_exercise);
                            mTvSubtitle2.setText(R.string.be_exercise);
                            mVgNextRound.setVisibility(View.GONE);
                            mVgNextRound2.setVisibility(View.GONE);
                            mVSeparatorHorizontal.setVisibility(View.GONE);

                            // After an exercise frame comes the same round's rest frame, so the
                            // rest time is previewed.
                            if (nextFrame != null) {
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    mVgNextStep.setVisibility(View.VISIBLE);
                                } else {
                                    mVgNextStep2.setVisibility(View.VISIBLE);
                                }
                                mTvNextStep.setText(R.string.rest);
                                mTvNextStepIcon.setText(R.string.cronos_break);
                                mTvNextTime.setText(nextFrame.round.getFormattedRestTime());

                                mTvNextStep2.setText(R.string.rest);
                                mTvNextStepIcon2.setText(R.string.cronos_break);
                                mTvNextTime2.setText(nextFrame.round.getFormattedRestTime());
                            } else {
                                mVgNextRound.setVisibility(View.GONE);
                                mVgNextRound2.setVisibility(View.GONE);
                                mVSeparatorHorizontal.setVisibility(View.GONE);
                            }
                            break;
                        case 2:
                            mTvSubtitle.setText(R.string.be_rest);
                            mTvSubtitle2.setText(R.string.be_rest);
                            // Here the next frame is the following round's prepare frame. The
                            // next-round panel shows all three of its durations, and its number is
                            // this position plus one.
                            if (nextFrame != null) {
                                mVgNextRound.setVisibility(View.VISIBLE);
                                mVgNextRound2.setVisibility(View.VISIBLE);
                                mVSeparatorHorizontal.setVisibility(View.VISIBLE);

                                // Unlike the other steps, this shows the portrait next-step group
                                // whatever the orientation.
                                mVgNextStep.setVisibility(View.VISIBLE);
                                mTvNextStep.setText(String.format(getString(R.string.round_idx), currentFrame.position + 1));
                                mTvNextStepIcon.setText("");

                                mTvNextRoundExercise.setText(nextFrame.round.getFormattedExerciseTime());
                                mTvNextRoundPreparing.setText(nextFrame.round.getFormattedPreparingTime());
                                mTvNextRoundRest.setText(nextFrame.round.getFormattedRestTime());

                                mTvNextTime.setText(nextFrame.round.getFormattedRestTime());


                                mTvNextStep2.setText(String.format(getString(R.string.round_idx), currentFrame.position + 1));
                                mTvNextStepIcon2.setText("");

                                mTvNextRoundExercise2.setText(nextFrame.round.getFormattedExerciseTime());
                                mTvNextRoundPreparing2.setText(nextFrame.round.getFormattedPreparingTime());
                                mTvNextRoundRest2.setText(nextFrame.round.getFormattedRestTime());

                                mTvNextTime2.setText(nextFrame.round.getFormattedRestTime());
                            } else {
                                // Rest of the final round: no next round, and the preview reads
                                // "end" with an empty time.
                                mVgNextRound.setVisibility(View.GONE);
                                mVgNextRound2.setVisibility(View.GONE);
                                mVSeparatorHorizontal.setVisibility(View.GONE);

                                mTvNextStepIcon.setText("");
                                mTvNextStepIcon2.setText("");

                                mTvNextStep.setText(R.string.end);
                                mTvNextStep2.setText(R.string.end);

                                mTvNextTime.setText("");
                                mTvNextTime2.setText("");
                            }


                            break;
                    }
                }
            }

            @Override
            public void onFinish() {
                // Dropping the head advances the queue. A new timer is built for the new head, and
                // an empty queue means every round is done.
                frames.remove(0);
                if (frames.size() > 0) {
                    setAndStartStepChrono(frames.get(0).getSeconds());
                } else {
                    // Locks portrait before showing the completion panel. mFinished then makes the
                    // finish button report onFinishedExercise.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mVgCompletedExercise.setVisibility(View.VISIBLE);
                    mFinished = true;
                }
            }
        }.start();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the screen on while the timer dialog is shown. onDismiss clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Allow rotation to any orientation reported by the sensor
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        // All four close controls, two per layout, go through closeAndResetListener, so the
        // listener is told only once.
        view.findViewById(R.id.ibt_cancel).setOnClickListener(view13 -> closeAndResetListener());
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(view12 -> closeAndResetListener());
        view.findViewById(R.id.ibt_cancel2).setOnClickListener(view13 -> closeAndResetListener());
        view.findViewById(R.id.iv_cancel_big2).setOnClickListener(view12 -> closeAndResetListener());
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Undoes the keep-screen-on flag added in onViewCreated.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Notifies the listener only if no close control has done so already, for example when the
        // dialog is dismissed some other way.
        if (getParentFragmentManager() != null && mListener != null) {
            closeAndResetListener();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops ticks from reaching views that are being destroyed (none when the dialog closed
        // itself before starting). The orientation is then put back to portrait.
        if (mChrono != null)
            mChrono.cancel();
        // Lifts the full-sensor rotation set in onViewCreated.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Dialog dialog = getDialog();
        // Clearing a retained dialog's dismiss message means destroying the view sends no dismiss
        // message for that dialog.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkOrientation(newConfig.orientation);
    }

    /**
     * Shows one layout set and hides the other. The pause/resume choice follows the user-pause
     * flag, so a paused timer still shows resume after rotating.
     */
    public void checkOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mVgPortrait.setVisibility(View.VISIBLE);
            mVgLand.setVisibility(View.GONE);

            mBtResume.setVisibility(mPauseButtonClickedBeforeOnPause ? View.VISIBLE : View.GONE);
            mBtPause.setVisibility(mPauseButtonClickedBeforeOnPause ? View.GONE : View.VISIBLE);

            mBtResume2.setVisibility(View.GONE);
            mBtPause2.setVisibility(View.GONE);

            mArcProgress.setVisibility(View.VISIBLE);
            mArcProgress2.setVisibility(View.GONE);

            // Applies the tick's size rule right away, so the size is correct before the next tick
            // and while paused.
            mTvStepTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCurrentSeconds >= 60 ? 80 : 140);

            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle2.setVisibility(View.GONE);

            mTvStepTime.setVisibility(View.VISIBLE);
            mTvStepTime2.setVisibility(View.GONE);

            mVSeparator.setVisibility(View.GONE);

            mVgFooter.setVisibility(View.VISIBLE);
            mVgFooter2.setVisibility(View.GONE);
        } else {
            mVgPortrait.setVisibility(View.GONE);
            mVgLand.setVisibility(View.VISIBLE);

            mBtResume2.setVisibility(mPauseButtonClickedBeforeOnPause ? View.VISIBLE : View.GONE);
            mBtPause2.setVisibility(mPauseButtonClickedBeforeOnPause ? View.GONE : View.VISIBLE);

            mBtResume.setVisibility(View.GONE);
            mBtPause.setVisibility(View.GONE);

            // Almost all the screen
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mArcProgress2.getLayoutParams();
            // Screen height minus 150 dp, used as a square side. For example, 1080 px at density
            // 2.625 gives 1080 − 393.75, which becomes 686 px.
            int newSize = (int) (getContext().getResources().getDisplayMetrics().heightPixels - 150 * getResources().getDisplayMetrics().density);
            params.height = newSize;
            params.width = newSize;
            mArcProgress2.setLayoutParams(params);

            // The landscape time text gets the same square as the landscape arc.
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mTvStepTime2.getLayoutParams();
            int newSize2 = (int) (getContext().getResources().getDisplayMetrics().heightPixels - 150 * getResources().getDisplayMetrics().density);
            params2.height = newSize2;
            params2.width = newSize2;
            mTvStepTime2.setLayoutParams(params2);

            mArcProgress2.setVisibility(View.VISIBLE);
            mArcProgress.setVisibility(View.GONE);

            mTvStepTime2.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCurrentSeconds >= 60 ? 60 : 100);

            mTvTitle2.setVisibility(View.VISIBLE);
            mTvTitle.setVisibility(View.GONE);

            mTvStepTime2.setVisibility(View.VISIBLE);
            mTvStepTime.setVisibility(View.GONE);

            // The vertical separator appears only in landscape.
            mVSeparator.setVisibility(View.VISIBLE);

            mVgFooter2.setVisibility(View.VISIBLE);
            mVgFooter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the timer. onResume restarts it from mCurrentSeconds unless the
        // user paused it or the workout has ended.
        mIsPaused = true;
        // Stopping here means no ticks arrive while the screen is away. onResume decides whether
        // to restart.
        mChrono.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the layout on every resume, since the orientation may have changed while the
        // screen was away.
        checkOrientation(getResources().getConfiguration().orientation);
        // Restarts only when the timer was stopped by onPause rather than by the user, and frames
        // remain. After the last frame the queue is empty, so nothing restarts.
        if (mIsPaused && !mPauseButtonClickedBeforeOnPause && !frames.isEmpty()) {
            setAndStartStepChrono(mCurrentSeconds);
        }
    }

    /**
     * Receives exactly one of these calls per fragment, delivered through closeAndResetListener.
     */
    public interface ChronoExerciseFragmentListener {
        void onClose(ChronoExerciseFragment fragment);

        void onFinishedExercise(ChronoExerciseFragment fragment);
    }

    /**
     * One timed step of one round, read by the timer through getSeconds and by the tick through
     * step and position.
     */
    private static class ChronoFrame {
        /**
         * 1-based round number, shown in the title and used to number the next round.
         */
        public int position = 0;
        public ChronoRound round = null;
        /**
         * 0 = prepare, 1 = exercise, 2 = rest.
         */
        public int step = 0;

        public ChronoFrame(int position, ChronoRound round, int step) {
            this.position = position;
            this.round = round;
            this.step = step;
        }

        /**
         * Any step other than 0 or 1 reads the rest time.
         */
        public long getSeconds() {
            switch (step) {
                case 0:
                    return round.preparingTimeInSeconds;
                case 1:
                    return round.exerciseTimeInSeconds;
                default:
                    return round.restTimeInSeconds;
            }
        }

        /**
         * Same step-to-duration mapping as getSeconds, returning the round's formatted text
         * instead of seconds.
         */
        public String getFormattedTime() {
            switch (step) {
                case 0:
                    return round.getFormattedPreparingTime();
                case 1:
                    return round.getFormattedExerciseTime();
                default:
                    return round.getFormattedRestTime();
            }
        }
    }
}
