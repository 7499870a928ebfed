/*
 * Lets the user review a gathered location, edit its name and address, attach up to two pictures
 * and report it. onCreate reads the intent and fills the form, and the image picker results set
 * two local picture paths. submit uploads any picked pictures through the shared HttpDownloadUtil;
 * once the picture URLs are known, reportLocation builds the GatherHistoryInfo and sends it.
 * SubmitHandler turns the outcome into a timeout toast, a failure toast, or a saved history entry
 * and a finished activity. When the "from" extra is "history", the form is read-only and has no
 * submit button.
 */
package com.minotia.defense;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.minotia.R;
import com.minotia.RegistController;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.multi.image.selector.MultiImageSelectorActivity;
import com.squareup.picasso.Picasso;
import com.cyvolio.bluetooth.storage.DateUtils2;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.dataprovider.GatherHistoryHelper;
import com.cyvolio.minotia.system.gather.GatherHistoryInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 采集提交界面
 */

public class LocationSubmitActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "LocationSubmitActivity";

    /**
     * The timeout message is posted when uploads start and removed in reportLocation. The two
     * report codes are posted by the report callback.
     */
    private static final int MSG_COLLECTION_TIMEOUT = 1;
    private static final int MSG_REPORT_SUCC = 2;
    private static final int MSG_REPORT_FAIL = 3;

    /**
     * Picture uploads get 15 seconds before the waiting dialog is closed with a timeout message.
     */
    private final static int TIME_OUT_MS_COLLECTION = 15 * 1000;

    private ImageView typeImage;
    private TextView typeText;
    private EditText nameEdit;
    private ImageView clearNameButton;
    private ImageView importFirstImage;
    private ImageView importNextImage;
    private TextView gatherTimeText;
    private EditText addrEdit;
    private TextView latitudeText;
    private TextView longitudeText;
    private Button submitButton;

    /**
     * location supplies the coordinates and address and is sent with the report. historyInfo is
     * overwritten by buildHistoryInfo just before reporting.
     */
    private BDLocation location;
    private String iconUrl;
    private GatherHistoryInfo historyInfo;

    /**
     * Local file paths returned by the picker. An empty path means that slot keeps its stored URL.
     */
    private ArrayList<String> selectPaths;
    private String firstPicturePath;
    private String secondPicturePath;

    /**
     * Each flag is set once a picked file is shown in its slot; countPictures adds them up.
     */
    private boolean firstPicked;
    private boolean secondPicked;

    private String fromSource;

    /**
     * Pictures chosen so far, which limits how many more the picker may return.
     */
    private int pictureCount = 0;

    /**
     * URLs already stored for this location. They are parsed from locUrlIcon in initView and
     * updated in place by single-picture uploads.
     */
    private List<String> pictureUrls = new ArrayList<>();

    /**
     * The URLs sent with the report, rebuilt at each submit.
     */
    private List<String> uploadedUrls = new ArrayList<>();

    private final Handler handler = new SubmitHandler(this);

    /**
     * Reads the extras "location", "hisInfo" and "from"; any of them may be absent, which leaves
     * that field null.
     */
    private void readIntent() {
        Intent intent = getIntent();
        location = intent.getParcelableExtra("location");
        historyInfo = intent.getParcelableExtra("hisInfo");
        fromSource = intent.getStringExtra("from");
    }

    private void initView() {
        typeImage = (ImageView) findViewById(R.id.im_type);
        typeText = (TextView) findViewById(R.id.collection_type);
        clearNameButton = (ImageView) findViewById(R.id.clear_defense_name);
        importFirstImage = (ImageView) findViewById(R.id.image_import_first);
        importNextImage = (ImageView) findViewById(R.id.image_import_next);
        nameEdit = (EditText) findViewById(R.id.defense_name);
        addrEdit = (EditText) findViewById(R.id.defense_addr);
        latitudeText = (TextView) findViewById(R.id.latitude);
        longitudeText = (TextView) findViewById(R.id.longitude);
        gatherTimeText = (TextView) findViewById(R.id.tv_gather_time);
        submitButton = (Button) findViewById(R.id.collection_submit);
        clearNameButton.setOnClickListener(this);
        importFirstImage.setOnClickListener(this);
        importNextImage.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        ((TextView) (findViewById(R.id.title_name))).setText(R.string.map_gather);
        // In history mode the text fields become non-focusable and the picture slots
        // non-clickable, so the stored entry can only be viewed.
        if ("history".equals(fromSource)) {
            submitButton.setVisibility(View.GONE);
            clearNameButton.setVisibility(View.GONE);
            nameEdit.setFocusable(false);
            nameEdit.setFocusableInTouchMode(false);
            addrEdit.setFocusable(false);
            addrEdit.setFocusableInTouchMode(false);
            importFirstImage.setFocusable(false);
            importFirstImage.setClickable(false);
            importNextImage.setFocusable(false);
            importNextImage.setClickable(false);
        }

        if (historyInfo != null) {
            typeText.setText(historyInfo.resName);
            // The drawable is found by the name held in locIcon. getIdentifier returns 0 when no
            // drawable has that name, and then no icon is loaded.
            int id = getResources().getIdentifier(historyInfo.locIcon, "drawable", getPackageName());
            if (id != 0) {
                Picasso.with(this).load(id)
                        .into(typeImage);
            }
            String name = historyInfo.locName;
            if (!TextUtils.isEmpty(name)) {
                nameEdit.setText(name);
                nameEdit.setSelection(name.length());
            }
            if (!TextUtils.isEmpty(historyInfo.locTime)) {
                String format = getResources().getString(R.string.gather_time);
                gatherTimeText.setText(format + historyInfo.locTime);
                gatherTimeText.setVisibility(View.VISIBLE);
            }
            if ("history".equals(fromSource)) {
                addrEdit.setText(historyInfo.locAddress);
            }


            String urlIcon = historyInfo.locUrlIcon;
            Log.d(TAG, "initView urlIcon= " + urlIcon);

            // With no URLs stored, no picture is loaded; address and coordinates are still filled
            // from location below.


            String[] split = TextUtils.isEmpty(urlIcon) ? new String[0] : urlIcon.split(" ");
            // A stored value such as "[a, b]" splits on spaces into "[a," and "b]". Removing the
            // brackets leaves "a," and "b" in pictureUrls.
            for (int i = 0; i < split.length; i++) {
                pictureUrls.add(split[i].replaceAll("[\\[\\]]", ""));

            }
            if (split.length > 0) {
                // The first entry is also trimmed and stripped of commas, so "a," is loaded as
                // "a".
                iconUrl = pictureUrls.get(0).trim().replaceAll(",", "");
                if (!TextUtils.isEmpty(iconUrl)) {
                    Picasso.with(this).load(iconUrl)
                            .placeholder(R.drawable.defense_pic)
                            .error(R.drawable.default_error).resize(200, 200).centerCrop()
                            .into(importFirstImage);
                }

            }
            if (split.length > 1) {
                iconUrl = pictureUrls.get(1).trim();
                if (!TextUtils.isEmpty(iconUrl)) {
                    Picasso.with(this).load(iconUrl)
                            .placeholder(R.drawable.defense_pic)
                            .error(R.drawable.default_error).resize(200, 200).centerCrop()
                            .into(importNextImage);
                }
            }
        }
        if (location != null) {
            if (!TextUtils.isEmpty(location.getAddrStr())
                    && !"history".equals(fromSource)) {
                addrEdit.setText(location.getAddrStr());
            }
            // Coordinates are shown with six decimals, so 39.9 becomes 39.900000. The fixed locale
            // keeps the decimal point a dot.
            latitudeText.setText(String.format(Locale.CHINA, "%.6f", location.getLatitude()));
            longitudeText.setText(String.format(Locale.CHINA, "%.6f", location.getLongitude()));
        }

    }

    private void submit() {

        uploadedUrls = new ArrayList<>();

        // With no newly picked picture, nothing is uploaded and the stored URLs are reported as
        // they are.
        if (TextUtils.isEmpty(firstPicturePath) && TextUtils.isEmpty(secondPicturePath)) {

            // This assigns the same list, not a copy. The next submit starts with a new list, so
            // pictureUrls is kept.
            uploadedUrls = pictureUrls;

            reportLocation();
        } else {
            // Each picked path is uploaded on its own, with the location id, or -1 when there is
            // no historyInfo. The waiting dialog and the 15-second timeout cover all uploads.
            RegistController.getInstance().showLoginDialog(this,
                    getString(R.string.defense_collecting));
            handler.sendEmptyMessageDelayed(MSG_COLLECTION_TIMEOUT, TIME_OUT_MS_COLLECTION);

            if (!TextUtils.isEmpty(firstPicturePath)) {
                HttpDownloadUtil.getInstance().async_upload(firstPicturePath, 0, null,
                        String.valueOf(historyInfo == null ? -1 : historyInfo.locId), CommonUtils.getLocalNumber(),
                        CommonUtils.getLocalName(), "defense_collection", null, true);
            }
            if (!TextUtils.isEmpty(secondPicturePath)) {
                HttpDownloadUtil.getInstance().async_upload(secondPicturePath, 0, null,
                        String.valueOf(historyInfo == null ? -1 : historyInfo.locId), CommonUtils.getLocalNumber(),
                        CommonUtils.getLocalName(), "defense_collection", null, true);
            }
            // One callback handles every upload response. An empty result is ignored, which leaves
            // the timeout to fire.
            HttpDownloadUtil.getInstance().setCallback(new HttpDownloadUtil.Callback() {
                @Override
                public void onResponse(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        // Both slots were picked in this activity, and each response adds one URL
                        // in arrival order. With no stored URLs, the first response gives [u1] and
                        // the second gives [u1, u2], and only then is the report sent. When just
                        // one path is set, the result is paired with the stored URL of the other
                        // slot.
                        if (countPictures() > 1) {
                            Log.d(TAG, "uploadPicture_onResponse==1");

                            if (pictureUrls.size() == 0) {
                                uploadedUrls.add(result);
                            } else {
                                if (!TextUtils.isEmpty(firstPicturePath) && !TextUtils.isEmpty(secondPicturePath)) {
                                    uploadedUrls.add(result);
                                } else {
                                    if (!TextUtils.isEmpty(firstPicturePath)) {
                                        uploadedUrls.add(result);
                                        uploadedUrls.add(pictureUrls.get(1));
                                    } else if (!TextUtils.isEmpty(secondPicturePath)) {
                                        uploadedUrls.add(pictureUrls.get(0));
                                        uploadedUrls.add(result);
                                    }
                                }
                            }



                            Log.d(TAG, "uploadPicture_onResponse==2" + uploadedUrls.toString());
                            // Fewer than two URLs means another upload response is still due, so
                            // nothing is reported yet.
                            if (uploadedUrls.size() > 1) {
                                reportLocation();
                            }
                        } else {
                            // One slot was picked. With one stored URL, a new first picture
                            // replaces it and a new second picture is appended. With two stored
                            // URLs, the matching slot is replaced. With none, the URL is appended.
                            // For example, stored [a, b] plus a new second picture uploaded as c
                            // gives [a, c].
                            if (pictureUrls.size() == 1) {
                                if (!TextUtils.isEmpty(firstPicturePath)) {
                                    pictureUrls.set(0, result);
                                }
                                if (!TextUtils.isEmpty(secondPicturePath)) {
                                    pictureUrls.add(result);
                                }

                            } else if (pictureUrls.size() == 2) {
                                if (!TextUtils.isEmpty(firstPicturePath)) {
                                    pictureUrls.set(0, result);
                                }
                                if (!TextUtils.isEmpty(secondPicturePath)) {
                                    pictureUrls.set(1, result);
                                }
                            } else {
                                pictureUrls.add(result);
                            }
                            //不使用用户选择的图片,则保持原引用,否则将选择的图片上传到服务器后的链接集合引用到采集图片链接集合
                            uploadedUrls = pictureUrls;
                            reportLocation();


                        }


                    }
                }
            });
        }

    }

    /**
     * Counts the slots, 0 to 2, that show a picked picture. submit uses the count to know whether
     * two upload responses are expected.
     */
    private int countPictures() {
        int count = 0;
        if (firstPicked) {
            count++;
        }
        if (secondPicked) {
            count++;
        }
        return count;
    }

    /**
     * Removing the timeout first stops a late timeout toast after the uploads have finished. An
     * empty name stops here with a hint.
     */
    private void reportLocation() {
        handler.removeMessages(MSG_COLLECTION_TIMEOUT);
        RegistController.getInstance().cancelWaitingDialog();

        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            CommonUtils.showToastText(LocationSubmitActivity.this, getResources().getString(R.string.gather_enter_hint));
            return;
        }
        historyInfo = buildHistoryInfo();
        // This replaces the upload callback on the shared HttpDownloadUtil, so report responses
        // are not handled as upload URLs. Only the exact result "0" counts as success.
        HttpDownloadUtil.getInstance().setCallback(new HttpDownloadUtil.Callback() {
            @Override
            public void onResponse(String result) {
                if (result.equals("0")) {
                    // Posting to the handler moves the outcome onto the handler's thread, where
                    // saving and finishing take place.
                    handler.sendEmptyMessageDelayed(MSG_REPORT_SUCC, 100);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_REPORT_FAIL, 100);
                }
            }
        });
        HttpDownloadUtil.getInstance().async_reportLocation(location, historyInfo);
    }

    /**
     * Writes the form into the existing historyInfo instead of a new object, so historyInfo must
     * be non-null here. Without a location, both coordinates become 0.
     */
    private GatherHistoryInfo buildHistoryInfo() {

        String number = CommonUtils.getLocalNumber();
        double latitude = location == null ? 0 : location.getLatitude();
        double longitude = location == null ? 0 : location.getLongitude();
        // The latitude type is "0" for a negative latitude and "1" otherwise. The longitude type
        // is "1" for a negative longitude and "0" otherwise. For example, latitude 39.9 and
        // longitude 116.4 give latitude type "1" and longitude type "0".
        String lonPrefix = latitude < 0 ? "0" : "1";
        String latPrefix = longitude < 0 ? "1" : "0";
        Log.d(TAG, "resId:" + historyInfo.resId + " locId:" + historyInfo.locId + " icon:" + iconUrl + "userNumber:" + number);
        historyInfo.setLocName(nameEdit.getText().toString());
        historyInfo.setUserNumber(number);
        historyInfo.setLocAddress(addrEdit.getText().toString());
        historyInfo.setLocLongitude(String.valueOf(longitude));
        historyInfo.setLocLongitudeType(String.valueOf(latPrefix));
        historyInfo.setLocLatitude(String.valueOf(latitude));
        historyInfo.setLocLatitudeType(String.valueOf(lonPrefix));
        // 使用采集时间
        String time = DateUtils2.formatDateTimeMillis(System.currentTimeMillis());
        historyInfo.setLocTime(time);
        // The list's toString gives the "[a, b]" form that initView parses back.
        historyInfo.setLocUrlIcon(uploadedUrls.toString());
        return historyInfo;
    }

    /**
     * Called only after a successful report, to store the entry just built.
     */
    private void saveHistory() {
        GatherHistoryHelper.getInstance().addHistory(historyInfo);
    }

    public void openImagePicker(int code) {
        // With two pictures already chosen, the picker gets mode 0 and a limit of 0. With none
        // chosen it may return up to 2, and with one up to 1.
        int mode = pictureCount == 2 ? 0 : 1;

        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        // 根据支持的图片数量进行选择图片
        intent.putExtra("max_select_count", 2 - pictureCount);
        // 选择模式
        intent.putExtra("select_count_mode", mode);
        // 是否显示摄像头
        intent.putExtra("show_camera", true);
        // The request code records which slot opened the picker; any code other than 0 becomes 1.
        if (code == 0) {
            startActivityForResult(intent, 0);
        } else {
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected boolean isNeedShowBottomView() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        Log.d(TAG, "onStartActiviyResult " + requestCode);
        // A cancelled picker leaves the paths and the count unchanged.
        if (resultCode == RESULT_OK) {
            int code = -1;
            switch (requestCode) {
                case 0:
                    // 获取选择结果
                    selectPaths = data.getStringArrayListExtra("select_result");
                    code = 0;
                    break;
                case 1:
                    // 获取选择结果
                    selectPaths = data.getStringArrayListExtra("select_result");
                    code = 1;
                    break;
            }

            Log.d(TAG, "mSelectPath_onActivityResult==" + selectPaths);

            if (selectPaths != null && selectPaths.size() > 0) {

                // The count grows only while it is below 2. For example, 0 plus a two-picture
                // result gives 2, and later results add nothing.
                if (pictureCount < 2) {
                    pictureCount += selectPaths.size();
                }

                // A result for the first slot fills first then second; a result for the second
                // slot fills them in reverse. A two-picture pick therefore fills both slots and
                // overwrites the other slot's path.
                if (code == 0) {
                    firstPicturePath = selectPaths.get(0);
                    if (selectPaths.size() > 1) {
                        secondPicturePath = selectPaths.get(1);
                    }
                } else {
                    secondPicturePath = selectPaths.get(0);
                    if (selectPaths.size() > 1) {
                        firstPicturePath = selectPaths.get(1);
                    }
                }

                // Paths are never cleared, so once a slot has a path it stays marked as picked for
                // countPictures.
                if (firstPicturePath != null) {
                    File file = new File(firstPicturePath);
                    Picasso.with(this).load(file).fit().centerCrop().into(importFirstImage);
                    firstPicked = true;
                }

                if (secondPicturePath != null) {
                    File file = new File(secondPicturePath);
                    Picasso.with(this).load(file).fit().centerCrop().into(importNextImage);
                    secondPicked = true;
                }

            }

            // The list is emptied and dropped after use; the chosen paths remain in the two string
            // fields.
            if (selectPaths != null) {
                selectPaths.clear();
            }
            selectPaths = null;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_defense_name:
                nameEdit.setText("");
                break;
            case R.id.image_import_first:
                openImagePicker(0);
                break;
            case R.id.image_import_next:
                openImagePicker(1);
                break;
            case R.id.collection_submit:
                submit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title layout depends on the device type. readIntent must run before initView, which
        // reads location, historyInfo and fromSource.
        if (DeviceInfo.getInstance().isVariantA()) {
            setTitle(R.layout.title_style_one_x3);
        } else if (DeviceInfo.getInstance().isRestrictedDevice()) {
            setTitle(R.layout.title_style_one_i6);
        } else {
            setTitle(R.layout.title_style_one);
        }
        setContentView(R.layout.activity_location_submit);
        readIntent();
        initView();
    }

    @Override
    protected void onDestroy() {
        // Removing the upload callback and all pending messages keeps late responses and delayed
        // messages from reaching a destroyed activity.
        HttpDownloadUtil.getInstance().removeCallback();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Receives the posts from the upload and report callbacks. A timeout closes the dialog and
     * shows a toast. Success saves the history entry and returns RESULT_OK with result 0. Failure
     * only shows a toast and leaves the form open for another submit.
     */
    private class SubmitHandler extends Handler {

        /**
         * Held weakly; only the timeout case reaches the activity through it.
         */
        WeakReference<Activity> activityRef;

        public SubmitHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COLLECTION_TIMEOUT:
                    Log.d(TAG, "handleMessage, MSG_COLLECTION_TIMEOUT");
                    RegistController.getInstance().cancelWaitingDialog();
                    CommonUtils.showToastText(activityRef.get(), activityRef.get().getString(R.string.collecting_time_out));
                    break;
                case MSG_REPORT_SUCC:
                    Log.d(TAG, "handleMessage, MSG_REPORT_SUCC");
                    saveHistory();
                    Intent intent = new Intent();
                    intent.putExtra("result", 0);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
                case MSG_REPORT_FAIL:
                    CommonUtils.showToastText(LocationSubmitActivity.this, getResources().getString(R.string.collection_fail));
                    break;
            }
        }
    }

}
