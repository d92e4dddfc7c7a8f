/*
 * Shows a full-width picker anchored to the bottom of the screen, listing the given strings in a
 * WheelView with the item at pos preselected. Each index the wheel selects is passed to
 * OnListener.onSelect as it happens. The two buttons, labelled from the set and cancel string
 * resources, call onLeft or onRight and then close the dialog. Unlike the other dialogs here, it
 * sizes its window at once instead of waiting for layout, and it stays cancelable.
 */
package com.torsavik.thermometer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.view.WheelView;
import com.torsavik.thermometer.view.WheelView.DividerConfig;
import com.rendatro.sdk.utils.Utils;

public class WheelDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

  /**
   * Assigned before initView runs, so it is already set when the wheel listener is attached and
   * the dialog is shown.
   */
  OnListener listener;

  public WheelDialog(@NonNull Context context, String[] data, int pos, OnListener l) {
    super(context, R.style.Dialog_FS);
    listener = l;
    initView(context, data, pos);
  }

  private void initView(final Context c, String[] data, int position) {
    View v = LayoutInflater.from(c).inflate(R.layout.dialog_bottom, null);
    WheelView wheel_in = v.findViewById(R.id.wheel_in);
    initWheelView(c, wheel_in, data, position);
    // The chosen index is not kept in this class, so a caller that acts on onLeft needs the last
    // value it got from onSelect.
    wheel_in.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
      @Override
      public void onSelected(int index) {
        if (listener != null) {
          listener.onSelect(index);
        }
      }
    });
    Button btn_left = v.findViewById(R.id.btn_left);
    Button btn_right = v.findViewById(R.id.btn_right);
    // The left button carries the set label and the right the cancel label; onClick maps them to
    // onLeft and onRight.
    btn_left.setText(c.getString(R.string.set));
    btn_right.setText(c.getString(R.string.cancel));
    btn_right.setOnClickListener(this);
    btn_left.setOnClickListener(this);
    setOnDismissListener(this);
    setContentView(v);
    Window dialogWindow = getWindow();
    dialogWindow.setGravity(Gravity.BOTTOM);
    // Requires an Activity context; the window width is set to the display's full width in pixels,
    // while the height stays as the existing layout params give it.
    WindowManager m = ((Activity) c).getWindowManager();
    Display d = m.getDefaultDisplay();
    WindowManager.LayoutParams p = getWindow().getAttributes();
    Point size = new Point();
    d.getSize(size);
    p.width = size.x;
    dialogWindow.setAttributes(p);
    show();
  }

  private void initWheelView(final Context c, WheelView wheelView, String[] data, int position) {
    // data and position go to the wheel unchanged; position is the index shown first.
    wheelView.setItems(data, position);
    wheelView.setTextColor(ContextCompat.getColor(c, R.color.text_gray), ContextCompat.getColor(c, R.color.black));
    wheelView.setTextSize(35.0f);
    wheelView.setVisibleItemCount(5);
    wheelView.setLineSpaceMultiplier(2.0f);
    // Divider appearance for the wheel, with its thickness converted through Utils.toPx from a
    // value of 1.
    DividerConfig config = new DividerConfig();
    config.setRatio(0.1f);
    config.setColor(ContextCompat.getColor(c, R.color.text_gray));
    config.setAlpha(100);
    config.setThick(Utils.toPx(c, 1.0f));
    wheelView.setDividerConfig(config);
  }

  @Override
  public void onClick(View v) {
    // The listener is called before dismiss(), so the button callback comes ahead of onDismiss.
    switch (v.getId()) {
      case R.id.btn_left:
        if (listener != null) {
          listener.onLeft();
        }
        this.dismiss();
        this.cancel();
        break;
      case R.id.btn_right:
        if (listener != null) {
          listener.onRight();
        }
        this.dismiss();
        this.cancel();
        break;
    }
  }

  /**
   * The dialog keeps the default cancelable setting, so the back key can close it without onLeft
   * or onRight, and this callback still reports the dismissal.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    if (listener != null) {
      listener.onDismiss();
    }
  }

  public interface OnListener {

    void onDismiss();

    void onLeft();

    void onRight();

    void onSelect(int index);

  }

}
