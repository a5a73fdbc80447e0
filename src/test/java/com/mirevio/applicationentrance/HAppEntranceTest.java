/*
 * Robolectric tests of the entrance as seen from outside. Each test installs fake apps in the
 * shadow package manager and drives the service with the broadcasts the device and the managing
 * app would send. It then checks the stored preferences, the windows in the shadow window manager,
 * the started activities, the sent broadcasts and the toasts. The helpers keep one order: create
 * HAppService, send visibility, then send the app list, idling the main looper after each send.
 * Delayed UI work advances on the looper clock, while the spacing between taps costs real time.
 */
package com.mirevio.applicationentrance;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevio.applicationentrance.utils.HConstantUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HAppEntranceTest {
    private static final String ATTENDANCE = HConstantUtils.ATTENDANCE_PACKAGE_NAME;
    private static final String PATROL = HConstantUtils.PATROL_LESSON_PACKAGE_NAME;
    /**
     * Allowed-app JSON that marks both apps with status "1". One test also compares it character
     * for character with the stored string.
     */
    private static final String BOTH = "[{\"packageName\":\"" + ATTENDANCE + "\",\"status\":\"1\"},"
            + "{\"packageName\":\"" + PATROL + "\",\"status\":\"1\"}]";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Wall-clock time of the previous tap. Because it starts at 0, the first tap never sleeps.
     */
    private long lastTap;

    /*装入一个应用，launchable 时带桌面入口*/
    static void install(String packageName, boolean launchable) throws Exception {
        // Registers an activity named <package>.MainActivity, which also makes the package visible
        // to lookups. Without the launcher filter the package counts as installed but has no
        // home-screen entry.
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        if (launchable) {
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        }
    }

    private void uninstall(String packageName) {
        // Removes both the activity and the package, so later installed checks and launches for it
        // fail.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(packageName, packageName + ".MainActivity"));
        shadowOf(app.getPackageManager()).removePackage(packageName);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper; idling here means every send has taken effect before
        // the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private Intent visible(int visible) {
        return new Intent(HConstantUtils.APP_VISIBLE_ACTION).putExtra("EXTRA_APP_ENTRANCE_VISIBLE", visible);
    }

    private Intent appChange(String json) {
        return new Intent(HConstantUtils.APP_CHANGE_ACTION).putExtra("EXTRA_APP_CHANGE", json);
    }

    /*服务运行中，管理应用显示入口并下发列表*/
    private ServiceController<HAppService> show(String json) {
        // The service is created with no intent, bypassing the boot receiver, and exists before
        // the visibility and list broadcasts arrive.
        ServiceController<HAppService> service = Robolectric.buildService(HAppService.class).create();
        send(visible(1));
        send(appChange(json));
        return service;
    }

    private List<View> windows() {
        // Root views added through the window manager. Tests read the size as the number of
        // floating windows: 1 with only the circle, 3 with the menu open.
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Returns the first window's match for the id, or null when no window holds it.
     */
    private View onScreen(int id) {
        for (View window : windows()) {
            if (window.findViewById(id) != null) {
                return window.findViewById(id);
            }
        }
        return null;
    }

    /*点击，与上次点击隔开一秒以上（防重复点击用的是真实时间）*/
    private void tap(View view, long waitMillis) throws InterruptedException {
        // Sleeps until 1001 ms after the previous tap. For example, a last tap at 10000 with now
        // at 10400 sleeps 601 ms; if more than a second has already passed, max clamps the sleep
        // to 0.
        Thread.sleep(Math.max(0, lastTap + 1001 - System.currentTimeMillis()));
        view.performClick();
        lastTap = System.currentTimeMillis();
        // The looper clock is separate from the wall clock, so this runs delayed posts, such as
        // the menu opening or timing out, without waiting in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
    }

    private boolean broadcastSent(String action) {
        // Robolectric records every broadcast the app sent, so this is true if any intent with the
        // action went out at any point in the test.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootStartsTheServiceAndShutdownStopsIt() {
        // Boot and shutdown are checked only through the service start and stop requests they
        // record; the service itself is never run here.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(HAppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        send(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(HAppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void visibilityIsStoredAndShowsOrRemovesTheCircle() throws Exception {
        install(ATTENDANCE, true);
        Robolectric.buildService(HAppService.class).create();
        // A list that arrives while visibility is still off adds no window.
        send(appChange(BOTH));
        assertTrue(windows().isEmpty());

        send(visible(1));
        assertEquals(1, app.getSharedPreferences("appEntranceSharePreferences", Context.MODE_PRIVATE).getInt("visible", 0));
        assertNotNull(onScreen(R.id.LlCircleShadeLayout));

        // Sending 0 removes the window rather than hiding it, so the window list becomes empty.
        send(visible(0));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void allowedAppsAreStoredAndListedWithNameAndIcon() throws Exception {
        install(ATTENDANCE, true);
        install(PATROL, true);
        show(BOTH);
        // The raw JSON is stored unchanged under this key.
        assertEquals(BOTH, app.getSharedPreferences("appEntranceSharePreferences", Context.MODE_PRIVATE)
                .getString("allowShowAppListJson", ""));
        // With two apps the circle shows the line layout and hides the single-app icon; the
        // package-change test below checks the opposite state for one app.
        assertEquals(View.VISIBLE, onScreen(R.id.LlCircleLineLayout).getVisibility());
        assertEquals(View.GONE, onScreen(R.id.IvCircleManagerCircleImageView).getVisibility());

        install("com.example.other", false);
        // The list-change action is sent from another package's context and must be ignored: the
        // layout keeps its two-app form instead of switching to one app.
        app.createPackageContext("com.example.other", 0).sendBroadcast(new Intent(HConstantUtils.SERVICE_APP_CHANGE_ACTION)
                .putExtra("allowShowAppListJson", "[{\"packageName\":\"" + PATROL + "\",\"status\":\"1\"}]"));
        shadowOf(getMainLooper()).idle();
        assertEquals("another app can't change the list", View.VISIBLE, onScreen(R.id.LlCircleLineLayout).getVisibility());

        // The tap opens the menu after the one-second wait. Each row must have a name and a loaded
        // icon.
        tap(onScreen(R.id.LlCircleShadeLayout), 1000);
        ViewGroup list = (ViewGroup) onScreen(R.id.LlAppList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.TvAppName)).getText().toString());
            assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.IvAppIcon)).getDrawable());
        }
        // Compared as sets because the test does not fix the row order. The size check that
        // follows catches duplicates that the set would hide.
        assertEquals(new HashSet<>(Arrays.asList(HConstantUtils.ATTENDANCE_NAME, HConstantUtils.PATROL_LESSON_NAME)),
                new HashSet<>(names));
        assertEquals(2, names.size());
    }

    @Test
    public void visibleServiceWithNoStoredListAsksForTheAppStatus() {
        Robolectric.buildService(HAppService.class).create();
        // Creating the service alone sends no status request. It is sent only once visibility
        // turns on while no list is stored.
        assertFalse(broadcastSent(HConstantUtils.GET_APP_CHANGE_ACTION));
        send(visible(1));
        assertTrue(broadcastSent(HConstantUtils.GET_APP_CHANGE_ACTION));
    }

    @Test
    public void tapOnOneAppLaunchesItOnceOrToastsWhenUninstalled() throws Exception {
        install(ATTENDANCE, true);
        show("[{\"packageName\":\"" + ATTENDANCE + "\",\"status\":\"1\"}]");
        View circle = onScreen(R.id.LlCircleShadeLayout);
        assertNotNull(((ImageView) onScreen(R.id.IvCircleManagerCircleImageView)).getDrawable());

        tap(circle, 0);
        // This second click comes right after the tap with no wait, so it falls inside the
        // one-second guard and must not start a second activity.
        circle.performClick();
        // Launching the attendance app also broadcasts a request to fetch the server address
        // again; the next test checks that this does not happen for the patrol app.
        assertTrue(broadcastSent(HConstantUtils.RE_GET_SERVER_ADDRESS_ACTION));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ATTENDANCE, started.getComponent().getPackageName());
        // The launch comes from a non-activity context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull("a second tap within a second is ignored", shadowOf(app).getNextStartedActivity());

        uninstall(ATTENDANCE);
        // The circle still shows the uninstalled app. Tapping it now launches nothing and shows
        // the uninstall toast instead.
        tap(circle, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(HConstantUtils.APP_UNINSTALL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherAppIsLaunchedWithoutAskingForTheServerAddress() throws Exception {
        install(PATROL, true);
        show("[{\"packageName\":\"" + PATROL + "\",\"status\":\"1\"}]");
        tap(onScreen(R.id.LlCircleShadeLayout), 0);
        assertEquals(PATROL, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(broadcastSent(HConstantUtils.RE_GET_SERVER_ADDRESS_ACTION));
    }

    @Test
    public void menuOpensAndClosesByItemShadeAndTimeout() throws Exception {
        install(ATTENDANCE, true);
        install(PATROL, true);
        show(BOTH);
        View circle = onScreen(R.id.LlCircleShadeLayout);

        circle.performClick();
        // Right after the click there is still only the circle; the menu's two windows appear
        // after the one-second delay, raising the count from 1 to 3.
        assertEquals(1, windows().size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, windows().size());
        View item = ((ViewGroup) onScreen(R.id.LlAppList)).getChildAt(0);
        String name = ((TextView) item.findViewById(R.id.TvAppName)).getText().toString();
        tap(item, 1000);
        // The test does not fix which app the first row holds, so the expected package is derived
        // from the row's name.
        assertEquals(name.equals(HConstantUtils.ATTENDANCE_NAME) ? ATTENDANCE : PATROL,
                shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Choosing an item closes the menu and leaves only the circle.
        assertEquals(1, windows().size());

        tap(circle, 1000);
        // A tap on the shade around the menu closes it as well.
        tap(onScreen(R.id.FlAppShadeLayout), 1000);
        assertEquals(1, windows().size());

        // The menu is still open 19 s after the click and gone by 21 s, so its automatic close
        // falls between those two times.
        tap(circle, 19000);
        assertEquals(3, windows().size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, windows().size());
    }

    @Test
    public void packageChangeOfAKnownAppRefreshesTheEntrance() throws Exception {
        install(ATTENDANCE, true);
        install(PATROL, true);
        show(BOTH);
        uninstall(PATROL);

        // Removing a package that is not on the list leaves the entrance unchanged.
        send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other")));
        assertEquals(View.VISIBLE, onScreen(R.id.LlCircleLineLayout).getVisibility());

        // Removing a listed app refreshes the entrance: one app remains, so the circle switches to
        // the single-app icon.
        send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PATROL)));
        assertEquals(View.GONE, onScreen(R.id.LlCircleLineLayout).getVisibility());
        assertEquals(View.VISIBLE, onScreen(R.id.IvCircleManagerCircleImageView).getVisibility());
    }

    @Test
    public void destroyedServiceRemovesTheCircleAndTheOpenMenu() throws Exception {
        install(ATTENDANCE, true);
        install(PATROL, true);
        ServiceController<HAppService> service = show(BOTH);
        assertEquals(1, windows().size());
        tap(onScreen(R.id.LlCircleShadeLayout), 1000);
        assertEquals(3, windows().size());
        // Destroying the service removes both the circle and the open menu windows.
        service.destroy();
        assertTrue(windows().isEmpty());
    }
}
