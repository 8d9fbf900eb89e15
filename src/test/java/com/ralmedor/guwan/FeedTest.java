/*
 * Drives the Home feed, its banner, kind tiles and user column, and the goods Detail screen under
 * Robolectric against the stub server reached through Screens, checking what each screen shows and
 * which activity it starts. feed() builds Home and keeps its controller in home so a test can
 * pause and resume that same screen. list(), row() and detail() wait for data to arrive before
 * handing views back, while tap(), pull() and advance() feed in touches and main-looper time.
 * Server state is changed over HTTP with upload() and get(), or by reaching into the stub's fields
 * through reflection.
 */
package com.ralmedor.guwan;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.chad.library.adapter.base.BaseViewHolder;
import com.ralmedor.guwan.audit.Pay;
import com.ralmedor.guwan.chat.Chat;
import com.ralmedor.guwan.index.Detail;
import com.ralmedor.guwan.me.*;
import com.ralmedor.guwan.shop.home.adapter.HomeQuickAdapter;
import com.ralmedor.guwan.shop.home.model.HomeInfoModel;
import com.ralmedor.guwan.shop.home.presenter.HomePresenter;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.user.Login;
import com.ralmedor.guwan.web.Web;
import com.squareup.okhttp.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;

import stub.Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends Screens {

    /**
     * Kept so a test can pause and resume the same Home after logging in, which makes that Home
     * rebuild its feed.
     */
    private ActivityController<Home> home;

    private RecyclerView feed() throws Exception {
        home = Robolectric.buildActivity(Home.class).setup();
        return list();
    }

    /** Home's feed once it is loaded. */
    private static RecyclerView list() throws Exception {
        // The feed lives in the fragment tagged tab0 of the static Home.home. More than three
        // items means the banner and kind rows plus at least two goods rows.
        View index = Home.home.getSupportFragmentManager().findFragmentByTag("tab0").getView();
        RecyclerView list = (RecyclerView) index.findViewById(R.id.recyclerView);
        until(() -> list.getAdapter().getItemCount() > 3);
        return list;
    }

    /** A finger's tap at the middle of the view, given to its window. */
    private static void tap(View view) {
        // Idling first runs any pending layout, so the location and size read below are real.
        // Idling afterwards lets the work posted by the touch run.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // The events go to the root view so the window's own hit-testing picks the target, unlike
        // performClick. obtain takes down time, event time, action, x, y and meta state.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, int position) throws Exception {
        // Scrolling only requests a layout, so the holder for the position is waited for before
        // its item view is returned.
        list.scrollToPosition(position);
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(RecyclerView list, int position) throws Exception {
        return text(row(list, position).findViewById(R.id.tv_identification_name));
    }

    private static int color(View kinds, int id) {
        return ((TextView) kinds.findViewById(id)).getCurrentTextColor();
    }

    private static String t(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Object field(Class<?> type, String name, Object of) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    private static Detail detail(Intent intent) throws Exception {
        // The tests treat Detail's data as loaded once its loading view is GONE.
        Detail detail = start(Detail.class, intent);
        until(() -> shown(detail, R.id.loading) == View.GONE);
        return detail;
    }

    private static Detail detail(String id) throws Exception {
        return detail(new Intent().putExtra("id", id));
    }

    private static View comment(Detail detail, int i) {
        // The row is built straight from the adapter with no recycled view, so it does not depend
        // on the list having laid itself out. Each call yields a new view.
        ListView list = (ListView) detail.findViewById(R.id.comment_list);
        return list.getAdapter().getView(i, null, list);
    }

    /** n more goods (新品0…), so the feed has a second page. */
    private void upload(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Each good carries a one-byte PNG as file0, with type 1 and kind 0. As i counts up,
            // the last name posted is the newest.
            RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("name", "新品" + i)
                    .addFormDataPart("file0", "a.png", RequestBody.create(MediaType.parse("image/png"), new byte[1]))
                    .addFormDataPart("type", "1").addFormDataPart("kind", "0").build();
            // A new client is built for each call, sending the WenWan header from Config. The body
            // is closed so the connection is released.
            new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/wenwan/upload/main")
                    .header("WenWan", Config.WenWan).post(body).build()).execute().body().close();
        }
    }

    private static void pull(View layout) throws Exception {
        // The drag runs from y 0 to 600 at x 50 in steps of 50. That is DOWN at 0, eleven MOVEs
        // from 50 to 550, and UP at 600.
        for (int y = 0; y <= 600; y += 50) {
            int action = y == 0 ? MotionEvent.ACTION_DOWN : y == 600 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, y, 0));
        }
        // Robolectric never ends the spinner's view animation, whose end starts the refresh.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // mCircleView is read by reflection because it is private to SwipeRefreshLayout.
        end.invoke(field(SwipeRefreshLayout.class, "mCircleView", layout));
    }

    private static String shared(Activity from) {
        // The share is started as a chooser whose target intent sits in EXTRA_INTENT, so the
        // shared text is read from that inner intent.
        Intent sheet = shadowOf(from).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return sheet.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void feedPagesLoadMoreRefreshAndBackToTop() throws Exception {
        // Fourteen uploads on top of the eight seeded goods make 22, so the feed needs a second
        // page. The last upload, 新品13, comes first at position 2, after the banner and kind rows.
        login("lisi", "lisi888");
        upload(14);
        RecyclerView list = feed();
        assertEquals("证书展示", text(((ViewGroup) row(list, 0)).getChildAt(1)));
        assertEquals("新品13", name(list, 2));
        View top = Home.home.findViewById(R.id.btn_top);
        // The loop is capped at 100 steps so a list that keeps growing cannot hold the test
        // forever. Each scroll toward the end lets the list ask for its next page.
        for (int i = 0; i < 100 && list.canScrollVertically(1); i++) {
            list.scrollBy(0, 500);
        }
        // This is two header rows plus all 22 goods once the second page is in. The oldest seeded
        // good ends the list at position 23.
        until(() -> list.getAdapter().getItemCount() == 2 + 22);
        assertEquals("青花缠枝莲梅瓶", name(list, 23));
        assertEquals(View.VISIBLE, top.getVisibility());
        tap(Home.home.findViewById(R.id.btn_share));
        assertTrue(shared(Home.home).startsWith("古玩专家"));
        tap(top);
        until(() -> top.getVisibility() == View.GONE);
        // After back-to-top, the first child on screen is adapter position 0, the banner.
        assertEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));
        upload(1);
        // The list's parent is taken to be the SwipeRefreshLayout, which pull needs for its
        // private spinner field.
        pull((View) list.getParent());
        // Refreshing reloads only the first page. There are now 23 goods, yet 20 rows show, headed
        // by the one just uploaded.
        until(() -> list.getAdapter().getItemCount() == 2 + 20);
        assertEquals("新品0", name(list, 2));
    }

    @Test
    public void kindTileFiltersHighlightsAndClears() throws Exception {
        RecyclerView list = feed();
        View kinds = row(list, 1);
        // Choosing tile 2 narrows the feed to one good and turns its label to 0xffffc125. Unchosen
        // labels read 0xff353535, as the later asserts show.
        click(kinds, R.id.re_kind_2);
        until(() -> list.getAdapter().getItemCount() == 2 + 1);
        assertEquals(0xffffc125, color(kinds, R.id.tv_kind_2));
        click(kinds, R.id.re_kind_3);
        until(() -> "山水立轴".equals(name(list, 2)));
        assertEquals(0xff353535, color(kinds, R.id.tv_kind_2));
        assertEquals(0xffffc125, color(kinds, R.id.tv_kind_3));
        // Tapping the chosen tile again clears the filter: all eight seeded goods return and its
        // label goes back to 0xff353535.
        click(kinds, R.id.re_kind_3);
        until(() -> list.getAdapter().getItemCount() == 2 + 8);
        assertEquals(0xff353535, color(kinds, R.id.tv_kind_3));
    }

    @Test
    public void bannerSlidesOpenTheirTargets() throws Exception {
        // The stub keeps its seed data in a private field d, whose slides list feeds the banner.
        // The slide added here has an empty href and comes after the seeded ones.
        Object seed = field(Server.class, "d", server);
        Map<String, String> empty = new HashMap<>();
        empty.put("title", "空链接");
        empty.put("image", "s1");
        empty.put("href", "");
        ((List<Map<String, String>>) field(seed.getClass(), "slides", seed)).add(empty);
        View banner = row(feed(), 0);
        banner.performClick();
        assertEquals("1", started(Home.home, MeCert.class).getStringExtra("id"));
        // Main-looper time of 3.5 seconds moves the banner on, so each later click reaches the
        // next slide's target.
        advance(3500);
        banner.performClick();
        assertEquals(server.url() + "/wenwan/news/main", started(Home.home, Web.class).getStringExtra("href"));
        advance(3500);
        banner.performClick();
        started(Home.home, MeSignIn.class);
        advance(3500);
        banner.performClick(); // a slide with no link opens nothing
        assertNull(shadowOf(Home.home).getNextStartedActivity());
    }

    @Test
    public void feedRowOpensDetailCommentsAndTogglesCollect() throws Exception {
        RecyclerView list = feed();
        // Goods come newest first from position 2. With eight seeded goods, position p holds id 10
        // - p: position 2 gives 8 and position 9 gives 1.
        row(list, 2).performClick();
        assertEquals("8", started(Home.home, Detail.class).getStringExtra("id"));
        click(row(list, 9), R.id.tv_comment);
        Intent intent = started(Home.home, Detail.class);
        assertEquals("1", intent.getStringExtra("id"));
        ScrollView sv = (ScrollView) detail(intent).findViewById(R.id.sv);
        advance(1000);
        sv.computeScroll(); // the frame that ends the smooth scroll
        // The largest possible scrollY is the child's height less the viewport's height, so the
        // comment tap scrolled Detail to its end.
        assertEquals(sv.getChildAt(0).getHeight() - sv.getHeight(), sv.getScrollY());

        click(row(list, 2), R.id.tv_collect);
        toast("请先登录");
        login("zhangsan", "123456");
        home.pause().resume(); // back from Login to the same Home
        // The old list leaves the window once Home rebuilds its feed, and list() then finds the
        // new one.
        until(() -> !list.isAttachedToWindow());
        RecyclerView mine = list();
        assertNotNull(row(mine, 1).findViewById(R.id.shop)); // the column of user 1
        // Logged in as this user, goods 1 sits at position 10 rather than 9 and is already
        // collected. The toggle below is checked against the server's detail.
        assertTrue(row(mine, 10).findViewById(R.id.collect_icon).isSelected());
        click(row(mine, 10), R.id.tv_collect);
        toast("取消了");
        until(() -> !row(mine, 10).findViewById(R.id.collect_icon).isSelected());
        assertTrue(get("/wenwan/goods/detail?id=1").contains("\"collect\":\"0\""));
    }

    @Test
    public void sharesGoToTheShareSheetAndCreditPoints() throws Exception {
        login("lisi", "lisi888");
        feed();
        click(Home.home, R.id.btn_share);
        assertTrue(shared(Home.home).startsWith("古玩专家"));
        toast("分享成功");
        // A successful share credits points. The detail share below raises the total from 32 to
        // 34.
        until(() -> get("/wenwan/integral/tongji").contains("\"integral\":32"));
        Detail detail = detail("1");
        click(detail, R.id.share);
        // The detail share text is the goods name, then its note, then a link under the server's
        // URL, each on its own line.
        assertTrue(shared(detail).contains("青花缠枝莲梅瓶\n家传，底有款\n" + server.url()));
        until(() -> get("/wenwan/integral/tongji").contains("\"integral\":34"));
    }

    @Test
    public void columnOfUserOneOpensShopPagesAndCerts() throws Exception {
        login("zhangsan", "123456");
        View column = row(feed(), 1);
        Home home = Home.home;
        click(column, R.id.shop);
        // The shop button opens Home with the page extra 2.
        assertEquals(2, started(home, Home.class).getIntExtra("page", 0));
        click(column, R.id.auction);
        assertEquals("拍卖图录", t(next(home, Web.class), R.id.title_name));
        click(column, R.id.cert);
        assertEquals("3", started(home, MeAudit.class).getStringExtra("type"));
        // Logging out from MeSetting changes what the same column does: cert now asks for a login
        // and leads to Login.
        click(start(MeSetting.class), R.id.btn_logout);
        confirm("确定退出？");
        click(column, R.id.cert);
        confirm("请先登录或注册？");
        started(home, Login.class);
    }

    @Test
    public void detailShowsAnAppraisedItem() throws Exception {
        Detail detail = detail("1");
        assertEquals("李四", t(detail, R.id.tv_name));
        assertEquals("鉴定+估价", t(detail, R.id.goods_type));
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.nineGrid)).getChildCount());
        assertEquals("清乾隆", t(detail, R.id.goods_year));
        assertEquals("真品", t(detail, R.id.goods_status));
        assertEquals("请问出吗？", text(comment(detail, 0).findViewById(R.id.content)));
        click(detail, R.id.to_audit);
        assertEquals(2, started(detail, Home.class).getIntExtra("page", 0));
    }

    @Test
    public void detailBranchesOnTypeStatusAndCharge() throws Exception {
        // Goods 3 has a fake verdict, so year and price are hidden. Goods 7 is unpaid and offers
        // payment with id 7 and type 1. Goods 5 is paid, not yet appraised, and has no comments.
        Detail fake = detail("3");
        assertEquals("赝品", t(fake, R.id.goods_status));
        assertEquals(View.GONE, shown(fake, R.id.year));
        assertEquals(View.GONE, shown(fake, R.id.price));
        Detail unpaid = detail("7");
        assertEquals(View.GONE, shown(unpaid, R.id.expert_audit));
        assertEquals("未鉴定，去支付鉴定费用>>", t(unpaid, R.id.no_audit));
        click(unpaid, R.id.no_audit);
        Intent pay = started(unpaid, Pay.class);
        assertEquals("7", pay.getStringExtra("id"));
        assertEquals("1", pay.getStringExtra("type"));
        Detail paid = detail("5");
        assertEquals("鉴定中...", t(paid, R.id.no_audit));
        assertEquals(View.VISIBLE, shown(paid, R.id.no_comment));
    }

    @Test
    public void commentNeedsTextKeepsRefusedTextAndGoesOnTop() throws Exception {
        Detail detail = detail("5");
        // An empty comment is refused before any login check. A logged-out send keeps the typed
        // text, so the same click works once logged in.
        click(detail, R.id.comment_send);
        toast("评论内容不能为空！");
        type(detail, R.id.et_content, "看看");
        click(detail, R.id.comment_send);
        toast("请先登录");
        assertEquals("看看", t(detail, R.id.et_content));
        assertEquals(View.VISIBLE, shown(detail, R.id.no_comment));
        login("lisi", "lisi888");
        click(detail, R.id.comment_send);
        toast("评论成功！");
        // The new comment lands at index 0. The input is then cleared and the no-comment note is
        // hidden.
        until(() -> "看看".equals(text(comment(detail, 0).findViewById(R.id.content))));
        assertEquals("", t(detail, R.id.et_content));
        assertEquals(View.GONE, shown(detail, R.id.no_comment));
        assertTrue(get("/wenwan/goods/detail?id=5").contains("\"content\":\"看看\""));
    }

    @Test
    public void detailCollectTogglesTextIconAndServer() throws Exception {
        login("lisi", "lisi888");
        Detail detail = detail("1");
        ImageView icon = (ImageView) detail.findViewById(R.id.collect_icon);
        assertEquals("收藏", t(detail, R.id.collect_name));
        // Collecting changes the label, the icon drawable and the server's collect flag together.
        click(detail, R.id.collect);
        until(() -> "已收藏".equals(t(detail, R.id.collect_name)));
        assertEquals(R.drawable.collect, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(get("/wenwan/goods/detail?id=1").contains("\"collect\":\"1\""));
    }

    @Test
    public void chatFromDetailAndFromACommentsAvatar() throws Exception {
        Detail detail = detail("1");
        // While logged out, the comment avatar asks for a login before any chat opens.
        click(comment(detail, 0), R.id.headimg);
        confirm("请先登录或注册？");
        started(detail, Login.class);
        login("lisi", "lisi888");
        // A new Detail is started after login. Its chat then goes to user 2 with that user's photo
        // URL.
        detail = detail("1");
        click(detail, R.id.chat);
        Intent chat = started(detail, Chat.class);
        assertEquals("2", chat.getStringExtra("to"));
        assertEquals(server.url() + "/img/g1a.png", chat.getStringExtra("photo"));
        click(comment(detail, 0), R.id.headimg);
        chat = started(detail, Chat.class);
        assertEquals("张三", chat.getStringExtra("nikename"));
    }

    @Test
    public void recycledFeedRowShowsOnlyItsOwnVerdict() throws Exception {
        RecyclerView list = feed();
        // One holder is built by hand and bound twice, as recycling would do. The verdict view
        // must follow the second binding: goods 4 shows it and goods 5 must hide it.
        RecyclerView.ViewHolder row = list.getAdapter().onCreateViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(row, 6); // goods 4, doubtful
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.status_4).getVisibility());
        list.getAdapter().onBindViewHolder(row, 5); // goods 5, not appraised
        assertEquals(View.GONE, row.itemView.findViewById(R.id.status_4).getVisibility());
    }

    @Test
    public void shopPresenterHandsThePageToTheAdapter() throws Exception {
        HomeInfoModel[] got = new HomeInfoModel[1];
        // HomeHttp reports through one callback. It hands over the parsed HomeInfoModel on success
        // and the failure itself otherwise, as the IOException check below shows.
        new HomePresenter(RuntimeEnvironment.getApplication()).HomeHttp(m -> got[0] = (HomeInfoModel) m, 1, 2);
        until(() -> got[0] != null);
        HomeQuickAdapter adapter = new HomeQuickAdapter();
        adapter.replaceData(got[0].getData().getGoods());
        BaseViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(start(Activity.class)), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("和田玉籽料把件", text(holder.getView(R.id.desc)));
        // The image view's tag holds the image request, whose private model field is the URL being
        // loaded.
        Object glide = holder.getView(R.id.img).getTag();
        assertEquals(server.url() + "/img/g2a.png", field(glide.getClass(), "model", glide));

        Object[] failed = new Object[1];
        // Config.server is static, so this redirection holds for the rest of the test and makes
        // the same call fail.
        Config.server = "http://127.0.0.1:1"; // nothing listens there
        new HomePresenter(RuntimeEnvironment.getApplication()).HomeHttp(m -> failed[0] = m, 1, 2);
        until(() -> failed[0] instanceof IOException);
    }
}
