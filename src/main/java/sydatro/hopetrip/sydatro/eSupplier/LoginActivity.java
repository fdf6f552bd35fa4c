package sydatro.hopetrip.sydatro.eSupplier;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sign-in: asks the order server with the user name and password, saves "auth_code" and
 * "username" in "sydatro" and opens IndexActivity; a refused sign-in shows the server's message.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String ENCODING = "UTF-8";
    private static final int TIME = 40000;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    private EditText username;
    private EditText password;
    private int lan_code;
    private String[] lan_arr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sharedPreferences = getSharedPreferences("sydatro", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        lan_code = sharedPreferences.getInt("code", 0);
        lan_arr = new String[]{"cn", "ko", "en"};
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        Button login = (Button) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = username.getText().toString();
                final String pass = password.getText().toString();
                if (name.equals("") || pass.equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.login_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendGetRequest(name, pass);
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.intent_fail, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    private void sendGetRequest(String name, String pass) throws Exception {
        // Like the other screens, the request runs on a thread of its own; violations are only logged
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        String request_url = getString(R.string.request_url);
        URL url = new URL(request_url + "?action=login&username=" + URLEncoder.encode(name, ENCODING) + "&password=" + URLEncoder.encode(pass, ENCODING) + "&lang=" + lan_arr[lan_code]);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(TIME);
        conn.setReadTimeout(TIME);
        int responseCode = conn.getResponseCode();
        if (responseCode == 200) {
            BufferedReader buffer = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer bs = new StringBuffer();
            String l;
            while ((l = buffer.readLine()) != null) {
                bs.append(l);
            }
            buffer.close();
            conn.disconnect();
            JSONObject login_obj = new JSONObject(bs.toString());
            if (login_obj.getString("status").equals("1")) {
                editor.putString("auth_code", login_obj.getString("auth_code"));
                editor.putString("username", name);
                editor.commit();
                finish();
                startActivity(new Intent(LoginActivity.this, IndexActivity.class));
            } else {
                final String msg = login_obj.getString("msg");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            conn.disconnect();
            throw new IOException("HTTP " + responseCode);
        }
    }
}
