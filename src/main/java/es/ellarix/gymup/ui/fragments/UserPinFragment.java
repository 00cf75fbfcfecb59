/*
 * Shows a four-digit PIN keypad for the signed-in user and checks the entry against the "pin"
 * value in the default SharedPreferences. The digit and delete buttons edit mPin, and
 * bindPinCircles mirrors its length in four indicator circles. Reaching four digits triggers the
 * check. On a match the circles are tinted, swapped for a tick after 500 ms, and onPinOk is called
 * after another 500 ms. On a mismatch the circle row shakes and the entry is cleared. The close
 * icon and any dismissal report onClose, and the close icon clears mListener so no later callback
 * reaches it.
 */
package es.ellarix.gymup.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

public class UserPinFragment extends BaseDialogFragment {

    /**
     * Set only by newInstance and nulled by the close icon, after which neither onPinOk nor
     * onDismiss reaches it.
     */
    UserPinFragmentListener mListener;

    //controls
    private AppCompatImageView mIvCircle;
    private AppCompatImageView mIvCircleBig;
    private TextView mTvUserName;
    private TextView mTvCategory;
    private ImageView mIvAvatar;

    private AppCompatImageView mvPin0;
    private AppCompatImageView mvPin1;
    private AppCompatImageView mvPin2;
    private AppCompatImageView mvPin3;

    private CustomButton mBt0;
    private CustomButton mBt1;
    private CustomButton mBt2;
    private CustomButton mBt3;
    private CustomButton mBt4;
    private CustomButton mBt5;
    private CustomButton mBt6;
    private CustomButton mBt7;
    private CustomButton mBt8;
    private CustomButton mBt9;
    private CustomButton mBtDel;
    private TextView mTvPinArc;

    /**
     * Counts completed left-right swings of the wrong-PIN shake and is reset to 0 at each
     * mismatch.
     */
    private int mRepeats;

    /**
     * Digits entered so far, from 0 to 4 characters, each one of 0 to 9 as appended by addDigit.
     */
    private String mPin = "";

