/*
 * Robolectric tests of the account page in MainActivity, driven through its tabs, toolbar menu and
 * dialogs against the server field of VkTestBase. One test logs out twice, first keeping and then
 * deleting a downloaded file. Another checks the user header, per-type counts, profile link, about
 * dialog and cache clearing. A third reads the header offline after an online load. The private
 * helpers open the account tab, reach the toolbar menu and read a TextView, and logout walks the
 * confirm dialog.
 */
package com.lorledex.vkdrive;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.lorledex.vkdrive.ui.MainActivity;
import com.lorledex.vkdrive.ui.fragments.AccountFragment;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stubs.vk.Host;

import static com.lorledex.vkdrive.BrowseJobsTest.networkOff;
import static com.lorledex.vkdrive.BrowseJobsTest.page;
import static com.lorledex.vkdrive.BrowseJobsTest.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends VkTestBase {

    @Test
    public void logoutFromAccountMenuKeepsOrDeletesLocalFiles() throws Exception {
        ActivityController<MainActivity> controller = startSignedIn();
        DocumentJobsTest.menu(controller.get(), "Shopping list.txt", R.id.menu_download_local);
        // The local copy is named title, underscore, document id, then the extension: id 501 with
        // txt gives this name.
        File local = DocumentJobsTest.local("Shopping list.txt_501.txt");
        // The download is over once no FileDownloader is left in storage and the file exists.
        Host.waitFor(() -> storage().getDownloads().size() == 0 && local.exists());

        logout(controller, false);
        assertTrue(local.exists());
        Host.signIn(controller.get());
        View screen = controller.get().getWindow().getDecorView();
        // Song.mp3 on screen shows the documents were loaded again after sign-in.
        Host.waitFor(() -> texts(screen).contains("Song.mp3"));

        logout(controller, true);
        assertFalse(local.exists());
        // Signed in again in the same process, the row no longer shows the removed download.
        Host.signIn(controller.get());
        Host.waitFor(() -> DocumentJobsTest.row(controller.get(), "Shopping list.txt") != null);
        assertEquals(View.GONE, DocumentJobsTest.row(controller.get(), "Shopping list.txt").findViewById(R.id.imageCheck).getVisibility());
    }

    @Test
    @Config(qualifiers = "h1000dp") // tall enough to show every count row
    public void accountPageShowsUserCountsProfileAboutAndClearCache() throws Exception {
        ActivityController<MainActivity> controller = startSignedIn();
        // Back in the app after the documents arrived: the page counts them.
        controller.pause().resume();
        MainActivity activity = controller.get();
        View page = showAccount(activity).getView();
        // The total is the sum of the per-type counts checked below: 2 + 1 + 1 + 2 + 1 = 7.
        Host.waitFor(() -> "7".equals(text(page, R.id.text_count_all)));
        // The name and nickname come first on the page and the eight count and label pairs last,
        // hence the last 16 texts.
        List<String> shown = texts(page);
        assertEquals(Arrays.asList("Anna Petrova", "@anna.petrova"), shown.subList(0, 2));
        assertEquals(Arrays.asList("2", "Text", "1", "Archives", "1", "GIF", "2", "Images", "1", "Audio",
                "0", "Video", "0", "E-books", "0", "Other"), shown.subList(shown.size() - 16, shown.size()));

        page.findViewById(R.id.textNickname).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        // The nickname opens the user's VK profile page through an ACTION_VIEW intent.
        assertEquals("http://vk.com/anna.petrova", profile.getDataString());

        assertTrue(menu(activity).performIdentifierAction(R.id.about, 0));
        Host.idle();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(texts(about.getWindow().getDecorView()).contains("vkDrive"));
        about.dismiss();

        // Clear cache reports its result as on-screen text, so the whole window is searched.
        assertTrue(menu(activity).performIdentifierAction(R.id.clear_cache, 0));
        View screen = activity.getWindow().getDecorView();
        Host.waitFor(() -> texts(screen).contains("Cache cleared"));
    }

    @Test
    public void offlineAccountHeaderShowsTheUserOfTheLastOnlineLoad() throws Exception {
        MainActivity activity = startSignedIn().get();
        View header = page(activity, AccountFragment.class).getView();
        Host.waitFor(() -> "Anna Petrova".equals(text(header, R.id.textName)));

        networkOff(server);
        // This MainActivity is built after the network is off, so the header can only come from
        // what the earlier online load kept.
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = showAccount(offline).getView();
        Host.idle();
        assertEquals("Anna Petrova", text(page, R.id.textName));
        assertEquals("@anna.petrova", text(page, R.id.textNickname));
    }

    /** Account page → menu → Log out → (tick "delete files") → confirm; the app asks VK again. */
    private void logout(ActivityController<MainActivity> controller, boolean deleteFiles) {
        MainActivity activity = controller.get();
        showAccount(activity);
        assertTrue(menu(activity).findItem(R.id.logout).isVisible());
        menu(activity).performIdentifierAction(R.id.logout, 0);
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticking the dialog's checkbox asks for the local files to be deleted as well.
        if (deleteFiles)
            dialog.findViewById(R.id.checkbox).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(VKSdk.isLoggedIn());
        // After logout the controller holds a new MainActivity, which starts VKServiceActivity for
        // a result to sign in again.
        assertNotSame(activity, controller.get());
        assertEquals(VKServiceActivity.class.getName(),
                shadowOf(controller.get()).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static AccountFragment showAccount(MainActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        Host.idle();
        return page(activity, AccountFragment.class);
    }

    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
