/*
 * Checks that a freshly launched app with no signed-in user ends on WelcomeActivity, with its
 * sign-up, sign-in and try-now buttons visible and a drawable loaded into the welcome image.
 */
package com.pelromex.receipts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelromex.receipts.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void newUserIsSentToWelcome() {
        DeviceHost host = new DeviceHost();
        host.launch();
        WelcomeActivity welcome = host.front(WelcomeActivity.class);
        assertTrue(welcome.findViewById(R.id.signup).isShown());
        assertTrue(welcome.findViewById(R.id.signin).isShown());
        assertTrue(welcome.findViewById(R.id.try_now).isShown());
        // Checking getDrawable for null proves an image was actually set on the view, not just
        // that the view exists in the layout.
        assertNotNull(((android.widget.ImageView) welcome.findViewById(R.id.welcome_image)).getDrawable());
    }
}