    /**
     * The listener is kept only in the field, not in the arguments.
     */
    public static UserPinFragment newInstance( UserPinFragmentListener listener) {
        UserPinFragment f = new UserPinFragment();
        f.mListener = listener;

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When closedAfterProcessEnd returns true for the current listener, no view is built and
        // null is returned.
        if (closedAfterProcessEnd(mListener))
            return null;
        View v = inflater.inflate(R.layout.fragment_user_pin, container, false);

        int principalColor = ContextResourceHelper.getPrincipalColor(getContext());

        //close button
        v.findViewById(R.id.iv_cancel_big).setOnClickListener(view -> {
            // onClose fires once: nulling the listener stops onDismiss and a pending success timer
            // from calling it again.
            if (mListener != null){
                mListener.onClose(this);
                mListener = null;
            }
        });

        mIvCircle = v.findViewById(R.id.iv_user_pin_circle);
        mIvCircleBig = v.findViewById(R.id.iv_user_pin_circle_big);
        mTvUserName = v.findViewById(R.id.tv_user_pin_name);
        mTvCategory = v.findViewById(R.id.tv_user_pin_role);
        mIvAvatar = v.findViewById(R.id.iv_user_pin_avatar);

        mvPin0 = v.findViewById(R.id.v_user_pin_0);
        mvPin1 = v.findViewById(R.id.v_user_pin_1);
        mvPin2 = v.findViewById(R.id.v_user_pin_2);
        mvPin3 = v.findViewById(R.id.v_user_pin_3);

        mBt0 = v.findViewById(R.id.bt_user_pin_0);
        mBt1 = v.findViewById(R.id.bt_user_pin_1);
        mBt2 = v.findViewById(R.id.bt_user_pin_2);
        mBt3 = v.findViewById(R.id.bt_user_pin_3);
        mBt4 = v.findViewById(R.id.bt_user_pin_4);
        mBt5 = v.findViewById(R.id.bt_user_pin_5);
        mBt6 = v.findViewById(R.id.bt_user_pin_6);
        mBt7 = v.findViewById(R.id.bt_user_pin_7);
        mBt8 = v.findViewById(R.id.bt_user_pin_8);
        mBt9 = v.findViewById(R.id.bt_user_pin_9);
        mBtDel = v.findViewById(R.id.bt_user_pin_del);
        mTvPinArc = v.findViewById(R.id.tv_user_pin_arc);

        mBt0.setOnClickListener(view -> addDigit(0));
        mBt1.setOnClickListener(view -> addDigit(1));
        mBt2.setOnClickListener(view -> addDigit(2));
        mBt3.setOnClickListener(view -> addDigit(3));
        mBt4.setOnClickListener(view -> addDigit(4));
        mBt5.setOnClickListener(view -> addDigit(5));
        mBt6.setOnClickListener(view -> addDigit(6));
        mBt7.setOnClickListener(view -> addDigit(7));
        mBt8.setOnClickListener(view -> addDigit(8));
        mBt9.setOnClickListener(view -> addDigit(9));
        mBtDel.setOnClickListener(view -> deleteDigit());

        mTvPinArc.setTextColor(getResources().getColor(R.color.white));

        mIvCircle.setBackgroundTintList(ContextResourceHelper.getColorStateList(principalColor));

        // findViewById on a view matches the view itself when the id is its own, so this colours
        // mIvCircleBig.
        mIvCircleBig.findViewById(R.id.iv_user_pin_circle_big).setBackgroundColor(principalColor);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Missing name parts read as empty, so a user with neither stored sees a single space.
        mTvUserName.setText(sharedPreferences.getString("user_name", "") + " "
                + sharedPreferences.getString("user_surname", ""));

        String category = sharedPreferences.getString("category", "");
        // The literal text "null" counts as no category, and the label then falls back to customer
        // or employee depending on the current mode.
        if ("null".equals(category) || TextUtils.isEmpty(category)){
            if (SharedPreferencesHelper.isCustomerMode())
                category = getString(R.string.customer);
            else
                category = getString(R.string.employee);
        }

        // toUpperCase uses the device's default locale.
        mTvCategory.setText(category.toUpperCase());
        mTvCategory.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        String picture = sharedPreferences.getString("user_picture", null);
        // An empty picture string is passed as null, so Picasso shows only the placeholder.
        Picasso.get().load(TextUtils.isEmpty(picture) ? null : picture).placeholder(R.drawable.staff_default_user).into(mIvAvatar);

        return v;
    }

    private void bindPinCircles(){

        // Circle i is filled when mPin has more than i digits: with "73" the first two are slate
        // and the last two white.
        ColorStateList filledPinTint = ContextResourceHelper.getColorResourceStateList(getContext(), R.color.slate);
        ColorStateList emptyPinTint = ContextResourceHelper.getColorResourceStateList(getContext(), R.color.white);

        mvPin0.setBackgroundTintList(mPin.length() > 0 ? filledPinTint : emptyPinTint);
        mvPin1.setBackgroundTintList(mPin.length() > 1 ? filledPinTint : emptyPinTint);
        mvPin2.setBackgroundTintList(mPin.length() > 2 ? filledPinTint : emptyPinTint);
        mvPin3.setBackgroundTintList(mPin.length() > 3 ? filledPinTint : emptyPinTint);
    }

