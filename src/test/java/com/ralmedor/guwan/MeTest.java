/*
 * Tests of the Me tab and the screens it opens: profile edit with avatar crop, feedback, invites,
 * points, password change, settings and update check, daily sign-in and the web page screen.
 * Screens are driven through their views, and results are read back three ways. These are toasts
 * and confirm dialogs, the intents a screen starts (shown by started as a short class name plus
 * extra values), and the server's own state fetched with get and points. The tests after "the
 * rules" send input that each check must refuse with its own message while changing nothing.
 */
package com.ralmedor.guwan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralmedor.guwan.index.Cert;
import com.ralmedor.guwan.me.*;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.user.Login;
import com.ralmedor.guwan.web.Web;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static com.ralmedor.guwan.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MeTest extends Screens {

    /**
     * Set by me(), so started(home) can read what the Me tab launched; it stays null in tests that
     * never call me().
     */
    private Home home;

    /** Home on the Me tab, once the server's menu rows are in. */
    private View me() throws Exception {
        home = start(Home.class);
        home.findViewById(tab_me).performClick();
        // Index 4 is taken as the Me fragment, the fifth tab.
        View me = home.getSupportFragmentManager().getFragments().get(4).getView();
        ListView menu = (ListView) me.findViewById(menu_list);
        // The menu rows arrive from the server, so this polls until the adapter exists and holds
        // the three rows the tests index into.
        until(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 3);
        return me;
    }

    private static View row(View me, int i) {
        ListView menu = (ListView) me.findViewById(menu_list);
        // Asks the adapter for a fresh row view instead of a laid-out child, so it works whether
        // or not the ListView has laid that row out yet.
        return menu.getAdapter().getView(i, null, menu);
    }

    /** What `from` started last: its class (short name) and its extras' values. */
    private static String started(Activity from) {
        // getNextStartedActivity consumes the intent it returns, so consecutive calls see each
        // launch once, oldest first.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        // The short name drops the package, e.g. ".me.MeEdit". Each extra's value is then appended
        // after a space, so an audit row started with extra 0 reads ".me.MeAudit 0".
        String s = intent.getComponent().getShortClassName();
        for (String key : extras.keySet()) s += " " + extras.get(key);
        return s;
    }

    /** Clicks each view (or id in `in`) of the pairs and checks what that started. */
    private static void opens(Activity from, View in, Object... pairs) {
        // pairs alternates what to click (a View, or an Integer id looked up in `in`) with the
        // started() string that click must produce.
        for (int i = 0; i < pairs.length; i += 2) {
            (pairs[i] instanceof View ? (View) pairs[i] : in.findViewById((Integer) pairs[i])).performClick();
            assertEquals(pairs[i + 1], started(from));
        }
    }

    /** The texts of these views of an activity or view, joined by spaces. */
    private static String text(Object in, int... ids) {
        String s = "";
        for (int id : ids) s += " " + text(in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id));
        // Drops the leading space the loop adds before every text, e.g. " a b" becomes "a b". At
        // least one id is needed for this to work.
        return s.substring(1);
    }

    private static int width(View image) {
        Drawable d = ((ImageView) image).getDrawable();
        // 0 means no image yet, so until() can poll for a loaded width: 160 for the server's drawn
        // seed images, 40 for the cropped test file.
        return d == null ? 0 : d.getIntrinsicWidth();
    }

    /** Picks an image and hands in the 40 px square the cropper writes; answers that file. */
    private static File crop(MeEdit edit) throws Exception {
        edit.findViewById(re_avatar).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        // Answers the gallery pick with a content uri; the screen is expected to react by starting
        // the crop intent read next.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(edit).getNextStartedActivity();
        // Checks both steps at once: first a pick, then the camera crop action.
        assertEquals(Intent.ACTION_PICK + " com.android.camera.action.CROP", pick.getAction() + " " + crop.getAction());
        // The crop intent's "output" extra names the file the screen will read back, so the test
        // writes a 40 by 40 PNG there. It then returns RESULT_OK with no data.
        File out = new File(((Uri) crop.getParcelableExtra("output")).getPath());
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", out);
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
        return out;
    }

    private static void click(Activity activity, int id, String toast) throws Exception {
        // Clears earlier toasts so toast() can only be satisfied by one shown after this click.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        toast(toast);
    }

    private static void dialog(Activity activity, int id, String message) throws Exception {
        activity.findViewById(id).performClick();
        // The dialog may appear only after the server answers, so this waits for a showing dialog
        // before confirm() checks its text and presses submit.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm(message);
    }

    private static void invite(MePutIntegral put, String code, String toast) throws Exception {
        type(put, et_invite, code);
        click(put, btn_submit, toast);
    }

    /** Types "old new confirm" into MePassword and waits for the toast that follows them. */
    private static void change(MePassword password, String fields) throws Exception {
        // Splits on single spaces into four fields: old, new and confirm passwords, then the
        // expected toast. For example "a bbbbbb bbbbbb msg" gives a one-letter old password.
        String[] f = fields.split(" ");
        type(password, et_password, f[0]);
        type(password, et_new_password, f[1]);
        type(password, et_ok_password, f[2]);
        click(password, btn_edit, f[3]);
    }

    private void points(int n) throws Exception {
        // The tongji answer ends in {"integral":n}}, so matching with the closing brace keeps 5
        // from matching a total of 50.
        assertTrue(get("/wenwan/integral/tongji").contains("\"integral\":" + n + "}"));
    }

    @Test
    public void meLoggedOutAsksToLogIn() throws Exception {
        View me = me();
        assertEquals(View.VISIBLE, me.findViewById(re_no_login).getVisibility());
        assertEquals(View.GONE, me.findViewById(re_myinfo).getVisibility());
        // Both the points entry and the first menu row need a user. Each must ask first, and once
        // confirmed it must start Login.
        for (View v : new View[]{me.findViewById(integral), row(me, 0)}) {
            v.performClick();
            confirm("请先登录或注册？");
            assertEquals(".user.Login", started(home));
        }
    }

    @Test
    public void meShowsTheUserTipsAndMenuAndOpensItsScreens() throws Exception {
        login("zhangsan", "123456");
        View me = me();
        // Name, login name, points, invite count and notice tip, in that order, joined by spaces.
        assertEquals("张三 登录名：zhangsan 120 已邀请0人 鉴定前必读",
                text(me, tv_name, tv_fxid, integral_tip, friend_tip, notice_tip));
        // 160 is the size the server draws seed images at, so this waits for the avatar download
        // to finish.
        until(() -> width(me.findViewById(iv_avatar)) == 160);
        View code = row(me, 1);
        assertEquals("填写邀请码 得积分", text(code, me_menu_name, me_menu_tip));
        until(() -> width(code.findViewById(me_menu_img)) == 160);
        // Web screens carry the page address as their extra, so the expected string is the class
        // name followed by the full URL on this server.
        String url = ".web.Web " + server.url() + "/wenwan/";
        // Each pair is clicked in turn. The four audit entries must open MeAudit with list types 0
        // to 3, and the third menu row opens the auction page in Web.
        opens(home, me, re_myinfo, ".me.MeEdit", integral, ".me.MeIntegralMain", friend, ".me.MeIntegral",
                notice, url + "notice/main", feedback, ".me.MeFeedback", setting, ".me.MeSetting",
                comment, ".find.Comment", collect, ".find.Collect", row(me, 0), ".me.MeSignIn",
                row(me, 2), url + "auction/lis", audit, ".me.MeAudit 0", no_pay, ".me.MeAudit 1",
                no_audit, ".me.MeAudit 2", complete, ".me.MeAudit 3");
    }

    @Test
    public void editSavesNicknameAndCroppedAvatar() throws Exception {
        login("zhangsan", "123456");
        MeEdit edit = start(MeEdit.class);
        // MeEdit must request storage permission as soon as it starts.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("张三 1 ZS1001", text(edit, tv_nikename, tv_userid, tv_invite));
        until(() -> width(edit.findViewById(iv_headimg)) == 160);
        File out = crop(edit);
        // Width 40 proves the screen now shows the cropped file, not the 160-pixel avatar from the
        // server.
        until(() -> width(edit.findViewById(iv_headimg)) == 40);
        type(edit, tv_nikename, "张三丰");
        // Saving sends the new nickname and the cropped file together; success is shown in a
        // dialog.
        dialog(edit, btn_edit, "修改成功！");
        assertEquals("张三丰", Config.nikename);
        // The new avatar address must be stored in the "guwan" preferences as well as in Config.
        assertEquals(Config.headimg, RuntimeEnvironment.getApplication().getSharedPreferences("guwan", Context.MODE_PRIVATE).getString("headimg", ""));
        // Fetches the saved avatar back by its path on the server and compares it with the cropped
        // file. Both sides are decoded the same way before the comparison.
        assertEquals(new String(Files.readAllBytes(out.toPath()), "UTF-8"), get(Config.headimg.substring(server.url().length())));
        login("zhangsan", "123456");
        // A fresh login must return the new nickname, so the server kept it and not only Config.
        assertEquals("张三丰", Config.nikename);
    }

    @Test
    public void editWithTheAvatarPickCancelledSavesTheNicknameAndFailedSavesSaySo() throws Exception {
        login("zhangsan", "123456");
        String headimg = Config.headimg;
        MeEdit edit = start(MeEdit.class);
        edit.findViewById(re_avatar).performClick();
        // A cancelled pick must not lead to a crop, and saving must then leave Config.headimg as
        // it was.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        type(edit, tv_nikename, "三丰");
        dialog(edit, btn_edit, "修改成功！");
        assertEquals(headimg, Config.headimg);

        Config.server = "http://127.0.0.1:1"; // nothing listens there
        // With the server unreachable, saving must toast the network error and hide the loading
        // view. The same is checked again below after a new avatar is cropped, since that save
        // also carries a file.
        click(edit, btn_edit, "网络未连接！");
        assertEquals(View.GONE, edit.findViewById(loading).getVisibility());
        crop(edit);
        click(edit, btn_edit, "网络未连接！");
        assertEquals(View.GONE, edit.findViewById(loading).getVisibility());
    }

    @Test
    public void feedbackShowsTheAnswerAndClears() throws Exception {
        login("lisi", "lisi888");
        MeFeedback feedback = start(MeFeedback.class);
        // Empty content is refused with a dialog, and nothing is sent as feedback.
        dialog(feedback, submit, "反馈内容不能为空");
        type(feedback, content, "希望增加夜间模式");
        dialog(feedback, submit, "感谢您的反馈，我们会尽快处理！");
        // After success the content field is emptied for the next entry.
        assertEquals("", text(feedback, content));
    }

    @Test
    public void inviteShowsFiguresAndShares() throws Exception {
        login("lisi", "lisi888");
        get("/wenwan/me/put_integral?invite=ZS1001");
        // The GET above ran as the user then logged in, entering this code straight on the server.
        // The code's owner, logging in now, therefore has one invitee.
        login("zhangsan", "123456");
        MeIntegral invite = start(MeIntegral.class);
        until(() -> text(invite, count).equals("1位"));
        // Shows the user id, then 20 as the points earned from that one invite, then the first
        // step text with the user's own code filled in.
        assertEquals("1 20 1. 把邀请码 ZS1001 分享给好友", text(invite, user_id, number, desc_1));
        click(invite, integral, "分享成功");
        // Sharing goes through a chooser, so the real send intent is inside its EXTRA_INTENT. Its
        // text must end with the about page link carrying the invite code.
        Intent send = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/wenwan/me/about?invite=ZS1001"));
    }

    @Test
    public void pointsScreenShowsTotalAndLinks() throws Exception {
        login("lisi", "lisi888");
        MeIntegralMain points = start(MeIntegralMain.class);
        until(() -> text(points, integral).equals("30"));
        // audit_goods must open Home on tab 2 through the page extra, while comment and share both
        // open it on tab 0.
        opens(points, points.getWindow().getDecorView(), integral_deailt, ".web.Web " + server.url()
                + "/wenwan/integral/main", sign_mission, ".me.MeSignIn", audit_goods, ".Home 2",
                comment, ".Home 0", share, ".Home 0");
    }

    @Test
    public void passwordChangeNeedsTheNewOneAtLogin() throws Exception {
        login("wangwu", "wangwu9");
        MePassword password = start(MePassword.class);
        change(password, "wangwu9 newpass newpass 密码修改成功！");
        // A successful change closes the screen.
        assertTrue(password.isFinishing());
        Login login = start(Login.class);
        type(login, et_username, "wangwu");
        type(login, et_password, "wangwu9");
        // The old password must be refused from now on, and the new one accepted on the next line.
        click(login, btn_login, "用户名或密码错误");
        login("wangwu", "newpass");
    }

    @Test
    public void inviteCodeFromTheMenuCreditsBoth() throws Exception {
        login("wangwu", "wangwu9");
        row(me(), 1).performClick();
        // next() starts the MePutIntegral screen that the Me row launched, with that intent.
        MePutIntegral put = next(home, MePutIntegral.class);
        invite(put, "", "邀请码不能为空");
        // The server matches codes without regard to case, so a lowercase code is accepted.
        invite(put, "ls1002", "邀请码填写成功！");
        assertTrue(put.isFinishing());
        points(20);
        login("lisi", "lisi888");
        // Both sides are credited: the user entering the code goes from 0 to 20, the code's owner
        // from 30 to 50.
        points(50);
    }

    @Test
    public void settingChecksUpdateAndOpensPages() throws Exception {
        MeSetting setting = start(MeSetting.class);
        // The installed version is left as it is, and the check answers with a toast only, without
        // offering a download.
        click(setting, updata, "已经是最新版本！");
        opens(setting, setting.getWindow().getDecorView(), password, ".me.MePassword",
                about, ".web.Web " + server.url() + "/wenwan/me/about 联系我们");
    }

    @Test
    public void signInCreditsPointsOnceADay() throws Exception {
        // Without a user the server refuses the sign-in, and the screen shows that as a toast.
        click(start(MeSignIn.class), card_item2, "请先登录");
        login("wangwu", "wangwu9");
        MeSignIn sign = start(MeSignIn.class);
        // Lets the screen's first request answer before the card front's visibility is read.
        settle();
        View front = sign.findViewById(main_fl_card_front);
        assertEquals(View.VISIBLE, front.getVisibility());
        click(sign, card_item2, "签到成功，积分+5");
        // A successful sign-in turns the card, hiding its front.
        assertEquals(View.GONE, front.getVisibility());
        points(5);
        // The sign-in must appear among the records on the server's points page.
        assertTrue(get("/wenwan/integral/main").contains("每日签到"));
        MeSignIn again = start(MeSignIn.class);
        // A second screen on the same day learns from the server that today is done, and hides the
        // front without a click.
        until(() -> again.findViewById(main_fl_card_front).getVisibility() == View.GONE);
        click(again, card_item2, "今日已签到");
        // Besides the server's message, a second toast ending in a full-width exclamation mark
        // must have been shown, and the total stays at 5.
        assertTrue(ShadowToast.showedToast("今日已签到！"));
        points(5);
    }

    @Test
    public void webLoadsTheHrefWithTheTokenAndTitle() throws Exception {
        login("zhangsan", "123456");
        String href = server.url() + "/wenwan/integral/main";
        Web web = start(Web.class, new Intent().putExtra("href", href).putExtra("title", "积分明细"));
        assertEquals("积分明细", text(web, title_name));
        WebView view = (WebView) web.findViewById(wv_web);
        assertEquals(href, shadowOf(view).getLastLoadedUrl());
        // The page request must carry the login token as the WenWan header, which is how the
        // server knows the user.
        assertEquals(Config.WenWan, shadowOf(view).getLastAdditionalHttpHeaders().get("WenWan"));
        assertTrue(get("/wenwan/integral/main").contains("当前积分：120"));
        // Cert must stay open when started with no extras.
        assertFalse(start(Cert.class).isFinishing());
        me().findViewById(notice).performClick();
        // The notice row opens Web without a title extra, so the title can only come from the page
        // itself.
        Web untitled = next(home, Web.class);
        WebView page = (WebView) untitled.findViewById(wv_web);
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "鉴定须知"); // as the page's <title> loads
        // The screen copies the page title into its title bar once the WebView reports it.
        assertEquals("鉴定须知", text(untitled, title_name));
    }

    // ---- the rules ----

    @Test
    public void editRefusesEmptyAndLongNicknames() throws Exception {
        login("lisi", "lisi888");
        MeEdit edit = start(MeEdit.class);
        type(edit, tv_nikename, "");
        // Empty and seven-character nicknames are refused on the phone with a toast, before
        // anything is sent.
        click(edit, btn_edit, "昵称不能为空");
        type(edit, tv_nikename, "一二三四五六七");
        click(edit, btn_edit, "昵称不能大于6位");
        type(edit, tv_nikename, "  ");
        // Two spaces pass the length check on the phone, but the server trims them to zero
        // characters and refuses, answering in a dialog.
        dialog(edit, btn_edit, "昵称需为1-6个字");
        type(edit, tv_nikename, "一二三四五六");
        // Six characters is the longest accepted nickname.
        dialog(edit, btn_edit, "修改成功！");
        assertEquals("一二三四五六", Config.nikename);
    }

    @Test
    public void passwordChecksEachFieldThenTheServer() throws Exception {
        login("lisi", "lisi888");
        MePassword password = start(MePassword.class);
        // The first four are refused on the phone, each at the first field that fails, so nothing
        // is sent. Only the fifth, with a wrong old password, reaches the server and is refused
        // there.
        for (String c : new String[]{"12345 abcdef abcdef 旧密码不能小于6位", "lisi888 abcde abcdef 新密码不能小于6位",
                "lisi888 abcdef abc 确认密码不能小于6位", "lisi888 abcdef abcdeF 新密码与确认密码不一致",
                "lisi999 abcdef abcdef 原密码错误"}) {
            change(password, c);
        }
        assertFalse(password.isFinishing());
        // Logging in with the unchanged password proves no attempt saved anything.
        login("lisi", "lisi888");
    }

    @Test
    public void inviteCodeRefusesUnknownOwnAndASecond() throws Exception {
        login("lisi", "lisi888");
        MePutIntegral put = start(MePutIntegral.class);
        invite(put, "NOPE", "邀请码不存在");
        invite(put, "LS1002", "不能填写自己的邀请码");
        // The unknown code and the user's own code change nothing, so the total stays at 30.
        points(30);
        get("/wenwan/me/put_integral?invite=WW1003");
        invite(put, "ZS1001", "您已填写过邀请码");
        assertFalse(put.isFinishing());
        // 30 plus the 20 from that direct entry; the refused attempt adds nothing.
        points(50);
    }

    @Test
    public void anotherVersionOffersTheDownload() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Sets both version fields to 2, so the app sees a version other than the one the server
        // reports. The check then offers a download.
        info.versionCode = 2;
        info.setLongVersionCode(2);
        MeSetting setting = start(MeSetting.class);
        dialog(setting, updata, "发现新版本，去下载？");
        Intent view = shadowOf(setting).getNextStartedActivity();
        // Accepting must open the download link from the server, its about page, with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " " + server.url() + "/wenwan/me/about", view.getAction() + " " + view.getDataString());
    }
}
