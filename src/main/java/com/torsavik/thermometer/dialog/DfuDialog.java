/*
 * Shows a modal two-button message dialog with an extra log text area, and it is built and
 * displayed entirely from its constructor. initView fills the title, message, optional log text
 * and button labels, blocks cancelling by the back key or an outside touch, and registers a
 * one-shot layout listener. That listener calls fixedHeight, which sizes the window to 90% of the
 * screen width and 60 pixels more than the measured content height. Button presses go to
 * OnDfuDialogListener before the dialog closes, and closing is reported through onDismiss.
 */
package com.torsavik.thermometer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torsavik.thermometer.R;

public class DfuDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {

  /**
   * Null when the theme-taking constructor is called directly; callbacks are then skipped.
   */
  OnDfuDialogListener onDfuDialogListener;

  public DfuDialog(@NonNull Context context, String title, String content, String log, OnDfuDialogListener l) {
    // Null labels hide the right button and keep the left button's layout text; the listener is
    // assigned after the dialog is already showing.
    this(context, R.style.Dialog_FS, title, content, log, null, null);
    onDfuDialogListener = l;
  }

  public DfuDialog(@NonNull Context context, String title, String content, String log, String left, String right, OnDfuDialogListener l) {
    this(context, R.style.Dialog_FS, title, content, log, left, right);
    onDfuDialogListener = l;
  }

  public DfuDialog(@NonNull Context context, @StyleRes int themeResId, String title, String content, String log, String left, String right) {
    super(context, themeResId);
    initView(context, title, content, log, left, right);
  }

  private void initView(final Context context, String title, String content, String log,  String left, String right) {
    final View view = LayoutInflater.from(context).inflate(R.layout.dialog_dfu, null);
    TextView tv_title = view.findViewById(R.id.tv_title);
    TextView tv_content = view.findViewById(R.id.tv_content);
    TextView tv_log = view.findViewById(R.id.tv_log);
    Button btn_left = view.findViewById(R.id.btn_left);
    Button btn_right = view.findViewById(R.id.btn_right);
    tv_title.setText(title);
    tv_content.setText(content);
    if (!TextUtils.isEmpty(left)) {
      btn_left.setText(left);
    }
    if (!TextUtils.isEmpty(right)) {
      btn_right.setText(right);
    } else {
      btn_right.setVisibility(View.GONE);
    }
    // A null or empty log leaves the log view with whatever text the layout gives it.
    if (!TextUtils.isEmpty(log)) {
      tv_log.setText(log);
    }
    setCanceledOnTouchOutside(false);
    // Only the buttons or code can close this dialog.
    setCancelable(false);
    setContentView(view);
    ViewTreeObserver vto = view.getViewTreeObserver();
    // Waits for the first layout so the content height is real, then removes itself so the resize
    // runs a single time.
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        int height = view.getHeight();
        int width = view.getWidth();
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        fixedHeight(context, width, height);
      }
    });
    setOnDismissListener(this);
    btn_left.setOnClickListener(this);
    btn_right.setOnClickListener(this);
    show();
  }

  private void fixedHeight(Context context, int width, int height) {
    Window dialogWindow = getWindow();
    dialogWindow.setGravity(Gravity.CENTER);
    // Requires an Activity context, since its WindowManager provides the display width.
    WindowManager m = ((Activity) context).getWindowManager();
    Display d = m.getDefaultDisplay();
    WindowManager.LayoutParams p = getWindow().getAttributes();
    // Adds 60 pixels beyond the measured content, so a 400 px tall layout gives a 460 px tall
    // window.
    p.height = (height + 60);
    p.width = (int) (d.getWidth() * 0.9);
    dialogWindow.setAttributes(p);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    if (onDfuDialogListener != null) {
      onDfuDialogListener.onDismiss();
    }
  }

  @Override
  public void onClick(View v) {
    // The listener is notified before dismiss(), so onLeft or onRight reaches the caller ahead of
    // onDismiss.
    switch (v.getId()) {
      case R.id.btn_left:
        if (onDfuDialogListener != null) {
          onDfuDialogListener.onLeft();
        }
        this.dismiss();
        this.cancel();
        break;
      case R.id.btn_right:
        if (onDfuDialogListener != null) {
          onDfuDialogListener.onRight();
        }
        this.dismiss();
        this.cancel();
        break;
    }
  }

  public interface OnDfuDialogListener {
    void onDismiss();

    void onLeft();

    void onRight();
  }
}
