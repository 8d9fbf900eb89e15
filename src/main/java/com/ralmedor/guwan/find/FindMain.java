/*
 * Find tab of Home. Each resume rebuilds a fixed two-entry menu when a WenWan token is set, then
 * posts the adapter to a Handler that sizes the ListView to its rows so it fits inside the outer
 * ScrollView. refresh() toggles the login prompt, shows Home's loading overlay and asks the server
 * for guess items. guess() puts those items in a fresh two-column grid whose taps open Detail.
 * refresh runs when the view is created, from the change button, and from Home when the tab is
 * tapped.
 */
package com.ralmedor.guwan.find;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import com.ralmedor.guwan.Home;
import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.FragmentBase;
import com.ralmedor.guwan.index.Detail;
import com.ralmedor.guwan.tool.CommomDialog;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.user.Login;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Find screen fragment. A non-empty Config.WenWan shows a two-entry menu, otherwise a login
 * prompt. In both cases a two-column grid of guess items is loaded from /wenwan/find/main.
 */
public class FindMain extends FragmentBase
{
	/**
	 * Set to this in onActivityCreated.
	 */
	protected FindMain find;
	/**
	 * Replaced on every _menu call and read back by the handler to measure rows.
	 */
	protected FindSimpleAdapter adapter;
	private ListView listView;
	/**
	 * The menu entries built by _menu, a new list on each call.
	 */
	private List<Map<String, Object>> list;
    private RecyclerView mRecyclerView;
    /**
     * Replaced by guess on every grid load.
     */
    MyRecyclerViewAdapter mAdapter;

