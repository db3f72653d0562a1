/*
 * An AlertDialog with chainable setters for the message, a single positive button and an integer
 * type tag. The dialog stores the tag but never reads it; getType hands it back to the caller.
 */
package com.tools.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

public class MessageDialog extends AlertDialog {

    /**
     * Tag set by the caller, 0 unless withType is called.
     */
    private int type = 0;

    public MessageDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public MessageDialog withMessage(String message) {
        super.setMessage(message);
        return this;
    }

    public MessageDialog withButton(String title, OnClickListener listener) {
        // Only the positive button slot is used, so a second call replaces the first button's
        // title and listener.
        super.setButton(DialogInterface.BUTTON_POSITIVE, title, listener);
        return this;
    }

    public MessageDialog withType(int type) {
        this.type = type;
        return this;
    }

    public int getType() {
        return type;
    }
}
