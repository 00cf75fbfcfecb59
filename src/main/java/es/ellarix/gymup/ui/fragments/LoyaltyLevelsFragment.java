/*
 * Shows a dialog listing a loyalty profile's levels, each as a collapsible card with icon, name,
 * point range, description and benefits. newInstance stores the profile and listener in plain
 * fields, and onCreateView builds every card from the profile in one pass. The listener's onClose
 * is called from the close icon or on dismissal.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.LoyaltyLevel;
import es.ellarix.gymup.model.LoyaltyLevelBenefit;
import es.ellarix.gymup.model.LoyaltyProfile;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

public class LoyaltyLevelsFragment extends BaseDialogFragment {

    private LoyaltyProfile mProfile;
    LoyaltyLevelsFragmentListener mListener;

    static public LoyaltyLevelsFragment newInstance(LoyaltyLevelsFragmentListener listener, LoyaltyProfile profile) {
        LoyaltyLevelsFragment f = new LoyaltyLevelsFragment();
        f.mListener = listener;
        f.mProfile = profile;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the base-class check returns true, no view is built and null is returned.
        if (closedAfterProcessEnd(mProfile))
            return null;
        View view = inflater.inflate(R.layout.fragment_loyalty_levels, container, false);
        ContextResourceHelper.getPrincipalColor(getContext());

        // Nulls the listener after notifying it, so a later onDismiss does not call onClose again
        // for the same listener.
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClose(this);
                mListener = null;
            }
        });

        ViewGroup laLevelsContainer = view.findViewById(R.id.la_loyalty_profile_levels_container);
        for (LoyaltyLevel level : mProfile.levels) {
            ViewGroup laLevel = (ViewGroup) getLayoutInflater().inflate(R.layout.item_loyalty_level, laLevelsContainer, false);

            ViewGroup laIcon = laLevel.findViewById(R.id.la_item_loyalty_level_icon);
            // colorHex must be a string Color.parseColor accepts, such as "#FF8800"; an invalid
            // value throws and stops building the view.
            laIcon.setBackgroundTintList(ContextResourceHelper.getColorStateList(Color.parseColor(level.colorHex)));

            ImageView iconImageView = laLevel.findViewById(R.id.iv_item_loyalty_level_icon);
            TextView iconTextView = laLevel.findViewById(R.id.tv_item_loyalty_level_icon);

            // An icon URL takes priority. Otherwise iconCssClass, with dashes turned into
            // underscores, names a string resource whose HTML is the glyph; for example,
            // "icon-star" becomes "icon_star". If no such resource exists, the text is left empty,
            // and with neither field set, both icon views keep their layout state.
            if (!TextUtils.isEmpty(level.iconUrl)) {
                Picasso.get().load(level.iconUrl).into(iconImageView);
                iconTextView.setVisibility(View.GONE);
                iconImageView.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(level.iconCssClass)) {
                try {
                    int id = getResources().getIdentifier(level.iconCssClass.replace("-", "_"), "string", getContext().getPackageName());
                    iconTextView.setText(Html.fromHtml(getString(id)));
                } catch (Exception e) { iconTextView.setText(""); }
                iconTextView.setVisibility(View.VISIBLE);
                iconImageView.setVisibility(View.GONE);
            }

            ((TextView) laLevel.findViewById(R.id.tv_item_loyalty_level_name)).setText(level.name);
            ((TextView) laLevel.findViewById(R.id.tv_item_loyalty_level_point_range)).setText(String.format(getString(R.string.loyalty_points_range), level.pointsFrom, level.pointsTo));
            ((TextView) laLevel.findViewById(R.id.tv_item_loyalty_level_description)).setText(level.description);

            ViewGroup laBenefits = laLevel.findViewById(R.id.la_item_loyalty_level_benefits_container);
            // Each benefit becomes one text row inside this level's content container.
            for (LoyaltyLevelBenefit benefit : level.benefits) {
                ViewGroup laBenefit = (ViewGroup) getLayoutInflater().inflate(R.layout.item_loyalty_level_benefit, laBenefits, false);
                ((TextView) laBenefit.findViewById(R.id.tv_item_loyalty_level_benefit_text)).setText(benefit.text);
                laBenefits.addView(laBenefit);
            }
            // Tapping a header toggles only that level's content and swaps its arrow glyph between
            // down and up.
            laLevel.findViewById(R.id.la_item_loyalty_level_header).setOnClickListener(v -> {
                View content = laLevel.findViewById(R.id.la_item_loyalty_level_content);
                TextView arrow = laLevel.findViewById(R.id.tv_item_loyalty_level_arrow);
                if (content.getVisibility() == View.VISIBLE) {
                    content.setVisibility(View.GONE);
                    arrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                } else {
                    content.setVisibility(View.VISIBLE);
                    arrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                }
            });

            laLevelsContainer.addView(laLevel);
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Notifies the listener on every dismissal while it is still set; the close icon clears it
        // first.
        if (getParentFragmentManager() != null) {
            if (mListener != null) {
                mListener.onClose(this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is torn down during recreation.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Implemented by the caller to learn when the dialog closes.
     */
    public interface LoyaltyLevelsFragmentListener {
        void onClose(LoyaltyLevelsFragment f);
    }
}