    private void addDigit(int digit){
        // assure length < 4
        if (mPin.length() < 4)
            mPin += digit;

        bindPinCircles();

        // With four digits already entered, a further press skips the append but still reaches
        // this check and runs it again.
        if (mPin.length() == 4){
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

            // A missing stored PIN reads as "", which never equals four digits, so every entry is
            // then rejected.
            if (sharedPreferences.getString("pin", "").equals(mPin)) {

                ColorStateList greenishTeal = ContextResourceHelper.getColorResourceStateList(getContext(), R.color.greenish_teal);
                mvPin0.setBackgroundTintList(greenishTeal);
                mvPin1.setBackgroundTintList(greenishTeal);
                mvPin2.setBackgroundTintList(greenishTeal);
                mvPin3.setBackgroundTintList(greenishTeal);

                mTvPinArc.setTextColor(getResources().getColor(R.color.greenish_teal));

                // Two chained 500 ms timers: the first swaps the circle row for the tick and the
                // second calls onPinOk, about 1 second after the fourth digit.
                new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        View view = getView();
                        // If the view is gone when the first timer ends, the chain stops and
                        // onPinOk is never called.
                        if (view == null)
                            return;
                        view.findViewById(R.id.la_user_pin_circles).setVisibility(View.GONE);
                        view.findViewById(R.id.tv_user_pin_tick).setVisibility(View.VISIBLE);

                        new CountDownTimer(500, 500) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // Skipped when the close icon has cleared the listener during the
                                // delay.
                                if (mListener != null)
                                    mListener.onPinOk(UserPinFragment.this);
                            }
                        }.start();
                    }
                }.start();

            } else {

                ColorStateList rosyPink = ContextResourceHelper.getColorResourceStateList(getContext(), R.color.rosy_pink);
                mvPin0.setBackgroundTintList(rosyPink);
                mvPin1.setBackgroundTintList(rosyPink);
                mvPin2.setBackgroundTintList(rosyPink);
                mvPin3.setBackgroundTintList(rosyPink);

                mTvPinArc.setTextColor(getResources().getColor(R.color.rosy_pink));


                // The shake moves the circle row alternately to plus and minus
                // bad_pin_translation, 50 ms per move.
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(getView().findViewById(R.id.la_user_pin_circles),
                        "translationX",  getResources().getDimension(R.dimen.bad_pin_translation));
                anim1.setDuration(50);

                ObjectAnimator anim2 = ObjectAnimator.ofFloat(getView().findViewById(R.id.la_user_pin_circles),
                        "translationX", -getResources().getDimension(R.dimen.bad_pin_translation));
                anim2.setDuration(50);

                // Reset so that each mismatch runs the same number of swings.
                mRepeats = 0;

                anim1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        anim2.start();
                    }
                });

                anim2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // anim2 ends five times (mRepeats 0 to 4, then the else branch), so the
                        // shake makes ten 50 ms moves, about 500 ms, before the reset.
                        if (mRepeats < 4) {
                            mRepeats++;
                            anim1.start();
                        } else {
                            // mPin keeps its four digits during the whole shake and is cleared
                            // only here. Then the row slides back to 0, and the arc text and
                            // circles return to white.
                            mPin = "";
                            ObjectAnimator anim3 = ObjectAnimator.ofFloat(getView().findViewById(R.id.la_user_pin_circles),
                                    "translationX", 0);
                            anim3.start();

                            mTvPinArc.setTextColor(getResources().getColor(R.color.white));

                            bindPinCircles();
                        }
                    }
                });

                anim1.start();

            }
        }
    }

    /**
     * Removes the last digit, so "123" becomes "12"; on an empty entry it only redraws the
     * circles.
     */
    private void deleteDigit(){
        // assure length > 0
        if (mPin.length() > 0)
            mPin = mPin.substring(0, mPin.length() - 1);

        bindPinCircles();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        //send message to parent application
        if (getParentFragmentManager() != null && mListener != null) {
            // Reached on every dismissal while a listener is still set, including after onPinOk if
            // the host dismisses the dialog.
            mListener.onClose(
                    UserPinFragment.this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // With a retained instance, clearing the dismiss message keeps the dialog's teardown
        // during view destruction from being delivered as a dismissal of the fragment.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * onPinOk comes about 1 second after a correct fourth digit; onClose comes from the close icon
     * or from a dismissal.
     */
    public interface UserPinFragmentListener {
        void onPinOk(UserPinFragment f);
        void onClose(UserPinFragment f);
    }

}
