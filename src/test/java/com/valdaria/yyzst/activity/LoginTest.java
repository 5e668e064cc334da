/*
 * Signs a new user in through the log-in screen with signIn, then checks that the stored current
 * user has a non-empty session id and that the main screen shows some text.
 */
package com.valdaria.yyzst.activity;

import com.valdaria.yyzst.AppTest;
import com.valdaria.yyzst.model.User;
import com.valdaria.yyzst.util.DataOperator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    @Test
    public void logInStoresTheUserAndOpensTheMainScreen() throws Exception {
        MainActivity main = signIn();
        User user = new DataOperator(app).getCurrentUser();
        assertTrue(user.getSessid().length() > 0);
        assertTrue(text(main), text(main).length() > 0);
    }
}
