/*
 * Tests of logging in and out against the local server. A wrong password keeps the Login screen
 * open and leaves Config.WenWan and the "guwan" preferences empty. A good login fills Config and
 * the preferences and shows the user on the Me tab. The stored token alone restores the user after
 * the in-memory Config is cleared, and logout from MeSetting clears both copies.
 */
package com.ralmedor.guwan;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ralmedor.guwan.me.MeSetting;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.user.Login;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LoginTest extends Screens {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("guwan", Context.MODE_PRIVATE);
    }

    private static View me() throws Exception {
        Home home = start(Home.class);
        home.findViewById(R.id.tab_me).performClick();
        // Takes index 4 as the Me fragment, relying on the fragment list holding the five tabs in
        // tab order.
        return home.getSupportFragmentManager().getFragments().get(4).getView();
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStoresNothing() throws Exception {
        Login login = start(Login.class);
        type(login, R.id.et_username, "zhangsan");
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        toast("用户名或密码错误");
        // A failed login must leave the screen open for another try.
        assertFalse(login.isFinishing());
        assertEquals("", Config.WenWan);
        assertEquals("", prefs().getString("WenWan", ""));
    }

    @Test
    public void loginKeepsTheUserAndMeShowsIt() throws Exception {
        login("zhangsan", "123456");
        assertEquals(1, (int) Config.user_id);
        assertEquals("张三", Config.nikename);
        // The token saved in the preferences must be the same one Config holds, since it is what a
        // restart reads back.
        assertEquals(Config.WenWan, prefs().getString("WenWan", "none"));
        assertEquals("ZS1001", prefs().getString("invite", ""));
        View me = me();
        assertEquals("张三", text(me.findViewById(R.id.tv_name)));
        assertEquals("登录名：zhangsan", text(me.findViewById(R.id.tv_fxid)));
        assertEquals(View.GONE, me.findViewById(R.id.re_no_login).getVisibility());
    }

    @Test
    public void loginSurvivesARestart() throws Exception {
        login("lisi", "lisi888");
        String token = Config.WenWan;
        // Clearing only the in-memory Config imitates a restart. Opening Me must then restore the
        // token and user id from the preferences.
        Config.WenWan = "";
        Config.user_id = 0;
        View me = me();
        assertEquals(token, Config.WenWan);
        assertEquals(2, (int) Config.user_id);
        assertEquals("登录名：lisi", text(me.findViewById(R.id.tv_fxid)));
    }

    @Test
    public void logoutClearsTheUser() throws Exception {
        login("zhangsan", "123456");
        View me = me();
        MeSetting setting = start(MeSetting.class);
        setting.findViewById(R.id.btn_logout).performClick();
        confirm("确定退出？");
        assertEquals("", Config.WenWan);
        assertEquals(0, (int) Config.user_id);
        assertEquals("", prefs().getString("WenWan", "none"));
        // Home.home is a static reference to the running Home. The Me tab is clicked again before
        // the check so the fragment reflects the logout.
        Home.home.findViewById(R.id.tab_me).performClick();
        assertEquals(View.VISIBLE, me.findViewById(R.id.re_no_login).getVisibility());
    }
}
