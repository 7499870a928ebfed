package com.minotia.shortcut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.minotia.system.GotaSystem;
import com.minotia.LoginActivity;
import com.minotia.R;
import com.minotia.main.MyDragGridView;
import com.minotia.main.signin.SignInActivity;
import com.minotia.widget.LoggedIn;
import com.minotia.widget.ShortcutHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.List;

/** Issue 15 job 4: the quick-entry grid and the launcher shortcuts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w480dp-h800dp")
public class ShortcutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String label(MyDragGridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.item_txt)).getText().toString();
    }

    private static void touch(View view, int action, View at) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0));
    }

    @Test
    public void gridOpensEntriesKeepsDraggedOrderAndShowsUnread() throws Exception {
        GotaSystem gota = LoggedIn.up();
        LoggedIn.attach(gota);
        MyDragGridView grid = Robolectric.buildActivity(ShortcutActivity.class).setup().get()
                .findViewById(R.id.function_list);
        ShadowLooper.idleMainLooper();
        String first = label(grid, 0);
        String second = label(grid, 1);
        int signIn = -1;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (app.getString(R.string.sign_in).equals(label(grid, i))) {
                signIn = i;
            }
        }
        grid.performItemClick(grid.getChildAt(signIn), signIn, signIn);
        assertEquals(SignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Long press on the first entry, drag it onto the second, release.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(1));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(1));
        ShadowLooper.idleMainLooper();
        assertEquals(second, label(grid, 0));
        assertEquals(first, label(grid, 1));

        ShortcutLauncher.counter = 0;
        ShortcutActivity again = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        MyDragGridView grid2 = again.findViewById(R.id.function_list);
        ShadowLooper.idleMainLooper();
        assertEquals(second, label(grid2, 0));
        assertEquals(first, label(grid2, 1));

        ShortcutLauncher.counter = 3;
        again.onUnReadSizeChanged(3);
        ShadowLooper.idleMainLooper();
        int broadcast = -1;
        for (int i = 0; i < grid2.getChildCount(); i++) {
            if (app.getString(R.string.view_broadcast_messages).equals(label(grid2, i))) {
                broadcast = i;
            }
        }
        assertEquals("3", ((TextView) grid2.getChildAt(broadcast).findViewById(R.id.unread_size)).getText().toString());
    }

    @Test
    public void launcherShortcutsOpenLoginUntilLoggedIn() throws Exception {
        LoggedIn.up();
        ShortcutHelper.getInstance().refreshShortcuts(app, false);
        List<ShortcutInfo> out = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(LoginActivity.class.getName(), out.get(0).getIntent().getComponent().getClassName());
        ShortcutHelper.getInstance().refreshShortcuts(app, true);
        List<ShortcutInfo> in = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(ShortcutActivity.class.getName(), in.get(0).getIntent().getComponent().getClassName());
        assertEquals(2, in.size());
    }
}
