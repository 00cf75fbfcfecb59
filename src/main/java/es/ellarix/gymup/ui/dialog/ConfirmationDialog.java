/*
 * Shows a frameless, full-height confirmation dialog with a title, a message, a highlighted
 * message, an OK button and cancel controls. Their texts come from one of three sources chosen by
 * mode: string resource ids, plain Strings or SpannableStrings. A newInstance overload fills the
 * fields, onCreate restores them from the state written by onSaveInstanceState, and bindView,
 * called from onViewCreated, applies colors, texts and click handlers. When a listener is set, the
 * buttons only forward to ConfirmationDialogListener and do not dismiss the dialog themselves.
 */
package es.ellarix.gymup.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.fragments.BaseDialogFragment;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.OnOneOffClickListener;

public class ConfirmationDialog extends BaseDialogFragment {

    /**
     * Mode 0 reads mTitle, mMessage, mOk and mCancel. Mode 1 reads the Str fields. Mode 2 reads
     * mTitleStr, mMessageSpa, mMessageHighlightedSpa, mOkStr and mCancelStr.
     */
    private int mode = 0; // 0 - resources ints, 1 - text Strings, 2 - SpannableString

    int mTitle;
    int mMessage;
    int mOk;
    int mCancel;

    String mTitleStr;
    String mMessageStr;
    String mOkStr;
    String mCancelStr;

    SpannableString mMessageSpa;

    int mMessageHighlighted;
    String mMessageHighlightedStr;
    SpannableString mMessageHighlightedSpa;
    TextView mTvHighLighted;

    int mTitleColor;
    /**
     * 0 is the "not set" value that bindView replaces with the principal color. So a fully
     * transparent color (0) can't be requested, and after the first bind the saved state holds the
     * resolved color.
     */
    int mOkBgColor = 0;
    ConfirmationDialogListener mListener;
    Button mBtOk;
    TextView mTvTitle;
    TextView mTvMessage;
    Button mBtCancel;
    ImageView mIvCancelBig;


    /**
     * Values are stored in fields, not in the arguments bundle, which stays empty; the saved state
     * keeps them when the system recreates the dialog. A titleColor or okBgColor of 0 means the
     * principal color.
     */
    public static ConfirmationDialog newInstance(ConfirmationDialogListener listener, int titleId, int messageId, int messageHighlightedId, int okId, int cancelId, int titleColor, int okBgColor) {
        ConfirmationDialog f = new ConfirmationDialog();
        Bundle args = new Bundle();
        f.mTitle = titleId;
        f.mMessage = messageId;
        f.mOk = okId;
        f.mMessageHighlighted = messageHighlightedId;
        f.mCancel = cancelId;
        f.mOkBgColor = okBgColor;
        f.mTitleColor = titleColor;
        f.setArguments(args);
        f.mListener = listener;
        f.mode = 0;
        return f;
    }

    /**
     * Any null string here later shows as empty text rather than failing.
     */
    public static ConfirmationDialog newInstance(ConfirmationDialogListener listener, String title, String message, String messageHighlighted, String ok, String cancel, int titleColor, int okBgColor) {
        ConfirmationDialog f = new ConfirmationDialog();
        Bundle args = new Bundle();
        f.mTitleStr = title;
        f.mMessageStr = message;
        f.mOkStr = ok;
        f.mMessageHighlightedStr = messageHighlighted;
        f.mCancelStr = cancel;
        f.mOkBgColor = okBgColor;
        f.mTitleColor = titleColor;
        f.setArguments(args);
        f.mListener = listener;
        f.mode = 1;
        return f;
    }

