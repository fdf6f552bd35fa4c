package sydatro.hopetrip.sydatro.eSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Home screen: language buttons, sidebar and menu; no request is sent. */
@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("sydatro", Context.MODE_PRIVATE);
    private IndexActivity home;

    @Before
    public void openHome() {
        prefs.edit().putString("auth_code", "abc").putString("username", "staff").commit();
        home = Robolectric.buildActivity(IndexActivity.class).setup().get();
    }

    private String startedClass() {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void languageButtonStoresCodeAndReloadsInThatLanguage() {
        home.findViewById(R.id.index_english).performClick();
        assertEquals(2, prefs.getInt("code", -1));
        Intent reload = shadowOf(home).getNextStartedActivity();
        IndexActivity english = Robolectric.buildActivity(IndexActivity.class, reload).setup().get();
        assertEquals("Look up", ((Button) english.findViewById(R.id.submit_sn)).getText().toString());

        english.findViewById(R.id.index_oubar).performClick();
        assertEquals(1, prefs.getInt("code", -1));
        IndexActivity korean = Robolectric.buildActivity(IndexActivity.class, shadowOf(english).getNextStartedActivity()).setup().get();
        assertEquals("조회", ((Button) korean.findViewById(R.id.submit_sn)).getText().toString());
    }

    private void swipe(float from, float to) {
        long now = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 440, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, 440, 0));
    }

    @Test
    public void menuButtonAndSwipesOpenAndCloseTheSidebar() {
        View sidebar = home.findViewById(R.id.sidebar);
        assertEquals(View.INVISIBLE, sidebar.getVisibility());
        home.findViewById(R.id.ic_meau).performClick();
        assertEquals(View.VISIBLE, sidebar.getVisibility());
        assertEquals("staff", ((TextView) home.findViewById(R.id.view_username)).getText().toString());
        assertEquals(4, ((ListView) home.findViewById(R.id.spinner)).getCount());
        home.findViewById(R.id.ic_meau).performClick();
        assertEquals(View.INVISIBLE, sidebar.getVisibility());

        swipe(10, 250);
        assertEquals(View.VISIBLE, sidebar.getVisibility());
        swipe(250, 10);
        assertEquals(View.INVISIBLE, sidebar.getVisibility());
        swipe(10, 150);
        assertEquals(View.INVISIBLE, sidebar.getVisibility());
    }

    @Test
    public void menuRowsReloadSayDevelopingAndLogOut() {
        home.findViewById(R.id.ic_meau).performClick();
        ListView menu = (ListView) home.findViewById(R.id.spinner);
        shadowOf(menu).performItemClick(1);
        assertEquals(home.getString(R.string.developing), ShadowToast.getTextOfLatestToast());
        shadowOf(menu).performItemClick(0);
        assertEquals(IndexActivity.class.getName(), startedClass());

        ShadowToast.reset();
        home.findViewById(R.id.check_auto).performClick();
        assertEquals(home.getString(R.string.developing), ShadowToast.getTextOfLatestToast());

        menu.getChildAt(3).findViewById(R.id.title).performClick();
        assertEquals("", prefs.getString("auth_code", null));
        assertEquals(LoginActivity.class.getName(), startedClass());
    }
}
