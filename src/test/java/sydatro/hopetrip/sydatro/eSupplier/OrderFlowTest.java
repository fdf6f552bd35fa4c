package sydatro.hopetrip.sydatro.eSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.BooleanSupplier;

import orderserver.OrderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, lookup, order screen and check, against the order server stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {
    private OrderServer server;
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("sydatro", Context.MODE_PRIVATE);

    @Before
    public void startServer() throws Exception {
        startServer(1);
    }

    private void startServer(int version) throws Exception {
        server = new OrderServer(8765, version, Path.of("stubs/orderserver/orders.txt"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until done holds, as each request runs on a thread of its own. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks id, waits for the request thread that the click starts and runs what it posted. */
    private static void clickAndWait(Activity activity, int id) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        activity.findViewById(id).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(10_000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LoginActivity signIn(String name, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        clickAndWait(login, R.id.login);
        return login;
    }

    /** Types a code on the home screen and returns what the lookup started. */
    private Intent lookUp(String sn) throws InterruptedException {
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ((EditText) home.findViewById(R.id.check_sn)).setText(sn);
        clickAndWait(home, R.id.submit_sn);
        return shadowOf(home).getNextStartedActivity();
    }

    private CheckActivity open(String sn) throws InterruptedException {
        return Robolectric.buildActivity(CheckActivity.class, lookUp(sn)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signInRefusesEmptyFieldAndWrongPasswordThenSavesAuthCode() throws Exception {
        LoginActivity login = signIn("staff", "");
        assertEquals(login.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
        login = signIn("staff", "wrong");
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs.getString("auth_code", ""));

        login = signIn("staff", "staff123");
        assertTrue(prefs.getString("auth_code", "").length() > 0);
        Intent index = shadowOf(login).getNextStartedActivity();
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class, index).setup().get();
        assertEquals("staff", text(home, R.id.view_username));
    }

    @Test
    public void lookupSendsOnlyThirteenDigitCodes() throws Exception {
        signIn("staff", "staff123");
        assertNull(lookUp("100000000000"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.valid_sn), ShadowToast.getTextOfLatestToast());
        assertNull(lookUp("10000000000a1"));
        Intent check = lookUp("1000000000001");
        assertEquals(CheckActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("1000000000001", check.getStringExtra("check_sn"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void orderScreenShowsEachStatus() throws Exception {
        signIn("staff", "staff123");
        CheckActivity missing = open("9999999999999");
        assertEquals(missing.getString(R.string.no_find_sn_order), text(missing, R.id.check_sn_tip));
        assertEquals(View.INVISIBLE, missing.findViewById(R.id.check_button).getVisibility());
        assertEquals(R.drawable.ic_fail, shadowOf(((android.widget.ImageView) missing.findViewById(R.id.check_green_yellow)).getDrawable()).getCreatedFromResId());

        CheckActivity open = open("1000000000001");
        assertEquals("A10001", text(open, R.id.order_id));
        assertEquals("Kim Minsu", text(open, R.id.guest_name));
        assertEquals("M12345678", text(open, R.id.passno));
        LinearLayout rows = (LinearLayout) open.findViewById(R.id.wrap_order_info);
        assertEquals(4, rows.getChildCount()); // two products, each followed by a spacer
        assertEquals("Seoul City Tour", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Adult-2  ", ((TextView) rows.getChildAt(0).findViewById(R.id.sku_info)).getText().toString());
        assertEquals("VIP  VIP", ((TextView) rows.getChildAt(0).findViewById(R.id.sku_type)).getText().toString());
        assertEquals(View.VISIBLE, open.findViewById(R.id.check_button).getVisibility());

        CheckActivity checked = open("1000000000002");
        assertEquals(checked.getString(R.string.this_sn_checkd), text(checked, R.id.check_sn_tip));
        assertEquals(checked.getString(R.string.string_checked_date) + "2026-11-30 10:15:00", text(checked, R.id.checked_date));
        assertEquals(View.INVISIBLE, checked.findViewById(R.id.check_button).getVisibility());
        assertEquals("", text(open("1000000000003"), R.id.passno));

        checked.findViewById(R.id.check_back).performClick();
        assertTrue(checked.isFinishing());
    }

    @Test
    public void checkingAnOrderShowsItCheckedAndASecondCheckIsRefused() throws Exception {
        signIn("staff", "staff123");
        CheckActivity first = open("1000000000003");
        CheckActivity second = open("1000000000003");
        clickAndWait(first, R.id.check_button);
        assertEquals("Order checked", ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(first).getNextStartedActivity();
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class, back).setup().get();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        CheckActivity again = Robolectric.buildActivity(CheckActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(again.getString(R.string.this_sn_checkd), text(again, R.id.check_sn_tip));

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        clickAndWait(second, R.id.check_button);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Already checked at "));
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void status99ClearsAuthCodeAndOpensSignIn() throws Exception {
        prefs.edit().putString("auth_code", "expired").commit();
        Intent next = lookUp("1000000000001");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", prefs.getString("auth_code", null));
    }

    @Test
    public void newerVersionPostsUpdateNoticeAndDialogShows() throws Exception {
        server.stop();
        startServer(2);
        signIn("staff", "staff123");
        lookUp("1000000000001");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).size() > 0);
        assertEquals(1, shadowOf(manager).size());

        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        home.dialog();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aSilentServerLeavesEachScreenFreeAndEndsInAMessage() throws Exception {
        signIn("staff", "staff123");
        CheckActivity check = open("1000000000001");
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.check_sn)).setText("1000000000001");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("staff");
        ((EditText) login.findViewById(R.id.password)).setText("staff123");
        server.stop();
        int toasts = ShadowToast.shownToastCount();
        // The silent server takes each connection and never answers, so a request waits for
        // its 40 s timeout unless the server closes first.
        try (ServerSocket silent = new ServerSocket(8765, 50, InetAddress.getLoopbackAddress())) {
            long start = System.nanoTime();
            login.findViewById(R.id.login).performClick();
            home.findViewById(R.id.submit_sn).performClick();
            check.findViewById(R.id.check_button).performClick();
            assertTrue(System.nanoTime() - start < 5_000_000_000L);
        }
        await(() -> ShadowToast.shownToastCount() == toasts + 3);
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
    }
}
