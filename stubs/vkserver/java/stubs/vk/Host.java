/*
 * The host's part around the app under Robolectric, shared by the start command and the tests:
 * what Android and a person would do between the app's activities. It plays VK's sign-in page
 * (the SDK's WebView dialog loads nothing under Robolectric) by fetching the authorize URL from
 * the VK stand-in server and handing its redirect to the dialog, delivers activity results,
 * grants the storage permission, and runs the main looper while background work finishes.
 */
package stubs.vk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.vk.sdk.VKServiceActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private Host() {
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Completes the VKSdk.login that the activity started, as a person signing in would. */
    public static void signIn(Activity activity) throws Exception {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        VKServiceActivity service = Robolectric.buildActivity(VKServiceActivity.class, login.intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = find(dialog.getWindow().getDecorView(), WebView.class);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        idle();
        deliverResult(service, activity, login);
    }

    /** Hands the result that `from` finished with to `to`, which started it. */
    public static void deliverResult(Activity from, Activity to, ShadowActivity.IntentForResult started) {
        shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting");
            idle();
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
