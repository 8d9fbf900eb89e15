/*
 * Tests the Find tab of Home and the Collect and Comment lists it leads to, against the stub
 * server reached through Screens. find() opens the tab and grid() waits for its six guessed items.
 * rows() waits for a LoadListView to hold n rows plus its footer, and end() lays that list out to
 * its end and reports the scroll as stopped so it requests the next page. Server state is prepared
 * with get() and post() before a screen starts, so each screen loads what the test wrote.
 */
package com.ralmedor.guwan;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.ralmedor.guwan.find.Collect;
import com.ralmedor.guwan.find.Comment;
import com.ralmedor.guwan.index.Detail;
import com.ralmedor.guwan.list.LoadListView;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.user.Login;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FindTest extends Screens {

    private static View find(Activity home) {
        // Once the tab is tapped, Find is the fourth fragment the manager holds, at index 3.
        home.findViewById(R.id.tab_find).performClick();
        return ((Home) home).getSupportFragmentManager().getFragments().get(3).getView();
    }

    /** The guess grid once it holds six items, as the window lays it out. */
    private static RecyclerView grid(View find) throws Exception {
        final RecyclerView grid = (RecyclerView) find.findViewById(R.id.recyclerView);
        until(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 6);
        // Idling lays the grid out so a view holder exists for every position read later.
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    /** The list of Collect or Comment once it shows n rows (the footer not counted). */
    private static LoadListView rows(Activity screen, final int n) throws Exception {
        final LoadListView list = (LoadListView) screen.findViewById(R.id.collect_list);
        // getCount includes the footer, hence n + 1.
        until(() -> list.getCount() == n + 1);
        return list;
    }

    private static String name(ListView list, int i) {
        return text(row(list, i).findViewById(R.id.collect_name));
    }

    /** Lays the list out to its end (its footer in view) and stops scrolling there: asks for the next page. */
    private static void end(LoadListView list) {
        shadowOf(list).populateItems();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The main-looper time afterwards lets whatever the page load posts back run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void post(String path, RequestBody body) throws Exception {
        // The response body is read in full so the server has handled the request before the test
        // goes on.
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + path)
                .header("WenWan", Config.WenWan).post(body).build()).execute().body().string();
    }

    @Test
    public void findShowsTheMenuAndAGridOfItemsWithVerdicts() throws Exception {
        login("zhangsan", "123456");
        Home home = start(Home.class);
        View find = find(home);
        assertEquals(View.GONE, find.findViewById(R.id.re_no_login).getVisibility());
        final ListView menu = (ListView) find.findViewById(R.id.menu_list);
        until(() -> menu.getAdapter() != null);
        String[] names = {"评论", "收藏"};
        Class<?>[] screens = {Comment.class, Collect.class};
        for (int i = 0; i < 2; i++) {
            View item = row(menu, i);
            assertEquals(names[i], text(item.findViewById(R.id.name)));
            item.performClick();
            started(home, screens[i]);
        }

        RecyclerView grid = grid(find);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The server's first page of 20 is the reference. Grid items are matched to it by name, so
        // the check does not depend on grid order.
        JSONArray goods = new JSONObject(get("/wenwan/index/index?pagesize=20")).getJSONObject("data").getJSONArray("goods");
        // Indexed by expert_status. A status of 0 must leave the badge hidden, while 2, 3 and 4
        // each expect their own drawable.
        int[] badges = {0, 0, R.drawable.find_table_really, R.drawable.find_table_false, R.drawable.find_table_doubtful};
        for (int i = 0; i < 6; i++) {
            View item = grid.findViewHolderForAdapterPosition(i).itemView;
            JSONObject g = null;
            for (int k = 0; k < goods.length(); k++) {
                if (goods.getJSONObject(k).getString("name").equals(text(item.findViewById(R.id.name)))) {
                    g = goods.getJSONObject(k);
                }
            }
            int status = g.getInt("expert_status");
            ImageView badge = (ImageView) item.findViewById(R.id.expert_status);
            assertEquals(status > 0, badge.getVisibility() == View.VISIBLE);
            if (status > 0) {
                assertEquals(badges[status], shadowOf(badge.getDrawable()).getCreatedFromResId());
            }
            item.performClick();
            assertEquals(g.getString("id"), started(home, Detail.class).getStringExtra("id"));
        }

        ScrollView sv = (ScrollView) find.findViewById(R.id.sv);
        sv.scrollTo(0, 300);
        assertTrue(sv.getScrollY() > 0);
        final RecyclerView.Adapter before = grid.getAdapter();
        sv.setSmoothScrollingEnabled(false); // no frames are drawn here to run the animation
        find.findViewById(R.id.change).performClick();
        // change scrolls back to the top at once, then swaps in a new adapter. After that the grid
        // is again waited on for six items.
        assertEquals(0, sv.getScrollY());
        until(() -> grid.getAdapter() != before);
        grid(find);
    }

    @Test
    public void collectListsTheUsersItemsNewestFirstAndUncollects() throws Exception {
        login("zhangsan", "123456");
        Collect collect = start(Collect.class);
        // Two collected goods, listed newest first.
        LoadListView list = rows(collect, 2);
        assertEquals("宣德炉", name(list, 0));
        assertEquals("底款宣德", text(row(list, 0).findViewById(R.id.collect_note)));
        assertEquals("青花缠枝莲梅瓶", name(list, 1));
        row(list, 0).findViewById(R.id.collect_goods).performClick();
        assertEquals("4", started(collect, Detail.class).getStringExtra("id"));

        row(list, 0).findViewById(R.id.collect_content).performClick();
        // Cancelling the dialog removes nothing, leaving two rows plus the footer.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        settle();
        assertEquals(3, list.getCount());
        row(list, 1).findViewById(R.id.collect_content).performClick();
        confirm("确定取消收藏？");
        toast("取消收藏成功");
        assertEquals(2, list.getCount());
        assertEquals("宣德炉", name(list, 0));
        // The server agrees: only the goods still listed remain collected.
        String mine = get("/wenwan/collect/my?page=1");
        assertTrue(mine.contains("宣德炉"));
        assertFalse(mine.contains("青花"));

        get("/wenwan/collect/main?goods_id=2");
        get("/wenwan/collect/main?goods_id=3");
        // Collecting goods 2 and 3 makes three rows, with 3 and 2 above the earlier one. Both
        // removals are confirmed before either request answers, and the list must still end with
        // just that earlier goods.
        LoadListView three = rows(start(Collect.class), 3);
        for (int i = 0; i < 2; i++) { // both confirmed before either answers
            row(three, i).findViewById(R.id.collect_content).performClick();
            confirm("确定取消收藏？");
        }
        until(() -> three.getCount() == 2);
        assertEquals("宣德炉", name(three, 0));
    }

    @Test
    public void commentListsTheUsersCommentsWithTheirItems() throws Exception {
        login("zhangsan", "123456");
        // The fresh comment on goods 2 joins this user's seeded comment and shows first.
        post("/wenwan/comment/main", new FormEncodingBuilder().add("goods_id", "2").add("content", "包浆不错").build());
        Comment comment = start(Comment.class);
        LoadListView list = rows(comment, 2);
        View first = row(list, 0), second = row(list, 1);
        assertEquals("包浆不错", text(first.findViewById(R.id.content)));
        assertEquals("和田玉籽料把件", text(first.findViewById(R.id.name)));
        assertEquals("张三", text(second.findViewById(R.id.nikename)));
        assertEquals("2024-05-04 09:12", text(second.findViewById(R.id.time)));
        assertEquals("请问出吗？", text(second.findViewById(R.id.content)));
        assertEquals("青花缠枝莲梅瓶", text(second.findViewById(R.id.name)));
        assertEquals("家传，底有款", text(second.findViewById(R.id.note)));
        second.findViewById(R.id.goods).performClick();
        assertEquals("1", started(comment, Detail.class).getStringExtra("id"));
    }

    @Test
    public void loggedOutFindAsksToLogInStillLoadsTheGridAndShowsTheMenuAfterLogin() throws Exception {
        // Opened on the find tab by Home's page extra: no tab is tapped.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, new Intent().putExtra("page", 3)).setup();
        // With no tab tapped, the fragment is found by its tag, tab3.
        View find = controller.get().getSupportFragmentManager().findFragmentByTag("tab3").getView();
        assertEquals(View.VISIBLE, find.findViewById(R.id.re_no_login).getVisibility());
        assertEquals(View.GONE, find.findViewById(R.id.list).getVisibility());
        // The grid loads even while logged out.
        grid(find);
        find.findViewById(R.id.btn_login).performClick();
        confirm("请先登录或注册？");
        started(controller.get(), Login.class);

        login("lisi", "lisi888");
        // Resuming after login swaps the login prompt for the menu, which then fills to its two
        // entries.
        controller.pause().resume();
        assertEquals(View.GONE, find.findViewById(R.id.re_no_login).getVisibility());
        assertEquals(View.VISIBLE, find.findViewById(R.id.list).getVisibility());
        final ListView menu = (ListView) find.findViewById(R.id.menu_list);
        until(() -> menu.getAdapter() != null && menu.getCount() == 2);
    }

    @Test
    public void noCollectionsPointToTheFeed() throws Exception {
        login("wangwu", "wangwu9");
        get("/wenwan/collect/main?goods_id=1");
        // After the request above there is nothing to list, so the empty view shows. Tapping it
        // opens Home with page 0.
        Collect collect = start(Collect.class);
        final View empty = collect.findViewById(R.id.re_empty);
        until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("您还没有收藏哦，快去首页看看吧！", text(collect.findViewById(R.id.tv_empty)));
        empty.performClick();
        assertEquals(0, started(collect, Home.class).getIntExtra("page", -1));
    }

    @Test
    public void listsLoadPageByPageToTheEndAndStartAfreshOnReturn() throws Exception {
        login("zhangsan", "123456");
        // The three uploads become goods 9 to 11, which is why the names carry those numbers.
        for (int i = 9; i <= 11; i++) {
            post("/wenwan/upload/main", new MultipartBuilder().type(MultipartBuilder.FORM)
                    .addFormDataPart("file0", "a.png", RequestBody.create(MediaType.parse("image/png"), new byte[1]))
                    .addFormDataPart("name", "藏品" + i).addFormDataPart("type", "1").addFormDataPart("kind", "0").build());
        }
        // Goods 4 is skipped because this user already collects it, as in the collect test, and
        // the request toggles. With goods 1 and 4 that makes 11 collected goods. Every goods from
        // 2 to 11 also gets a comment.
        for (int i = 2; i <= 11; i++) {
            if (i != 4) get("/wenwan/collect/main?goods_id=" + i);
            post("/wenwan/comment/main", new FormEncodingBuilder().add("goods_id", "" + i).add("content", "评" + i).build());
        }
        ActivityController<Collect> controller = Robolectric.buildActivity(Collect.class).setup();
        // A page holds ten, so the first page shows ten of the eleven, headed by 藏品11.
        final LoadListView list = rows(controller.get(), 10);
        assertEquals("藏品11", name(list, 0));
        end(list);
        // The second page brings the eleventh, the earliest collected.
        rows(controller.get(), 11);
        assertEquals("青花缠枝莲梅瓶", name(list, 10));
        end(list);
        until(() -> "没有更多了".equals(text(list.findViewById(R.id.id_loadmore))));
        // Eleven rows plus the footer, whose text now says there is no more.
        assertEquals(12, list.getCount());

        get("/wenwan/collect/main?goods_id=11");
        // Goods 11 is uncollected, then a restart makes the list load afresh from page one. That
        // gives ten rows again, now headed by 藏品10.
        controller.pause().stop().restart().resume();
        rows(controller.get(), 10);
        assertEquals("藏品10", name(list, 0));

        ActivityController<Comment> comment = Robolectric.buildActivity(Comment.class).setup();
        // The ten new comments plus the seeded one also span two pages. After a restart the list
        // is back to its first ten.
        LoadListView comments = rows(comment.get(), 10);
        end(comments);
        until(() -> comments.getCount() == 12);
        comment.pause().stop().restart().resume();
        rows(comment.get(), 10);
    }
}
