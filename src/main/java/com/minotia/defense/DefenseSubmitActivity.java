/*
 * Lets the user review and submit a defense point record. The record bean and a location arrive as
 * intent extras and prefill the address, coordinates, name, remarks and up to two image previews.
 * The user can pick up to two new images. On submit, any newly picked local images are uploaded
 * first, then the record is reported with the resulting image URL list. The upload and report
 * phases share the single HttpDownloadUtil callback slot, so each phase installs its own callback
 * in turn. A 30 second timeout message covers the upload phase, and a report response of "0"
 * returns RESULT_OK and finishes.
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
import com.minotia.defense.model.DefenseListBean;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.multi.image.selector.MultiImageSelectorActivity;
import com.squareup.picasso.Picasso;
import com.cyvolio.model.DeviceInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DefenseSubmitActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "DefenseSubmitActivity";
    private DefenseListBean defenseItem;
    private BDLocation location;
    private EditText addressEdit;
    private TextView latitudeView, longitudeView;
    /**
     * Delay before message 1 is handled by TimeoutHandler; it is scheduled only when at least one
     * local image must be uploaded.
     */
    private final int timeoutMillis = 30000;//30s
    private Button submitButton;
    private ImageView firstImportImage, nextImportImage, statusImage, clearNameImage;
    private EditText remarksEdit;
    /**
     * Paths returned by the image selector for a single result; cleared and nulled after each use.
     */
    private ArrayList<String> selectedPaths;
    /**
     * Running total of images picked across selector results; pickImages limits the next pick to 2
     * minus this value.
     */
    private int selectedCount = 0;
    private String firstPicUrl, secondPicUrl;
    /**
     * Server URLs for images already on the record, in the order they were found. New upload URLs
     * can later replace or extend these.
     */
    private List<String> uploadedImages = new ArrayList<String>();
    /**
     * Image URL list sent with the report; submitDefense either fills it or points it at
     * uploadedImages.
     */
    private List<String> resultImages = new ArrayList<String>();
    /**
     * Local files picked for slot one and slot two; a non-empty value means that slot must be
     * uploaded before reporting.
     */
    private String firstImagePath, secondImagePath;
    private TextView pointNumberView, defenseNameView;
    /**
     * True once a slot shows an image, whether a server URL or a local pick; countUploadedImages
     * counts these to tell the upload callback how many URLs to expect.
     */
    private boolean hasFirstImage, hasSecondImage;
    private View defenseCollectionView;
    private String remarkText;
    private final Handler timeoutHandler = new TimeoutHandler(this);

    /**
     * Holds the activity through a WeakReference so a pending delayed message does not keep a
     * finished activity reachable.
     */
    private static class TimeoutHandler extends Handler {
        WeakReference<Activity> activityRef;

        public TimeoutHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by submitDefense and removed by reportDefense, so this only runs if no
                // report started within timeoutMillis.
                case 1:
                    Log.d("DefenseSubmitActivity", "login timeout, cancelWatingDialog");
                    RegistController.getInstance().cancelWaitingDialog();
                    CommonUtils.showToastText(activityRef.get(),
                            activityRef.get().getString(R.string.collecting_time_out));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Must run before initViews, which reads both fields; onCreate keeps that order.
     */
    private void loadIntentExtras() {
        Intent intent = getIntent();
        defenseItem = (DefenseListBean) intent.getParcelableExtra("itemBean");
        location = (BDLocation) intent.getParcelableExtra("location");
    }

    private void initViews() {
        defenseCollectionView = this.findViewById(R.id.defense_colletion_view);
        statusImage = (ImageView) findViewById(R.id.im_number);
        pointNumberView = (TextView) findViewById(R.id.point_number_view);
        clearNameImage = (ImageView) this.findViewById(R.id.clear_defense_name);
        firstImportImage = (ImageView) this.findViewById(R.id.image_import_first);
        nextImportImage = (ImageView) this.findViewById(R.id.image_import_next);
        defenseNameView = (TextView) findViewById(R.id.defense_name);
        addressEdit = (EditText) findViewById(R.id.defense_addr);
        latitudeView = (TextView) this.findViewById(R.id.latitude);
        longitudeView = (TextView) this.findViewById(R.id.longitude);
        remarksEdit = (EditText) this.findViewById(R.id.remarks);
        submitButton = (Button) this.findViewById(R.id.collection_submit);
        clearNameImage.setOnClickListener(this);
        firstImportImage.setOnClickListener(this);
        nextImportImage.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        TextView title_name = (TextView) findViewById(R.id.title_name);
        title_name.setText(R.string.defense_collection);

        // Fields are prefilled only when a location was passed; without one the views stay empty.
        if (location != null) {
            // The address from the location takes precedence; the record's stored address is used
            // only when that string is empty.
            if (!TextUtils.isEmpty(location.getAddrStr())) {
                addressEdit.setText(location.getAddrStr());
                addressEdit.setSelection(location.getAddrStr().length());
            } else {
                if (!TextUtils.isEmpty(defenseItem.address)) {
                    addressEdit.setText(defenseItem.address);
                    addressEdit.setSelection(defenseItem.address.length());
                }
            }
            // Six decimals with Locale.CHINA keeps '.' as the decimal separator, so reportDefense
            // can read the text back with Double.parseDouble; for example, 31.2304 is shown as
            // "31.230400".
            latitudeView.setText(String.format(Locale.CHINA, "%.6f", location.getLatitude()));
            longitudeView.setText(String.format(Locale.CHINA, "%.6f", location.getLongitude()));

            if (defenseItem != null) {
                pointNumberView.setText(String.valueOf(defenseItem.seqNum));
                if (defenseItem.status == 1) {
                    statusImage.setImageResource(R.drawable.defense_map_completed);
                } else {
                    statusImage.setImageResource(R.drawable.defense_map_uncompleted);
                }

                defenseNameView.setText(defenseItem.name);
                remarksEdit.setText(defenseItem.remark);

                // Existing server images are appended in order. If the first URL is blank but the
                // second is not, the second URL lands at index 0 of uploadedImages.
                if (defenseItem.image.size() > 0) {
                    firstPicUrl = defenseItem.image.get(0).url.trim();
                    if (!TextUtils.isEmpty(firstPicUrl)) {
                        uploadedImages.add(firstPicUrl);
                        Picasso.with(this).load(firstPicUrl).placeholder(R.drawable.defense_pic).error(R.drawable.default_error)
                                .resize(200, 200).centerCrop().into(firstImportImage);
                        hasFirstImage = true;
                    }
                }

                if (defenseItem.image.size() > 1) {
                    secondPicUrl = defenseItem.image.get(1).url.trim();
                    if (!TextUtils.isEmpty(secondPicUrl)) {
                        uploadedImages.add(secondPicUrl);
                        Picasso.with(this).load(secondPicUrl).placeholder(R.drawable.defense_pic).error(R.drawable.default_error)
                                .resize(200, 200).centerCrop().into(nextImportImage);
                        hasSecondImage = true;
                    }
                }
            }
        }
    }

    /**
     * resultImages is rebuilt on every submit, so URLs from an earlier attempt are not carried
     * over.
     */
    private void submitDefense() {
        resultImages = new ArrayList<String>();
        // With no new local picks, nothing is uploaded and the existing server URLs are reported
        // as they are.
        if (TextUtils.isEmpty(firstImagePath) && TextUtils.isEmpty(secondImagePath)) {
            resultImages = uploadedImages;
            reportDefense();
        } else {
            RegistController.getInstance().showLoginDialog(this,
                    this.getString(R.string.defense_collecting));
            timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
            if (!TextUtils.isEmpty(firstImagePath)) {
                HttpDownloadUtil.getInstance().async_upload(firstImagePath, 0, null, String.valueOf(defenseItem.defenseID), CommonUtils.getLocalNumber(),
                        CommonUtils.getLocalName(), "defense_collection", null, true);
            }
            if (!TextUtils.isEmpty(secondImagePath)) {
                HttpDownloadUtil.getInstance().async_upload(secondImagePath, 0, null, String.valueOf(defenseItem.defenseID), CommonUtils.getLocalNumber(),
                        CommonUtils.getLocalName(), "defense_collection", null, true);
            }

            // Each finished upload calls onResponse once with its URL, so with two local images
            // this callback runs twice.
            HttpDownloadUtil.getInstance().setCallback(new HttpDownloadUtil.Callback() {
                @Override
                public void onResponse(String url) {
                    if (!TextUtils.isEmpty(url)) {
                        // Both slots hold an image, so the report waits until resultImages has two
                        // URLs. Example: server image in slot one and a new pick for slot two
                        // gives [uploadedImages.get(0), url], size 2, and the report starts at
                        // once. With two new picks, the first response adds one URL and the second
                        // adds another. The list then follows the order the responses arrive, not
                        // the slot order.
                        if (countUploadedImages() > 1) {
                            Log.d(TAG, "uploadPicture_onResponse==1");
                            if (uploadedImages.size() == 0) {
                                resultImages.add(url);
                            } else {
                                if (!TextUtils.isEmpty(firstImagePath) && !TextUtils.isEmpty(secondImagePath)) {
                                    resultImages.add(url);
                                } else if (!TextUtils.isEmpty(firstImagePath)) {
                                    resultImages.add(url);
                                    resultImages.add(uploadedImages.get(1));
                                } else if (!TextUtils.isEmpty(secondImagePath)) {
                                    resultImages.add(uploadedImages.get(0));
                                    resultImages.add(url);
                                }
                            }
                            Log.d(TAG, "uploadPicture_onResponse==2" + resultImages);
                            if (resultImages.size() > 1) {
                                reportDefense();
                            }
                        } else {
                            if (uploadedImages.size() == 1) {
                                if (!TextUtils.isEmpty(firstImagePath)) {
                                    uploadedImages.set(0, url);
                                }
                                if (!TextUtils.isEmpty(secondImagePath)) {
                                    uploadedImages.add(url);
                                }
                            } else if (uploadedImages.size() == 2) {
                                if (!TextUtils.isEmpty(firstImagePath)) {
                                    uploadedImages.set(0, url);
                                }
                                if (!TextUtils.isEmpty(secondImagePath)) {
                                    uploadedImages.set(1, url);
                                }
                            } else {
                                uploadedImages.add(url);
                            }
                            resultImages = uploadedImages;
                            reportDefense();
                        }
                    }
                }
            });
        }
    }

    /**
     * Counts slots that hold any image, server or local; the range is 0 to 2.
     */
    private int countUploadedImages() {
        int count = 0;
        if (hasFirstImage)
            count++;

        if (hasSecondImage)
            count++;
        return count;
    }

    /**
     * Ends the upload phase: the pending timeout is dropped and the waiting dialog closed before
     * the record fields are updated from the views.
     */
    private void reportDefense() {
        timeoutHandler.removeMessages(1);
        RegistController.getInstance().cancelWaitingDialog();
        if (addressEdit != null)
            defenseItem.address = addressEdit.getText().toString();
        if (remarksEdit != null) {
            remarkText = remarksEdit.getText().toString();
            defenseItem.remark = remarkText;
        }
        // The coordinate text was written by initViews in a '.'-decimal format. Empty text, when
        // no location was passed, leaves the bean's coordinates unchanged.
        if (!TextUtils.isEmpty(latitudeView.getText().toString()))
            defenseItem.latitude = Double.parseDouble(latitudeView.getText().toString());
        if (!TextUtils.isEmpty(longitudeView.getText().toString()))
            defenseItem.longitude = Double.parseDouble(longitudeView.getText().toString());

        HttpDownloadUtil.getInstance().async_reportDefense(CommonUtils.getLocalNumber(), defenseItem, resultImages);
        // Replaces the upload callback, so any later upload responses reach this handler instead.
        HttpDownloadUtil.getInstance().setCallback(new HttpDownloadUtil.Callback() {
            @Override
            public void onResponse(String url) {
                // "0" is the only value treated as success; every other response keeps the
                // activity open so the user can submit again.
                if (url.equals("0")) {//Defense upload success.
                    Intent intent = new Intent();
                    intent.putExtra("result", url);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {//Defense upload failure.
                    // runOnUiThread runs the toast on the main thread, posting it there if this
                    // callback is delivered on another thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.showToastText(DefenseSubmitActivity.this, getResources().getString(R.string.collection_fail));
                        }
                    });
                }

            }
        });
    }

    /**
     * Example: after one image has been picked, selectedCount is 1, so the selector allows 1 more
     * and mode is 1. After two, it allows 0 and mode is 0. The request code records which slot was
     * tapped: 0 for the first slot, 1 for the second.
     */
    public void pickImages(int displayOrderFlag) {
        int mode;
        if (selectedCount == 2) {
            mode = 0;
        } else {
            mode = 1;
        }
        Intent intent = new Intent(DefenseSubmitActivity.this, MultiImageSelectorActivity.class);
        intent.putExtra("max_select_count", 2 - selectedCount);//Maximum number of images allowed.
        intent.putExtra("select_count_mode", mode);
        intent.putExtra("show_camera", true);//Show camera
        if (displayOrderFlag == 0) {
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onStartActiviyResult " + requestCode);
        if (resultCode == RESULT_OK) {
            // Get the returned image paths from extras
            switch (requestCode) {
                case 0:
                    selectedPaths = data.getStringArrayListExtra("select_result");
                    break;
                case 1:
                    selectedPaths = data.getStringArrayListExtra("select_result");
                    break;
                default:
                    break;
            }
            Log.d(TAG, "mSelectPath_onActivityResult==" + selectedPaths);
            if (selectedPaths != null && selectedPaths.size() > 0) {
                // selectedCount is not reduced when a slot is picked again. Picking slot one twice
                // brings it to 2, and the selector then allows 0 more.
                if (selectedCount < 2) {
                    selectedCount = selectedCount + selectedPaths.size();
                }
                if (requestCode == 0) {
                    firstImagePath = selectedPaths.get(0);
                    if (selectedPaths.size() > 1) {
                        secondImagePath = selectedPaths.get(1);
                    }
                } else {
                    secondImagePath = selectedPaths.get(0);
                    if (selectedPaths.size() > 1) {
                        firstImagePath = selectedPaths.get(1);
                    }
                }

                // Paths persist from earlier results, so both previews are reloaded from their
                // local files on each result, not only the slot just picked.
                if (firstImagePath != null) {
                    File imageFile = new File(firstImagePath);
                    Picasso.with(this).load(imageFile).fit().centerCrop().into(firstImportImage);
                    hasFirstImage = true;
                }

                if (secondImagePath != null) {
                    File imageFile = new File(secondImagePath);
                    Picasso.with(this).load(imageFile).fit().centerCrop().into(nextImportImage);
                    hasSecondImage = true;
                }
            }
            // Clearing after use keeps the next result from being mixed with paths from this one.
            if (selectedPaths != null) {
                selectedPaths.clear();
            }
            selectedPaths = null;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_import_first:
                pickImages(0);
                break;
            case R.id.image_import_next:
                pickImages(1);
                break;
            case R.id.collection_submit:
                submitDefense();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title layout is chosen by device type and set before the content view.
        if (DeviceInfo.getInstance().isVariantA()) {
            this.setTitle(R.layout.title_style_one_x3);
        } else if (DeviceInfo.getInstance().isRestrictedDevice()) {
            this.setTitle(R.layout.title_style_one_i6);
        } else {
            this.setTitle(R.layout.title_style_one);
        }

        this.setContentView(R.layout.activity_defense_submit);
        // Intent extras must be loaded before initViews, because initViews reads the location and
        // record bean.
        loadIntentExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity's callback from the shared HttpDownloadUtil and drops any pending
        // timeout, so neither a late response nor the timeout toast reaches a destroyed activity.
        HttpDownloadUtil.getInstance().removeCallback();
        timeoutHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
