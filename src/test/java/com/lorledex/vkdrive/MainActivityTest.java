package com.lorledex.vkdrive;

import android.content.Intent;

import com.lorledex.vkdrive.ui.MainActivity;
import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void signedOutStartAsksVkToSignIn() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VKServiceActivity.class.getName(), next.getComponent().getClassName());
    }
}
