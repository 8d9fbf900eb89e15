/*
 * Drives the appraisal screens end to end under Robolectric against a test server. It covers
 * picking a kind, filling Audit with photos, name and note, uploading, paying on Pay, and listing,
 * deleting and paging rows in MeAudit. Helpers find views in either an Activity or a View, tap
 * grid tiles and dialog rows, and feed fake picker results back through receiveResult. Assertions
 * read server state back with get, so the tests depend on its existing records (ids 2, 5, 7 and 8)
 * and on which account logged in last.
 */
package com.ralmedor.guwan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewDelActivity;
import com.ralmedor.guwan.audit.Audit;
import com.ralmedor.guwan.audit.Pay;
import com.ralmedor.guwan.index.Detail;
import com.ralmedor.guwan.list.LoadListView;
import com.ralmedor.guwan.me.MeAudit;
import com.ralmedor.guwan.me.MeCert;
import com.ralmedor.guwan.me.MeFeedback;
import com.ralmedor.guwan.user.Login;
import com.ralmedor.guwan.web.Web;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static com.lzy.imagepicker.ImagePicker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AppraisalTest extends Screens {

    /**
     * Takes either a View or an Activity, since both have findViewById but share no type; any
     * other object fails the cast with a ClassCastException.
     */
    private static View v(Object in, int id) {
        return in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id);
    }

    private static void click(Object in, int id) {
        v(in, id).performClick();
    }

    /**
     * Reads the resource id an ImageView's current drawable was created from through its shadow,
     * so check marks and kind images compare as R.drawable ids.
     */
    private static int res(Object in, int id) {
        return shadowOf(((ImageView) v(in, id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shows(View in, int id) {
        return v(in, id).getVisibility() == View.VISIBLE;
    }

    /**
     * Writes n small files into the app's cache directory and wraps each path in an ImageItem, the
     * shape the picker returns; the bytes are not a real image. n of 0 gives an empty list.
     */
    private static ArrayList<ImageItem> photos(int n) throws IOException {
        ArrayList<ImageItem> items = new ArrayList<>();
        while (items.size() < n) {
            File file = File.createTempFile("pic", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
            Files.write(file.toPath(), "photo".getBytes());
            items.add(new ImageItem());
            items.get(items.size() - 1).path = file.getPath();
        }
        return items;
    }

    /** Taps the photo grid's tile at this position (-1: the last, the add tile). */
    private static void tile(Audit audit, int position) {
        RecyclerView grid = (RecyclerView) v(audit, R.id.recyclerView);
        // Without this idle, findViewHolderForAdapterPosition can return null for tiles not yet
        // bound.
        ShadowLooper.idleMainLooper(); // the window lays the tiles out
        // A negative position picks the last adapter item; with 2 photos the adapter holds 3
        // items, so index 2, the add tile, is tapped.
        View tile = grid.findViewHolderForAdapterPosition(position < 0 ? grid.getAdapter().getItemCount() - 1 : position).itemView;
        // Fails when the tile lies below the grid's height; photoTilesAreAllLaidOutInALowWindow
        // relies on this check.
        assertTrue("inside the grid", tile.getBottom() <= grid.getHeight());
        tile.performClick();
    }

    /** Taps the add tile, chooses 相册 and hands in n photos as the picker's result. */
    private static void album(Audit audit, int n) throws IOException {
        tile(audit, -1);
        // The add tile opens a SelectDialog. Its first row is checked to be sure this is that
        // dialog, then row 1 is chosen.
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        assertEquals("拍照", choices.getAdapter().getItem(0));
        // populateItems makes the ListView create its rows, so performItemClick has a child to
        // click.
        shadowOf(choices).populateItems();
        shadowOf(choices).performItemClick(1);
        Intent result = new Intent().putExtra(EXTRA_RESULT_ITEMS, photos(n));
        // Answers the ImageGridActivity request that choice started, as if the picker returned
        // these items with RESULT_CODE_ITEMS.
        shadowOf(audit).receiveResult(started(audit, ImageGridActivity.class), RESULT_CODE_ITEMS, result);
    }

    /**
     * Starts Audit for kind 0 with the given number of photos plus a name and note, ready for
     * btn_up.
     */
    private static Audit audit(int photos) throws IOException {
        Audit audit = start(Audit.class, new Intent().putExtra("kind", 0));
        album(audit, photos);
        type(audit, R.id.goods_name, "铜钱");
        type(audit, R.id.et_note, "康熙通宝");
        return audit;
    }

    /** A record uploaded through Audit for the logged-in user; answers its id. */
    private static String upload() throws Exception {
        // Three photos is the least the upload accepts (see auditChecksPhotosNameAndNote).
        Audit audit = audit(3);
        click(audit, R.id.btn_up);
        until(audit::isFinishing);
        // The new record's id is read from the intent Audit started for Pay.
        return started(audit, Pay.class).getStringExtra("id");
    }

    /** The ids of the user's records of this type, as the server lists them. */
    private String audits(String type) throws Exception {
        // Joins the ids of page 1 only, in server order, so a whole list compares as one string
        // such as "7 5 2"; no rows give "".
        JSONArray rows = new JSONObject(get("/wenwan/audit/main?page=1&type=" + type)).getJSONArray("data");
        String ids = "";
        for (int i = 0; i < rows.length(); i++) {
            ids += rows.getJSONObject(i).getString("id") + " ";
        }
        return ids.trim();
    }

    private int points() throws Exception {
        return new JSONObject(get("/wenwan/integral/tongji")).getJSONObject("data").getInt("integral");
    }

    private static Pay pay(String id) throws Exception {
        final Pay pay = start(Pay.class, new Intent().putExtra("id", id).putExtra("type", "1"));
        // Waits for the fee text, so the fee request has answered before the test taps anything.
        until(() -> text(v(pay, R.id.amout)).length() > 0);
        return pay;
    }

    /** MeAudit of this type once its list holds this many rows (the footer aside). */
    private static ListView meAudit(String type, final int rows) throws Exception {
        final ListView list = (ListView) v(start(MeAudit.class, new Intent().putExtra("type", type)), R.id.audit_list);
        // rows + 1 because the adapter also counts the footer; a list of 3 records reports 4.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 1);
        return list;
    }

    /** Scrolls to the end, rests there and waits out the load delay. */
    private static void end(LoadListView list) {
        // Calls the scroll callbacks directly: first visible 0 with the visible count equal to the
        // total puts the list at its end, then idle. Advancing the looper 200 ms runs the delayed
        // load.
        list.onScroll(list, 0, list.getCount(), list.getCount());
        list.onScrollStateChanged(list, LoadListView.OnScrollListener.SCROLL_STATE_IDLE);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void kindAsksToLoginThenOpensAudit() throws Exception {
        Home home = start(Home.class);
        click(home, R.id.tab_audit);
        // The fragment at index 2 of Home's manager is the one holding the kind entries.
        View kind = home.getSupportFragmentManager().getFragments().get(2).getView();
        click(kind, R.id.re_kind_3);
        confirm("请先登录或注册？");
        started(home, Login.class);
        login("zhangsan", "123456");
        click(kind, R.id.re_kind_3);
        // After login the same tap opens Audit directly, showing that kind's name and image.
        Audit audit = next(home, Audit.class);
        assertEquals("书画", text(v(audit, R.id.kind_name)));
        assertEquals(R.drawable.kind_3, res(audit, R.id.kind_img));
    }

    @Test
    public void auditPicksPreviewsAndUploads() throws Exception {
        login("zhangsan", "123456");
        Audit audit = audit(2);
        // Choosing type2 must uncheck type1.
        click(audit, R.id.type2);
        assertEquals(R.drawable.check_un, res(audit, R.id.type1_img));
        // The second batch of 2 brings the grid to 4 photos.
        album(audit, 2);
        assertEquals(7, ImagePicker.getInstance().getSelectLimit());
        tile(audit, 1);
        Intent preview = started(audit, ImagePreviewDelActivity.class);
        ArrayList<ImageItem> shown = (ArrayList<ImageItem>) preview.getSerializableExtra(EXTRA_IMAGE_ITEMS);
        assertEquals(1, preview.getIntExtra(EXTRA_SELECTED_IMAGE_POSITION, -1));
        // Removing item 1 in the preview and returning with RESULT_CODE_BACK leaves 3 photos,
        // which the goods detail later confirms.
        shown.remove(1);
        shadowOf(audit).receiveResult(preview, RESULT_CODE_BACK, new Intent().putExtra(EXTRA_IMAGE_ITEMS, shown));
        click(audit, R.id.btn_up);
        // The second tap comes while the first upload is still running, so it only shows the
        // in-progress toast and no second record is made.
        click(audit, R.id.btn_up);
        toast("上传中，请稍后。");
        until(audit::isFinishing);
        String id = started(audit, Pay.class).getStringExtra("id");
        JSONObject goods = new JSONObject(get("/wenwan/goods/detail?id=" + id)).getJSONObject("data").getJSONObject("goods");
        assertEquals("铜钱 只鉴真伪 陶瓷 3", goods.getString("name") + " " + goods.getString("type") + " "
                + goods.getString("kind") + " " + goods.getJSONArray("photo").length());
        // The new record lists before the existing record 7 in type 1.
        assertEquals(id + " 7", audits("1"));
    }

    @Test
    public void payShowsTheFeeAndPaysEachWay() throws Exception {
        login("zhangsan", "123456");
        Pay pay = pay("7");
        // wxpay finishes Pay at once; a fresh Pay for the same record is opened afterwards.
        click(pay, R.id.wxpay);
        click(pay, R.id.btn_pay);
        assertTrue(pay.isFinishing());
        pay = pay("7");
        assertEquals("￥20.00元", text(v(pay, R.id.amout)));
        click(pay, R.id.pay_feedback);
        started(pay, MeFeedback.class);
        click(pay, R.id.alipay);
        click(pay, R.id.btn_pay);
        toast("支付失败");
        // Paying with points succeeds and opens MeAudit for type 2. Record 7 then lists before 5
        // there, and the account is left with 20 points.
        click(pay, R.id.integral);
        click(pay, R.id.btn_pay);
        toast("支付成功！");
        assertEquals("2", started(pay, MeAudit.class).getStringExtra("type"));
        assertEquals("7 5", audits("2"));
        assertEquals(20, points());
    }

    @Test
    public void meAuditRowsAndTheirActions() throws Exception {
        login("zhangsan", "123456");
        Home home = start(Home.class);
        click(home, R.id.tab_me);
        View me = home.getSupportFragmentManager().getFragments().get(4).getView();
        // The four entries map in order to types "0" to "3".
        int[] entries = {R.id.audit, R.id.no_pay, R.id.no_audit, R.id.complete};
        for (int i = 0; i < 4; i++) {
            click(me, entries[i]);
            assertEquals("" + i, started(home, MeAudit.class).getStringExtra("type"));
        }
        ListView list = meAudit("0", 3);
        Activity audit = (Activity) list.getContext();
        // Rows 0 and 1 are record 7 (unpaid) and record 5 (paid); row 2 carries the certificate
        // link with queryNum 2.
        View unpaid = row(list, 0), paid = row(list, 1);
        click(unpaid, R.id.audit_pay);
        assertEquals("7", started(audit, Pay.class).getStringExtra("id"));
        click(paid, R.id.audit_goods);
        assertEquals("5", started(audit, Detail.class).getStringExtra("id"));
        click(row(list, 2), R.id.audit_cert);
        assertEquals(server.url() + "/wenwan/cert_new/detail?queryNum=2", started(audit, Web.class).getStringExtra("href"));
        click(unpaid, R.id.audit_delete);
        confirm("确认删除？WW000007");
        toast("删除成功");
        // Two records remain plus the footer, and the server agrees.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("5 2", audits("0"));

        upload();
        upload();
        // Two fresh uploads sit above 5 and 2.
        ListView four = meAudit("0", 4);
        for (int i = 0; i < 2; i++) { // both confirmed before either answers
            click(row(four, i), R.id.audit_delete);
            // The dialog's submit is clicked directly rather than through confirm, so nothing
            // waits between the two deletes.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_submit).performClick();
        }
        // Both deletes land: 4 rows plus footer drop to 2 plus footer, and record 5 is first
        // again.
        until(() -> four.getAdapter().getCount() == 3);
        assertEquals("WW000005", text(v(row(four, 0), R.id.tv_id)));
        assertEquals("5 2", audits("0"));
    }

    @Test
    public void meAuditLoadsMoreAndShowsEmpty() throws Exception {
        login("zhangsan", "123456");
        // Nine uploads on top of three existing type-0 records make 12; the first page shows 10.
        for (int i = 0; i < 9; i++) {
            upload();
        }
        final LoadListView list = (LoadListView) meAudit("0", 10);
        end(list);
        // One load-more brings all 12 rows plus the footer.
        until(() -> list.getAdapter().getCount() == 13);
        end(list);
        // A second load-more finds nothing new, changes the footer text and leaves the count at
        // 13.
        until(() -> "没有更多了".equals(text(v(list, R.id.id_loadmore))));
        assertEquals(13, list.getAdapter().getCount());
        // This account has no type-1 records, so the empty panel shows; tapping it opens Home with
        // page 2.
        login("wangwu", "wangwu9");
        final MeAudit empty = start(MeAudit.class, new Intent().putExtra("type", "1"));
        until(() -> v(empty, R.id.re_empty).getVisibility() == View.VISIBLE);
        assertEquals("暂无数据，快去鉴定吧！", text(v(empty, R.id.tv_empty)));
        click(empty, R.id.re_empty);
        assertEquals(2, started(empty, Home.class).getIntExtra("page", 0));
    }

    @Test
    public void certFromBannerShowsSavesShares() throws Exception {
        Home home = start(Home.class);
        final RecyclerView feed = (RecyclerView) v(home, R.id.recyclerView);
        until(() -> feed.getAdapter().getItemCount() > 1);
        // Measured and laid out by hand in a 480 by 800 box, so position 0 has a bound holder to
        // click.
        feed.measure(0, 0);
        feed.layout(0, 0, 480, 800);
        feed.findViewHolderForAdapterPosition(0).itemView.performClick();
        MeCert cert = next(home, MeCert.class);
        final ImageView image = (ImageView) v(cert, R.id.cert);
        until(() -> image.getDrawable() instanceof BitmapDrawable);
        // The certificate bitmap must arrive at its full 600-pixel width.
        assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        click(cert, R.id.save);
        toast("恭喜您，证书保存成功！");
        File saved = new File(Environment.getExternalStorageDirectory(), "wenwan/main_id_1_.png");
        // Bytes 1 to 3 of a PNG file spell "PNG", so this checks the saved file's format.
        assertEquals("PNG", new String(Files.readAllBytes(saved.toPath()), 1, 3));
        click(cert, R.id.share);
        toast("分享成功");
        // Sharing starts a chooser; the wrapped send intent carries the certificate link as text.
        Intent send = shadowOf(cert).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.url() + "/wenwan/cert/main?id=1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void photoTilesAreAllLaidOutInALowWindow() throws Exception {
        album(audit(8), 1); // taps the add tile, in the third row
    }

    @Test
    public void auditChecksPhotosNameAndNote() throws Exception {
        login("zhangsan", "123456");
        Audit audit = audit(2);
        click(audit, R.id.btn_up);
        toast("请至少上传3张图片");
        album(audit, 1);
        type(audit, R.id.goods_name, "");
        click(audit, R.id.btn_up);
        toast("藏品名称不能为空");
        type(audit, R.id.goods_name, "铜钱");
        type(audit, R.id.et_note, "");
        click(audit, R.id.btn_up);
        toast("藏品描述不能为空");
        assertEquals("7 5 2", audits("0"));
    }

    @Test
    public void payNeedsAnEnabledChoiceAndPoints() throws Exception {
        login("wangwu", "wangwu9");
        Pay pay = pay(upload());
        assertEquals(0xffdadada, ((TextView) v(pay, R.id.integral_txt)).getCurrentTextColor());
        assertNotEquals(0xffdadada, ((TextView) v(pay, R.id.alipay_txt)).getCurrentTextColor());
        click(pay, R.id.integral);
        toast("(可用0积分，需100积分)");
        assertEquals(R.drawable.check_un, res(pay, R.id.integral_img));
        click(pay, R.id.btn_pay);
        toast("请选择支付方式");
        // The choices are exclusive: choosing alipay after wxpay leaves only alipay checked.
        click(pay, R.id.wxpay);
        click(pay, R.id.alipay);
        assertEquals(R.drawable.check_ok, res(pay, R.id.alipay_img));
        assertEquals(R.drawable.check_un, res(pay, R.id.wxpay_img));

        // An account with 30 points is still short of the 100 needed. Record 8 stays unpaid in
        // type 1 and the points stay at 30.
        login("lisi", "lisi888");
        pay = pay("8");
        click(pay, R.id.integral);
        click(pay, R.id.btn_pay);
        toast("积分不足，需要100积分");
        assertEquals("8", audits("1"));
        assertEquals(30, points());
    }

    @Test
    public void meAuditFiltersAndKeepsRefusedRow() throws Exception {
        login("zhangsan", "123456");
        String[] names = {"紫砂壶", "光绪元宝", "和田玉籽料把件"};
        for (int t = 1; t <= 3; t++) {
            View row = row(meAudit("" + t, 1), 0);
            assertEquals(names[t - 1], text(v(row, R.id.audit_name)));
            assertEquals(t == 1, shows(row, R.id.audit_delete) && shows(row, R.id.audit_pay));
            assertEquals(t == 3, shows(row, R.id.audit_cert));
        }
        ListView list = meAudit("1", 1);
        get("/wenwan/audit/delete?id=7");
        // Record 7 was already deleted on the server, so this delete keeps the row: one row plus
        // the footer remain.
        click(row(list, 0), R.id.audit_delete);
        confirm("确认删除？WW000007");
        settle();
        assertEquals(2, list.getAdapter().getCount());
    }
}
