package com.zenlavex.lib.kepler;

import com.zenlavex.kepler.StandIn;
import com.zenlavex.lib.kepler.data.UserCache;
import com.zenlavex.lib.kepler.model.UserLogin;
import com.zenlavex.lib.kepler.model.UserRegister;
import com.zenlavex.lib.kepler.util.MD5;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J13/J14, library part: UserRegister and UserLogin over HTTP (MD5 password, AES payload). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String EMAIL = "ann@server.example";
    private Rig mRig;

    @Before
    public void setUp() throws Exception {
        mRig = Rig.start("--account", EMAIL + ":secret1");
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    @Test
    public void registerAddsTheAccountAndAUsedEmailIs13() throws Exception {
        assertEquals(0, register("bob@server.example", "hunter22"));
        JSONArray accounts = StandIn.state().getJSONArray("accounts");
        // Index 1, because the seeded account is at index 0.
        assertEquals("bob@server.example", accounts.getJSONObject(1).getString("email"));
        assertEquals(MD5.encryptMD5("hunter22"), accounts.getJSONObject(1).getString("password"));

        // Registering the seeded email a second time gives error 13.
        assertEquals(13, register(EMAIL, "other"));
    }

    @Test
    public void loginSavesTheUserAndAWrongPasswordIs12() throws Exception {
        assertEquals(0, login("secret1"));
        assertEquals(EMAIL, UserCache.getEmail(mRig.context));
        assertEquals(MD5.encryptMD5("secret1"), UserCache.getPassword(mRig.context));
        assertTrue(UserCache.isLogined(mRig.context));

        // Runs after the successful login in the same test; a wrong password gives error 12.
        assertEquals(12, login("wrong"));
    }

    private int register(String email, String password) {
        // MIN_VALUE marks "no answer yet", because both 0 and the error codes are real outcomes.
        final int[] result = {Integer.MIN_VALUE};
        new UserRegister(mRig.context).register(email, password,
                new UserRegister.OnUserRegisterListener() {
                    @Override
                    public void onSuccess() {
                        result[0] = 0;
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        result[0] = errorCode;
                    }
                });
        Rig.await("register result", () -> result[0] != Integer.MIN_VALUE, 20000);
        return result[0];
    }

    private int login(String password) {
        final int[] result = {Integer.MIN_VALUE};
        new UserLogin(mRig.context).login(EMAIL, password, new UserLogin.OnUserLoginListener() {
            @Override
            public void onSuccess() {
                result[0] = 0;
            }

            @Override
            public void onFailure(int errorCode) {
                result[0] = errorCode;
            }
        });
        Rig.await("login result", () -> result[0] != Integer.MIN_VALUE, 20000);
        return result[0];
    }
}