    /**
     * Only the two message texts keep their spans; the title and button labels stay plain Strings.
     */
    public static ConfirmationDialog newInstance(ConfirmationDialogListener listener, String title, SpannableString message, SpannableString messageHighlighted, String ok, String cancel, int titleColor, int okBgColor) {
        ConfirmationDialog f = new ConfirmationDialog();
        Bundle args = new Bundle();
        f.mTitleStr = title;
        f.mMessageSpa = message;
        f.mOkStr = ok;
        f.mMessageHighlightedSpa = messageHighlighted;
        f.mCancelStr = cancel;
        f.mOkBgColor = okBgColor;
        f.mTitleColor = titleColor;
        f.setArguments(args);
        f.mListener = listener;
        f.mode = 2;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirmation_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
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
        mTvHighLighted = view.findViewById(R.id.tv_message_highlighted);

        int principalColor = ContextResourceHelper.getPrincipalColor(getContext());
        // This resolves the 0 default before the color is applied. The resolved value is written
        // back to the field, so it is saved and restored too.
        if (mOkBgColor == 0) {
            mOkBgColor = principalColor;
        }

        mBtOk.setBackgroundColor(mOkBgColor);

        if (mTitleColor == 0) {
            mTitleColor = principalColor;
        }

        mTvTitle.setTextColor(mTitleColor);

        // A resource id of 0 becomes empty text instead of going to setText(int), which would
        // throw Resources.NotFoundException for id 0.
        if (mode == 0) {
            if (mTitle != 0) {
                mTvTitle.setText(mTitle);
            } else {
                mTvTitle.setText("");
            }
            mTvHighLighted.setText("");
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
        } else if (mode == 1 || mode == 2) {
            if (mTitleStr != null) {
                mTvTitle.setText(mTitleStr);
            } else {
                mTvTitle.setText("");
            }
            // Modes 1 and 2 share the title and button handling and differ only in which message
            // fields fill the two message views.
            if (mode == 1) {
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
            if (mCancelStr != null) {
                mBtCancel.setText(mCancelStr);
            } else {
                mBtCancel.setText("");
            }
        }

        // Both handlers call mListener when it is set; a dialog recreated by the system has no
        // listener and is only dismissed.
        mBtOk.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mListener != null) {
                    mListener.onOkClick(ConfirmationDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        mBtCancel.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mListener != null) {
                    mListener.onCancelClick(ConfirmationDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        // The large cancel icon behaves exactly like the cancel button.
        mIvCancelBig.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mListener != null) {
                    mListener.onCancelClick(ConfirmationDialog.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * Necesitamos que la vista ocupe toda la altura de la pantalla.
     * Lo definimos a través de la ventana del diálogo, con la altura de la ventana de la actividad.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The dialog window takes the measured height of the activity's decor view, so it matches
        // the activity's full height rather than wrapping its content.
        int height = getActivity().getWindow().getDecorView().getMeasuredHeight();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    /**
     * Utilizaremos el estilo STYLE_NO_FRAME, que muestra el fragmento sin marco,
     * con el tema CustomDialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomDialog);
        // The keys must match those in onSaveInstanceState. A missing int key reads as 0, which
        // bindView treats as no text or the principal color. mode keeps its current value when its
        // key is absent.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("mode", mode);
            mTitle = savedInstanceState.getInt("title");
            mMessage = savedInstanceState.getInt("message");
            mMessageHighlighted = savedInstanceState.getInt("messageHighlighted");
            mOk = savedInstanceState.getInt("ok");
            mCancel = savedInstanceState.getInt("cancel");
            mTitleStr = savedInstanceState.getString("titleStr");
            mMessageStr = savedInstanceState.getString("messageStr");
            mMessageHighlightedStr = savedInstanceState.getString("messageHighlightedStr");
            mOkStr = savedInstanceState.getString("okStr");
            mCancelStr = savedInstanceState.getString("cancelStr");
            CharSequence spa = savedInstanceState.getCharSequence("messageSpa");
            // The restored CharSequence is wrapped because the field type is SpannableString. A
            // null stays null, and bindView then shows empty text.
            mMessageSpa = spa != null ? new SpannableString(spa) : null;
            CharSequence highlightedSpa = savedInstanceState.getCharSequence("messageHighlightedSpa");
            mMessageHighlightedSpa = highlightedSpa != null ? new SpannableString(highlightedSpa) : null;
            mOkBgColor = savedInstanceState.getInt("okBgColor");
            mTitleColor = savedInstanceState.getInt("titleColor");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fields of every mode are saved whatever the active mode is. Null strings are stored as
        // null and come back as null in onCreate.
        outState.putInt("mode", mode);
        outState.putInt("title", mTitle);
        outState.putInt("message", mMessage);
        outState.putInt("messageHighlighted", mMessageHighlighted);
        outState.putInt("ok", mOk);
        outState.putInt("cancel", mCancel);
        outState.putString("titleStr", mTitleStr);
        outState.putString("messageStr", mMessageStr);
        outState.putString("messageHighlightedStr", mMessageHighlightedStr);
        outState.putString("okStr", mOkStr);
        outState.putString("cancelStr", mCancelStr);
        outState.putCharSequence("messageSpa", mMessageSpa);
        outState.putCharSequence("messageHighlightedSpa", mMessageHighlightedSpa);
        outState.putInt("okBgColor", mOkBgColor);
        outState.putInt("titleColor", mTitleColor);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal reports a cancel, but only when the dialog is hosted inside a parent
        // fragment and a listener is set. A dialog shown from an activity gets no callback here.
        if (getParentFragment() != null && mListener != null) {
            mListener.onCancelClick(ConfirmationDialog.this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message keeps a retained dialog from being dismissed when its view
        // is destroyed, such as on a configuration change.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Both callbacks receive the dialog itself, so the caller can dismiss it or read it; the
     * dialog does not dismiss itself while a listener is set.
     */
    public interface ConfirmationDialogListener {
        void onOkClick(ConfirmationDialog dialog);

        void onCancelClick(ConfirmationDialog dialog);
    }
}
