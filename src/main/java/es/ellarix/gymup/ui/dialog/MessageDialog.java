/*
 * Builds a full-window message dialog from one of three kinds of content and keeps that content
 * when the system recreates it. Each factory writes texts, colors and the listener straight into
 * fields and records a mode: 0 for string resource ids, 1 for plain strings, 2 for styled strings.
 * The arguments Bundle stays empty, so the content survives only through onSaveInstanceState and
 * onCreate. bindView, run from onViewCreated, reads the field set that the mode selects and wires
 * the two taps to MessageDialogListener.
 */
package es.ellarix.gymup.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import es.ellarix.gymup.ui.fragments.BaseDialogFragment;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

/**
 * Shows a title, a message, an optional highlighted message and one OK button, plus a large cancel
 * image. Both taps go to the listener, which also hears every dismissal. A dialog recreated by the
 * system keeps its texts but has no listener, so a tap only dismisses it.
 */
public class MessageDialog extends BaseDialogFragment {
    /**
     * Set by bindView each time a view is created.
     */
    Button mBtOk;
    ImageView mIvCancelBig;
    TextView mTvMessage;
    TextView mTvTitle;
    TextView mTvHighLighted;

    MessageDialogListener mListener;
    /**
     * Mode 0 content: string resource ids. 0 means no text and leaves the view empty.
     */
    int mMessage;
    int mMessageHighlighted;
    int mOk;
    int mTitle;
    /**
     * Mode 1 content; a null field is shown as empty text.
     */
    String mMessageStr;
    String mMessageHighlightedStr;
    String mOkStr;
    String mTitleStr;
    /**
     * Mode 2 content, passed to the views with its spans.
     */
    SpannableString mMessageSpa;
    SpannableString mMessageHighlightedSpa;
    /**
     * Both colors treat 0 as unset, and bindView replaces 0 with the principal color. A caller
     * therefore cannot request the color value 0 itself.
     */
    int mOkBgColor = 0;
    int mTitleColor;

    /**
     * Selects which field set bindView reads: 0 ids, 1 Strings, 2 SpannableStrings. Any other
     * value leaves the texts as the layout defines them.
     */
    private int mode = 0;

    public MessageDialog() {
    }

    /**
     * Resource-id variant (mode 0). Pass 0 for any text to leave it blank, and 0 for either color
     * to get the principal color.
     */
    public static MessageDialog newInstance(MessageDialogListener listener,
                                                int title, int message, int messageHighlighted, int okText, int titleColor, int okColorBg) {
        MessageDialog messageDialog = new MessageDialog();
        Bundle args = new Bundle();
        messageDialog.mTitle = title;
        messageDialog.mMessage = message;
        messageDialog.mOk = okText;
        messageDialog.mMessageHighlighted = messageHighlighted;
        messageDialog.mOkBgColor = okColorBg;
        messageDialog.mTitleColor = titleColor;

        messageDialog.setArguments(args);
        messageDialog.mListener = listener;
        messageDialog.mode = 0;
        return messageDialog;
    }

    /**
     * Styled-text variant (mode 2). The SpannableStrings are held by reference, not copied.
     */
    public static MessageDialog newInstance(MessageDialogListener listener,
                                                String title, SpannableString messageSpa, SpannableString messageHighlightedSpa, String okText, int titleColor, int okColorBg) {
        MessageDialog messageDialog = new MessageDialog();
        Bundle args = new Bundle();
        messageDialog.mTitleStr = title;
        messageDialog.mMessageSpa = messageSpa;
        messageDialog.mOkStr = okText;
        messageDialog.mMessageHighlightedSpa = messageHighlightedSpa;
        messageDialog.mOkBgColor = okColorBg;
        messageDialog.mTitleColor = titleColor;

        messageDialog.setArguments(args);
        messageDialog.mListener = listener;
        messageDialog.mode = 2;
        return messageDialog;
    }

