package com.renreno.ezmaxmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Search box of EZMapActivity (map_layout, search_bar_text).
 * The back key that closes the soft keyboard reaches an EditText before the activity, and the
 * keyboard takes it, so focus would stay in the box. This view reports that key instead.
 */
public class EZMapSearchInputView extends EditText {
    private OnKeyboardDismissedListener mOnKeyboardDismissedListener;

    // Constructor used by layout inflation
    public EZMapSearchInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardDismissedListener(OnKeyboardDismissedListener listener) {
        mOnKeyboardDismissedListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Reported once, on release, and the key still goes on to close the keyboard.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mOnKeyboardDismissedListener != null) {
            mOnKeyboardDismissedListener.onKeyboardDismissed();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    // Custom Interface
    public interface OnKeyboardDismissedListener {
        void onKeyboardDismissed();
    }
}
