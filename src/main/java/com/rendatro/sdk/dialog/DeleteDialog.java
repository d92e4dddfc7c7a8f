/*
 * Builds, fills in and shows itself within the constructor, so a caller only creates it. The
 * title, message and both button texts come from the arguments. Both buttons send their clicks to
 * onClick, which calls the listener only for the right button and dismisses in every case.
 */
package com.rendatro.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendatro.sdk.base.R;

/**
 * Self-showing two-button prompt. The left button only closes it; the right one calls the
 * listener and closes it.
 */
public class DeleteDialog extends Dialog implements View.OnClickListener {

    private final OnDialogClickListener onDialogClickListener;

    public DeleteDialog(@NonNull Context context, String title, String content, String left, String right, OnDialogClickListener l) {
        // Uses the module's Dialog_FS style.
        super(context, R.style.Dialog_FS);
        onDialogClickListener = l;
        setContentView(R.layout.dialog_delete);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_content)).setText(content);
        TextView btn_left = (TextView) findViewById(R.id.btn_left);
        TextView btn_right = (TextView) findViewById(R.id.btn_right);
        btn_left.setText(left);
        btn_right.setText(right);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        // The width is set after show(), using the screen width in pixels at that moment.
        show();
        // 90% of the screen width, the content's own height.
        getWindow().setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        // A null listener is allowed; the right button then only closes the dialog.
        if (v.getId() == R.id.btn_right && onDialogClickListener != null) {
            onDialogClickListener.onClick(v);
        }
        dismiss();
    }

    public interface OnDialogClickListener {
        void onClick(View view);
    }
}
