/*
 * The app's start, as its host would run it, under Robolectric (there is no device here): starts
 * the backend replacement (ChatBackend), points the app at it (system property kis.baseUrl), leaves
 * the session cookie in CookieManager as the web login does, starts the activity that the
 * manifest's launcher intent names and prints what the inbox shows.
 * Run: mvn -q test -Dtest=AppStart [-Dkis.user=1]
 */
package chatbackend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import br.com.garmero.app.R;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test public void start() throws Exception {
        try (ChatBackend backend = new ChatBackend().start(0)) {
            System.setProperty("kis.baseUrl", backend.url());
            CookieManager.getInstance().setCookie(backend.url(),
                    backend.cookie(System.getProperty("kis.user", "1")));

            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> app = Robolectric.buildActivity(main, launcher).setup();
            Activity inbox = app.get();
            ViewGroup list = inbox.findViewById(R.id.list);
            View empty = inbox.findViewById(R.id.empty);
            for (int i = 0; i < 500 && list.getChildCount() == 0 && empty.getVisibility() != View.VISIBLE; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            String tab = "";
            for (int id : new int[]{R.id.tabConversas, R.id.tabAmigos, R.id.tabGrupos}) {
                TextView view = inbox.findViewById(id);
                if (view.getCurrentTextColor() == inbox.getColor(R.color.kis_accent)) tab = view.getText().toString();
            }
            System.out.println("== " + main.getSimpleName() + " at " + backend.url() + ", tab " + tab);
            if (empty.getVisibility() == View.VISIBLE) System.out.println(((TextView) empty).getText());
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println(text(row, R.id.name) + " | " + text(row, R.id.preview) + " | "
                        + text(row, R.id.time) + " | " + text(row, R.id.badge));
            }
            app.pause().stop().destroy();
        }
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