    /**
     * Plain-string variant (mode 1). A null text is shown blank.
     */
    public static MessageDialog newInstance
            (MessageDialogListener listener,
             String title, String message, String messageHighlighted, String okText, int titleColor, int okColorBg) {
        MessageDialog messageDialog = new MessageDialog();
        Bundle args = new Bundle();

        messageDialog.mTitleStr = title;
        messageDialog.mMessageStr = message;
        messageDialog.mOkStr = okText;

        messageDialog.mMessageHighlightedStr = messageHighlighted;
        messageDialog.mOkBgColor = okColorBg;
        messageDialog.mTitleColor = titleColor;

        messageDialog.setArguments(args);
        messageDialog.mListener = listener;
        messageDialog.mode = 1;
        return messageDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_dialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);
    }

    /**
     * Finds the views, resolves the colors, writes the texts for the current mode and wires both
     * taps. Resolved colors are written back into the fields, so a later save stores the real
     * color instead of 0, and a restored dialog keeps it.
     */
    private void bindView(View view) {
        mBtOk = view.findViewById(R.id.bt_ok);
        mIvCancelBig = view.findViewById(R.id.iv_cancel_big);
        mTvTitle = view.findViewById(R.id.tv_title);
        mTvMessage = view.findViewById(R.id.tv_message);
        mIvCancelBig = view.findViewById(R.id.iv_cancel_big);
        mTvHighLighted = view.findViewById(R.id.tv_message_highlighted);
        int principalColor = ContextResourceHelper.getPrincipalColor(getContext());
        if (mOkBgColor == 0) {
            mOkBgColor = principalColor;
        }
        mBtOk.setBackgroundColor(mOkBgColor);
        if (mTitleColor == 0) {
            mTitleColor = principalColor;
        }
        mTvTitle.setTextColor(mTitleColor);

        if (this.mode == 0) {
            // setText(int) looks the id up as a string resource, and 0 names no resource, so 0 is
            // mapped to empty text instead.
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

            if (mMessageHighlighted != 0) {
                mTvHighLighted.setText(mMessageHighlighted);
            } else {
                mTvHighLighted.setText("");
            }
        } else if (this.mode == 1 || this.mode == 2) {
            if (mTitleStr != null) {
                mTvTitle.setText(mTitleStr);
            } else {
                mTvTitle.setText("");
            }
            if (this.mode == 1) {
                if (mMessageStr != null) {
                    mTvMessage.setText(mMessageStr);
                } else {
                    mTvMessage.setText("");
                }
                if (mMessageHighlightedStr != null) {
                    mTvHighLighted.setText(mMessageHighlightedStr);
                } else {
                    mTvHighLighted.setText("");
                }
            } else {
                if (mMessageSpa != null) {
                    mTvMessage.setText(mMessageSpa);
                } else {
                    mTvMessage.setText("");
                }
                if (mMessageHighlightedSpa != null) {
                    mTvHighLighted.setText(mMessageHighlightedSpa);
                } else {
                    mTvHighLighted.setText("");
                }
            }
            if (mOkStr != null) {
                mBtOk.setText(mOkStr);
            } else {
                mBtOk.setText("");
            }
        }

        // With a listener, closing the dialog is left to onOkClick. Without one, as after
        // recreation, the tap only dismisses.
        mBtOk.setOnClickListener(view1 -> {
            if (mListener != null) {
                mListener.onOkClick(MessageDialog.this);
            } else {
                dismiss();
            }
        });
        mIvCancelBig.setOnClickListener(view1 -> {
            if (mListener != null) {
                mListener.onCancelClick(MessageDialog.this);
            } else {
                dismiss();
            }
        });
    }

    /**
     * Makes the window full width and as tall as the host activity's measured decor view. For
     * example, a 2160 px tall activity window gives a 2160 px tall dialog.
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
        // STYLE_NO_FRAME drops the default dialog frame, so the CustomDialog theme and the layout
        // draw the whole window.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
        // On recreation the factory-set fields start empty again, so each one is read back from
        // the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Falls back to the current mode, 0 on a new instance, if the key is absent.
            mode = savedInstanceState.getInt("mode", mode);
            mTitle = savedInstanceState.getInt("title");
            mMessage = savedInstanceState.getInt("message");
            mMessageHighlighted = savedInstanceState.getInt("messageHighlighted");
            mOk = savedInstanceState.getInt("ok");
            mTitleStr = savedInstanceState.getString("titleStr");
            mMessageStr = savedInstanceState.getString("messageStr");
            mMessageHighlightedStr = savedInstanceState.getString("messageHighlightedStr");
            mOkStr = savedInstanceState.getString("okStr");
            CharSequence spa = savedInstanceState.getCharSequence("messageSpa");
            // Stored as a plain CharSequence, so it is wrapped in a SpannableString again to match
            // the field type.
            mMessageSpa = spa != null ? new SpannableString(spa) : null;
            CharSequence highlightedSpa = savedInstanceState.getCharSequence("messageHighlightedSpa");
            mMessageHighlightedSpa = highlightedSpa != null ? new SpannableString(highlightedSpa) : null;
            mOkBgColor = savedInstanceState.getInt("okBgColor");
            mTitleColor = savedInstanceState.getInt("titleColor");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Writes every content field whatever the mode. Unused ones are 0 or null and are restored
        // as 0 or null.
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
        outState.putInt("title", mTitle);
        outState.putInt("message", mMessage);
        outState.putInt("messageHighlighted", mMessageHighlighted);
        outState.putInt("ok", mOk);
        outState.putString("titleStr", mTitleStr);
        outState.putString("messageStr", mMessageStr);
        outState.putString("messageHighlightedStr", mMessageHighlightedStr);
        outState.putString("okStr", mOkStr);
        outState.putCharSequence("messageSpa", mMessageSpa);
        outState.putCharSequence("messageHighlightedSpa", mMessageHighlightedSpa);
        outState.putInt("okBgColor", mOkBgColor);
        outState.putInt("titleColor", mTitleColor);
    }

    /**
     * Reports any dismissal as onCancelClick. A listener that calls dismiss from onOkClick
     * therefore receives onCancelClick right after.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null) {
            if (mListener != null) {
                mListener.onCancelClick(MessageDialog.this);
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
     * Each callback gets the dialog itself so it can dismiss it. onCancelClick comes both from the
     * cancel image and from onDismiss.
     */
    public interface MessageDialogListener {
        void onOkClick(MessageDialog dialog);
        void onCancelClick(MessageDialog dialog);
    }
}
