/*
 * Builds and immediately shows a modal alert with a title, message, icon and up to two buttons,
 * and reports button presses and dismissal through OnAlarmDialogListener. Every constructor path
 * ends in initView, which inflates the layout, fills it, makes the dialog non-cancelable and calls
 * show(), so creating the object is enough to display it. After the first layout pass, fixedHeight
 * sets the window to the measured content height and 90% of the screen width. Each button notifies
 * the listener and then closes the dialog, which in turn leads to onDismiss.
 */
package com.torsavik.thermometer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavik.thermometer.R;

public class AlarmDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {

  /**
   * Stays null when the theme-taking constructor is used directly; every callback checks for that
   * and does nothing.
   */
  OnAlarmDialogListener onAlarmDialogListener;

  /**
   * Passes null labels, so the left button keeps its layout text and the right button is hidden;
   * the listener is stored only after the delegated constructor has already shown the dialog.
   */
  public AlarmDialog(@NonNull Context context, String title, String content, int resId, OnAlarmDialogListener l) {
    this(context, R.style.Dialog_FS, title, content, resId, null, null);
    onAlarmDialogListener = l;
  }

  public AlarmDialog(@NonNull Context context, String title, String content, int resId, String left, String right, OnAlarmDialogListener l) {
    this(context, R.style.Dialog_FS, title, content, resId, left, right);
    onAlarmDialogListener = l;
  }

  public AlarmDialog(@NonNull Context context, @StyleRes int themeResId, String title, String content, int resId, String left, String right) {
    super(context, themeResId);
    initView(context, title, content, resId, left, right);
  }

  private void initView(final Context context, String title, String content, int resId, String left, String right) {
    final View view = LayoutInflater.from(context).inflate(R.layout.dialog_alarm, null);
    TextView tv_title = view.findViewById(R.id.tv_title);
    TextView tv_content = view.findViewById(R.id.tv_content);
    ImageView iv_icon = view.findViewById(R.id.iv_icon);
    Button btn_left = view.findViewById(R.id.btn_left);
    Button btn_right = view.findViewById(R.id.btn_right);
    tv_title.setText(title);
    tv_content.setText(content);
    // A null or empty left label leaves the button with the text given by the layout.
    if (!TextUtils.isEmpty(left)) {
      btn_left.setText(left);
    }
    // Without a right label the right button is set to GONE, leaving a single-button alert.
    if (!TextUtils.isEmpty(right)) {
      btn_right.setText(right);
    } else {
      btn_right.setVisibility(View.GONE);
    }
    // resId must name a drawable resource; it is resolved against the given context.
    iv_icon.setImageDrawable(ContextCompat.getDrawable(context, resId));
    setCanceledOnTouchOutside(false);
    // The back key and outside touches cannot close the dialog, so only the buttons or code can
    // dismiss it.
    setCancelable(false);
    setContentView(view);
    ViewTreeObserver vto = view.getViewTreeObserver();
    // The view has no size until it is laid out, so the window is resized from this callback; the
    // listener removes itself on its first call so the resizing happens once.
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

  /**
   * context must be an Activity, because its WindowManager supplies the display; for example a
   * 1080 px wide display gives a 972 px wide window, and the height comes from the measured
   * content.
   */
  private void fixedHeight(Context context, int width, int height) {
    Window dialogWindow = getWindow();
    dialogWindow.setGravity(Gravity.CENTER);
    WindowManager m = ((Activity) context).getWindowManager();
    Display d = m.getDefaultDisplay();
    WindowManager.LayoutParams p = getWindow().getAttributes();
    p.height = height;
    p.width = (int) (d.getWidth() * 0.9);
    dialogWindow.setAttributes(p);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    if (onAlarmDialogListener != null) {
      onAlarmDialogListener.onDismiss();
    }
  }

  @Override
  public void onClick(View v) {
    // The listener is called before dismiss(), so onLeft or onRight reaches the caller ahead of
    // onDismiss.
    switch (v.getId()) {
      case R.id.btn_left:
        if (onAlarmDialogListener != null) {
          onAlarmDialogListener.onLeft();
        }
        this.dismiss();
        this.cancel();
        break;
      case R.id.btn_right:
        if (onAlarmDialogListener != null) {
          onAlarmDialogListener.onRight();
        }
        this.dismiss();
        this.cancel();
        break;
    }
  }

  public interface OnAlarmDialogListener {
    void onDismiss();

    void onLeft();

    void onRight();
  }

}
