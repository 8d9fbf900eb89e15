/*
 * Hosts five tab fragments in one container and switches among them by showing one and hiding the
 * rest. On creation it loads the saved login from the "guwan" preferences into Config. It then
 * adds the fragments or re-adopts restored ones, wires each tab button to select and then refresh,
 * and shows the starting tab. The static home field lets fragments reach load() for the shared
 * loading overlay, and every resume updates the unread badge through msg().
 */
package com.ralmedor.guwan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.ralmedor.guwan.audit.Kind;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.chat.ChatList;
import com.ralmedor.guwan.find.FindMain;
import com.ralmedor.guwan.index.Index;
import com.ralmedor.guwan.me.Me;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start screen: five tabs (feed, messages, appraisal, find, me). The "page" extra picks the
 * tab, also when Home is already running.
 */
public class Home extends ActivityBase {

    /**
     * Set in onCreate to the latest instance. Fragments call Home.home.load while a request runs,
     * so Home must have been created before them.
     */
    public static Home home;

    /**
     * Index i of tabs pairs with index i of fragments and with the tag "tab"+i. refresh casts by
     * these same positions.
     */
    private final int[] tabs = {R.id.tab_index, R.id.tab_chat, R.id.tab_audit, R.id.tab_find, R.id.tab_me};
    /**
     * Fresh instances are built with each Home. onCreate replaces any whose tag the fragment
     * manager already restored.
     */
    private final Fragment[] fragments = {new Index(), new ChatList(), new Kind(), new FindMain(), new Me()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        home = this;

        SharedPreferences pref = getSharedPreferences("guwan", MODE_PRIVATE);
        Config.WenWan = pref.getString("WenWan", "");
        // With no stored WenWan, the other user fields keep their Config defaults.
        if (!"".equals(Config.WenWan)) {
            Config.user_id = pref.getInt("user_id", 0);
            Config.username = pref.getString("username", "");
            Config.nikename = pref.getString("nikename", "");
            Config.headimg = pref.getString("headimg", "");
            Config.invite = pref.getString("invite", "");
        }

        // A re-created Home takes back the tabs its fragment manager restored, and the one shown.
        int shown = getIntent().getIntExtra("page", 0);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            final int page = i;
            Fragment restored = getSupportFragmentManager().findFragmentByTag("tab" + i);
            if (restored == null) {
                // The tag lets a later re-creation find this fragment again.
                transaction.add(R.id.home_content, fragments[i], "tab" + i);
            } else {
                fragments[i] = restored;
                if (!restored.isHidden()) {
                    shown = i;
                }
            }
            findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(page);
                    refresh(page);
                }
            });
        }
        // commitNow adds the fragments synchronously, so select below can show and hide them in
        // its own transaction.
        transaction.commitNow();
        select(shown);
    }

    /**
     * Runs before onResume, where the chosen tab's own onResume loads it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        select(intent.getIntExtra("page", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        msg();
    }

    /**
     * Records the tab in Config.menu, marks only its button selected and shows only its fragment.
     * commitNow applies this before returning.
     */
    private void select(int page) {
        Config.menu = page;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            findViewById(tabs[i]).setSelected(i == page);
            if (i == page) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
        }
        transaction.commitNow();
    }

    /**
     * Pages 0 and 2 have no refresh. The casts rely on the order of fragments.
     */
    private void refresh(int page) {
        if (page == 1) {
            ((ChatList) fragments[1]).refresh();
        } else if (page == 3) {
            ((FindMain) fragments[3]).refresh();
        } else if (page == 4) {
            ((Me) fragments[4]).refresh();
        }
    }

    public void load(int visibility) {
        findViewById(R.id.home_loading).setVisibility(visibility);
    }

    /**
     * Shows the number of unread messages on the messages tab.
     */
    public void msg() {
        final TextView badge = (TextView) findViewById(R.id.home_msg);
        if ("".equals(Config.WenWan)) {
            badge.setVisibility(View.GONE);
            return;
        }
        OkHttpClientManager.getAsyn("/wenwan/chat/main", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int unread = 0;
                    // A code of -1 leaves unread at 0, which hides the badge.
                    if (json.getInt("code") != -1) {
                        JSONArray data = json.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            // Sums each conversation's "read" count, so counts of 2, 0 and 3 make
                            // the badge show 5.
                            unread += data.getJSONObject(i).getInt("read");
                        }
                    }
                    badge.setText(unread + "");
                    // WenWan is checked again because a logout may have happened while the request
                    // ran.
                    badge.setVisibility(unread > 0 && !"".equals(Config.WenWan) ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
