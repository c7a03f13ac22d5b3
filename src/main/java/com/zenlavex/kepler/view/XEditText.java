/*
 * Extends EditText so that one listener hears every way input ends. onEditorAction covers done and
 * next, onKeyUp covers Enter from a key or from other IME actions, and onKeyPreIme covers Back
 * while the field has focus.
 */
package com.zenlavex.kepler.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * An EditText that reports when the user ends input: an IME action (done, next, go, send...),
 * the Enter key, or Back while it has focus. Give it android:singleLine="true" (and, say,
 * android:imeOptions="actionDone") so Enter ends input instead of adding a line.
 */
public class XEditText extends EditText {

    public interface FinishInputListener {
        void onFinishInput(XEditText editText);
    }

    /**
     * Optional; while none is set, finishInput does nothing.
     */
    private FinishInputListener mFinishInputListener;

    public XEditText(Context context) {
        super(context);
    }

    public XEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnFinishInputListener(FinishInputListener listener) {
        mFinishInputListener = listener;
    }

    private void finishInput() {
        if (mFinishInputListener != null) {
            mFinishInputListener.onFinishInput(this);
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        // super runs first, so the default editor action completes before the listener hears about
        // it.
        super.onEditorAction(actionCode);
        // Other actions are turned into Enter key events by TextView, which onKeyUp reports.
        if (actionCode == EditorInfo.IME_ACTION_DONE || actionCode == EditorInfo.IME_ACTION_NEXT) {
            finishInput();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter is reported whether or not super handled it, and super's result is returned
        // unchanged.
        boolean handled = super.onKeyUp(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            finishInput();
        }
        return handled;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back reaches the view before the IME closes; it is not consumed, so the IME still
        // closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && hasFocus()) {
            finishInput();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
