/*
 * Drives the chat screens end to end under Robolectric against a test server. It covers Home's
 * chat tab with its login panel, conversation rows, unread badges and the tab badge, and Chat's
 * history bubbles, sending, deleting, the item preview and its refusals. Rows and bubbles are
 * built straight from the adapter with getView, so no layout pass is needed. Assertions read
 * server state back with get, so the tests depend on which account logged in last.
 */
package com.ralmedor.guwan;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralmedor.guwan.chat.Chat;
import com.ralmedor.guwan.index.Detail;
import com.ralmedor.guwan.me.MeSetting;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.user.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChatTest extends Screens {

    /** Home with the chat tab picked and its list loaded (or its login panel shown). */
    private static Home chatTab() throws Exception {
        Home home = start(Home.class);
        home.findViewById(R.id.tab_chat).performClick();
        // Logged out (empty WenWan), the tab shows its login panel and loads no list, so there is
        // nothing to wait for.
        if (!"".equals(Config.WenWan)) {
            // rows is -1 until an adapter is set, so any count of 0 or more means the list
            // answered.
            until(() -> rows(home) >= 0);
        }
        return home;
    }

    private static View tab(Home home) {
        // The fragment at index 1 of Home's manager is the chat tab.
        return home.getSupportFragmentManager().getFragments().get(1).getView();
    }

    /** Row i of the chat list, as the list draws it. */
    private static View row(Home home, int i) {
        ListView list = (ListView) tab(home).findViewById(R.id.chat_list);
        // Asks the adapter for a fresh row view instead of a laid-out child, so row i exists even
        // off screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static int rows(Home home) {
        ListView list = (ListView) tab(home).findViewById(R.id.chat_list);
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private static Chat chat(String to, String nikename) {
        return start(Chat.class, new Intent().putExtra("to", to).putExtra("nikename", nikename));
    }

    /** Waits for the chat's history to show this many bubbles; the list of them. */
    private static ListView history(Chat chat, int count) throws Exception {
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static String content(Chat chat) {
        return text(chat.findViewById(R.id.et_content));
    }

    private static void send(Chat chat, String content) {
        type(chat, R.id.et_content, content);
        // Resetting first means the next toast check sees only this send's answer.
        ShadowToast.reset();
        chat.findViewById(R.id.btn_send).performClick();
    }

    private static int badge(View row) {
        View badge = row.findViewById(R.id.msg_number);
        // A hidden badge counts as 0; a shown one must hold an integer.
        return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(text(badge)) : 0;
    }

    /** Waits for Home's unread badge on the chat tab to show this count (0: hidden). */
    private static void homeBadge(int count) throws Exception {
        // Reads the latest Home through the static Home.home, so it follows whichever Home is
        // current after logins and logouts.
        View badge = Home.home.findViewById(R.id.home_msg);
        until(() -> count == (badge.getVisibility() == View.VISIBLE ? Integer.parseInt(text(badge)) : 0));
    }

    @Test
    public void chatListAsksToLogInThenShowsConversationsThatOpenTheChat() throws Exception {
        Home home = chatTab();
        // Logged out, the login panel replaces the list, and its button asks to log in first.
        assertEquals(View.VISIBLE, tab(home).findViewById(R.id.re_no_login).getVisibility());
        assertEquals(View.GONE, tab(home).findViewById(R.id.chat_list).getVisibility());
        tab(home).findViewById(R.id.btn_login).performClick();
        confirm("请先登录或注册？");
        next(home, Login.class);

        login("zhangsan", "123456");
        Home in = chatTab();
        assertEquals(View.GONE, tab(in).findViewById(R.id.re_no_login).getVisibility());
        // Two conversations, the latest first, each with nickname, last message and time.
        assertEquals(2, rows(in));
        View first = row(in, 0);
        assertEquals("王五", text(first.findViewById(R.id.nikename)));
        assertEquals("把件很漂亮", text(first.findViewById(R.id.content)));
        assertEquals("06-03 21:15", text(first.findViewById(R.id.time)));
        assertEquals("李四", text(row(in, 1).findViewById(R.id.nikename)));
        ListView list = (ListView) tab(in).findViewById(R.id.chat_list);
        // The old adapter is kept so the wait below can tell when the second tap's reload has
        // answered.
        Object before = list.getAdapter();
        in.findViewById(R.id.tab_chat).performClick();
        until(() -> list.getAdapter() != before); // the second tap's own answer
        assertEquals(2, rows(in));
        first.findViewById(R.id.item_left).performClick();
        Chat chat = next(in, Chat.class);
        assertEquals("王五", text(chat.findViewById(R.id.title_name)));
        assertEquals("把件很漂亮", text(history(chat, 1).getAdapter().getView(0, null, null).findViewById(R.id.tv_content)));
        // Opened from the list, Chat has no item, so the goods panel stays hidden.
        assertEquals(View.GONE, chat.findViewById(R.id.chat_goods).getVisibility());
    }

    @Test
    public void homeBadgeShowsUnreadOnlyWhileLoggedIn() throws Exception {
        start(Home.class);
        homeBadge(0);
        login("zhangsan", "123456");
        start(Home.class);
        homeBadge(1);
        start(MeSetting.class).findViewById(R.id.btn_logout).performClick();
        confirm("确定退出？");
        // Logging out hides the tab badge again.
        homeBadge(0);
    }

    @Test
    public void chatShowsTheHistoryAsBubblesWithTheirTimes() throws Exception {
        login("zhangsan", "123456");
        ListView list = history(chat("2", "李四"), 2);
        View mine = list.getAdapter().getView(0, null, list);
        View theirs = list.getAdapter().getView(1, null, list);
        // Bubble 0 is the user's own and sits on the right; bubble 1 is the reply on the left.
        assertEquals("梅瓶考虑出手吗？", text(mine.findViewById(R.id.tv_content)));
        assertEquals("暂时不出，谢谢", text(theirs.findViewById(R.id.tv_content)));
        assertTrue(right(mine));
        assertFalse(right(theirs));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.time).getVisibility());
        assertEquals("06-01 10:00", text(mine.findViewById(R.id.time_text)));
        // The first bubble shows its time header; the reply right after it hides its time.
        assertEquals(View.GONE, theirs.findViewById(R.id.time).getVisibility());
    }

    /** Whether a bubble is drawn on the right, the user's own side. */
    private static boolean right(View bubble) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) bubble.findViewById(R.id.headimg).getLayoutParams();
        // getRule returns 0 when the rule is unset and a nonzero value when it is set.
        return p.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0;
    }

    @Test
    public void sentMessageJoinsTheHistoryAndReachesTheOther() throws Exception {
        login("zhangsan", "123456");
        Chat chat = chat("2", "李四");
        history(chat, 2);
        send(chat, "还出吗");
        toast("发送成功");
        // A successful send clears the input and appends the message on the right as bubble 3.
        assertEquals("", content(chat));
        ListView list = history(chat, 3);
        View last = list.getAdapter().getView(2, null, list);
        assertEquals("还出吗", text(last.findViewById(R.id.tv_content)));
        assertTrue(right(last));

        login("lisi", "lisi888");
        Home home = chatTab();
        // The receiving account sees one conversation from the sender, with the message, a row
        // badge of 1 and a tab badge of 1.
        assertEquals(1, rows(home));
        assertEquals("张三", text(row(home, 0).findViewById(R.id.nikename)));
        assertEquals("还出吗", text(row(home, 0).findViewById(R.id.content)));
        assertEquals(1, badge(row(home, 0)));
        homeBadge(1);
    }

    @Test
    public void deleteAsksThenRemovesTheConversationForThisUserOnly() throws Exception {
        login("lisi", "lisi888");
        Chat chat = chat("1", "张三");
        history(chat, 2);
        chat.findViewById(R.id.delete).performClick();
        confirm("确定删除与“张三”的聊天记录？");
        // Confirming the delete finishes Chat at once; the toast follows.
        assertTrue(chat.isFinishing());
        toast("删除成功");
        Home home = chatTab();
        assertEquals(0, rows(home));
        // This account is left with no conversations, so the empty panel and its text show.
        assertEquals(View.VISIBLE, tab(home).findViewById(R.id.re_empty).getVisibility());
        assertEquals("您还没有私信哦，快去鉴定藏品吧！", text(tab(home).findViewById(R.id.tv_empty)));

        login("zhangsan", "123456");
        // The other account's list still holds the conversation, so the delete applies only to
        // this user.
        assertTrue(get("/wenwan/chat/main").contains("\"to\":\"2\""));
    }

    @Test
    public void chatFromAnItemShowsItAndPrefillsItsName() throws Exception {
        login("wangwu", "wangwu9");
        Detail detail = start(Detail.class, new Intent().putExtra("id", "1"));
        until(() -> "李四".equals(text(detail.findViewById(R.id.tv_name))));
        detail.findViewById(R.id.chat).performClick();
        Chat chat = next(detail, Chat.class);
        assertEquals("李四", text(chat.findViewById(R.id.title_name)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_goods).getVisibility());
        assertEquals("青花缠枝莲梅瓶", text(chat.findViewById(R.id.chat_name)));
        // The input is prefilled with the item name in brackets followed by a separator line.
        until(() -> content(chat).startsWith("「 青花缠枝莲梅瓶 」\n- - -"));
        // The cursor is placed at the end of the prefilled text.
        assertEquals(content(chat).length(), ((EditText) chat.findViewById(R.id.et_content)).getSelectionStart());
    }

    @Test
    public void chattingWithYourselfIsRefusedAndEitherButtonCloses() throws Exception {
        login("zhangsan", "123456");
        Chat chat = chat("1", "张三");
        // Chatting with one's own id shows a dialog. Either its submit (through confirm) or its
        // cancel finishes Chat.
        confirm("自己不能给自己发私信？");
        assertTrue(chat.isFinishing());
        Chat again = chat("1", "张三");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void emptyOrRefusedSendsSendNothingAndKeepTheText() throws Exception {
        login("zhangsan", "123456");
        Chat chat = chat("2", "李四");
        history(chat, 2);
        send(chat, "");
        toast("发送内容不能为空");
        // Whitespace-only text is refused like empty text and stays in the input.
        send(chat, "   ");
        toast("发送内容不能为空");
        assertEquals("   ", content(chat));
        // An unknown id (99) is reported when Chat opens and again on send, and the typed text is
        // kept.
        Chat nobody = chat("99", "无名");
        toast("聊天对象不存在");
        send(nobody, "你好");
        toast("聊天对象不存在");
        assertEquals("你好", content(nobody));
        // Splitting on the quoted key gives one more piece than there are messages, so 2 means the
        // history still holds only its two messages.
        assertEquals(2, get("/wenwan/chat/chat?to=2").split("\"content\"").length - 1);
    }

    @Test
    public void readingAConversationClearsItsBadgesOnReturn() throws Exception {
        login("zhangsan", "123456");
        // Built through a controller with page 1, so the test can pause and resume this same Home.
        ActivityController<Home> back = Robolectric.buildActivity(Home.class, new Intent().putExtra("page", 1)).setup();
        Home home = back.get();
        until(() -> rows(home) == 2);
        assertEquals(1, badge(row(home, 0)));
        assertEquals(0, badge(row(home, 1)));
        homeBadge(1);
        row(home, 0).findViewById(R.id.item_left).performClick();
        history(next(home, Chat.class), 1);
        // Pausing and resuming Home brings a reload that clears the row badge and the tab badge.
        back.pause().resume();
        until(() -> badge(row(home, 0)) == 0);
        homeBadge(0);
        // After the read, the server list holds no "read":"1" entry.
        assertFalse(get("/wenwan/chat/main").contains("\"read\":\"1\""));
    }
}
