/*
 * Shows a modal prompt with a title, message, tip line and a text field, and it is created and
 * displayed in one step from the constructor. The left button hands the trimmed field text to
 * OnAlarmDialogListener.onLeft and closes the dialog only when that text is non-empty, so the
 * caller sees every attempt, including blank ones. The right button always notifies onRight and
 * closes the dialog. As in the alarm dialog, the window is resized after its first layout pass to
 * the content height and 90% of the screen width, and closing leads to onDismiss.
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
import android.widget.EditText;
import android.widget.TextView;

import com.torsavik.thermometer.R;

public class CollectionDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {

  /**
   * Typed with this class's own nested interface, not AlarmDialog's; here onLeft receives the
   * entered text.
   */
  OnAlarmDialogListener onAlarmDialogListener;
  /**
   * Kept as a field because onClick reads it after initView has returned.
   */
  private EditText edt_name;

  public CollectionDialog(@NonNull Context context, String title, String content, String tip, OnAlarmDialogListener l) {
    // Null labels here leave both buttons with their layout text; unlike the alarm dialog, no
    // button is hidden.
    this(context, R.style.Dialog_FS, title, content, tip, null, null);
    onAlarmDialogListener = l;
  }

  public CollectionDialog(@NonNull Context context, String title, String content, String tip, String left, String right, OnAlarmDialogListener l) {
    this(context, R.style.Dialog_FS, title, content, tip, left, right);
    onAlarmDialogListener = l;
  }

  public CollectionDialog(@NonNull Context context, @StyleRes int themeResId, String title, String content, String tip, String left, String right) {
    super(context, themeResId);
    initView(context, title, content, tip, left, right);
  }

  private void initView(final Context context, String title, String content, String tip, String left, String right) {
    final View view = LayoutInflater.from(context).inflate(R.layout.dialog_collection, null);
    TextView tv_title = view.findViewById(R.id.tv_title);
    TextView tv_content = view.findViewById(R.id.tv_content);
    TextView tv_t = view.findViewById(R.id.tv_t);
    edt_name = view.findViewById(R.id.edt_name);
    Button btn_left = view.findViewById(R.id.btn_left);
    Button btn_right = view.findViewById(R.id.btn_right);
    tv_title.setText(title);
    tv_content.setText(content);
    tv_t.setText(tip);
    if (!TextUtils.isEmpty(left)) {
      btn_left.setText(left);
    }
    if (!TextUtils.isEmpty(right)) {
      btn_right.setText(right);
    }
    setCanceledOnTouchOutside(false);
    // The back key and outside touches cannot close the dialog, so a blank entry cannot be escaped
    // except through the right button.
    setCancelable(false);
    setContentView(view);
    ViewTreeObserver vto = view.getViewTreeObserver();
    // Runs once after the first layout, when the view's measured height is known, and then
    // unregisters itself.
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
   * context must be an Activity for the cast to succeed; a 720 px wide display, for example, gives
   * a 648 px wide window.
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
    switch (v.getId()) {
      case R.id.btn_left:
        // Leading and trailing spaces are dropped, so "  Room 2 " becomes "Room 2" and "   "
        // becomes an empty string.
        String str = edt_name.getText().toString().trim();
        if (onAlarmDialogListener != null) {
          onAlarmDialogListener.onLeft(str);
        }
        // On blank input onLeft has still been called, but the dialog stays open so the user can
        // type again.
        if (!TextUtils.isEmpty(str)) {
          this.dismiss();
          this.cancel();
        }
        break;
      case R.id.btn_right:
        if (onAlarmDialogListener != null) {
          onAlarmDialogListener.onRight();
        }
        // The right button closes the dialog whatever the field holds.
        this.dismiss();
        this.cancel();
        break;
    }
  }

  /**
   * onLeft receives the trimmed text, which may be empty.
   */
  public interface OnAlarmDialogListener {
    void onDismiss();

    void onLeft(String str);

    void onRight();
  }
}
