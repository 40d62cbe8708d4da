/*
 * Checks what VKLogin reports to the game for init, login and logout by recording each callback as
 * one line of text in heard. setUp runs initSDK before every test, so heard starts with the init
 * line and is cleared before login or logout. loginAs chooses the sign-in outcome through
 * VKID.personChooses, calls login, and builds the activity that login asked Android to start.
 */
package com.t4f.sdkauth.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.vk.id.AccessToken;
import com.vk.id.VKID;
import com.vk.id.VKIDAuthFail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VKLoginTest {
    /**
     * One string per call lets a single assertEquals check the code, message, user id and token
     * together.
     */
    private final List<String> heard = new ArrayList<>();
    private final VKLoginInterface game = new VKLoginInterface() {
        @Override
        public void initCallback(int code, String msg) {
            heard.add("init " + code + " " + msg);
        }

        @Override
        public void loginCallback(int code, String msg, String userId, String idToken) {
            heard.add("login " + code + " " + msg + " [" + userId + "] [" + idToken + "]");
        }

        @Override
        public void logoutCallback(int code, String msg) {
            heard.add("logout " + code + " " + msg);
        }
    };
    private Activity gameActivity;

    @Before
    public void setUp() {
        gameActivity = Robolectric.buildActivity(Activity.class).setup().get();
        VKLogin.initSDK(gameActivity, game);
    }

    /** login(), then Android starts the activity that the SDK asked for; returns what was heard. */
    private String loginAs(AccessToken token, VKIDAuthFail fail) {
        heard.clear();
        // When both are null, no outcome is chosen.
        if (token != null) {
            VKID.personChooses(token);
        } else if (fail != null) {
            VKID.personChooses(fail);
        }
        VKLogin.login();
        Intent started = shadowOf(gameActivity).getNextStartedActivity();
        assertEquals(TgsVKLoginActivity.class.getName(), started.getComponent().getClassName());
        TgsVKLoginActivity activity = Robolectric.buildActivity(TgsVKLoginActivity.class, started).setup().get();
        // Once set up, the sign-in activity must close itself and answer exactly one callback.
        assertTrue(activity.isFinishing());
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    @Test
    public void initAnswersSuccess() {
        assertEquals(List.of("init 0 success"), heard);
    }

    @Test
    public void loginAnswersTheUserAndToken() {
        // The numeric user id is expected as decimal text.
        assertEquals("login 0 success [123456] [id-token-1]", loginAs(new AccessToken(123456L, "id-token-1"), null));
    }

    @Test
    public void logoutAnswersSuccess() {
        heard.clear();
        VKLogin.logout();
        assertEquals(List.of("logout 0 success"), heard);
    }

    @Test
    public void loginOutcomes() {
        assertEquals("login 1 vk login canceled [] []", loginAs(null, new VKIDAuthFail.Canceled()));
        // The expected codes are 0 for success, 1 for a cancel and -1 for any failure; a null
        // reason reads as unknow error, and an empty token counts as a failure.
        assertEquals("login -1 vk login failed,network down [] []", loginAs(null, new VKIDAuthFail("network down")));
        assertEquals("login -1 vk login failed,unknow error [] []", loginAs(null, new VKIDAuthFail(null)));
        assertEquals("login -1 vk login failed,accessToken is empty [] []", loginAs(new AccessToken(7L, ""), null));
    }
}
