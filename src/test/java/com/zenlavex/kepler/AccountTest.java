package com.zenlavex.kepler;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavex.kepler.fragment.SettingFragment;
import com.zenlavex.lib.kepler.data.UserCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13 log in (and the automatic re-login), J14 register, J15 log out, from Settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String EMAIL = "ann@example.com";
    private static final String PWD = "pass1234";
    private StandIn mStandIn;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        StandIn.newProcess();
        mStandIn = StandIn.start("--account", EMAIL + ":" + PWD);
        mApp = RuntimeEnvironment.getApplication();
        StandIn.setUpHost(mApp);
    }

    @After
    public void tearDown() {
        mStandIn.close();
    }

    @Test
    public void loginChecksItsInputThenLogsInAndSettingsShowsTheUser() throws Exception {
        MainActivity main = settings();
        View settings = settingFragment(main).getView();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.login_tv).getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.message_ll).getVisibility());
        settings.findViewById(R.id.login_tv).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();

        Object[][] bad = {{"", PWD, R.string.error_email_empty_wrong},
                {EMAIL, "  ", R.string.error_pwd_empty_wrong}, {EMAIL, "abc", R.string.error_pwd_lenght_wrong},
                {"ann@example", PWD, R.string.error_email_wrong},
                {EMAIL, "123456789012345678901", R.string.error_pwd_lenght_wrong}};
        for (Object[] input : bad) {
            ShadowToast.reset();
            tapLogin(login, (String) input[0], (String) input[1]);
            assertEquals(login.getString((Integer) input[2]), StandIn.latestToast());
            assertEquals(View.INVISIBLE, login.findViewById(R.id.login_pb).getVisibility());
        }
        StandIn.waitFor(() -> false, 300);
        assertEquals("nothing was sent", 0, sent("ul"));

        tapLogin(login, EMAIL, "wrong99");
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_pb).getVisibility());
        assertEquals(login.getString(R.string.login_cancel), text(login, R.id.login_tv));
        assertTrue(StandIn.waitFor(() -> login.getString(R.string.error_login_name_pwd_wrong)
                .equals(StandIn.latestToast()), 10000));
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_pb).getVisibility());
        assertEquals(login.getString(R.string.login), text(login, R.id.login_tv));
        assertFalse(UserCache.isLogined(mApp));

        tapLogin(login, EMAIL, PWD);
        assertTrue(StandIn.waitFor(login::isFinishing, 10000));
        assertEquals(EMAIL, UserCache.getEmail(mApp));
        assertEquals(md5(PWD), UserCache.getPassword(mApp));
        shadowOf(main).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.login_tv).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.icon_iv).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.message_ll).getVisibility());

        // shown again within 5 minutes of the login: no re-login
        reshowSettings(main);
        StandIn.waitFor(() -> false, 500);
        assertEquals(2, sent("ul"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.icon_iv).getVisibility());
    }

    @Test
    public void aRejectedStoredPasswordShowsTheLoggedOutSettings() throws Exception {
        UserCache.saveUser(mApp, EMAIL, md5("other"));
        MainActivity main = settings();
        View settings = settingFragment(main).getView();
        assertTrue(StandIn.waitFor(() -> !UserCache.isLogined(mApp), 10000));
        assertEquals(1, sent("ul"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.login_tv).getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.icon_iv).getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.message_ll).getVisibility());
    }

    @Test
    public void loginPrefillsAndShowsThePasswordAndRegisterReturnsTheEmailToIt() throws Exception {
        UserCache.saveUser(mApp, EMAIL, md5(PWD));
        UserCache.setLoginStatus(mApp, UserCache.USER_RECORD_NAME_PASSWORD);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(EMAIL, text(login, R.id.email_et));
        EditText pwd = (EditText) login.findViewById(R.id.pwd_et);
        pwd.setText(PWD);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.display_iv).performClick();
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(PWD.length(), pwd.getSelectionEnd());
        login.findViewById(R.id.display_iv).performClick();
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);

        login.findViewById(R.id.register_tv).performClick();
        Intent started = shadowOf(login).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();

        Object[][] bad = {{"", PWD, PWD, R.string.error_email_empty_wrong},
                {EMAIL, "", "", R.string.error_pwd_empty_wrong}, {EMAIL, "abc", "abc", R.string.error_pwd_lenght_wrong},
                {"ann.example.com", PWD, PWD, R.string.error_email_wrong},
                {EMAIL, PWD, PWD + "x", R.string.error_pwd2_wrong}};
        for (Object[] input : bad) {
            ShadowToast.reset();
            tapRegister(register, (String) input[0], (String) input[1], (String) input[2]);
            assertEquals(register.getString((Integer) input[3]), StandIn.latestToast());
            assertEquals(View.INVISIBLE, register.findViewById(R.id.register_pb).getVisibility());
        }
        StandIn.waitFor(() -> false, 300);
        assertEquals("nothing was sent", 0, sent("ur"));

        tapRegister(register, EMAIL, PWD, PWD);
        assertEquals(register.getString(R.string.register_cancel), text(register, R.id.register_tv));
        assertTrue(StandIn.waitFor(() -> register.getString(R.string.error_email_registered)
                .equals(StandIn.latestToast()), 10000));
        assertEquals(View.INVISIBLE, register.findViewById(R.id.register_pb).getVisibility());
        assertFalse(register.isFinishing());

        tapRegister(register, "bo@example.com", "secret", "secret");
        assertTrue(StandIn.waitFor(register::isFinishing, 10000));
        assertEquals(register.getString(R.string.register_success), StandIn.latestToast());
        assertTrue(StandIn.control("/stub/state").contains(md5("secret")));
        shadowOf(login).receiveResult(started, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals("bo@example.com", text(login, R.id.email_et));
    }

    /** M13: a second tap while busy cancels; the answer that comes later changes nothing. */
    @Test
    public void aSecondTapWhileBusyCancelsLoginAndRegister() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tapLogin(login, EMAIL, PWD);
        awaitSent("ul");
        login.findViewById(R.id.login_tv).performClick();
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_pb).getVisibility());
        assertEquals(login.getString(R.string.login), text(login, R.id.login_tv));
        StandIn.waitFor(() -> false, 1500);
        assertFalse(login.isFinishing());
        assertFalse(UserCache.isLogined(mApp));

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        tapRegister(register, "cy@example.com", PWD, PWD);
        awaitSent("ur");
        register.findViewById(R.id.register_tv).performClick();
        assertEquals(View.INVISIBLE, register.findViewById(R.id.register_pb).getVisibility());
        StandIn.waitFor(() -> false, 1500);
        assertFalse(register.isFinishing());
        assertEquals(View.INVISIBLE, register.findViewById(R.id.register_pb).getVisibility());
        assertEquals(register.getString(R.string.register), text(register, R.id.register_tv));
        assertNull(StandIn.latestToast());
    }

    @Test
    public void logoutTakesTwoTapsAndAConfirmationWhileCancelRestoresTheIcon() throws Exception {
        UserCache.saveUser(mApp, EMAIL, md5(PWD));
        MainActivity main = settings();
        View settings = settingFragment(main).getView();
        // shown with a stored login: it logs in again with the stored MD5, which the server accepts
        assertTrue(StandIn.waitFor(() -> sent("ul") == 1, 10000));
        StandIn.waitFor(() -> false, 500);
        assertTrue(UserCache.isLogined(mApp));
        assertEquals(View.GONE, settings.findViewById(R.id.progress_srl).getVisibility());
        ImageView icon = (ImageView) settings.findViewById(R.id.icon_iv);
        assertEquals(View.VISIBLE, icon.getVisibility());

        icon.performClick();
        assertTrue(StandIn.waitFor(() -> iconIs(icon, R.drawable.setting_logout_icon), 3000));
        icon.performClick();
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals(main.getString(R.string.setting_logout_content),
                ((TextView) content.findViewById(R.id.content_tv)).getText().toString());
        content.findViewById(R.id.cancel_tv).performClick();
        assertFalse(popup.isShowing());
        assertTrue(StandIn.waitFor(() -> iconIs(icon, R.drawable.setting_personal_logo), 3000));
        assertTrue(UserCache.isLogined(mApp));

        icon.performClick();
        StandIn.waitFor(() -> false, 300);
        icon.performClick();
        assertSame(popup, shadowOf(mApp).getLatestPopupWindow());
        assertTrue(popup.isShowing());
        content.findViewById(R.id.confirm_tv).performClick();
        assertFalse(popup.isShowing());
        assertEquals(UserCache.USER_RECORD_NAME_PASSWORD, UserCache.getLoginStatus(mApp));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.login_tv).getVisibility());
        assertEquals(View.INVISIBLE, icon.getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.message_ll).getVisibility());
    }

    private MainActivity settings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectFragment(MainActivity.FLAG_SETTING);
        StandIn.waitFor(() -> false, 300);
        return main;
    }

    private static void reshowSettings(MainActivity main) {
        main.selectFragment(MainActivity.FLAG_MORE);
        main.selectFragment(MainActivity.FLAG_SETTING);
    }

    private static SettingFragment settingFragment(Activity main) {
        for (android.app.Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof SettingFragment) {
                return (SettingFragment) fragment;
            }
        }
        throw new AssertionError("no Settings");
    }

    private static void tapLogin(Activity login, String email, String pwd) {
        ((EditText) login.findViewById(R.id.email_et)).setText(email);
        ((EditText) login.findViewById(R.id.pwd_et)).setText(pwd);
        login.findViewById(R.id.login_tv).performClick();
    }

    private static void tapRegister(Activity register, String email, String pwd1, String pwd2) {
        ((EditText) register.findViewById(R.id.email_et)).setText(email);
        ((EditText) register.findViewById(R.id.pwd1_et)).setText(pwd1);
        ((EditText) register.findViewById(R.id.pwd2_et)).setText(pwd2);
        register.findViewById(R.id.register_tv).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean iconIs(ImageView icon, int resId) {
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == resId;
    }

    /** Waits for the request to reach the stand-in without running the main looper (its answer stays queued). */
    private static void awaitSent(String cmd) throws Exception {
        for (int i = 0; sent(cmd) == 0; i++) {
            assertTrue(cmd + " not sent", i < 200);
            Thread.sleep(50);
        }
    }

    private static int sent(String cmd) {
        try {
            JSONArray commands = new JSONObject(StandIn.control("/stub/state")).getJSONArray("commands");
            int count = 0;
            for (int i = 0; i < commands.length(); i++) {
                count += cmd.equals(commands.getString(i)) ? 1 : 0;
            }
            return count;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
