/*
 * Robolectric tests of Home's five tabs. They check which fragment is visible, the Config.menu
 * index kept for the chosen tab, and the "page" extra that picks a tab at start or through
 * onNewIntent. They also cover recreation, late server answers and the status-bar offset of
 * content. Through Screens each test gets a fresh local server with Config reset to logged out,
 * and waits on the main looper with until and settle. The shown helper fails if two fragments are
 * visible at once, so every tab check also proves the other tabs are hidden.
 */
package com.ralmedor.guwan;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ralmedor.guwan.audit.Kind;
import com.ralmedor.guwan.chat.ChatList;
import com.ralmedor.guwan.find.FindMain;
import com.ralmedor.guwan.index.Index;
import com.ralmedor.guwan.me.Me;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.user.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends Screens {

    /**
     * Answers the class of the single fragment that is not hidden, or null when all are hidden.
     * The assertEquals inside fails as soon as a second visible fragment turns up, because shown
     * is then no longer null.
     */
    private static Class<?> shown(Home home) {
        Class<?> shown = null;
        List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (!fragment.isHidden()) {
                assertEquals("one tab shows", null, shown);
                shown = fragment.getClass();
            }
        }
        return shown;
    }

    @Test
    public void startsOnTheFeedWithItsGoods() throws Exception {
        final Home home = start(Home.class);
        assertEquals(Index.class, shown(home));
        assertEquals(0, (int) Config.menu);
        final RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerView);
        // The feed is filled from the server's answer on another thread, so the test polls until
        // the adapter holds more than three items.
        until(() -> list.getAdapter().getItemCount() > 3);
    }

    @Test
    public void eachTabShowsItsFragment() throws Exception {
        Home home = start(Home.class);
        int[] tabs = {R.id.tab_index, R.id.tab_chat, R.id.tab_audit, R.id.tab_find, R.id.tab_me};
        Class<?>[] fragments = {Index.class, ChatList.class, Kind.class, FindMain.class, Me.class};
        // Walks backwards, i = 4, 3, 2, 1, 0, because Home already starts on the feed. Each click
        // therefore moves to a different tab, and the last click returns to the feed from another
        // tab.
        for (int i = tabs.length - 1; i >= 0; i--) {
            home.findViewById(tabs[i]).performClick();
            assertEquals(fragments[i], shown(home));
            // Config.menu must follow the click and hold the tab's index, the same i used for both
            // arrays.
            assertEquals(i, (int) Config.menu);
            assertTrue(home.findViewById(tabs[i]).isSelected());
        }
    }

    @Test
    public void pageExtraPicksTheTabAlsoWhenRunning() {
        // The extra is the tab index, so 2 selects Kind, the third tab.
        Home home = start(Home.class, new Intent().putExtra("page", 2));
        assertEquals(Kind.class, shown(home));
        // A running Home must react to a new intent as well: 4 moves it to Me and sets Config.menu
        // to 4.
        home.onNewIntent(new Intent().putExtra("page", 4));
        assertEquals(Me.class, shown(home));
        assertEquals(4, (int) Config.menu);
    }

    @Test
    public void recreatedHomeShowsOneTabTheChosenOne() throws Exception {
        // Starts from tab 3 and then clicks Me. The check after recreation then shows that the
        // last clicked tab is kept, not the one in the launch extra.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, new Intent().putExtra("page", 3)).setup();
        controller.get().findViewById(R.id.tab_me).performClick();
        // Lets the requests started by the tab switches finish before the activity is torn down
        // and rebuilt.
        settle();
        Home home = controller.recreate().get();
        // Recreation must reuse the restored fragments instead of adding new ones: still five, one
        // per tab.
        assertEquals(5, home.getSupportFragmentManager().getFragments().size());
        assertEquals(Me.class, shown(home));
        assertTrue(home.findViewById(R.id.tab_me).isSelected());
        // Switching must still work on the restored fragments, hiding Me and showing the feed.
        home.findViewById(R.id.tab_index).performClick();
        assertEquals(Index.class, shown(home));
    }

    @Test
    public void answersThatComeAfterHomeIsClosedAreDropped() throws Exception {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        RecyclerView feed = (RecyclerView) controller.get().findViewById(R.id.recyclerView);
        until(() -> feed.getAdapter().getItemCount() > 3);
        // A kind and the find tab are tapped, and Home is closed before either answers.
        feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.re_kind_2).performClick();
        // The find tab starts its own request; both answers are still pending when Home is
        // destroyed on the next line.
        controller.get().findViewById(R.id.tab_find).performClick();
        controller.pause().stop().destroy();
        // Lets both late answers arrive. The test passes only if delivering them to the destroyed
        // screen throws nothing on the looper.
        settle();
    }

    @Test
    public void contentStartsBelowTheTintedStatusBar() {
        Home home = start(Home.class);
        Login login = start(Login.class);
        // Runs the queued layout passes of both activities, so the positions read below are final.
        shadowOf(Looper.getMainLooper()).idle();
        // Looks up the platform status bar height by name. Content on both screens must start
        // exactly that many pixels down.
        int bar = home.getResources().getDimensionPixelSize(
                home.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        int[] at = new int[2];
        home.findViewById(R.id.home_content).getLocationInWindow(at);
        assertEquals(bar, at[1]);
        login.findViewById(R.id.title).getLocationInWindow(at);
        assertEquals(bar, at[1]);
        ViewGroup decor = (ViewGroup) login.getWindow().getDecorView();
        // The tint is taken to be the last child of Login's decor view. It must be as tall as the
        // status bar and painted in the title colour.
        View tint = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(bar, tint.getHeight());
        assertEquals(login.getResources().getColor(R.color.title), ((ColorDrawable) tint.getBackground()).getColor());
    }
}
