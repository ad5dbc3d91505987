/*
 * Shows the outcome of a scanned QR code and uses it to link the phone's FTP server to a PC.
 * onCreate reads the scan from the intent extras, takes the "sid" from the JSON payload, builds a
 * request with FTP credentials, host, port, version code and a device id, and posts it through the
 * Agent API client. The Volley listeners set the step-two status. On an "OK" reply with no FTP
 * session yet, retryHandler checks the FTP service once a second until a session appears or the
 * retries run out. The tips and helpLink fields are written by the response listener and read
 * later by the handler, and showTips lays a dismissible panel over the screen.
 */
package com.valsadex.zxing.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.andexert.library.RippleView;
import com.valsadex.api.Agent;
import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.norletor.ftpservice.FTPServerService;
import com.norletor.softdatacable.AppConfig;
import com.norletor.widgets.PrefCustomBox;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends ActionBarActivity {
    private ImageView resultImage;
    private RelativeLayout stepTwoLayout;
    private TextView stepOneText;
    TextView stepTwoText;
    private String sid;
    /**
     * Counts polls after an OK reply. It is static, so every instance shares it, which is why
     * onCreate, onDestroy and both ends of the poll reset it to 0.
     */
    static int retryCount = 0;
    private ImageView stepOneImage;
    ImageView stepTwoImage;
    ProgressBar stepTwoProgress;
    FrameLayout tipsLayout;
    /**
     * Tip text from an OK reply, kept so retryHandler can show it once a session appears.
     */
    String tips;
    /**
     * Help link from the latest reply, shown with the tips on both success and final failure.
     */
    String helpLink;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Clears any count left over from an earlier instance, because the field is static.
        retryCount = 0;
        setContentView(R.layout.activity_result);

        //set status bar color
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));
        }

        //add action bar and enable navigation
        Toolbar toolbar = (Toolbar) findViewById(R.id.capture_result_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.connectToPc));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        resultImage = (ImageView) findViewById(R.id.result_image);

        stepTwoLayout = (RelativeLayout) findViewById(R.id.stepTwoMainLayout);
        stepOneText = (TextView) findViewById(R.id.step_one_txt);
        stepOneImage = (ImageView) findViewById(R.id.step_one_img);
        stepTwoText = (TextView) findViewById(R.id.step_two_txt);
        stepTwoImage = (ImageView) findViewById(R.id.step_two_img);
        stepTwoProgress = (ProgressBar) findViewById(R.id.step_two_progress);

        // With no extras there is nothing to send, so only step one is marked failed and no
        // request is made.
        if (bundle == null) {
            stepOneText.setText(R.string.step_one_fail);
            stepOneText.setTextColor(getResources().getColor(R.color.red_8));
            stepOneImage.setImageResource(R.drawable.connectpc_fail);
            return;
        }

        // Missing keys give 0, so the image would get zero size. The 16dp margins are converted to
        // pixels, e.g. 16dp at density 2.0 becomes 32 px.
        int width = bundle.getInt("width");
        int height = bundle.getInt("height");
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics());
        layoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics());
        layoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics());
        resultImage.setLayoutParams(layoutParams);

        String result = bundle.getString("result");

        Bitmap bitmap = null;
        // JPEG thumbnail bytes stored under the same key that DecodeHandler.putBitmap writes.
        byte[] compressedBitmap = bundle.getByteArray("barcode_bitmap");
        if (compressedBitmap != null) {
            bitmap = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
            // Mutable copy:
            bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        }

        // When no thumbnail came in, bitmap is still null here and the image is left empty.
        resultImage.setImageBitmap(bitmap);
        stepTwoLayout.setVisibility(View.VISIBLE);

        SharedPreferences appPrefs =
                getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());

        // A result that is not a JSON object, or has no "sid", throws JSONException and lands in
        // the catch that marks step one failed.
        try {
            JSONObject jsonObj = new JSONObject(result);

            // get sid from QR code
            sid = jsonObj.getString("sid");

            // Anonymous login unless the security preference is on; then the stored values are
            // used, still falling back to "anonymous" when unset.
            String username = "anonymous";
            String password = "anonymous";

            if (appPrefs.getBoolean(PrefCustomBox.securityOnPrefKey, false)) {
                username = appPrefs.getString(PrefCustomBox.userNamePrefKey, "anonymous");
                password = appPrefs.getString(PrefCustomBox.passwordPrefKey, "anonymous");
            }

            // Prefers the Wi-Fi address and falls back to the hotspot address only when no Wi-Fi
            // IP is found.
            int port = FTPServerService.getPort();
            InetAddress wifiIp = FTPServerService.getWifiIp(this);
            String host = null;
            if (wifiIp != null)
                host = wifiIp.getHostAddress();
            else
                host = FTPServerService.getHotspotIp();

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("sid", sid);
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            jsonObject.put("host", host);
            jsonObject.put("port", port);

            // Stays -1 when the package lookup fails, so the request is still sent.
            int version = -1;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }

            jsonObject.put("version", version);
            jsonObject.put("id", SdcUtils.getDeviceId2(this));

            // "InitialUser" is used when no token has been stored yet.
            String token = appPrefs.getString("pref_sdc_token", "InitialUser");

            // Initialize the agent with the stored token
            Agent.getInstance().init(this, token);

            // The request is asynchronous; the result arrives later through one of the two
            // listeners built below.
            Agent.getInstance().getApiClient().connectPc(jsonObject,
                    createResponseListener(),
                    createErrorListener());
        } catch (JSONException jsonExp) {
            stepOneText.setText(R.string.step_one_fail);
            stepOneText.setTextColor(getResources().getColor(R.color.red_8));
            stepOneImage.setImageResource(R.drawable.connectpc_fail);
            stepTwoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Any network or server failure marks step two failed and shows the generic unavailable tip
     * without a help link.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stepTwoProgress.setVisibility(View.GONE);
                stepTwoText.setText(R.string.step_two_fail);
                stepTwoText.setTextColor(getResources().getColor(R.color.red_8));
                stepTwoImage.setImageResource(R.drawable.connectpc_fail);
                stepTwoImage.setVisibility(View.VISIBLE);

                //show service not available
                showTips(getResources().getString(R.string.noappsdc_avlb), null);
            }
        };
    }

    /**
     * A reply without "status" counts as "NOK". Only "OK" goes on to check the FTP server;
     * anything else shows the reply's tips, if present, and fails step two at once.
     */
    private Response.Listener<JSONObject> createResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String status = response.optString("status", "NOK");

                helpLink = response.optString("helpLink", null);

                if (!status.equals("OK")) {
                    // Local variable: the tips field keeps its earlier value on this path.
                    String tips = response.optString("tips", null);

                    if (tips != null)
                        showTips(tips, helpLink);

                    stepTwoProgress.setVisibility(View.GONE);
                    stepTwoText.setText(R.string.step_two_fail);
                    stepTwoText.setTextColor(getResources().getColor(R.color.red_8));
                    stepTwoImage.setImageResource(R.drawable.connectpc_fail);
                    stepTwoImage.setVisibility(View.VISIBLE);
                } else {
                    // Stores the tip in the field, falling back to the unavailable text, because
                    // the success message may only be shown later by retryHandler.
                    tips = response.optString("tips",
                            getResources().getString(R.string.noappsdc_avlb));

                    // Check if the ftp server is running and has a session
                    if (FTPServerService.isRunning() &&
                            FTPServerService.getSessionCounts() > 0) {
                        stepTwoProgress.setVisibility(View.GONE);
                        stepTwoText.setText(R.string.step_two_success);
                        stepTwoText.setTextColor(getResources().getColor(R.color.green_7));
                        stepTwoImage.setImageResource(R.drawable.connectpc_done);
                        stepTwoImage.setVisibility(View.VISIBLE);

                        Toast.makeText(ResultActivity.this,
                                R.string.scanConnectedTxt,
                                Toast.LENGTH_LONG).show();

                        //show Tips
                        showTips(tips, helpLink);
                    } else {
                        // No session yet: the first check runs after 1000 ms, and from then on
                        // retryHandler reschedules itself.
                        retryHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            }
        };
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * activity, and its callbacks may touch views.
     */
    @SuppressLint("HandlerLeak")
    Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Drops any other queued poll, so only one chain of checks runs at a time.
                    removeMessages(0);

                    // Check if the ftp server is running and has a session
                    if (FTPServerService.isRunning() &&
                            FTPServerService.getSessionCounts() > 0) {
                        retryCount = 0;
                        stepTwoProgress.setVisibility(View.GONE);
                        stepTwoText.setText(R.string.step_two_success);
                        stepTwoText.setTextColor(getResources().getColor(R.color.green_7));
                        stepTwoImage.setImageResource(R.drawable.connectpc_done);
                        stepTwoImage.setVisibility(View.VISIBLE);

                        Toast.makeText(ResultActivity.this,
                                R.string.scanConnectedTxt,
                                Toast.LENGTH_LONG).show();

                        //show Tips
                        showTips(tips, helpLink);
                    } else {
                        // Worked count: the listener's check plus up to 10 retries gives at most
                        // 11 checks, about 11 seconds, before giving up.
                        if (retryCount < 10) {
                            retryCount++;
                            sendEmptyMessageDelayed(0, 1000);
                        } else {
                            retryCount = 0;
                            stepTwoProgress.setVisibility(View.GONE);
                            stepTwoText.setText(R.string.step_two_fail);
                            stepTwoText.setTextColor(getResources().getColor(R.color.red_8));
                            stepTwoImage.setImageResource(R.drawable.connectpc_fail);
                            stepTwoImage.setVisibility(View.VISIBLE);

                            // The SSID for the failure text comes from the stored "ssid"
                            // preference when the server runs with a hotspot IP. Otherwise it
                            // comes from getWifiInfo index 1 when index 0 is non-null, and it
                            // stays "Unknown" if neither applies.
                            String ssid = "Unknown";
                            if (FTPServerService.isRunning() &&
                                    FTPServerService.getHotspotIp() != null) {
                                SharedPreferences appPrefs =
                                        getSharedPreferences(AppConfig.getAppName(),
                                                AppConfig.getMode());

                                ssid = appPrefs.getString("ssid", "");
                            } else if (SdcUtils.getWifiInfo(ResultActivity.this, 0) != null) {
                                ssid = SdcUtils.getWifiInfo(ResultActivity.this, 1);
                            }

                            //show Tips
                            showTips(getResources().getString(R.string.connectPcFail, ssid),
                                    helpLink);
                        }
                    }

                    break;
                // Any other message code is simply cleared.
                default:
                    removeMessages(msg.what);
                    break;
            }
        }
    };

    /**
     * Empty or null content shows nothing. Each call inflates a new panel and adds it on top of
     * the content view. The tipsLayout field then points to that newest panel, so the cancel click
     * and the back key act on it.
     */
    @SuppressWarnings("deprecation")
    void showTips(String content, final String helpLink) {
        if (TextUtils.isEmpty(content))
            return;

        FrameLayout.LayoutParams tipsParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tipsParams.gravity = Gravity.BOTTOM;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View connectpcTips = inflater.inflate(R.layout.connectpc_tips, null, false);

        tipsLayout = (FrameLayout) connectpcTips.findViewById(R.id.connectpc_tips_layout);
        RippleView rippleView = (RippleView) connectpcTips.findViewById(R.id.connectpc_tips_cancel);
        TextView textView = (TextView) connectpcTips.findViewById(R.id.connectpc_tips_txt);

        rippleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsLayout.setVisibility(View.GONE);
            }
        });

        textView.setText(content);

        RelativeLayout tips_btn_detailsLayout = (RelativeLayout) connectpcTips.findViewById(R.id.tips_btn_detailsLayout);
        // The details button is shown only when a help link exists. It opens the link with
        // ACTION_VIEW, and any failure to start it, such as no app to handle it, is ignored.
        if (TextUtils.isEmpty(helpLink))
            tips_btn_detailsLayout.setVisibility(View.GONE);
        else {
            tips_btn_detailsLayout.setVisibility(View.VISIBLE);
            Button buttonDetails = (Button) connectpcTips.findViewById(R.id.tips_btn_details);
            buttonDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(helpLink));
                        startActivity(openBrowser);
                    } catch (Exception e) {
                        //do nothing
                    }
                }
            });
        }

        addContentView(connectpcTips, tipsParams);

        // Starts the slide-up animation and then makes the panel visible.
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
        tipsLayout.startAnimation(fadeInAnimation);
        tipsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Back first closes a visible tips panel and consumes the key; otherwise it is handled
     * normally.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (tipsLayout != null && tipsLayout.getVisibility() == View.VISIBLE) {
                tipsLayout.setVisibility(View.GONE);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removes pending polls so the handler does not update views after destroy, and resets the
        // shared count.
        retryHandler.removeCallbacksAndMessages(null);
        retryCount = 0;
        super.onDestroy();
    }
}
