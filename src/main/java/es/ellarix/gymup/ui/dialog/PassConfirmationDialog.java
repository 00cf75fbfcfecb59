/*
 * Asks the user to pick one pass from a list and confirm it, in a full-window dialog. As in
 * MessageDialog, the factories set the texts, colors, pass list, listener and a mode directly on
 * fields: 0 for resource ids, 1 for a Spannable, 2 for a SpannableString. Here no state is saved.
 * bindView fills the texts, then adds one selectable button per pass. OK stays disabled until a
 * pass is chosen and then reports that pass through onOkClick. The cancel button, the cancel image
 * and dismissal while there is a parent fragment report onCancelClick.
 */
package es.ellarix.gymup.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Pass;
import es.ellarix.gymup.ui.fragments.BaseDialogFragment;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.util.ArrayList;
import java.util.List;

public class PassConfirmationDialog extends BaseDialogFragment {
    Button mBtOk;
    Button mBtCancel;
    ImageView mIvCancelBig;
    TextView mTvMessage;
    TextView mTvTitle;

    PassConfirmationDialogListener mListener;
    /**
     * Mode 0 resource ids. 0 means no text.
     */
    int mMessage;
    int mOk;
    int mCancel;
    int mTitle;
    Spannable mMessageSpannable;
    String mOkStr;
    String mCancelStr;
    String mTitleStr;
    SpannableString mMessageSpa;
    /**
     * 0 means unset, and bindView replaces it with the principal color.
     */
    int mOkBgColor = 0;
    int mTitleColor;
    private ViewGroup mVgPasses;

    private int mode = 0;
    /**
     * Empty until a factory replaces it with the caller's list, which is held, not copied.
     */
    List<Pass> mPasses = new ArrayList<>();
    /**
     * Null until a pass button is clicked. OK stays disabled while it is null.
     */
    private Pass mSelectedPassToBuy;

    public PassConfirmationDialog() {
    }

    /**
     * Resource-id variant (mode 0). Pass 0 for any text to blank it, and 0 for either color to get
     * the principal color.
     */
    public static PassConfirmationDialog newInstance(PassConfirmationDialogListener listener,
                                                     int title, int message, List<Pass> passes, int okText, int cancelText, int titleColor, int okColorBg) {
        PassConfirmationDialog passBookCfirmationDialog = new PassConfirmationDialog();
        Bundle args = new Bundle();
        passBookCfirmationDialog.mTitle = title;
        passBookCfirmationDialog.mMessage = message;
        passBookCfirmationDialog.mOk = okText;
        passBookCfirmationDialog.mCancel = cancelText;
        passBookCfirmationDialog.mOkBgColor = okColorBg;
        passBookCfirmationDialog.mTitleColor = titleColor;
        passBookCfirmationDialog.mPasses = passes;

        passBookCfirmationDialog.setArguments(args);
        passBookCfirmationDialog.mListener = listener;
        passBookCfirmationDialog.mode = 0;
        return passBookCfirmationDialog;
    }

    /**
     * SpannableString variant (mode 2).
     */
    public static PassConfirmationDialog newInstance(PassConfirmationDialogListener listener,
                                                     String title, SpannableString message, List<Pass> passes, String okText, String cancelText, int titleColor, int okColorBg) {
        PassConfirmationDialog basicConfirm = new PassConfirmationDialog();
        Bundle args = new Bundle();
        basicConfirm.mTitleStr = title;
        basicConfirm.mMessageSpa = message;
        basicConfirm.mOkStr = okText;
        basicConfirm.mCancelStr = cancelText;
        basicConfirm.mOkBgColor = okColorBg;
        basicConfirm.mTitleColor = titleColor;
        basicConfirm.mPasses = passes;

        basicConfirm.setArguments(args);
        basicConfirm.mListener = listener;
        basicConfirm.mode = 2;
        return basicConfirm;
    }

