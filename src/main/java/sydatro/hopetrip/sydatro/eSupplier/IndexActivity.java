/*
 * Provides the main screen after login. It reads the stored auth code, username and language code
 * from the "sydatro" preferences and sends users without an auth code to LoginActivity; otherwise
 * it builds a sidebar menu and a serial-number lookup form. A valid 13-digit number goes to
 * sendGetRequest on a background thread, which calls the URL in R.string.request_url with the auth
 * code and a lang tag picked from lan_arr by the stored code. The JSON reply either opens
 * CheckActivity or, on status 99, clears the auth code and returns to login, and its version field
 * can raise an update notification. Language buttons store a new code, apply the locale and
 * restart this activity, so onCreate and switch_lan run again with the new setting.
 */
package sydatro.hopetrip.sydatro.eSupplier;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

public class IndexActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Body stream of the latest successful response, assigned only in sendGetRequest.
     */
    InputStream input = null;
    public String msg;
    public static final int GET_METHOD = 1;
    public static final int POST_METHOD = 2;
    /**
     * HTTP status of the most recent request; it stays 1 until sendGetRequest has received a
     * status.
     */
    public  int responseCode = 1;
    private  String auth_code;
    /**
     * Used for both the connect and the read timeout, so one request can wait up to 40 s in each
     * phase.
     */
    private static final int TIME = 40000;// 毫秒
    private static final String ENCODING = "UTF-8";
    private boolean init = true;
    /**
     * Only ever set to true in the shown code, never cleared, so once set it lasts for this
     * activity instance.
     */
    public  boolean updateLater = false;
    /**
     * Touch coordinates: x1/y1 are stored on ACTION_DOWN and compared with x2/y2 on ACTION_UP to
     * detect a horizontal swipe.
     */
    public  int x1 ,x2 ,y1 ,y2;
    public RelativeLayout main_index;
    public Button check_auto;
    public LinearLayout ic_meau;
    public  ViewGroup.LayoutParams sidebarParams;
    public TextView view_username;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    public  LinearLayout sidebar,linearLayout2;
    private Button button;
    private EditText editText;
    private static final String TAG="PP_LL";

    public  String username;
    private ListView spinner;
    public LinearLayout line_main;
    public  ListView mListView;
    public   Drawable[] icon_log_hover;
    private ArrayList<IndexActivity.ListItem> mList;
    /**
     * Stored language code: 0 Chinese, 1 Korean, 2 English, as written by onClick here and in
     * LanActivity.
     */
    private int lan_code;
    private String[] lan_arr;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "sydatro" preferences file is shared with LanActivity; "auth_code", "username" and
        // "code" are read from it here.
        sharedPreferences = getSharedPreferences("sydatro", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        auth_code = sharedPreferences.getString("auth_code", "");
        username = sharedPreferences.getString("username", "");
        lan_code = sharedPreferences.getInt("code",0);
        // Indexed by lan_code in sendGetRequest, so the order must match the codes: 0 gives "cn",
        // 1 "ko", 2 "en".
        lan_arr = new String[]{
                "cn","ko","en"
        };

        msg = "网络连接失败";

        // Applied before setContentView so the layout and string arrays below load in the stored
        // language.
        switch_lan(lan_code);
        // Without an auth code no layout is set and no views are looked up; the activity closes
        // and LoginActivity opens instead.
        if(auth_code.equals("")){
            Intent  intent = new Intent(IndexActivity.this,LoginActivity.class);
            try {
                finish();

                startActivity(intent);

            }catch (Exception e){
                Toast.makeText(getApplicationContext(), e.toString(),Toast.LENGTH_LONG).show();
            }
        }else{
            setContentView(R.layout.activity_new_index);
            mListView = (ListView) findViewById(R.id.spinner);
            main_index = (RelativeLayout) findViewById(R.id.index_main);
            view_username = (TextView) findViewById(R.id.view_username);
            try {
                view_username.setText(username);
            }catch(Exception e){
                Toast.makeText(getApplicationContext(), e.toString(),Toast.LENGTH_LONG).show();
            }

            // list_meau supplies the menu titles, and their positions decide the actions in both
            // click handlers below: 0 reloads, 1 and 2 show a notice, 3 logs out.
            String [] titles = getResources().getStringArray(R.array.list_meau);

            // The loop below reads icon_log[i] for every title, so list_meau must not have more
            // entries than this array and must list them in the same order.
            Drawable [] icon_log = {
                    getBaseContext().getResources().getDrawable(R.mipmap.ico_barcode),
                    getBaseContext().getResources().getDrawable(R.mipmap.ico_statisitc),
                    getBaseContext().getResources().getDrawable(R.mipmap.ico_cong),
                    getBaseContext().getResources().getDrawable(R.mipmap.ico_logout)
            };

            icon_log_hover = new Drawable[]{
                    getBaseContext().getResources().getDrawable(R.mipmap.ico_barcode_hover),
                    getBaseContext().getResources().getDrawable(R.mipmap.ico_statisitc_hover),
                    getBaseContext().getResources().getDrawable(R.mipmap.ico_cong_hover),
                    getBaseContext().getResources().getDrawable(R.mipmap.ico_logout_hover)
            };

            mList = new ArrayList<IndexActivity.ListItem>();

            for (int i = 0; i < titles.length; i++) {
                ListItem li1 = new ListItem();
                li1.setImage(icon_log[i]);
                li1.setTitle(titles[i]);
                mList.add(li1);
            }


            MainListViewAdapter mAdapter = new MainListViewAdapter();
            mListView.setAdapter(mAdapter);

            ic_meau = (LinearLayout) findViewById(R.id.ic_meau);
            editText = (EditText) findViewById(R.id.check_sn);
            button = (Button) findViewById(R.id.submit_sn);
            spinner = (ListView) findViewById(R.id.spinner);
            sidebar = (LinearLayout) findViewById(R.id.sidebar);
            // Kept so onTouchEvent can compare the touch-down x position with the sidebar's width.
            sidebarParams = sidebar.getLayoutParams();
            // The phone input type brings up a numeric keypad for the serial number.
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
            linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
            // The menu icon toggles the sidebar between VISIBLE and INVISIBLE; INVISIBLE keeps its
            // space in the layout.
            ic_meau.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int visi = sidebar.getVisibility();
                    if(visi == View.VISIBLE){
                        sidebar.setVisibility(View.INVISIBLE);
                    }else{
                        sidebar.setVisibility(View.VISIBLE);
                    }
                 }
              });
            findViewById(R.id.index_english).setOnClickListener(this);
            findViewById(R.id.index_china).setOnClickListener(this);
            findViewById(R.id.index_oubar).setOnClickListener(this);
            check_auto = (Button) findViewById(R.id.check_auto);
            check_auto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getApplicationContext(), R.string.developing,Toast.LENGTH_LONG).show();

                }
            });

            // Uses the same position mapping as the title click listener in
            // MainListViewAdapter.getView.
            spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if(position == 2 || position == 1){
                        Toast.makeText(getApplicationContext(),R.string.developing, Toast.LENGTH_LONG).show();
                    }
                    // Reloads this screen by finishing it and starting a fresh instance.
                    if(position == 0){
                        finish();
                        Intent it = new Intent(IndexActivity.this,IndexActivity.class);
                        startActivity(it);
                    }
                    // Logging out clears only auth_code; username and language code stay in
                    // preferences. commit writes synchronously, so the cleared value is saved
                    // before LoginActivity starts.
                    if(position == 3){
                        editor.putString("auth_code", "");
                        editor.commit();

                        finish();
                        startActivity(new Intent(IndexActivity.this,LoginActivity.class));
                    }


                }
            });
            // An intent carrying exchange_status "1" re-runs the lookup for back_exchange_sn as
            // soon as the screen opens. When the extra is absent, getStringExtra returns null, the
            // equals call throws and the empty catch lets a normal launch continue.
            Intent intent = getIntent();
            try {
                if (intent.getStringExtra("exchange_status").equals("1")) {
                    final String back_exchange_sn = intent.getStringExtra("back_exchange_sn");
                    // The request runs on a new thread because sendGetRequest does network I/O; a
                    // failure is reported through runOnUiThread so the toast is shown from the UI
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sendGetRequest(back_exchange_sn);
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
            } catch (Exception e) {
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String check_sn = editText.getText().toString();

                    Boolean b = StringFilter(check_sn);
                    // A serial number is accepted only when it has exactly 13 characters and
                    // StringFilter finds all of them digits; for example "4006381333931" passes,
                    // while "400638133393A" or a 12-digit value is rejected with the valid_sn
                    // message.
                    if (check_sn.equals("") || check_sn == null || check_sn.length() != 13 || b != true) {
                        Toast.makeText(getApplicationContext(), R.string.valid_sn, Toast.LENGTH_LONG).show();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    sendGetRequest(check_sn);
                                } catch (final Exception e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }

        });
    }

    }

    /**
     * Returns true when every character of text is an ASCII digit 0–9. Each character is looked up
     * with Arrays.binarySearch in s_arr, which works because s_arr is in ascending order; the
     * first miss sets the result to false and stops the loop. Empty text has no characters to
     * check and returns true, so callers need their own length check.
     */
    public static Boolean StringFilter(String text) throws PatternSyntaxException {
        Boolean b = true;
        char[] s_arr = new char[]{'0','1','2','3','4','5','6','7','8','9'};

        char[] arr = text.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            int posi = Arrays.binarySearch(s_arr, arr[i]);
            if(posi >= 0) {
                b = true;
            }else {
                b = false;
                break;
            }
        }
        return b;
    }

    /**
     * Handles the three language buttons. The chosen locale goes into the shared Configuration and
     * its code is committed under "code", then the activity restarts so onCreate reloads its text
     * through switch_lan.
     */
    @Override
    public void onClick(View v) {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int code = 0;
        switch (v.getId()){
            case R.id.index_english:
                config.locale = Locale.ENGLISH;
                code = 2;
                break;
            case R.id.index_china:
                config.locale = Locale.SIMPLIFIED_CHINESE;
                code = 0;

                break;
            case R.id.index_oubar:
                config.locale = Locale.KOREA;
                code = 1;

        }
        editor.putInt("code", code);
        editor.commit();
        resources.updateConfiguration(config, dm);
        finish();
        Intent intent=new Intent(IndexActivity.this, IndexActivity.class);
        startActivity(intent);
    }

    /**
     * Detects swipes over the whole screen. A touch that starts right of the sidebar's width
     * closes an open sidebar, and on release a horizontal move of more than 200 px opens it (left
     * to right) or closes it (right to left). For example, down at x=40 and up at x=300 gives 260
     * and opens it; down at 500 and up at 100 gives 400 and closes it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int touchEvent=event.getAction();
        switch (touchEvent){
            case MotionEvent.ACTION_DOWN:
                x1= (int) event.getX();

                int visi = sidebar.getVisibility();
                if(visi == View.VISIBLE && x1 > sidebarParams.width){
                    sidebar.setVisibility(View.INVISIBLE);
                }
                y1= (int) event.getY();break;
            case MotionEvent.ACTION_UP:
                x2 = (int) event.getX();
                y2= (int) event.getY();
                if(x2-x1 > 200) {
                   sidebar.setVisibility(View.VISIBLE);

              }
              if(x1-x2>200){
                      sidebar.setVisibility(View.INVISIBLE);
              }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Holds one row's child views and is attached to the row as its tag, so recycled rows skip
     * findViewById.
     */
    class ListItemView {
        ImageView imageView;
        TextView textView;

    }

    /**
     * One menu entry: the icon and title shown by MainListViewAdapter.
     */
    class ListItem {
        private Drawable image;

        private String title;

        public Drawable getImage() {
            return image;
        }

        public void setImage(Drawable image) {
            this.image = image;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Adapter over mList; a row's position also serves as its item id.
     */
    class MainListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemView mListItemView;
            // Only a new row is inflated and has its views looked up; a recycled convertView
            // brings its holder back through getTag.
            if (convertView == null) {
                convertView = LayoutInflater.from(IndexActivity.this).inflate(
                        R.layout.items, null);
                mListItemView = new ListItemView();

                mListItemView.imageView = (ImageView) convertView
                        .findViewById(R.id.image);
                mListItemView.textView = (TextView) convertView
                        .findViewById(R.id.title);
                convertView.setTag(mListItemView);
            } else {
                mListItemView = (ListItemView) convertView.getTag();
            }

            // The position tag is reset on every bind because a recycled row's TextView still
            // carries the tag of the row it showed before; the listener reads the position from
            // the tag at click time.
            mListItemView.textView.setTag(position);
            // Clicking the title text runs the same actions as the ListView item listener in
            // onCreate.
            mListItemView.textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int position = (Integer)v.getTag();
                    if(position == 0){
                        finish();
                        startActivity(new Intent(IndexActivity.this,IndexActivity.class));
                    }
                    if(position == 2 || position == 1){
                        Toast.makeText(getApplicationContext(),R.string.developing, Toast.LENGTH_LONG).show();
                    }
                    if(position == 3){
                        editor.putString("auth_code", "");
                        editor.commit();
                        finish();

                        startActivity(new Intent(IndexActivity.this,LoginActivity.class));
                    }

                }
            });
            Drawable img = mList.get(position).getImage();
            String title = mList.get(position).getTitle();
            mListItemView.imageView.setImageDrawable(img);
            mListItemView.textView.setText(title);
            return convertView;
        }
    }

    /**
     * Applies the locale for a stored code to the app Resources: 0 Simplified Chinese, 1 Korea, 2
     * English. Code 4 instead clears auth_code, finishes and opens LoginActivity, and any other
     * value leaves the current locale in place. The change affects resources loaded after this
     * call, so onCreate runs it before inflating the layout.
     */
    public  void switch_lan(int code){
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        if(code == 0){
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }
        if(code == 1){
            config.locale = Locale.KOREA;
        }
        if(code == 2){
            config.locale = Locale.ENGLISH;
        }
        if(code == 4){
            editor.putString("auth_code", "");
            editor.commit();

            finish();
            startActivity(new Intent(IndexActivity.this,LoginActivity.class));
        }

        resources.updateConfiguration(config, dm);
    }

    /**
     * Posts a "has update" notification with the default sound; because the id is fixed at 1, a
     * later call replaces the earlier notification rather than adding another.
     */
    public  void notifiy(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.logo);
        builder.setContentTitle("提示");
        builder.setContentText("有更新");
        Notification notification = builder.build();
        notification.defaults = NotificationCompat.DEFAULT_SOUND;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(1, notification);

    }

    /**
     * Shows an update prompt whose only button defers the update and posts the notification at
     * once.
     */
    public  void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("系統提示")
                .setMessage("有新版更新，請去更新！")
                .setNegativeButton("稍後去更新", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting updateLater stops sendGetRequest from raising the update
                        // notification again while this activity lives.
                        updateLater = true;
                        notifiy();
                    }
                }).show();
    }

    /**
     * Returns the integer versionCode, which sendGetRequest compares with the server's "version".
     */
    private int getVersionCode() throws Exception
    {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        return packInfo.versionCode;
    }

    /**
     * Looks up one serial number on the server and acts on the JSON reply; it blocks on network
     * I/O, so it is called from worker threads. The reply must contain integer "status" and
     * "version" fields, otherwise JSONObject.getInt throws and the caller reports the exception.
     * Status 99 means the auth code was refused: it is cleared and LoginActivity opens. Any other
     * status passes the raw body and the serial number to CheckActivity.
     */
    private void sendGetRequest(final String check_sn) throws Exception{
        // The policy only logs violations; every caller runs this on a thread of its own, off the
        // UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        String request_url = getString(R.string.request_url);
        // Values are placed into the query string without URL encoding; lan_arr[lan_code] turns
        // the stored code into the lang parameter.
        URL url = new URL(request_url + "?" + "action=sn_check&order_sn=" + check_sn + "&auth_code=" + auth_code+"&lang="+lan_arr[lan_code]);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // auth_code is kept out of the printed URL
        System.out.println(request_url + "?" + "action=sn_check&order_sn=" + check_sn + "&lang="+lan_arr[lan_code]);
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(TIME);
        conn.setReadTimeout(TIME);
        // Any status code other than 200 closes the connection and throws, so the caller shows
        // its message.
        responseCode = conn.getResponseCode();
        if(responseCode == 200){
            input = conn.getInputStream();
            // Lines are joined without separators, which leaves the JSON meaning unchanged because
            // line breaks between JSON tokens are only whitespace.
            BufferedReader buffer = new BufferedReader(new InputStreamReader(input));
            String l;
            StringBuffer bs = new StringBuffer();
            while ((l = buffer.readLine()) != null) {
                bs.append(l);
            }
            buffer.close();
            conn.disconnect();
            JSONObject jsonObject = new JSONObject(bs.toString());
            System.out.println(jsonObject);
            int status = jsonObject.getInt("status");

            int version = jsonObject.getInt("version");
            System.out.println(version);
            int localVersion = getVersionCode();
            // For example, server version 12 against an installed versionCode of 10 posts the
            // notification on its own thread; an equal or lower value posts nothing.
            if(version > localVersion &&  updateLater == false){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        notifiy();
                    }
                }).start();
            }
            if(status != 99){
                Bundle bundle = new Bundle();
                // CheckActivity receives the whole response under "request" and the looked-up
                // number under "check_sn".
                bundle.putString("request",bs.toString());
                bundle.putString("check_sn",check_sn);
                Intent intent = new Intent(this, CheckActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_LONG).show();
                    }
                });
                Intent login_intent = new Intent(this, LoginActivity.class);
                editor.putString("auth_code", "");
                editor.commit();
                startActivity(login_intent);
            }

        }else{
            conn.disconnect();
            throw new IOException("HTTP " + responseCode);
        }
    }


}
