/*
 * Custom dialog that fills its layout in onCreate from the stored title and content. It hands each
 * button's tap to one OnCloseListener together with a confirm flag.
 */
package com.ralmedor.guwan.tool;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralmedor.guwan.R;

/**
 * A prompt with a title, a message and cancel/confirm. Confirm is reported as true and leaves
 * closing to the listener; cancel is reported as false and closes the dialog.
 */
public class CommomDialog extends Dialog {

    /**
     * Read only in onCreate, so later changes do not reach a dialog that is already showing.
     */
    private String content;
    private String title;
    private OnCloseListener listener;

    public CommomDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        this.content = content;
        this.listener = listener;
    }

    /**
     * Returns this for chaining. It must run before show(), because onCreate is where the title is
     * copied into the view.
     */
    public CommomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_commom);
        // A tap outside does not close the dialog, so the buttons decide.
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_content)).setText(content);
        findViewById(R.id.dialog_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so the constructor needs a non-null
                // one.
                listener.onClick(CommomDialog.this, true);
            }
        });
        findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(CommomDialog.this, false);
                // The listener sees the dialog while it is still showing, and only then is it
                // dismissed.
                dismiss();
            }
        });
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
