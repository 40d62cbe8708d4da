/*
 * Lets the user pick an avatar image from the camera or the gallery, then either returns the
 * original bytes or sends the image through ClipImageActivity for cropping and compression, and
 * reports every outcome through ProfileInterfaceCBEntry to the static callback set by
 * setProfileInterface. FetchProfile starts the activity with a JSON string. onCreate parses that
 * string into compressType, authority and tailorConfig, then shows a bottom chooser popup after a
 * delay. The camera and gallery buttons either launch the source or start a chain of permission
 * dialogs: requestAvatarPermissions, then onRequestPermissionsResult, then retryRequestPermission,
 * then showSettingPrompt. onActivityResult passes the picked or captured URI to gotoClipActivity
 * and handles the crop result. userChooseType stays empty until a source is launched, and that
 * empty value decides whether userCancel reports anything.
 */
package com.t4f.tgs.sdkfileserver.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.t4f.android.R;
import com.t4f.debug.Debug;
import com.t4f.tgs.sdkfileserver.profile.utils.FileURIUtil;
import com.t4f.tgs.sdkfileserver.profile.utils.ResUtil;
import com.t4f.tgs.sdkfileserver.profile.utils.SPUtil;
import com.t4f.tgs.sdkfileserver.profile.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class T4FProfileActivity extends Activity {

    /**
     * Intent extra key for the imageProcess JSON string. FetchProfile writes it and
     * parseImageProcess reads it back in the new instance.
     */
    public static final String INTENT_IMAGE_PROCESS = "T4FAlbum.imageProcess";

    public static final String TAG = "tgs.T4FProfile";
    /**
     * Static, so it is shared by every instance and kept across launches, and it stays null until
     * setProfileInterface is called. Every success, cancel and error in this class is passed to
     * ProfileInterfaceCBEntry together with this value.
     */
    private static GetProfileInterface profileInterface;

    /**
     * Request codes for runtime permissions, matched in onRequestPermissionsResult,
     * requestAvatarPermissions, retryRequestPermission and showSettingPrompt. Code 103 is used for
     * READ_EXTERNAL_STORAGE and code 105 for READ_MEDIA_IMAGES, with or without the
     * partial-selection permission.
     */
    private static final int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 103;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 104;
    private static final int READ_MEDIA_IMAGES_PERMISSION_REQUEST_CODE = 105;

    /**
     * Request codes for startActivityForResult, each matched by a case in onActivityResult.
     */
    private static final int REQUEST_CAPTURE      = 100;
    private static final int REQUEST_PICK         = 101;
    private static final int REQUEST_CROP_PHOTO   = 102;

    /**
     * Preference key written through SPUtil as true once a camera denial comes with no rationale.
     * requestAvatarPermissions reads it and then goes straight to the settings prompt without
     * asking the system again.
     */
    private static String NOT_NEED_CAMERA_FOREVER     = "notNeedCameraForever";
    /**
     * Like the camera key, but shared by both storage request codes, 103 and 105, so a permanent
     * denial of either one skips the system request for both.
     */
    private static String NOT_NEED_STORAGE_FOREVER = "notNeedStorageForever";
    /**
     * Static flag set when the user confirms the retry dialog. If the next denial still allows a
     * rationale, retryRequestPermission shows the settings prompt instead of a second retry
     * dialog. requestAvatarPermissions' positive button, showSettingPrompt and the retry error
     * path reset it to false.
     */
    private static boolean mRetryRequestPermission;

    /**
     * Each of these three flags is set by the positive button of one dialog type, so that dialog's
     * dismiss listener can tell a confirmed close from a cancel. They are only ever set to true
     * and so stay set for the life of this instance.
     */
    boolean mIsClickRequestAvatarPositive = false;
    boolean mIsRetryRequestPermission = false;
    boolean mIsClickShowSettingPositive = false;

    private PopupWindow popupWindow;
    /**
     * Output file for the camera, created in the cache directory by gotoCamera. onActivityResult
     * reads it back on REQUEST_CAPTURE.
     */
    private File tempFile;

    /**
     * Set by openCircleMode or openRectangleMode before the chooser appears, and sent as the
     * "type" extra to ClipImageActivity.
     */
    private int    type = 0;//0无效1圆型2方型
    /**
     * parseImageProcess overwrites this with optInt, which gives 0 when the key is missing.
     * gotoClipActivity skips cropping only for 0, and the crop result is reported as success only
     * for 1.
     */
    private int    compressType = 1;//压缩类型 0 原图 1压缩类型
    /**
     * Filled from tailorConfig's type just before the gallery or camera is launched, and passed
     * along with the success bytes. While it is still empty, userCancel reports a cancel and
     * finishes. After it is set, cancellations come back through onActivityResult instead.
     */
    private String userChooseType = "";//用户选择类型

    //content://后面的authority字符串, 必须与AndroidManifest.xml中
    // <provider>元素的android:authorities属性值一致, 否则报错：java.lang.IllegalArgumentException: Unknown URI content://
    private String authority;

    /**
     * Built only from the "tailor" JSON object. It is non-null whenever parsing succeeded, and it
     * is passed as the "tailor_config" extra to ClipImageActivity.
     */
    private ProfileTailorConfig tailorConfig;                 //剪裁配置

    /**
     * Stays false when the extra is missing or parseImageProcess rejects it. onCreate then
     * finishes without ever showing the chooser.
     */
    private boolean parseImageProcessSuccess = false;

    public static void setProfileInterface(GetProfileInterface profileInterface) {
        T4FProfileActivity.profileInterface = profileInterface;
    }

    /**
     * 快捷使用方法, context可以是其它activity.
     * 请使用setProfileInterface()方法接收回调
     * @param act
     * @param imageProcessJson as:
     *      imageProcess’: {
     *         'compressType': 1,      //可选, 0原图, 1裁剪/压缩输出, 缺省为0
     *         'mime': 'image/jpeg',   //必填, 'image/jpeg' 或 'image/png', 图片保存的格式
     *         'authorities'：'',      //必填, 请写自己项目的包.fileProvider, 注意别写错单词了, 否则报错：java.lang.IllegalArgumentException: Unknown URI content://
     *         'tailor': {             //必填
     *             'type': 'circle',   //可选, 'rectangle', 'circle'【默认】, 剪裁形状
     *             'size': 2048,       //可选, 图片大小最大限制, 默认50K, compressType为0时无效
     *             'width': 1024,      //可选, 图片压缩/裁剪时的宽度, 默认128, 范围[64, 512], compressType为0时无效
     *             'quality': 90       //可选, 图片压缩质量, 默认100, 最大100, 负数按1处理, compressType为0时无效
     *         }
     *     }
     */
    public static void FetchProfile(Activity act, String imageProcessJson) {
        // The JSON is passed through unchecked. A malformed string surfaces only later, as an
        // error callback from the new activity's onCreate, not as an exception here.
        Intent intent = new Intent(act, T4FProfileActivity.class);
        intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
        intent.putExtra(INTENT_IMAGE_PROCESS, imageProcessJson);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t4f_sdkfileserver_profile);

        // 解析参数
        Bundle bundle = getIntent().getExtras();
        // With no extras, or no imageProcess key, parseImageProcessSuccess stays false and nothing
        // is reported to the callback before finishing.
        if (bundle != null) {
            if (bundle.containsKey(INTENT_IMAGE_PROCESS)) {
                parseImageProcessSuccess = parseImageProcess(bundle);
            }
        }

        // On a parse failure, parseImageProcess has already sent its error callback. The activity
        // only closes itself, 500 ms later.
        if(parseImageProcessSuccess == false){
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };
            new Handler().postDelayed(runnable, 500);
            return;
        }

        // The chooser is scheduled 700 ms after creation. tailorConfig is safe to use inside the
        // runnable because parsing succeeds only when the tailor object was present.
        if(userChooseType.equals("")){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Any type other than "rectangle" falls back to circle. For example, "square"
                    // calls openCircleMode and sets type to 1.
                    String getType = tailorConfig.getType();

                    if (getType.equals("rectangle")) {
                        openRectangleMode();
                    } else if (getType.equals("circle")) {
                        openCircleMode();
                    } else {
                        openCircleMode();
                    }
                }
            }, 700);
        }
    }

    private void openCircleMode() { //圆形
        type = 1;
        fetchProfileImage();
    }

    private void openRectangleMode() { //矩形
        type = 2;
        fetchProfileImage();
    }

    /**
     * Builds the bottom chooser with camera, gallery and cancel buttons, and dims the activity
     * window while it is shown.
     */
    private void fetchProfileImage() {
        View mContentView = LayoutInflater.from(this).inflate(
                R.layout.t4f_camera_album_popupwindow, null);

        TextView btnCamera = mContentView.findViewById(R.id.btn_camera);
        TextView btnPhoto = mContentView.findViewById(R.id.btn_photo);
        TextView btnCancel = mContentView.findViewById(R.id.btn_cancel);

        popupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));

        popupWindow.setOutsideTouchable(false); //外侧点击不消失

        // The popup is anchored to a newly inflated copy of the activity layout. If showAtLocation
        // throws, the method returns before dimming the window or wiring any button, and no
        // callback is sent.
        View parentView = LayoutInflater.from(this).inflate(
                R.layout.activity_t4f_sdkfileserver_profile, null);
        int[] locations = new int[2];
        mContentView.getLocationOnScreen(locations); // 获取在当前窗口内的绝对坐标，含通知栏高度

        popupWindow.setAnimationStyle(R.style.T4FAlbum_Bottom_Bar);
        try {
            popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        } catch (Exception e) {
            // 弹窗无法显示时直接返回
            return;
        }

        // The dismiss listener restores alpha to 1 through this same params object, so every way
        // of closing the popup (a button or the back key) undims the window.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.5f;
        getWindow().setAttributes(params);
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });

        // Taps without the camera permission go through the rationale dialog chain. With the
        // permission, the camera is launched at once.
        btnCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                boolean isCameraPermission = Utils.checkPermission(
                        T4FProfileActivity.this, Manifest.permission.CAMERA);
                if (!isCameraPermission) {
                    requestAvatarPermissions(T4FProfileActivity.this,
                            CAMERA_PERMISSION_REQUEST_CODE);
                } else {
                    // 打开相机
                    gotoCamera();
                }
                // Dismissing the popup itself reports nothing. Only the cancel button and back
                // call userCancel.
                popupWindow.dismiss();
            }
        });

        // Which permission is checked depends on both the app's targetSdkVersion and the device's
        // SDK level. For example, an app targeting 34 on an Android 14 device opens the gallery
        // directly when only READ_MEDIA_VISUAL_USER_SELECTED (partial access) is granted.
        btnPhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Apps targeting below API 33 always use READ_EXTERNAL_STORAGE, whatever the
                // device version.
                if(getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU){
                    boolean isStoragePermission = Utils.checkPermission(
                            T4FProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (!isStoragePermission) {
                        requestAvatarPermissions(T4FProfileActivity.this,
                                READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                    } else {
                        // 打开相册
                        gotoPhoto();
                    }
                }
                else{
                    // On API 34 and above, either full image access or the user-selected partial
                    // access is enough to open the gallery.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                        boolean isStoragePermissionForAndroid14 = Utils.checkPermission(
                                T4FProfileActivity.this, Manifest.permission.READ_MEDIA_IMAGES);

                        if (!isStoragePermissionForAndroid14) {
                            // 检查READ_MEDIA_VISUAL_USER_SELECTED权限
                            boolean hasMediaVisualAccess = Utils.checkPermission(
                                    T4FProfileActivity.this,
                                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                            );
                            if(!hasMediaVisualAccess){
                                requestAvatarPermissions(T4FProfileActivity.this,
                                        READ_MEDIA_IMAGES_PERMISSION_REQUEST_CODE);
                            }
                            else{ // 已有部分权限
                                // 打开相册
                                gotoPhoto();
                            }
                        } else {
                            // 打开相册
                            gotoPhoto();
                        }
                    }
                    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        // API 33 has no partial-selection grant, so only READ_MEDIA_IMAGES counts
                        // here.
                        boolean isStoragePermissionForAndroid13 = Utils.checkPermission(
                                T4FProfileActivity.this, Manifest.permission.READ_MEDIA_IMAGES);
                        if (!isStoragePermissionForAndroid13) {
                            requestAvatarPermissions(T4FProfileActivity.this,
                                    READ_MEDIA_IMAGES_PERMISSION_REQUEST_CODE);
                        } else {
                            // 打开相册
                            gotoPhoto();
                        }
                    }
                    else{
                        // The app targets 33 or higher but the device runs below 33, where
                        // READ_MEDIA_IMAGES does not exist, so the legacy storage permission is
                        // checked instead.
                        boolean isStoragePermission = Utils.checkPermission(
                                T4FProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (!isStoragePermission) {
                            requestAvatarPermissions(T4FProfileActivity.this,
                                    READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                        } else {
                            // 打开相册
                            gotoPhoto();
                        }
                    }
                }
                // The popup closes whether the gallery was launched or a permission dialog was
                // shown. That dialog's own listeners then handle cancellation.
                popupWindow.dismiss();
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popupWindow.dismiss();
                userCancel();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back on the chooser closes it and answers cancel, like its cancel button.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // userCancel reports and finishes only if no source has been launched yet.
        // super.onBackPressed then finishes the activity in every case.
        userCancel();
        super.onBackPressed();
    }

    /**
     * Guarded by the empty userChooseType, so a cancel is reported at most once from here. After
     * the camera or gallery has been launched, cancels are reported by cancelBySysCallBack or by
     * the crop-result branch.
     */
    private void userCancel(){
        // 用户取消系统选择图片
        if(userChooseType.equals("")){
            ProfileInterfaceCBEntry.cancel(profileInterface, "user choose cancel");
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int grantResults[]) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // The camera request asks for a single permission, so the first result decides the
                // outcome.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 打开相机
                    gotoCamera();
                } else {
                    Debug.D(TAG, "onRequestPermissionsResult...retryRequestPermission requestCode:"+requestCode);
                    retryRequestPermission(T4FProfileActivity.this, requestCode);
                }
                break;
            case READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
            case READ_MEDIA_IMAGES_PERMISSION_REQUEST_CODE:
                boolean hasPermission = false;


                // When two permissions were requested (API 34 and above), only
                // READ_MEDIA_VISUAL_USER_SELECTED is examined. For example, results [DENIED,
                // GRANTED] for [READ_MEDIA_IMAGES, READ_MEDIA_VISUAL_USER_SELECTED] give true.
                // With one permission, the single result decides. An empty result array leaves the
                // flag false and goes to the retry path.
                if(grantResults.length > 0){
                    if(permissions.length == 2){
                        // 检查READ_MEDIA_VISUAL_USER_SELECTED权限
                        for(int i=0; i<permissions.length; i++){
                            if(permissions[i].equals(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)){
                                if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                    hasPermission = true;
                                }
                                else{
                                    hasPermission = false;
                                }
                                break;
                            }
                        }
                    }
                    else{
                        if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            hasPermission = true;
                        }
                        else{
                            hasPermission = false;
                        }
                    }
                }


                if (hasPermission) {
                    gotoPhoto(); // 打开相册
                } else {
                    Debug.D(TAG, "onRequestPermissionsResult...retryRequestPermission requestCode:"+requestCode);
                    retryRequestPermission(T4FProfileActivity.this, requestCode);
                }
                break;
            default:
                break;
        }
    }

    // 选择图片
    private void gotoPhoto() {
        // Setting this before launching stops userCancel from reporting. The pick's own cancel is
        // reported from onActivityResult instead.
        userChooseType = tailorConfig.getType();
        Intent intentPick = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intentPick, REQUEST_PICK);
    }

    // 选择相机
    private void gotoCamera() {

        // Set before the temp file is created, so every failure below reports error rather than a
        // user cancel.
        userChooseType = tailorConfig.getType();

        // 相机路径
        try {
            // If the cache file cannot be created, an error naming the configured authority is
            // reported and the activity closes.
            tempFile = createImageFile();
        } catch (IOException e) {
            ProfileInterfaceCBEntry.error(profileInterface, "createImageFile error! " + authority);
            finish();
            Debug.E(TAG, "gotoCamera: createImageFile" + e.toString());
            return;
        }

        //实现版本兼容 android 7.0以后不能使用Uri.Form.file 需要转ContentProvider
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // On API 24 and above, the camera app needs a content URI from FileProvider. getUriForFile
        // fails when the authority does not match a declared provider, and that failure is
        // reported as an error that includes the authority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentCamera.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri uri = null;
            try{
                uri = FileProvider.getUriForFile(T4FProfileActivity.this, authority, tempFile);
            }
            catch (Exception e){
                ProfileInterfaceCBEntry.error(profileInterface, "PERMISSION error at provider.authorities: " + authority);
                finish();
                Debug.E(TAG, "gotoCamera: " + e.toString());
                return;
            }

            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            // Below API 24, a plain file URI is handed to the camera app.
            Uri uri = Uri.fromFile(tempFile);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        // startActivityForResult throws when no app handles ACTION_IMAGE_CAPTURE. That case is
        // reported as an error and the activity closes.
        try {
            startActivityForResult(intentCamera, REQUEST_CAPTURE);
        }catch(Exception e){
            ProfileInterfaceCBEntry.error(profileInterface, "start camera error! " + e.toString());
            finish();
            Debug.D(TAG, e.toString());
        }
    }

    /**
     * 在缓存目录中生成临时图片文件
     */
    private File createImageFile() throws IOException {
        // createTempFile inserts random characters between the prefix and the suffix, so two calls
        // in the same millisecond still get distinct names, such as JPEG_<millis>_<random>.jpg.
        String timeStamp = "" + System.currentTimeMillis();

        String imageFileName = "JPEG_" + timeStamp + "_";

        return File.createTempFile(imageFileName, ".jpg", getCacheDir());
    }

    /**
     * Used when the camera or gallery returns without a result. It reports a cancel with the given
     * reason, then closes the activity.
     */
    private void cancelBySysCallBack(String msg){
        ProfileInterfaceCBEntry.cancel(profileInterface, msg);
        finish();
    }

    /**
     * 回调执行
     * int requestCode：请求码。
     * int resultCode ：结果码。结果码用于标识返回数据来自哪个新Activity。
     * Intent data ：一个Intent对象，带有返回的数据。可以通过data.getXxxExtra()方法来获取指定数据类型的数据，用于获取返回的数据。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // There is no default case, so results with other request codes are ignored.
        switch (requestCode) {
            case REQUEST_CAPTURE://调用相机拍照
                // The camera writes into tempFile through EXTRA_OUTPUT, so the returned Intent is
                // not read. A file URI is enough because it only goes to ClipImageActivity or
                // FileURIUtil in this app.
                if (resultCode == RESULT_OK && tempFile != null) {
                    gotoClipActivity(Uri.fromFile(tempFile));
                } else {
                    cancelBySysCallBack("user cancel by camera");
                }
                break;
            case REQUEST_PICK://直接从相册获取
                if (resultCode == RESULT_OK) {
                    // The gallery's chosen item URI comes back in data. gotoClipActivity returns
                    // without a callback when that URI is null.
                    gotoClipActivity(data.getData());
                } else {
                    cancelBySysCallBack("user cancel by album");
                }
                break;
            case REQUEST_CROP_PHOTO://剪切图片返回
                if (resultCode == RESULT_OK) {////剪切成功
                    final Uri uri = data.getData();//当前结点就是通过uri的方式来进行图片的保存与显示
                    // With no URI in the crop result, nothing is reported and the activity stays
                    // open.
                    if (uri == null) {
                        return;
                    }

                    // The cropped image is read with the flag set to true, whereas the uncropped
                    // path in gotoClipActivity passes false.
                    if(compressType == 1){
                        byte[] temp_bytes = FileURIUtil.getByteArrayFromUri(getApplicationContext(), uri, true);
                        ProfileInterfaceCBEntry.success(profileInterface, temp_bytes, userChooseType);
                    }
                    finish();

                } else if(resultCode == RESULT_CANCELED){
                    ProfileInterfaceCBEntry.cancel(profileInterface, "user crop cancel");
                    finish();
                } else if(resultCode == ClipImageActivity.RESULT_COMPRESS_ERROR){
                    ProfileInterfaceCBEntry.errorCompress(profileInterface,
                            data.getStringExtra(ClipImageActivity.EXTRA_ERROR));
                    finish();
                } else {
                    ProfileInterfaceCBEntry.error(profileInterface,
                            "error crop photo by unknown code: " + resultCode);
                    finish();
                }
                break;
        }
    }

    /**
     * With compressType 0, the original image bytes are returned at once and no cropping happens.
     * Any other value launches ClipImageActivity with the shape, the configuration and the source
     * URI, and its answer arrives as REQUEST_CROP_PHOTO.
     */
    public void gotoClipActivity(Uri uri) {
        if (uri == null) {
            return;
        }

        if(compressType == 0){
            byte[] temp_bytes = FileURIUtil.getByteArrayFromUri(getApplicationContext(), uri, false);
            ProfileInterfaceCBEntry.success(profileInterface, temp_bytes, userChooseType);
            finish();
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, ClipImageActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("tailor_config", tailorConfig); //传递自定义配置

        intent.setData(uri);
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    /**
     * Returns true only when mime is exactly image/jpeg or image/png and a tailor object is
     * present. Each rejection sends an error callback before returning false. Missing numeric
     * fields take defaults, and out-of-range ones are clamped.
     */
    private boolean parseImageProcess(Bundle bundle) {
        // 解析json
        String imageProcessJson = bundle.getString(INTENT_IMAGE_PROCESS, "");
        try {
            JSONObject imageProcess = new JSONObject(imageProcessJson);

            compressType = imageProcess.optInt("compressType");
            String mime = imageProcess.optString("mime");
            // The match is exact, so for example "image/jpg" or "IMAGE/PNG" is rejected.
            if (!mime.equals("image/jpeg") && !mime.equals("image/png")) {
                ProfileInterfaceCBEntry.error(profileInterface, "mime not image/jpeg or image/png");
                return false;
            }

            // An empty authority is accepted here. It only matters on the camera path, where
            // FileProvider would fail.
            authority = imageProcess.optString("authorities", "");

            JSONObject tailor = imageProcess.optJSONObject("tailor");
            if (tailor != null) {
                tailorConfig = new ProfileTailorConfig();

                String type = tailor.optString("type", "circle");
                // Default maximum size is 50 * 1024 = 51200, taken from the tailor JSON.
                long size = tailor.optLong("size", 50 * 1024);
                tailorConfig.setSize(size); //最大尺寸, 50K
                tailorConfig.setType(type);

                int width = tailor.optInt("width", 128);
                // Width is clamped to the range [64, 512]. For example, 1024 becomes 512 and 10
                // becomes 64.
                if(width > 512)width = 512;
                if(width < 64)width = 64;
                tailorConfig.setWidth(width);

                int quality = tailor.optInt("quality", 100);
                // Values above 100 become 100 and negatives become 1, while 0 is kept. For
                // example, -5 becomes 1 and 150 becomes 100.
                if(quality > 100)quality = 100;
                if(quality < 0)quality = 1;
                tailorConfig.setQuality(quality);

                // After the mime check above, exactly one of these two branches sets the format.
                if(mime.contains("jpeg")) {
                    //Bitmap.CompressFormat.JPEG :存储jpg格式的图片
                    tailorConfig.setCompressFormat(Bitmap.CompressFormat.JPEG);
                }

                if (mime.contains("png")){
                    // CompressFormat.PNG : PNG格式
                    tailorConfig.setCompressFormat(Bitmap.CompressFormat.PNG);
                }
                return true;

            } else {
                ProfileInterfaceCBEntry.error(profileInterface, "not has tailor set");
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // 参数格式不正确
            ProfileInterfaceCBEntry.error(profileInterface, "image process set error as: " + e.toString());
            return false;
        }
    }

    /**
     * Explains a missing permission before asking for it. If an earlier permanent denial was
     * stored, the settings prompt is shown instead. Otherwise a dialog is shown whose positive
     * button starts the system request, and closing it any other way cancels the whole flow.
     */
    public void requestAvatarPermissions(Activity activity, int mRequestCode) {
        try{
            Debug.D(TAG, "requestAvatarPermissions");
            if(activity == null){
                return ;
            }
            String totalMessage = "";
            // SPUtil.get returns an Object cast to boolean, defaulting to false when the key was
            // never stored.
            if(mRequestCode == CAMERA_PERMISSION_REQUEST_CODE &&
                    (boolean) SPUtil.get(activity, NOT_NEED_CAMERA_FOREVER, false)){
                Debug.D(TAG, "requestAvatarPermissions...if 1");
                showSettingPrompt(activity, mRequestCode);
                return;
            }
            else if(mRequestCode == READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE &&
                    (boolean) SPUtil.get(activity, NOT_NEED_STORAGE_FOREVER, false)){
                Debug.D(TAG, "requestAvatarPermissions...if 2");
                showSettingPrompt(activity, mRequestCode);
                return;
            }
            else if(mRequestCode == READ_MEDIA_IMAGES_PERMISSION_REQUEST_CODE &&
                    (boolean) SPUtil.get(activity, NOT_NEED_STORAGE_FOREVER, false)){
                Debug.D(TAG, "requestAvatarPermissions...if 3");
                showSettingPrompt(activity, mRequestCode);
                return;
            }
            else{
                // The camera message is the default and is replaced for the two storage codes
                // below.
                totalMessage = activity.getString(ResUtil.getStringId(activity, "t4f_str_request_camera"));

                final List<String> finalManifestType = new ArrayList<String>();
                if(mRequestCode == READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE){
                    finalManifestType.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    totalMessage = activity.getString(ResUtil.getStringId(activity, "t4f_str_request_storage"));
                }
                else if(mRequestCode == CAMERA_PERMISSION_REQUEST_CODE){
                    finalManifestType.add(Manifest.permission.CAMERA);
                }
                else if(mRequestCode == READ_MEDIA_IMAGES_PERMISSION_REQUEST_CODE){
                    finalManifestType.add(Manifest.permission.READ_MEDIA_IMAGES);
                    // On API 34 and above, the partial-selection permission is requested alongside
                    // READ_MEDIA_IMAGES. onRequestPermissionsResult then sees two entries and
                    // checks only the partial one.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                        finalManifestType.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
                    }
                    totalMessage = activity.getString(ResUtil.getStringId(activity, "t4f_str_request_storage"));
                }
                else{
                    finalManifestType.add(Manifest.permission.CAMERA);
                }
                Debug.D(TAG, "requestAvatarPermissions manifest:" + finalManifestType);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(totalMessage)
                        .setCancelable(true)
                        .setPositiveButton(activity.getString(ResUtil.getStringId(activity, "t4f_str_request_confirm")),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Debug.D(TAG, "requestAvatarPermissions setPositiveButton");
                                        // Clearing the static flag means the next denial gets one
                                        // retry dialog before the settings prompt.
                                        mRetryRequestPermission = false;
                                        mIsClickRequestAvatarPositive = true;
                                        String[] permissionArr = finalManifestType.toArray(new String[0]);
                                        ActivityCompat.requestPermissions(activity, permissionArr, mRequestCode);
                                    }
                                });
                // The builder's setOnDismissListener exists only from API 17. Older devices use a
                // cancel listener, which fires on back or outside touch but not on the positive
                // button.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismiss also fires after the positive button is pressed. The flag
                            // keeps that case from being treated as a cancel.
                            if(mIsClickRequestAvatarPositive == false){
                                userCancel();
                                finish();
                            }
                        }
                    });
                }
                else {
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(mIsClickRequestAvatarPositive == false){
                                userCancel();
                                finish();
                            }
                        }
                    });
                }
                builder.show();
            }
        }catch(Exception e){
        }
    }

    /**
     * Called after a denial. If the system still allows a rationale, this shows one retry dialog,
     * or the settings prompt if a retry was already confirmed. Without a rationale, the denial is
     * recorded as permanent and the settings prompt is shown.
     */
    public void retryRequestPermission(Activity activity, int mRequestCode) {
        try{
            Debug.D(TAG, "retryRequestPermission");
            // Starts with the camera check, then replaces it for the storage codes. For code 105,
            // only READ_MEDIA_IMAGES is checked, even when the partial permission was also
            // requested.
            boolean isRetry = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.CAMERA);
            if(mRequestCode == READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE){
                isRetry = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            else if(mRequestCode == READ_MEDIA_IMAGES_PERMISSION_REQUEST_CODE){
                isRetry = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_MEDIA_IMAGES);
            }

            // 用户拒绝权限请求，但未选中“不再提醒”
            if (isRetry) {
                Debug.D(TAG, "retryRequestPermission...if");
                //用户拒绝一次权限，即一次点击不在显示
                if(mRetryRequestPermission == true){
                    showSettingPrompt(activity, mRequestCode);
                    return;
                }
                else{
                    final List<String> finalManifestType = new ArrayList<String>();
                    String messagePrompt = activity.getString(ResUtil.getStringId(activity, "t4f_str_retry_camera_prompt"));


                    if(mRequestCode == READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE ||
                            mRequestCode == READ_MEDIA_IMAGES_PERMISSION_REQUEST_CODE) {
                        messagePrompt = activity.getString(ResUtil.getStringId(activity, "t4f_str_retry_storage_prompt"));
                        if(mRequestCode == READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE) {
                            finalManifestType.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        else{
                            finalManifestType.add(Manifest.permission.READ_MEDIA_IMAGES);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                                finalManifestType.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
                            }
                        }
                    }
                    else if(mRequestCode == CAMERA_PERMISSION_REQUEST_CODE){
                        finalManifestType.add(Manifest.permission.CAMERA);
                    }
                    else{
                        finalManifestType.add(Manifest.permission.CAMERA);
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setMessage(messagePrompt)
                            .setCancelable(true)
                            .setPositiveButton(activity.getString(ResUtil.getStringId(activity,"t4f_str_retry_request_confirm")),
                                    new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // The static flag survives into the next
                                            // onRequestPermissionsResult call, which is what
                                            // limits the flow to one retry.
                                            mRetryRequestPermission = true;
                                            mIsRetryRequestPermission = true;
                                            String[] permissionArr = finalManifestType.toArray(new String[0]);
                                            ActivityCompat.requestPermissions(activity, permissionArr, mRequestCode);

                                        }
                                    });
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if(mIsRetryRequestPermission == false){
                                    userCancel();
                                    finish();
                                }
                            }
                        });
                    }
                    else {
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if(mIsRetryRequestPermission == false){
                                    userCancel();
                                    finish();
                                }
                            }
                        });
                    }
                    builder.show();
                }
            }
            // 用户拒绝权限请求，且选中“不再提醒”
            else {
                // A denial with no rationale is treated as permanent. The stored flag makes later
                // taps on the same button skip the system request, and nothing in this class
                // clears it.
                Debug.D(TAG, "retryRequestPermission...else");
                if(mRequestCode == CAMERA_PERMISSION_REQUEST_CODE) {
                    Debug.D(TAG, "retryRequestPermission...else NOT_NEED_CAMERA_FOREVER");
                    SPUtil.put(activity, NOT_NEED_CAMERA_FOREVER, true);
                }
                else if(mRequestCode == READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE ||
                        mRequestCode == READ_MEDIA_IMAGES_PERMISSION_REQUEST_CODE){
                    Debug.D(TAG, "retryRequestPermission...else NOT_NEED_ALBUM_FOREVER");
                    SPUtil.put(activity, NOT_NEED_STORAGE_FOREVER, true);
                }
                showSettingPrompt(activity, mRequestCode);
            }
        }catch(Exception e){
            // On any failure, the retry state is reset and the flow is ended as a user cancel.
            mRetryRequestPermission = false;
            try {
                userCancel();
                finish();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Last step of the permission chain. Either choice ends this activity with a cancel: the
     * positive button opens the main system settings screen first, and any other close just
     * cancels.
     */
    public void showSettingPrompt(Activity activity, int mRequestCode) {
        try{
            // Reset so that a later denial sequence starts again with a retry dialog.
            mRetryRequestPermission = false;
            String message = activity.getString(ResUtil.getStringId(activity, "t4f_str_camera_permission_prompt"));
            if(mRequestCode == READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE ||
                    mRequestCode == READ_MEDIA_IMAGES_PERMISSION_REQUEST_CODE){
                message = activity.getString(ResUtil.getStringId(activity, "t4f_str_storage_permission_prompt"));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(activity.getString(ResUtil.getStringId(activity,"t4f_str_setting")),
                            new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mIsClickShowSettingPositive = true;
                                    // 打开系统设置
                                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                    startActivity(intent);
                                    userCancel();
                                    finish();


                                }
                            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // As with the other dialogs, dismiss after the positive button must not
                        // report a second cancel, and the flag prevents that.
                        if(mIsClickShowSettingPositive == false){

                            userCancel();
                            finish();
                        }
                    }
                });
            }
            else {
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(mIsClickShowSettingPositive == false){
                            userCancel();
                            finish();
                        }
                    }
                });
            }
            builder.show();
        }catch(Exception e){
            // If building or showing the dialog fails, the flow ends as a user cancel.
            userCancel();
            finish();
        }
    }
}
