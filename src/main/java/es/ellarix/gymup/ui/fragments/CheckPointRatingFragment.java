/*
 * Shows a dialog that lets the user rate a check point from one to five and sends that rating to
 * the server. The user's name, category and avatar come from the "user" JSON kept in the default
 * shared preferences. Each star button sets the shared mRating field and enables the send button,
 * which reads mRating when it builds the update request. The listener hears onRatingDone only when
 * the server reply carries a true "success" flag. It hears onClose from the close icon or from the
 * dialog being dismissed.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.CheckPoint;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckPointRatingFragment extends BaseDialogFragment {
    private CheckPoint mCheckPoint;
    private User mUser;
    /**
     * Receives close and rating results; it is set by newInstance and cleared after the close icon
     * reports, so onDismiss does not report again.
     */
    CheckPointRatingListener mListener;
    /**
     * Stays 0 until a star is tapped, then holds 1 to 5; it is the value sent by the send button.
     */
    public int mRating = 0;
    /**
     * Chooses between the two title strings shown at the top of the dialog.
     */
    boolean mFromSignature = false;

    private CustomTextView mTvCategory;
    private CustomTextView mTvTitle;
    private CustomTextView mTvName;
    private AppCompatImageView mIvAvatar;
    private CustomButton mBtRating;
    private TextView mTvThanks;
    private SharedPreferences sharedPreferences;

    private AppCompatImageButton mIbtRating1;
    private AppCompatImageButton mIbtRating2;
    private AppCompatImageButton mIbtRating3;
    private AppCompatImageButton mIbtRating4;
    private AppCompatImageButton mIbtRating5;

    public interface CheckPointRatingListener {
        void onClose(CheckPointRatingFragment fragment);
        void onRatingDone(CheckPointRatingFragment fragment);
    }

    /**
     * Callers should use this factory: it assigns the check point, listener and title mode
     * straight to fields that onCreateView reads.
     */
    public static CheckPointRatingFragment newInstance(boolean fromSignature, CheckPoint checkPoint, CheckPointRatingListener listener) {
        CheckPointRatingFragment fragment = new CheckPointRatingFragment();
        fragment.mListener = listener;
        fragment.mFromSignature = fromSignature;
        fragment.mCheckPoint = checkPoint;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When the base class check reports the check point as closed, no view is built and the
        // rest of the setup is skipped.
        if (closedAfterProcessEnd(mCheckPoint))
            return null;

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing or malformed stored user makes parsing throw, so the dialog falls back to a
        // blank User rather than failing.
        try {
            mUser = JSONParser.parseUser(new JSONObject(sharedPreferences.getString("user", "{]")));
        } catch (JSONException e) {
            e.printStackTrace();
            mUser = new User();
        }

        View view = inflater.inflate(R.layout.fragment_check_point_rating, container, false);
        final ColorStateList colorStateList = ContextResourceHelper.getPrincipalColorStateList(view.getContext());
        // With a listener present, closing is left to the listener; without one the dialog
        // dismisses itself. Clearing the listener afterwards stops onDismiss from sending a second
        // onClose.
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClose(this);
            } else {
                dismiss();
            }
            mListener = null;
        });

        mBtRating = view.findViewById(R.id.bt_check_point_rating_send_rating);
        // Sending stays off until a star handler turns it on, so a rating of 0 is never sent from
        // here.
        mBtRating.setEnabled(false);
        ContextResourceHelper.preparePrincipalColorButton(
                view.getContext(),
                mBtRating);

        mTvTitle = view.findViewById(R.id.tv_check_point_rating_title);
        int color = ContextResourceHelper.getPrincipalColor(view.getContext());
        mTvTitle.setTextColor(color);
        // The mFromSignature flag picks the wording of the title.
        mTvTitle.setText(getString(mFromSignature?R.string.rate_your_experience2: R.string.rate_your_experience));

        mTvName = view.findViewById(R.id.tv_check_point_rating_name);
        // Fields of a blank fallback User are formatted as they stand, so the text shows whatever
        // those fields hold.
        mTvName.setText(String.format("%s %s", mUser.name, mUser.surname));

        mTvCategory = view.findViewById(R.id.tv_check_point_rating_category);
        mTvCategory.setTextColor(color);
        mIvAvatar = view.findViewById(R.id.iv_check_point_rating_avatar);
        mTvCategory.setText(mUser.category);
        // Picasso loads the avatar URL into the image view without blocking this method.
        Picasso.get().load(mUser.full_avatar_url).into(mIvAvatar);
        mTvThanks = view.findViewById(R.id.tv_check_point_rating_thanks);
        mTvThanks.setTextColor(color);

        mIbtRating1 = view.findViewById(R.id.bt_check_point_rate_1);
        mIbtRating2 = view.findViewById(R.id.bt_check_point_rate_2);
        mIbtRating3 = view.findViewById(R.id.bt_check_point_rate_3);
        mIbtRating4 = view.findViewById(R.id.bt_check_point_rate_4);
        mIbtRating5 = view.findViewById(R.id.bt_check_point_rate_5);

        // Each star handler lights every button up to its own index with the "on" drawable and the
        // principal tint. It turns the rest "off" with no tint, so tapping star 3 lights 1 to 3,
        // clears 4 and 5, and sets mRating to 3. This handler reuses the color list built once
        // above, while the other handlers build it again from getContext().
        mIbtRating1.setOnClickListener(v -> {
            mIbtRating1.setImageResource(R.drawable.rating_button_on);
            mIbtRating1.setImageTintList(colorStateList);
            mIbtRating2.setImageResource(R.drawable.rating_button_off);
            mIbtRating2.setImageTintList(null);
            mIbtRating3.setImageResource(R.drawable.rating_button_off);
            mIbtRating3.setImageTintList(null);
            mIbtRating4.setImageResource(R.drawable.rating_button_off);
            mIbtRating4.setImageTintList(null);
            mIbtRating5.setImageResource(R.drawable.rating_button_off);
            mIbtRating5.setImageTintList(null);
            mBtRating.setEnabled(true);
            mRating = 1;
        });

        // Two stars: buttons 1 and 2 on, 3 to 5 off, rating 2.
        mIbtRating2.setOnClickListener(v -> {
            mIbtRating1.setImageResource(R.drawable.rating_button_on);
            mIbtRating1.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mIbtRating2.setImageResource(R.drawable.rating_button_on);
            mIbtRating2.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mIbtRating3.setImageResource(R.drawable.rating_button_off);
            mIbtRating3.setImageTintList(null);
            mIbtRating4.setImageResource(R.drawable.rating_button_off);
            mIbtRating4.setImageTintList(null);
            mIbtRating5.setImageResource(R.drawable.rating_button_off);
            mIbtRating5.setImageTintList(null);
            mBtRating.setEnabled(true);
            mRating = 2;
        });

        // Three stars: buttons 1 to 3 on, 4 and 5 off, rating 3.
        mIbtRating3.setOnClickListener(v -> {
            mIbtRating1.setImageResource(R.drawable.rating_button_on);
            mIbtRating1.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mIbtRating2.setImageResource(R.drawable.rating_button_on);
            mIbtRating2.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mIbtRating3.setImageResource(R.drawable.rating_button_on);
            mIbtRating3.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mIbtRating4.setImageResource(R.drawable.rating_button_off);
            mIbtRating4.setImageTintList(null);
            mIbtRating5.setImageResource(R.drawable.rating_button_off);
            mIbtRating5.setImageTintList(null);
            mBtRating.setEnabled(true);
            mRating = 3;
        });

        // Four stars: buttons 1 to 4 on, 5 off, rating 4.
        mIbtRating4.setOnClickListener(v -> {
            mIbtRating1.setImageResource(R.drawable.rating_button_on);
            mIbtRating1.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mIbtRating2.setImageResource(R.drawable.rating_button_on);
            mIbtRating2.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mIbtRating3.setImageResource(R.drawable.rating_button_on);
            mIbtRating3.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mIbtRating4.setImageResource(R.drawable.rating_button_on);
            mIbtRating4.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mIbtRating5.setImageResource(R.drawable.rating_button_off);
            mIbtRating5.setImageTintList(null);
            mBtRating.setEnabled(true);
            mRating = 4;
        });

        // Five stars: every button on, rating 5.
        mIbtRating5.setOnClickListener(v -> {
            mIbtRating1.setImageResource(R.drawable.rating_button_on);
            mIbtRating1.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mIbtRating2.setImageResource(R.drawable.rating_button_on);
            mIbtRating2.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mIbtRating3.setImageResource(R.drawable.rating_button_on);
            mIbtRating3.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mIbtRating4.setImageResource(R.drawable.rating_button_on);
            mIbtRating4.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mIbtRating5.setImageResource(R.drawable.rating_button_on);
            mIbtRating5.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            mBtRating.setEnabled(true);
            mRating = 5;
        });

        // A new HttpClient is created on each tap, and its callbacks drive the progress dialog and
        // the result.
        mBtRating.setOnClickListener(v ->{
            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                @Override
                public void requestDidStart() {
                    // The progress dialog is shown while the request runs and is hidden by either
                    // finish callback.
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String response) {
                    showProgressDialog(false);

                    // Only a reply whose "success" is true reaches onRatingDone; optBoolean yields
                    // false when the key is missing. A reply that cannot be parsed, or any other
                    // exception, is caught, so the dialog stays open with no callback.
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean success = jsonObject.optBoolean("success");
                        if (success) {
                            mListener.onRatingDone(CheckPointRatingFragment.this);
                        }
                    } catch (Exception ignore) {}
                }

                @Override
                public void requestDidFailed(String error) {
                    // On failure the progress dialog is hidden and nothing else changes, so the
                    // user can tap send again.
                    showProgressDialog(false);
                }

                @Override
                public boolean shouldAbort() {
                    return false;
                }
            });
            // Sends the check point id with the chosen rating; the third argument is passed as
            // null.
            httpClient.updateCheckPoint(mCheckPoint.id, mRating, null);
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null && null != mListener) {
            mListener.onClose(this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keep a retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}
