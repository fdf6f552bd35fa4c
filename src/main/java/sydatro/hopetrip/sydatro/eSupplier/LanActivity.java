/*
 * Provides the language picker. When the "sydatro" preferences already hold an auth code it goes
 * straight to IndexActivity; otherwise each of the three buttons sets the app locale, saves its
 * code and opens IndexActivity. The saved codes (0 Chinese, 1 Korean, 2 English) are the ones
 * IndexActivity reads back through switch_lan and uses to pick the request's lang parameter.
 */
package sydatro.hopetrip.sydatro.eSupplier;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import java.util.Locale;

public class LanActivity extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences sharedPreferences;
    private  SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lan);
        sharedPreferences = getSharedPreferences("sydatro", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        String auth_code = sharedPreferences.getString("auth_code","");
        // finish does not end onCreate, so the buttons below are still looked up and wired before
        // the activity closes.
        if(!auth_code.equals("")){
                finish();
                startActivity(new Intent(LanActivity.this,IndexActivity.class));
            }
        Button en_button = (Button) findViewById(R.id.english);
        Button ch_button = (Button) findViewById(R.id.china);
        Button ou_button = (Button) findViewById(R.id.oubar);
        en_button.setOnClickListener(this);
        ch_button.setOnClickListener(this);
        ou_button.setOnClickListener(this);
        }


    @Override
    public void onClick(View v) {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int code = 0;
        switch (v.getId()){
            case R.id.english:
                config.locale = Locale.ENGLISH;
                code = 2;
                System.out.println("enlish");
                break;
            case R.id.china:
                config.locale = Locale.SIMPLIFIED_CHINESE;
                code = 0;
                System.out.println("china");

                break;
            case R.id.oubar:
                config.locale = Locale.KOREA;
                code = 1;
                System.out.println("oubar");

        }
        // commit writes the code synchronously, so IndexActivity's onCreate reads the new value
        // when it starts.
        editor.putInt("code", code);
        editor.commit();
        resources.updateConfiguration(config, dm);
        Intent intent=new Intent(LanActivity.this, IndexActivity.class);
        finish();
        startActivity(intent);

    }
}
