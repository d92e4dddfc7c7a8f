/*
 * A loading dialog that shows a text message in the SDK's wait layout and displays itself as soon
 * as it is built, so callers only construct it and later dismiss it.
 */
package com.rendatro.sdk.utils.loading;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.widget.TextView;

import com.rendatro.sdk.base.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(@NonNull Context context,String content) {
        // The shorter constructors use the Dialog_FS theme, and this one makes the dialog
        // cancelable.
        this(context, R.style.Dialog_FS,content,true);
    }

    public LoadingDialog(@NonNull Context context,String content,boolean cancelable) {
        this(context, R.style.Dialog_FS,content,cancelable);
    }

    public LoadingDialog(@NonNull Context context, @StyleRes int themeResId,String content,boolean cancelable) {
        super(context, themeResId);
        setContentView(R.layout.dialog_wait);
        TextView title = (TextView) findViewById(R.id.dialog_title);
        title.setText(content);
        setCancelable(cancelable);
        // Calling show() here means each construction puts a dialog on screen at once.
        show();
    }
}