	@Nullable
	public View onCreateView (LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.find_main, container, false);
	}

	public void onActivityCreated (@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// getView() is non-null here because onCreateView has already run.
		listView = (ListView) getView().findViewById(R.id.menu_list);
		this.find = this;
        // Reloads the guess grid, then jumps the outer ScrollView back to the top so the new items
        // are seen from the first row.
        getView().findViewById(R.id.change).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                refresh();
                ScrollView scrollView = (ScrollView) getView().findViewById(R.id.sv);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        // The grid and the login button are set up with the view, before any tap.
        refresh();
    }

	/**
	 * The menu is rebuilt on every resume, so coming back from Login switches from the prompt to
	 * the list.
	 */
	public void onResume ()
	{
		super.onResume();
		_menu();
	}

	/**
	 * An empty value reads: it returns the stored string, or "" when the key is absent. Any other
	 * value is written synchronously with commit() and "ok" is returned, so "" itself can never be
	 * stored this way.
	 */
	public String cache (String key, String value)
	{
		// These are the same "guwan" preferences Home reads the login from at start-up.
		SharedPreferences prefs = getActivity().getSharedPreferences("guwan", Context.MODE_PRIVATE);

		if ("".equals(value))
		{
			return prefs.getString(key, "");
		}
		else
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();

			return "ok";
		}
	}

    /**
     * Bound to the looper of the thread that creates the fragment. _menu posts the adapter here,
     * so the list is set and measured as a separate queued step.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage (Message msg)
        {
            super.handleMessage(msg);

            // msg.obj is always a FindSimpleAdapter, since _menu is the only sender to this
            // private handler.
            listView.setAdapter((FindSimpleAdapter) msg.obj);

            // size the list to the full height of its items
            int totalHeight = 0;
            // measure(0, 0) is an UNSPECIFIED spec, so each row reports its natural height. The
            // adapter field is the same object _menu put in msg.obj.
            for (int i = 0; i < adapter.getCount(); i++)
            {
                // Each row is built here only to be measured and is never added to the list.
                View item = adapter.getView(i, null, listView);
                item.measure(0, 0);
                totalHeight += item.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between rows, hence count - 1. Example: two rows of 120 px and a 2
            // px divider give 120 + 120 + 2 = 242 px.
            params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
            // Setting the params again makes the list lay out at the new height.
            listView.setLayoutParams(params);
        }
    };

    private void _menu ()
    {
        // The menu entries are fixed. Only "name" and "icon" are bound, to R.id.name and
        // R.id.icon.
        if (!"".equals(Config.WenWan))
        {
            // Logged in, so the prompt is hidden and the menu panel is shown.
            getView().findViewById(R.id.re_no_login).setVisibility(View.GONE);
            getView().findViewById(R.id.list).setVisibility(View.VISIBLE);

            list = new ArrayList<Map<String, Object>>();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", "评论");
            map.put("icon", R.drawable.comment);
            map.put("href", "com.ralmedor.guwan.find.Comment");
            list.add(map);

            Map<String, Object> map1 = new HashMap<String, Object>();
            map1.put("name", "收藏");
            map1.put("icon", R.drawable.collect);
            map1.put("href", "com.ralmedor.guwan.find.Collect");
            list.add(map1);

            adapter = new FindSimpleAdapter(getActivity(), list, R.layout.find_menu_simple, new String[]
                {"name", "icon"}, new int[]{R.id.name, R.id.icon});
            // Message.obtain takes a message from the shared pool instead of allocating one.
            Message msg = Message.obtain();
            msg.obj = adapter;
            // The handler runs this after the current call returns, once the looper reaches the
            // message.
            handler.sendMessage(msg);
        }
        else
        {
            // Logged out, so the prompt stays and the menu panel is hidden. No adapter is set.
            getView().findViewById(R.id.re_no_login).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.list).setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the login and list panels, then fetches the guess grid whether or not Config.WenWan
     * is set.
     */
    public void refresh ()
    {
        if ("".equals(Config.WenWan))
        {
            getView().findViewById(R.id.re_no_login).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.list).setVisibility(View.GONE);
            // The listener is set again on every logged-out refresh and replaces the earlier one.
            getView().findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Cancel is handled inside CommomDialog, which dismisses itself. Only confirm
                    // reaches Login.
                    new CommomDialog(getActivity(), R.style.dialog, "请先登录或注册？", new CommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm)
                        {
                            if (confirm)
                            {
                                Intent next = new Intent(getContext(), Login.class);
                                startActivity(next);
                                // Confirm does not close the dialog on its own, so it is dismissed
                                // here after Login is started.
                                dialog.dismiss();
                            }
                        }
                    }).setTitle("提示").show();
                }
            });
        }
        else
        {
            getView().findViewById(R.id.re_no_login).setVisibility(View.GONE);
            getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
        }

        // Shown before the request and hidden in both callbacks. Home.home must already be set.
        Home.home.load(View.VISIBLE);
        OkHttpClientManager.getAsyn("/wenwan/find/main", new OkHttpClientManager.StringCallback()
        {
            @Override
            public void onFailure (Request request, IOException e)
            {
                // A failed request hides the overlay and leaves the grid as it was.
                Home.home.load(View.GONE);
                e.printStackTrace();
            }

            @Override
            public void onResponse (String response)
            {
                try
                {
                    // Cleared before parsing, so a code of -1 or a malformed body still hides the
                    // loading state.
                    Home.home.load(View.GONE);

                    JSONObject jsonObject = new JSONObject(response);

                    // A code of -1 returns without touching the grid, which keeps its previous
                    // items.
                    if (jsonObject.getInt("code") == -1)
                    {
                        return;
                    }

                    // A missing "data" object or "guess" array throws JSONException, which is
                    // caught below, so the grid keeps its items.
                    JSONObject data = jsonObject.getJSONObject("data");

                    // Every field is read with getString, so one item missing a key throws
                    // JSONException and the whole batch is dropped. An empty array still replaces
                    // the grid with an empty one.
                    JSONArray guess = data.getJSONArray("guess");
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

                    if (guess.length() > 0)
                    {
                        for (int i = 0; i < guess.length(); i++)
                        {
                            JSONObject item = guess.getJSONObject(i);

                            Map<String, Object> map = new HashMap<String, Object>();
                            // getString also turns numeric JSON values into strings, so every map
                            // value here is a string.
                            map.put("id", item.getString("id"));
                            map.put("photo", item.getString("photo"));
                            map.put("name", item.getString("name"));
                            map.put("expert_status", item.getString("expert_status"));
                            map.put("expert_status_number", item.getString("expert_status_number"));
                            map.put("hits", item.getString("hits"));
                            map.put("nikename", item.getString("nikename"));
                            map.put("headimg", item.getString("headimg"));
                            map.put("created", item.getString("created"));

                            list.add(map);
                        }
                    }

                    // Runs on the main thread, because OkHttpClientManager delivers its callbacks
                    // there.
                    guess(list);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a new adapter on each call. Nested scrolling is off so the grid moves with the
     * enclosing ScrollView. The two-column GridLayoutManager, set last, is the one in effect. A
     * tap opens Detail with the item's "id" extra.
     */
    private void guess (List<Map<String, Object>> list)
    {
        // A response that arrives after the view is gone has no grid to fill.
        if (getView() == null)
        {
            return;
        }
        // Looked up on each call because the view may have been re-created.
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL,false));
        mRecyclerView.setNestedScrollingEnabled(false);

        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // A new adapter is made on each load, and the old one and its items are dropped.
        mAdapter = new MyRecyclerViewAdapter(list);
        mAdapter.setOnItemClickListener(new MyRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, String data)
            {
                Intent next = new Intent(getContext(), Detail.class);
                // The listener's string argument is passed on unchanged as the "id" extra.
                next.putExtra("id", data);
                getContext().startActivity(next);
            }
        });
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }
}
