package sydatro.hopetrip.sydatro.eSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanActivityTest {

    @Test
    public void eachButtonStoresItsCodeAndTheNextScreensShowThatLanguage() {
        int[] buttons = {R.id.english, R.id.china, R.id.oubar};
        int[] codes = {2, 0, 1};
        String[] signIn = {"Sign in", "登录", "로그인"};
        for (int i = 0; i < buttons.length; i++) {
            LanActivity lan = Robolectric.buildActivity(LanActivity.class).setup().get();
            lan.findViewById(buttons[i]).performClick();
            assertEquals(codes[i], lan.getSharedPreferences("sydatro", Context.MODE_PRIVATE).getInt("code", -1));
            Intent index = shadowOf(lan).getNextStartedActivity();
            assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
            // With no auth_code yet IndexActivity hands on to sign-in, shown in the chosen language
            IndexActivity home = Robolectric.buildActivity(IndexActivity.class, index).setup().get();
            Intent login = shadowOf(home).getNextStartedActivity();
            LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
            assertEquals(signIn[i], ((Button) loginActivity.findViewById(R.id.login)).getText().toString());
        }
    }

    @Test
    public void savedAuthCodeGoesStraightToIndex() {
        RuntimeEnvironment.getApplication().getSharedPreferences("sydatro", Context.MODE_PRIVATE)
                .edit().putString("auth_code", "abc").commit();
        LanActivity lan = Robolectric.buildActivity(LanActivity.class).setup().get();
        assertEquals(true, lan.isFinishing());
        assertEquals(IndexActivity.class.getName(), shadowOf(lan).getNextStartedActivity().getComponent().getClassName());
    }
}
