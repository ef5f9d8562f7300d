package com.renreno.ezmaxmap;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.renreno.ezmaxandroid.EZMaxMobileSplashActivity;
import com.renreno.ezmaxandroid.EZMaxOfflinePhotoSaveActivity;
import com.renreno.ezmaxandroid.EZMaxOfflineVideoSaveActivity;
import com.renreno.ezmaxandroid.EZMaxPhotoUploadActivity;
import com.renreno.ezmaxandroid.EZMaxVideoCustomActivity;
import com.renreno.ezmaxandroid.EZMaxVideoUploadActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public class EZMapActivity extends FragmentActivity {

    private SlidingUpPanelLayout mDetailSlideUp;
    private WebView mDetailWebview;
    private LinearLayout mDetailWebViewLayout;

    private Map<String,Bitmap> mMapMarkerBitmap;
    private OnFocusChangeListener mFocusChangeListener;
    private boolean mIsFocused;

    private DisplayMetrics mDisplayMetrics;
    private float mDisplayDensity;

    private EZMapSearchInputView mSearchInput;
    private ImageView mSearchBarcode;
    private ImageView mSearchClear;
    private ImageButton mLocateButton;
    private View mMapMainLayout;

    public interface OnFocusChangeListener {
        void onFocus();
        void onFocusCleared();
    }

    //创建图标
    private PictureMarkerSymbol createSymbol(String type, double imageWidth) {
        BitmapDrawable markerDrawable;
        Bitmap finalBitmap = mMapMarkerBitmap.get(type);
        float ez = getResources().getDisplayMetrics().density;
        double imageReduceCount = finalBitmap.getWidth() / imageWidth;
        int imageHeight = (int)(finalBitmap.getHeight() / imageReduceCount * ez);
        imageWidth = (imageWidth * ez);
        Resources resources = getResources();
        markerDrawable = new BitmapDrawable(resources, Bitmap.createScaledBitmap(finalBitmap, (int )imageWidth , imageHeight, true));
        return new PictureMarkerSymbol(markerDrawable);
    }

    private void marginLocateButton(int margin) {
        try {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mLocateButton.getLayoutParams();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            mlp.bottomMargin = (int)(margin * metrics.density);
            mLocateButton.setLayoutParams(mlp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //拖放底部容器
    private void setDetailWebviewLayout(String status) {
        try {
            ViewGroup.LayoutParams lp;
            lp = mDetailWebViewLayout.getLayoutParams();
            switch(status) {
                case "COLLAPSE":
                    lp.height = (int) (140 * mDisplayDensity);
                    break;
                case "EXPAND":
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    break;
                case "ANCHOR":
                    lp.height = (int) (mDisplayMetrics.heightPixels * mDetailSlideUp.getAnchorPoint() + 70 * mDisplayDensity);
                    break;
            }
            mDetailWebViewLayout.setLayoutParams(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSearchFocusedInternal(boolean focused) {
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            mIsFocused = focused;
            if (mIsFocused) {
                mSearchInput.requestFocus();
                mSearchInput.setLongClickable(true);
                mSearchBarcode.setVisibility(View.GONE);
                mSearchClear.setVisibility(View.VISIBLE);
                if (mFocusChangeListener != null) {
                    mFocusChangeListener.onFocus();
                }
            } else {
                mSearchInput.clearFocus();
                mMapMainLayout.requestFocus();
                mSearchClear.setVisibility(View.GONE);
                mSearchBarcode.setVisibility(View.VISIBLE);
                mSearchInput.setLongClickable(false);
                if (mFocusChangeListener != null) {
                    mFocusChangeListener.onFocusCleared();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //所有的回调都在此方法中进行处理
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        try {
            switch (requestCode) {
                case 10:
                    if(resultCode != RESULT_OK) break;
                    final String scanValue = intent.getExtras().getString("SCAN_RESULT");
                    mSearchInput.setText(scanValue);
                    clearPinLayerGraphics();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                performSearch(scanValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                case 100:
                    if (resultCode == RESULT_OK) {
                        Intent photoUploadIntent = new Intent(getApplicationContext(), EZMaxPhotoUploadActivity.class);
                        Bundle photoUploadBundle = new Bundle();
                        photoUploadBundle.putString("fotoUploadURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        photoUploadBundle.putString("woNum", EZMapCalloutWebview.mWonum);
                        Hashtable<String, Uri> hashtable = new Hashtable<String, Uri>();
                        hashtable.put("imgUri", getCopyUri(EZMapCalloutWebview.mImageUri));
                        photoUploadBundle.putSerializable("htImage", hashtable);
                        photoUploadIntent.putExtras(photoUploadBundle);
                        startActivityForResult(photoUploadIntent, 200);
                    }
                    break;
                case 2000:
                    if (resultCode != RESULT_OK) break;
                    Uri uri0 = Uri.parse(EZMaxVideoCustomActivity.getVideoOutputFile().getPath());
                    File file0 =new File(EZMaxVideoCustomActivity.getVideoOutputFile().getPath());
                    long videoFileSize = file0.length();  // in bytes
                    Intent videoUploadIntent = new Intent(getApplicationContext(), EZMaxVideoUploadActivity.class);
                    Bundle videoUploadBundle = new Bundle();
                    videoUploadBundle.putString("fotoUploadURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                    videoUploadBundle.putString("woNum", EZMapCalloutWebview.mWonum);
                    Hashtable<String, Uri> hashtable0 = new Hashtable<String, Uri>();
                    hashtable0.put("videoUri", uri0);
                    videoUploadBundle.putSerializable("htImage", hashtable0);
                    videoUploadIntent.putExtras(videoUploadBundle);
                    videoUploadIntent.putExtra("Video Uri", uri0.toString());
                    startActivityForResult(videoUploadIntent, 6000);
                    break;
                case 200:
                    if (resultCode == RESULT_OK) {
                        if (EZMapCalloutWebview.mWebViewDocLinkURL != null && EZMapCalloutWebview.mWebViewDocLinkURL.length() > 0) {
                            mDetailWebview.loadUrl(EZMapCalloutWebview.mWebViewDocLinkURL);
                        } else {
                            mDetailWebview.reload();
                        }
                    }
                    break;
                case 6000:
                    if (resultCode == RESULT_OK) {
                        if (EZMapCalloutWebview.mWebViewDocLinkURL != null && EZMapCalloutWebview.mWebViewDocLinkURL.length() > 0) {
                            mDetailWebview.loadUrl(EZMapCalloutWebview.mWebViewDocLinkURL);
                        } else {
                            mDetailWebview.reload();
                        }
                    }
                    break;
                case 300:
                    if (resultCode != RESULT_OK) break;
                    final Uri gUri = intent.getData();
                    String fileType = "";
                    String uriStr = this.getRealPathFromURI(gUri);
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String extension = "";
                    if (uriStr.lastIndexOf(".") > 0) extension = uriStr.substring(uriStr.lastIndexOf(".") + 1);
                    if (!extension.equalsIgnoreCase("")) {
                        fileType = mime.getMimeTypeFromExtension(extension);
                    }

                    if (fileType == null || fileType.equalsIgnoreCase(""))
                        break;

                    if (fileType.contains("video")) {
                        Uri guri1 = getCopyVideoUri(Uri.parse(uriStr));
                        String filePath = guri1.getPath();
                        EZMaxVideoCustomActivity.setVideoOutputFile(filePath);
                        Intent selectedVIdeoIntent = new Intent(getApplicationContext(), EZMaxVideoUploadActivity.class);
                        Bundle videoBundle = new Bundle();
                        videoBundle.putString("fotoUploadURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        videoBundle.putString("woNum", EZMapCalloutWebview.mWonum);
                        Hashtable<String, Uri> ht = new Hashtable<String, Uri>();
                        ht.put("videoUri", Uri.parse(uriStr));
                        videoBundle.putSerializable("htImage", ht);
                        selectedVIdeoIntent.putExtras(videoBundle);
                        selectedVIdeoIntent.putExtra("Video Uri", guri1.getPath());
                        startActivityForResult(selectedVIdeoIntent, 6000);

                    } else if (fileType.contains("image")) {
                        Uri tempUri = getCopyUri(gUri);

                        Intent selectedPhotoIntent = new Intent(getApplicationContext(), EZMaxPhotoUploadActivity.class);
                        Bundle photoUploadBundle = new Bundle();
                        photoUploadBundle.putString("fotoUploadURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        photoUploadBundle.putString("woNum", EZMapCalloutWebview.mWonum);
                        Hashtable<String, Uri> ht = new Hashtable<String, Uri>();
                        ht.put("imgUri", tempUri);
                        photoUploadBundle.putSerializable("htImage", ht);
                        selectedPhotoIntent.putExtras(photoUploadBundle);
                        startActivityForResult(selectedPhotoIntent, 200);
                    }
                    break;
                case 700:
                    if (resultCode != RESULT_OK) break;
                    final Uri guri = intent.getData();
                    String t = "";
                    String uriStrOff = this.getRealPathFromURI(guri);
                    MimeTypeMap mim = MimeTypeMap.getSingleton();
                    String extensionOff = "";
                    if (uriStrOff.lastIndexOf(".") > 0)
                        extensionOff = uriStrOff.substring(uriStrOff.lastIndexOf(".") + 1);
                    if (!extensionOff.equalsIgnoreCase("")) {
                        t = mim.getMimeTypeFromExtension(extensionOff);
                    }
                    if (t == null || t.equalsIgnoreCase("")) break;
                    if (t.contains("video")) {
                        Uri guri1 = getCopyVideoUri(Uri.parse(uriStrOff));
                        String filePath = guri1.getPath();
                        EZMaxVideoCustomActivity.setVideoOutputFile(filePath);
                        Intent selectedVIdeoIntent = new Intent(getApplicationContext(), EZMaxOfflineVideoSaveActivity.class);
                        Bundle videoBundle = new Bundle();
                        videoBundle.putString("fotoOfflineActionURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        Hashtable<String, Uri> ht = new Hashtable<String, Uri>();
                        ht.put("videoUri", Uri.parse(uriStrOff));
                        videoBundle.putSerializable("htImage", ht);
                        selectedVIdeoIntent.putExtras(videoBundle);
                        selectedVIdeoIntent.putExtra("Video Uri", guri1.getPath());
                        startActivityForResult(selectedVIdeoIntent, 5000);

                    } else if (t.contains("image")) {
                        Uri tUri = getCopyUri(guri);
                        Intent selectedPhotoIntent = new Intent(getApplicationContext(), EZMaxOfflinePhotoSaveActivity.class);
                        Bundle photoUploadBundle = new Bundle();
                        photoUploadBundle.putString("fotoOfflineActionURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        Hashtable<String, Uri> ht = new Hashtable<String, Uri>();
                        ht.put("imgUri", tUri);
                        photoUploadBundle.putSerializable("htImage", ht);
                        selectedPhotoIntent.putExtras(photoUploadBundle);
                        startActivityForResult(selectedPhotoIntent, 900);
                    }
                    break;
                case 800:
                    if (resultCode == RESULT_OK) {
                        Intent photoUploadIntent = new Intent(getApplicationContext(), EZMaxOfflinePhotoSaveActivity.class);
                        Bundle photoUploadBundle = new Bundle();
                        photoUploadBundle.putString("fotoOfflineActionURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        Hashtable<String, Uri> hashtable = new Hashtable<String, Uri>();
                        hashtable.put("imgUri", getCopyUri(EZMapCalloutWebview.mImageUri));
                        photoUploadBundle.putSerializable("htImage", hashtable);
                        photoUploadIntent.putExtras(photoUploadBundle);
                        startActivityForResult(photoUploadIntent, 900);
                    }
                    break;
                case 900:
                    if (resultCode == RESULT_OK) {
                        Bundle bundle = intent.getExtras();
                        String jsCallback = bundle.getString("jsCallBack");
                        String result = bundle.getString("jsonSaveResult");
                        if (jsCallback != null && jsCallback.length() > 0) {
                            jsCallback = jsCallback.replace("EZJSONRESULT", result);
                            mDetailWebview.loadUrl("javascript:" + jsCallback);
                        }
                    }
                    break;
                case 4000:
                    if (resultCode == RESULT_OK) {
                        Uri vuri = Uri.parse(EZMaxVideoCustomActivity.getVideoOutputFile().getPath());
                        Intent photoUploadIntent = new Intent(getApplicationContext(), EZMaxOfflineVideoSaveActivity.class);
                        Bundle photoUploadBundle = new Bundle();
                        photoUploadBundle.putString("fotoOfflineActionURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        Hashtable<String, Uri> hashtable = new Hashtable<String, Uri>();
                        hashtable.put("videoUri", vuri);
                        photoUploadBundle.putSerializable("htImage", hashtable);
                        photoUploadIntent.putExtras(photoUploadBundle);
                        photoUploadIntent.putExtra("Video Uri", vuri.toString());
                        startActivityForResult(photoUploadIntent, 5000);
                    }
                    break;
                case 5000:
                    if (resultCode == RESULT_OK) {
                        Bundle bundle = intent.getExtras();
                        String jsCallback = bundle.getString("jsCallBack");
                        String result = bundle.getString("jsonSaveResult");
                        if (jsCallback != null && jsCallback.length() > 0) {
                            jsCallback = jsCallback.replace("EZJSONRESULT", result);
                            mDetailWebview.loadUrl("javascript:" + jsCallback);
                        }
                    }
                    break;
                case 400:
                    if (resultCode == RESULT_OK) {
                        Bundle bundle = intent.getExtras();
                        String scanURL="";
                        if(EZMapCalloutWebview.mEZScanURL.indexOf("EZSCANVALUE") != -1) {
                            scanURL = EZMapCalloutWebview.mEZScanURL.replace("EZSCANVALUE", bundle.getString("SCAN_RESULT"));
                        } else {
                            scanURL = EZMapCalloutWebview.mEZScanURL + bundle.getString("SCAN_RESULT");
                        }
                        mDetailWebview.loadUrl(scanURL);
                    }
                    break;
                case 500:
                    if (resultCode == RESULT_OK) {
                        Bundle bundle = intent.getExtras();
                        String scanURL = EZMapCalloutWebview.mEZScanURL.replace("EZSCANVALUE", escapeJsString(bundle.getString("SCAN_RESULT")));
                        scanURL = "javascript:"+scanURL;
                        mDetailWebview.loadUrl(scanURL);
                    }
                    break;
                case 1000:
                    if (resultCode == 3) {
                        finish();
                        Intent intent0 = new Intent(getApplicationContext(), EZMaxMobileSplashActivity.class);
                        startActivity(intent0);
                    }
                    break;
                case 600:
                    if (resultCode == RESULT_OK) {
                        setIsFromManualSync(true);
                        Bundle bundle = intent.getExtras();
                        String jsCallback = bundle.getString("jsCallBack");
                        String result = bundle.getString("jsonSyncResult");
                        if (jsCallback != null && jsCallback.length() > 0) {
                            jsCallback = jsCallback.replace("EZJSONRESULT", result);
                            mDetailWebview.loadUrl("javascript:" + jsCallback);
                        }
                    }
                    break;
                case 7000:
                    File attachmentFile = new File(EZMapCalloutWebview.mAttachmentFilePath);
                    attachmentFile.deleteOnExit();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String escapeJsString(String value) {
        if (value == null) return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private void lostSearchFocus() {
        try {
            mSearchInput.clearFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   //强制隐藏键盘
            imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
