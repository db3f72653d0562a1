/*
 * Builds a full-width, content-height popup from an inflated dialog layout that holds three
 * buttons: take a photo, pick a photo and cancel. All three buttons share the one click listener
 * passed in, so the caller tells them apart by the clicked view. Their labels are read from static
 * PopupLabels fields when the popup is built. The popup is focusable and sits over a translucent
 * black background, and a touch listener on the content dismisses it when a touch is released
 * above the pop_layout view.
 */
package com.tools.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zaltalin.stormofwar.R;

public class PhotoPickerPopup extends PopupWindow {
    private View               contentView;
    private Button             takePhotoButton;
    private Button             pickPhotoButton;
    private Button             cancelButton;

    @SuppressLint("InflateParams")
    public PhotoPickerPopup(Context context, View.OnClickListener itemsOnClick) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.layout_dialog_pic, null);

        takePhotoButton = (Button) contentView.findViewById(R.id.takePhotoBtn);
        pickPhotoButton = (Button) contentView.findViewById(R.id.pickPhotoBtn);
        cancelButton = (Button) contentView.findViewById(R.id.cancelBtn);
        // One listener serves all three buttons, and nothing here dismisses the popup after a
        // button click, so the listener decides what happens next.
        cancelButton.setOnClickListener(itemsOnClick);
        pickPhotoButton.setOnClickListener(itemsOnClick);
        takePhotoButton.setOnClickListener(itemsOnClick);
        takePhotoButton.setText(PopupLabels.takePhotoText);
        pickPhotoButton.setText(PopupLabels.pickPhotoText);
        cancelButton.setText(PopupLabels.cancelText);

        this.setContentView(contentView);
        this.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        // 0x80000000 is black at half alpha, which dims whatever lies behind the popup.
        this.setBackgroundDrawable(new ColorDrawable(0x80000000));
        // Dismiss when the touch is released above the popup's content
        contentView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Dismissal happens only on ACTION_UP with y above the top of pop_layout, so a
                // release at y=120 over a layout top of 300 closes the popup; returning true
                // consumes every touch on the content view either way.
                int top = contentView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        PhotoPickerPopup.this.dismiss();
                    }
                }
                return true;
            }
        });
    }
}
