package com.lorledex.vkdrive;

import android.view.View;

import com.lorledex.vkdrive.logic.OpenFileSupporter;
import com.lorledex.vkdrive.logic.ShareSender;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.MainActivity;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import stubs.vk.Host;
import stubs.vk.VkServer;

/**
 * Each test gets a fresh VK stand-in server with the shipped seed, the storage permission, and
 * none of the process-wide singletons of an earlier test (Robolectric keeps static fields between
 * tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VkTestBase {
    protected VkServer server;

    @Before
    public void startServer() throws Exception {
        for (Class<?> type : new Class<?>[]{LocalFilesManager.class, OpenFileSupporter.class, ShareSender.class, VKAccessToken.class, VKSdk.class})
            for (Field field : type.getDeclaredFields())
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type
                        || field.getName().equals("sCurrentToken")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
        Field context = VKUIHelper.class.getDeclaredField("sApplicationContext");
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
        server = VkServer.start(VkServer.DEFAULT_SEED);
        server.routeAndTrust();
        Host.grantStorage();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Starts the app, signs in through the stand-in and waits for the seed's documents. */
    protected ActivityController<MainActivity> startSignedIn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.signIn(controller.get());
        final View screen = controller.get().getWindow().getDecorView();
        final String title = server.data().documentsOf(server.userId()).get(0).title;
        Host.waitFor(() -> texts(screen).contains(title));
        return controller;
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        return Host.texts(view);
    }
}
