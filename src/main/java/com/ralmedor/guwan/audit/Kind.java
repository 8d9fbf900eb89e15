/*
 * Shows a grid of eight appraisal categories; tapping one opens Audit with the category index, 0
 * to 7, as kind. When Config.WenWan is empty, the tap instead asks the user to log in.
 */
package com.ralmedor.guwan.audit;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.tool.CommomDialog;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.user.Login;

public class Kind extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.audit_kind,container,false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This order must match the image and name arrays in Audit, since the position here
        // becomes kind there.
        int resId[] = {R.id.re_kind_1, R.id.re_kind_2, R.id.re_kind_3, R.id.re_kind_4,
                R.id.re_kind_5,R.id.re_kind_6, R.id.re_kind_7, R.id.re_kind_8};
        for (int i=0; i<8; i++) {
            // Copy of the loop index, captured by the listener so each tile sends its own value.
            final int k = i;
            getView().findViewById(resId[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checked at tap time, so logging in later enables the tiles without
                    // rebuilding the view.
                    if ("".equals(Config.WenWan)) {
                        new CommomDialog(getActivity(), R.style.dialog, "请先登录或注册？", new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                // Only a confirm is handled here: it opens Login and dismisses the
                                // prompt.
                                if (confirm) {
                                    Intent intent = new Intent(getContext(), Login.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            }
                        }).setTitle("提示").show();
                        return;
                    }
                    Intent intent = new Intent(getActivity(),Audit.class);
                    intent.putExtra("kind",k);
                    getActivity().startActivity(intent);
                }
            });
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
}
