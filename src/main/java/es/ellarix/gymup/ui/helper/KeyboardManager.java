package es.ellarix.gymup.ui.helper;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

/**
 * Tells a listener when the soft keyboard is shown and hidden over a view's window. Only changes
 * are reported and the keyboard counts as hidden at first, so onKeyboardHidden always follows an
 * onKeyboardVisible. One listener at a time: registering again replaces the previous one.
 */
public class KeyboardManager {

    public interface OnKeyboardListener {
        void onKeyboardVisible();

        void onKeyboardHidden();
    }

    /** Below API 30, a covered strip taller than this share of the screen counts as the keyboard. */
    private static final float KEYBOARD_MIN_SCREEN_SHARE = 0.15f;

    private final Context mContext;
    private View mRoot;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    private boolean mKeyboardVisible = false;

    public KeyboardManager(Context context) {
        mContext = context;
    }

    public void registerKeyboardListener(OnKeyboardListener listener, View root) {
        unregisterKeyboardListener();
        mRoot = root;
        mKeyboardVisible = false;
        mLayoutListener = () -> {
            boolean visible = isKeyboardVisible(root);
            if (visible != mKeyboardVisible) {
                mKeyboardVisible = visible;
                if (visible) {
                    listener.onKeyboardVisible();
                } else {
                    listener.onKeyboardHidden();
                }
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    public void unregisterKeyboardListener() {
        if (mRoot != null && mLayoutListener != null) {
            ViewTreeObserver observer = mRoot.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(mLayoutListener);
            }
        }
        mRoot = null;
        mLayoutListener = null;
    }

    private boolean isKeyboardVisible(View root) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = root.getRootWindowInsets();
            return insets != null && insets.isVisible(WindowInsets.Type.ime());
        }
        // The keyboard covers the bottom of the screen: the window's visible frame (in screen
        // coordinates) then ends well above the screen's bottom.
        Rect visibleFrame = new Rect();
        root.getWindowVisibleDisplayFrame(visibleFrame);
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        return screenHeight - visibleFrame.bottom > screenHeight * KEYBOARD_MIN_SCREEN_SHARE;
    }
}
