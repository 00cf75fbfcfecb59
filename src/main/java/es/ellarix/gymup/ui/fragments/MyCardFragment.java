/*
 * Shows the signed-in user's membership card as a dialog. The card has the app logo, the user's
 * name and avatar from the default shared preferences, a QR image loaded from the stored user's
 * URL, and a customer or employee label. Tapping the small QR fades in a full-size copy, and
 * tapping that copy fades it out again. Closing goes to the listener when one is set, otherwise
 * the dialog dismisses itself. onDismiss also notifies the listener if it has not already been
 * called and cleared.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

public class MyCardFragment extends BaseDialogFragment {


    /**
     * Set directly by newInstance and not stored in the arguments. It is cleared after the close
     * button notifies it, so onDismiss does not call it a second time.
     */
    MyCardFragmentListener mListener;
    private ViewGroup mVgCard;
    private ImageView mIvLogo;
    private ImageView mIvQr;
    private ImageView mIvQrBig;
    private TextView mTvUserName;
    private ImageView mIvAvatar;
    private View mVgQrBig;
    private TextView mTvCategory;


    public static MyCardFragment newInstance(MyCardFragmentListener mListener) {
        MyCardFragment f = new MyCardFragment();
        f.mListener = mListener;
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_my_card, container, false);

        ContextResourceHelper.getPrincipalColor(getContext());


        mVgCard = (ViewGroup) v.findViewById(R.id.la_my_card_card);
        mIvLogo = v.findViewById(R.id.iv_my_card_logo);
        mIvLogo.setImageResource(R.drawable.logo_tb);

        // With a listener, closing is left to it and the reference is dropped. Without one, the
        // fragment dismisses itself.
        v.findViewById(R.id.iv_cancel_big).setOnClickListener(th -> {
            if (mListener != null) {
                mListener.onClose(MyCardFragment.this);
                mListener = null;
            } else {
                dismiss();
            }
        });

        mIvQr = v.findViewById(R.id.iv_my_card_qr);
        mIvQrBig = v.findViewById(R.id.iv_my_card_qr_big);
        mTvUserName = v.findViewById(R.id.tv_my_card_user_name);
        mIvAvatar = v.findViewById(R.id.iv_my_card_avatar);

        mVgCard.setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Joins the name and two surnames with spaces, then trims. For example, "Ana" with both
        // surnames empty gives "Ana  ", which trims to "Ana"; an empty middle part still leaves a
        // double space inside.
        String name = (sp.getString("user_name", "") + " " +
                sp.getString("user_surname", "") + " " +
                sp.getString("user_surname2", "")).trim();
        mTvUserName.setText(name);
        String picture = sp.getString("user_picture", null);
        // An empty picture path is passed as null, so Picasso shows the placeholder instead of
        // making a request.
        Picasso.get().load(TextUtils.isEmpty(picture) ? null : picture).placeholder(R.drawable.staff_default_user).into(mIvAvatar);

        Picasso.get().load(SharedPreferencesHelper.getUser().full_my_card_qr_url).into(mIvQr);
        Picasso.get().load(SharedPreferencesHelper.getUser().full_my_card_qr_url).into(mIvQrBig);

        mVgQrBig = v.findViewById(R.id.la_my_card_qr_big);

        mIvQr.setOnClickListener(th -> {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(300);
            mVgQrBig.setVisibility(View.VISIBLE);
            mVgQrBig.startAnimation(animation);
        });
        mVgQrBig.setOnClickListener(th -> {
            // The fade-out does not keep its final state, so the view is hidden with GONE when the
            // animation ends; without this the big QR would reappear.
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(300);
            animation.setFillAfter(false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mVgQrBig.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mVgQrBig.startAnimation(animation);
        });

        mTvCategory = v.findViewById(R.id.tv_my_card_category);
        String category = SharedPreferencesHelper.isCustomerMode() ? getString(R.string.customer) : getString(R.string.employee);
        mTvCategory.setText(category.toUpperCase());

        return v;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Notifies only a listener that the close button has not already consumed.
        if (getParentFragmentManager() != null) {
            if (mListener != null) {
                mListener.onClose(MyCardFragment.this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is destroyed.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }


    public interface MyCardFragmentListener {
        void onClose(MyCardFragment dialog);
    }
}
