/*
 * Shows the result of a serial-number lookup, which arrives as a JSON string in the "request"
 * extra, and lets the user confirm (exchange) that number. onCreate sizes the main area to fill
 * the screen above the button bar, parses the JSON and, by its status, shows a failure tip, the
 * order with its product rows, or the order plus the date it was already checked. Pressing the
 * check button starts a worker thread that calls sendGetRequest with check_sn, the stored
 * auth_code and a language code. When the reply's status is "1", it opens IndexActivity with the
 * exchanged number. The fields responseCode, msg and input are written on that worker thread, and
 * msg is later read by toast runnables posted to the UI thread.
 */
package sydatro.hopetrip.sydatro.eSupplier;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckActivity extends AppCompatActivity {
    private static final String ENCODING = "UTF-8";
    public static final int GET_METHOD = 1;
    public static final int POST_METHOD = 2;
    SharedPreferences sharedPreferences;
    /**
     * Used for both the connect and the read timeout, in milliseconds, so each phase of the
     * request may take up to 40 seconds.
     */
    private static final int TIME = 40000;
    private static final String TAG = "PP_LL";
    InputStream input = null;
    public LinearLayout order_info_view;
    /**
     * Sent as order_sn in the exchange request and handed back to IndexActivity as
     * back_exchange_sn on success.
     */
    public String check_sn;
    /**
     * Starts at 1 and is overwritten with the HTTP status each time sendGetRequest runs.
     */
    public int responseCode = 1;
    /**
     * Written on the worker thread before the toast runnables that read it are posted, so each
     * toast shows the reply just parsed.
     */
    public String msg;
    private int lan_code;
    private String[] lan_arr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        sharedPreferences = getSharedPreferences("sydatro", MODE_PRIVATE);
        setContentView(R.layout.activity_new_check);
        Bundle bundle = intent.getExtras();
        String request = bundle.getString("request").toString();
        check_sn = bundle.getString("check_sn");

        // The stored "code" indexes lan_arr, so it must be 0, 1 or 2. A missing value defaults to
        // 0, which selects "cn".
        lan_code = sharedPreferences.getInt("code", 0);
        lan_arr = new String[]{"cn", "ko", "en"};
        ImageView sign_image = (ImageView) findViewById(R.id.check_green_yellow);
        ImageView imageView_back = (ImageView)findViewById(R.id.check_back);
        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout wrap_check_button = (LinearLayout)findViewById(R.id.wrap_check_button);
        LinearLayout firstMain = (LinearLayout)findViewById(R.id.first_main);
        ViewGroup.LayoutParams params = firstMain.getLayoutParams();

        // An UNSPECIFIED spec with size 0 lets the bar report its natural height, because layout
        // has not run yet in onCreate and its real height would still be 0.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        wrap_check_button.measure(w, h);
        int wrapCheckButtonHeight =wrap_check_button.getMeasuredHeight();


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        // Example: a 1920 px screen and a 160 px button bar give the main area a height of 1760
        // px.
        params.height = height-wrapCheckButtonHeight;
        firstMain.setLayoutParams(params);
        try {
            JSONObject jsonObject = new JSONObject(request);
            System.out.println(request);
            int status = jsonObject.getInt("status");

            TextView check_date = (TextView) findViewById(R.id.checked_date);

            // Status 0 means no order was found: the order line and the check button are hidden,
            // the tip turns red and the fail icon is shown. Any other status takes the order
            // branch.
            if(status==0){
                LinearLayout linearLayout1 = (LinearLayout)findViewById(R.id.line1);
                Button check_button = (Button)findViewById(R.id.check_button);
                TextView textView = (TextView) findViewById(R.id.check_sn_tip);
                linearLayout1.setVisibility(View.INVISIBLE);
                check_button.setVisibility(View.INVISIBLE);
                textView.setText(R.string.no_find_sn_order);
                textView.setTextColor(Color.parseColor("#ff0000"));
                Drawable drawable =getResources().getDrawable(R.drawable.ic_fail);
                sign_image.setImageDrawable(drawable);
            }else{
                String order_info = jsonObject.getString("order_info");
                JSONObject order_obj = new JSONObject(order_info);
                jsonObject.getString("product_info");

                TextView order_id = (TextView) findViewById(R.id.order_id);
                TextView guest_name = (TextView) findViewById(R.id.guest_name);
                TextView passno = (TextView) findViewById(R.id.passno);
                // For status 1 the checked-date view is shrunk to 0 by 0 so it takes no space.
                // Status 2 keeps it and fills it in further down.
                if(status==1){
                    LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) check_date.getLayoutParams();
                    linearParams.height = 0;
                    linearParams.width = 0;
                    check_date.setLayoutParams(linearParams);
                }

                order_id.setText(order_obj.get("order_id").toString());
                guest_name.setText(order_obj.get("guest_name").toString());
                String passno_text;
                // isNull is true both for a missing key and for a JSON null, and in either case
                // the passport field is left empty.
                if(!order_obj.isNull("passno")) {
                    passno_text = order_obj.get("passno").toString();
                }else{
                    passno_text = "";
                }
                passno.setText(passno_text);
                JSONArray jsonArray = jsonObject.getJSONArray("product_info");
                // Holds the goods id of each row by index, so at most 100 product rows fit.
                int[] goodsid = new int[100];
                order_info_view = (LinearLayout) this.findViewById(R.id.wrap_order_info);
                for (int i = 0; i < jsonArray.length(); i++) {
                    //创建打开R.layout.new_product_detail所代表的布局文件
                    View convertView = LayoutInflater.from(this).inflate(
                            R.layout.new_product_detail, null);

                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    TextView use_date = (TextView) convertView.findViewById(R.id.use_date);
                    TextView sku_info = (TextView) convertView.findViewById(R.id.sku_info);
                    TextView sku_type = (TextView)convertView.findViewById(R.id.sku_type);

                    int tmp_goodsid = jsonArray.getJSONObject(i).getInt("goods_id");
                    String tmp_title = jsonArray.getJSONObject(i).getString("title");
                    String tmp_use_date = jsonArray.getJSONObject(i).getString("use_date");
                    String tmp_sku_info = jsonArray.getJSONObject(i).getString("sku_info");

                    String tmp_number = jsonArray.getJSONObject(i).getString("number");
                    String type_special = jsonArray.getJSONObject(i).getString("type_special");
                    String type_seat = jsonArray.getJSONObject(i).getString("type_seat");
                    // getString turns a JSON null into the text "null", which is why the code
                    // compares against that string. A seat value that is not null is displayed as
                    // the type_special value. For example, special "VIP" with seat "A" shows "VIP
                    // VIP".
                    if(type_special .equals("null")){
                        type_special = " ";
                    }
                    if(type_seat.equals("null")){
                        type_seat = " ";
                    }else{
                        type_seat = type_special;
                    }
                    // Newlines are removed and the quantity is appended. For example, sku_info
                    // "Adult\nDay" with number "3" becomes "AdultDay-3  ".
                    String str_sku_info = tmp_sku_info.replace("\n", "")+"-"+tmp_number +"  ";
                    goodsid[i] = tmp_goodsid;
                    sku_type.setText(type_special+"  "+type_seat);
                    title.setText(tmp_title);
                    use_date.setText(tmp_use_date);
                    sku_info.setText(str_sku_info);
                    // A 40 px blank TextView is added after each inflated row to separate the
                    // products.
                    TextView spacer = new TextView(this);
                    spacer.setHeight(40);
                    spacer.setText(" ");
                    order_info_view.addView(convertView);
                    order_info_view.addView(spacer);
                }
            }
            // This check comes after the order branch, so for status 2 the order rows are already
            // shown. This block then adds the orange icon, hides the check button and prints the
            // checked time.
            if(status==2){
                TextView textView = (TextView) findViewById(R.id.check_sn_tip);
                String checked_time = jsonObject.get("checked_time").toString();
                Button check_button = (Button)findViewById(R.id.check_button);
                Drawable drawable =getResources().getDrawable(R.drawable.icon_sign_orange);
                check_button.setVisibility(View.INVISIBLE);
                sign_image.setImageDrawable(drawable);
                check_date.setText(getString(R.string.string_checked_date)+checked_time);
                check_date.setVisibility(View.VISIBLE);
                textView.setTextColor(Color.parseColor("#f8c992"));
                textView.setText(R.string.this_sn_checkd);
            }

        } catch (Exception e) {
            // Any JSON error, such as a missing key or a bad type, stops the rest of the rendering
            // and shows the exception text as a toast. The click listener below is still attached.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

        Button button = (Button) findViewById(R.id.check_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network call runs off the UI thread. Any exception from it is passed back
                // through runOnUiThread so the toast is shown on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendGetRequest(check_sn);
                        }catch(final Exception e){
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
        });
    }

    /**
     * Linear scan that returns true at the first element equal to val. An empty array returns
     * false.
     */
    private boolean in_array(int val, int[] array) {
        Boolean exist = false;
        for (int i = 0; i < array.length; i++) {
            if (val == array[i]) {
                exist = true;
                break;
            }
        }
        return exist;
    }


    private void sendGetRequest(String check_sn) throws Exception {
        // The auth_code saved in the "sydatro" preferences, or "" when none is stored.
        String auth_code = sharedPreferences.getString("auth_code", "");

        // The request runs on a thread of its own; violations are only logged
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()   // or .detectAll() for all detectable problems
                .penaltyLog()
                .build();
        // This policy only logs disk and network use on this thread, which is not the UI thread.
        StrictMode.setThreadPolicy(threadPolicy);

        // The endpoint comes from a string resource, and the action, auth code, order number and
        // language are added as query parameters.
        String request_url = getString(R.string.request_url);
        System.out.println(lan_arr[lan_code]);
        // auth_code and check_sn are URL-encoded as UTF-8, and lang is taken from lan_arr. For
        // example, a stored code of 2 sends lang=en.
        URL url = new URL(request_url + "?action=sn_exchange&auth_code=" + URLEncoder.encode(String.valueOf(auth_code), ENCODING) + "&order_sn=" + URLEncoder.encode(String.valueOf(check_sn), ENCODING) + "&lang="+lan_arr[lan_code]);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(TIME);
        conn.setReadTimeout(TIME);
        // Only a 200 reply is read; any other status closes the connection and throws, so the
        // caller shows the error.
        responseCode = conn.getResponseCode();
        if (responseCode == 200) {

            input = conn.getInputStream();
            // Lines are joined without separators, which is enough for a single JSON reply.
            BufferedReader buffer = new BufferedReader(new InputStreamReader(input));
            StringBuffer bs = new StringBuffer();
            String l = null;
            while ((l = buffer.readLine()) != null) {
                bs.append(l);
            }
            buffer.close();
            conn.disconnect();
            JSONObject exchange_obj = new JSONObject(bs.toString());
            // getString also turns a numeric status into text, so both 1 and "1" from the server
            // take the success branch.
            String exchange_status = exchange_obj.getString("status");
             msg = exchange_obj.getString("msg");
            // On success the server message is toasted and IndexActivity is started with the
            // exchange status and number. Otherwise only the message is toasted.
            if(exchange_status.equals("1")){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                });
                // Started from the worker thread. This activity stays on the back stack, because
                // finish is not called here.
                Intent intent_back = new Intent(this, IndexActivity.class);
                intent_back.putExtra("exchange_status", "1");
                intent_back.putExtra("back_exchange_sn", check_sn);
                startActivity(intent_back);
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }else{
            conn.disconnect();
            throw new IOException("HTTP " + responseCode);
        }
    }
}
