/*
 * Shows a full-width dialog pinned to the bottom of the window that lists the given strings. A tap
 * passes the raw list-click arguments to the caller's listener and then dismisses the dialog. The
 * layout and adapter are built in onCreate, so names are read when the dialog is first shown.
 */
package com.ralmedor.guwan.tool.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralmedor.guwan.R;

import java.util.List;

/**
 * A list of choices at the bottom of the screen; a tap reports the choice and closes.
 */
public class SelectDialog extends Dialog {

    private final SelectDialogListener listener;
    private final List<String> names;

    public SelectDialog(Activity activity, int themeResId, SelectDialogListener listener, List<String> names) {
        super(activity, themeResId);
        this.listener = listener;
        this.names = names;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select);
        // Set after setContentView: MATCH_PARENT width with WRAP_CONTENT height makes a sheet as
        // wide as the window and as tall as its rows.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ListView list = (ListView) findViewById(R.id.dialog_list);
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener runs before dismiss, so it gets the position (1 for the second
                // name) while the dialog is still showing.
                listener.onItemClick(parent, view, position, id);
                dismiss();
            }
        });
    }

    /**
     * Same signature as AdapterView.OnItemClickListener, so callers get the ListView's own
     * arguments unchanged.
     */
    public interface SelectDialogListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }
}
