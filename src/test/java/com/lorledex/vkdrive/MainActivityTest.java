/*
 * Checks how MainActivity starts: without a session it starts the VK SDK's sign-in activity, and
 * after sign-in its window shows the owner's documents.
 */
package com.lorledex.vkdrive;

import android.content.Intent;

import com.lorledex.vkdrive.ui.MainActivity;
import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends VkTestBase {

    @Test
    public void signedOutStartAsksVkToSignIn() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The sign-in screen is the first activity that an unsigned start launches.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VKServiceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signInShowsOwnDocuments() throws Exception {
        MainActivity activity = startSignedIn().get();
        assertEquals(true, texts(activity.getWindow().getDecorView()).contains("Shopping list.txt"));
    }
}