    /**
     * Spannable variant (mode 1). A SpannableString argument matches the more specific mode-2
     * overload, so this one is chosen only when the message's static type is another Spannable.
     */
    public static PassConfirmationDialog newInstance
            (PassConfirmationDialogListener listener,
             String title, Spannable message, List<Pass> passes, String okText, String cancelText, int titleColor, int okColorBg) {
        PassConfirmationDialog basicConfirm = new PassConfirmationDialog();
        Bundle args = new Bundle();

        basicConfirm.mTitleStr = title;
        basicConfirm.mMessageSpannable = message;
        basicConfirm.mOkStr = okText;
        basicConfirm.mCancelStr = cancelText;
        basicConfirm.mOkBgColor = okColorBg;
        basicConfirm.mTitleColor = titleColor;
        basicConfirm.mPasses = passes;

        basicConfirm.setArguments(args);
        basicConfirm.mListener = listener;
        basicConfirm.mode = 1;
        return basicConfirm;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pass_booking_confirmation_dialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);
    }

    private void bindView(View view) {
        mBtOk = view.findViewById(R.id.bt_ok);
        mBtCancel = view.findViewById(R.id.bt_cancel);
        mIvCancelBig = view.findViewById(R.id.iv_cancel_big);
        mTvTitle = view.findViewById(R.id.tv_title);
        mTvMessage = view.findViewById(R.id.tv_message);
        mIvCancelBig = view.findViewById(R.id.iv_cancel_big);

        int principalColor = ContextResourceHelper.getPrincipalColor(getContext());
        if (mOkBgColor == 0) {
            mOkBgColor = principalColor;
        }
        mBtOk.setBackgroundColor(mOkBgColor);
        // The cast needs bt_ok in this layout to be a CustomButton.
        ContextResourceHelper.prepareCustomButton(getContext(), (CustomButton) mBtOk, mOkBgColor);
        if (mTitleColor == 0) {
            mTitleColor = principalColor;
        }
        mTvTitle.setTextColor(mTitleColor);

        // 0 names no string resource, so 0 ids become empty text instead of a lookup.
        if (this.mode == 0) {
            if (mTitle != 0) {
                mTvTitle.setText(mTitle);
            } else {
                mTvTitle.setText("");
            }
            if (mMessage != 0) {
                mTvMessage.setText(mMessage);
            } else {
                mTvMessage.setText("");
            }
            if (mOk != 0) {
                mBtOk.setText(mOk);
            } else {
                mBtOk.setText("");
            }

            if (mCancel != 0) {
                mBtCancel.setText(mCancel);
            } else {
                mBtCancel.setText("");
            }
        } else if (this.mode == 1 || this.mode == 2) {
            if (mTitleStr != null) {
                mTvTitle.setText(mTitleStr);
            } else {
                mTvTitle.setText("");
            }
            // Mode 1 shows the Spannable field and mode 2 the SpannableString field.
            if (this.mode == 1) {
                if (mMessageSpannable != null) {
                    mTvMessage.setText(mMessageSpannable);
                } else {
                    mTvMessage.setText("");
                }
            } else {
                if (mMessageSpa != null) {
                    mTvMessage.setText(mMessageSpa);
                } else {
                    mTvMessage.setText("");
                }
            }
            if (mOkStr != null) {
                mBtOk.setText(mOkStr);
            } else {
                mBtOk.setText("");
            }

            if (mCancelStr != null) {
                mBtCancel.setText(mCancelStr);
            } else {
                mBtCancel.setText("");
            }

        }

        // Sends the pass from the most recent click. The button is disabled below until a pass is
        // clicked.
        mBtOk.setOnClickListener(view1 -> {
            mListener.onOkClick(PassConfirmationDialog.this, mSelectedPassToBuy);
        });
        // Both cancel controls share one callback, and closing is left to the listener.
        mBtCancel.setOnClickListener(view12 -> {
            mListener.onCancelClick(PassConfirmationDialog.this);
        });
        mIvCancelBig.setOnClickListener(view13 -> {
            mListener.onCancelClick(PassConfirmationDialog.this);
        });

        // Disabled before the pass buttons are added, so only a click, or the single-pass
        // auto-click, can enable it.
        mBtOk.setEnabled(false);
        // One selector is added per pass, in list order. The container's tag is reused to hold the
        // selected button.
        mVgPasses = getView().findViewById(R.id.la_passes);
        for (Pass pass : mPasses) {
            // Inflated with no parent, so the item root's layout parameters are dropped and
            // addView gives it the container's defaults.
            View businessSelectorview = getLayoutInflater().inflate(R.layout.item_business_selector, null, false);
            final CustomButton button = businessSelectorview.findViewById(R.id.bt_item_business_selector);
            // Formats with the default locale. For example, name "bono", 10 units and a total of
            // 45.5 give "BONO (10 UNID) · 45.50 €", with a decimal comma in a Spanish locale.
            button.setText(String.format("%s (%d UNID) · %.2f €", pass.name.toUpperCase(), pass.units, pass.totalPrice));
            // The tag lets the click handler read back the pass behind this button.
            button.setTag(pass);
            button.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            mVgPasses.addView(businessSelectorview);
            // Only one pass can be selected; the selected button is kept as the container's tag.
            button.setOnClickListener(clickedView -> {
                if (mVgPasses.getTag() != null) {
                    Button previousSelectedItemBt = (Button) mVgPasses.getTag();
                    previousSelectedItemBt.setSelected(false);
                }
                button.setSelected(true);
                mVgPasses.setTag(button);
                mSelectedPassToBuy = (Pass) clickedView.getTag();
                mBtOk.setEnabled(true);
            });

            // With exactly one pass, that pass is selected at once and OK is enabled without a
            // tap. With an empty list no buttons exist and OK stays disabled.
            if (mPasses.size() == 1) {
                button.performClick();
            }
        }
    }

    /**
     * Makes the window full width and as tall as the host activity's measured decor view, so the
     * dialog covers the activity's window.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = getActivity().getWindow().getDecorView().getMeasuredHeight();
        window.setLayout(width, height);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the default frame so the CustomDialog theme and the layout draw
        // everything.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports dismissal only when shown with a parent fragment. In that case, a listener that
        // dismisses from onOkClick also receives onCancelClick.
        if (getParentFragment() != null) {
            if (mListener != null) {
                mListener.onCancelClick(PassConfirmationDialog.this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keeps a retained dialog from being dismissed when its view is destroyed.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * onOkClick always receives a non-null pass, because OK is enabled only after a pass button is
     * clicked.
     */
    public interface PassConfirmationDialogListener {
        void onOkClick(PassConfirmationDialog dialog, Pass selectedPassToBuy);

        void onCancelClick(PassConfirmationDialog dialog);
    }
}
