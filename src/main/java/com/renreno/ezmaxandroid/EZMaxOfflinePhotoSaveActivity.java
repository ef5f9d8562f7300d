/*
 * Shows a preview of one photo and lets the user type a document name and description for it. Save
 * writes these into the offline document table through EZMaxDBHelper, using the jsonParam carried
 * in the action URL's query. It sets the result before showing an alert whose OK closes the
 * screen. Cancel ends the screen with RESULT_CANCELED. A save is refused, with an information
 * alert that leaves the screen open, while a background sync is updating or the sync utility asks
 * for a frozen UI.
 */
package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxBackgroundSync;
import com.renreno.ezmobileutil.EZMaxHttpUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Previews a photo and saves it as an offline document record, like EZMaxOfflineVideoSaveActivity
 * does for a video. Extras: "fotoOfflineActionURL" (its query holds jsonParam and jsCallBack) and
 * "htImage" (a map whose "imgUri" is the photo's file Uri). On success it returns jsCallBack and
 * the insert result as "jsonSaveResult" with RESULT_OK.
 */
public class EZMaxOfflinePhotoSaveActivity extends Activity implements View.OnClickListener {

    private EditText mTxBxDocName;
    private EditText mTxBxDocDesc;
    private ImageView mImageView;

    private Button mSave;
    private Button mCancel;

    /**
     * The photo's Uri as a string. It is taken from htImage in onCreate and parsed again on each
     * save.
     */
    private String mImageUri;
    /**
     * Document type used when jsonParam has no "doctype".
     */
    private static final String EMM_OFFLINE_IMG_TYPE_NAME = "OFFLNIMG";
    private EZMaxOfflineSyncProcUtil mSyncUtil;
    /**
     * Replaced in onCreate by the "fotoOfflineActionURL" extra. Its query is parsed only when Save
     * is tapped.
     */
    private String mEZPhotoOfflnActionURL = "";

    /**
     * The activity itself, used as the Context in dialogs and helpers, including inside listeners
     * where this would mean the listener.
     */
    private final Context mApp = this;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fotosaveofflineview);
        Bundle extras = getIntent().getExtras();
        mEZPhotoOfflnActionURL = extras.getString("fotoOfflineActionURL");

        mTxBxDocName = (EditText) findViewById(R.id.docname);
        mTxBxDocDesc = (EditText) findViewById(R.id.docdesc);
        // The cursor starts in the name field.
        mTxBxDocName.requestFocus();

        mSyncUtil = new EZMaxOfflineSyncProcUtil(mApp);
        // Callers put a Hashtable; after the intent is parcelled it arrives as a HashMap.
        Map htImage = (Map) extras.getSerializable("htImage");
        // The preview and both button listeners are set up only when htImage has at least one
        // entry.
        if (htImage != null && htImage.size() > 0) {
            mImageUri = htImage.get("imgUri").toString();
            mImageView = (ImageView) findViewById(R.id.imgpreview);
            try {
                // The image is decoded through the content resolver. A failure is only logged, so
                // the screen stays usable with an empty preview.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(mImageUri));
                mImageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSave = (Button) findViewById(R.id.buttonSave);
            mSave.setOnClickListener(this);
            mCancel = (Button) findViewById(R.id.buttonCancel);
            mCancel.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.buttonSave:
                // Saving is refused while a background sync is updating or the UI must stay frozen.
                if (!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()) {
                    // An indeterminate wait dialog. Both the success path and the failure path
                    // dismiss it before their alert.
                    final ProgressDialog dialog = ProgressDialog.show(mApp, "", getString(R.string.offlinephoto_saving_file_wait), true);
                    try {
                        // The Uri's path component is what gets stored as the document's file
                        // path. A null or empty path goes to the catch below as an error.
                        String strFilePathFull = Uri.parse(mImageUri).getPath();
                        if (strFilePathFull == null || strFilePathFull.length() <= 0) {
                            throw new RuntimeException(getString(R.string.runtime_photo_path_not_found));
                        }

                        // Name and description are passed on as typed; this method does not check
                        // them.
                        String strDocName = mTxBxDocName.getText().toString();
                        String strDocDesc = mTxBxDocDesc.getText().toString();

                        // jsonParam describes the record to attach to. jsCallBack is handed back
                        // untouched so the caller can run it.
                        Map<String, String> parmMap = EZMaxHttpUtil.parseQueryParameters(mEZPhotoOfflnActionURL, "UTF-8");
                        String jsParm = parmMap.get("jsonParam");
                        String jsCallBack = parmMap.get("jsCallBack");
                        if (jsParm == null || jsParm.length() == 0) {
                            throw new RuntimeException(getString(R.string.runtime_json_require_offline_photo_call));
                        }

                        // Malformed jsonParam throws a JSONException here, which ends in the error
                        // alert.
                        JSONObject json = new JSONObject(jsParm);
                        String strImgTpnm = EMM_OFFLINE_IMG_TYPE_NAME;
                        // Only a "doctype" key present in jsonParam replaces OFFLNIMG. For
                        // example, {"doctype":"WOPHOTO"} gives the type WOPHOTO.
                        if (json.optString("doctype", null) != null) {
                            strImgTpnm = json.optString("doctype");
                        }

                        EZMaxDBHelper dbHelper = new EZMaxDBHelper(mApp);
                        // The returned string is passed straight back to the caller as
                        // "jsonSaveResult".
                        String strActionJson = dbHelper.insertOfflineDocToSQLDB(jsParm, strDocName, strDocDesc, strFilePathFull, strImgTpnm, true, false);

                        Intent intent = new Intent();
                        Bundle bd = new Bundle();
                        bd.putString("jsCallBack", jsCallBack);
                        bd.putString("jsonSaveResult", strActionJson);
                        intent.putExtras(bd);
                        // Set before the alert, so the screen finishes with RESULT_OK when the
                        // user taps OK.
                        setResult(RESULT_OK, intent);

                        dialog.dismiss();
                        finishAlertMsg(getString(R.string.offlinevideo_file_saved), getString(R.string.offlinephoto_save_successfully));
                    } catch (Exception ex) {
                        dialog.dismiss();
                        // A failure also closes the screen once OK is tapped. No result was set in
                        // this case, so the user has to open the screen again to retry.
                        finishAlertMsg(getString(R.string.offlinephoto_save_error), ex.getMessage());
                    }
                } else {
                    // The screen stays open, so Save can be tapped again once the sync has ended.
                    promptAlertMsg(getString(R.string.please_wait), getString(R.string.updating_offline_record_please_wait));
                }
                break;
        }
    }

    /**
     * Alert whose OK closes the screen, as on the video save screen: if the save failed before
     * setResult, the caller receives RESULT_CANCELED.
     */
    private void finishAlertMsg(String strTitle, String strText) {
        AlertDialog diag = new AlertDialog.Builder(mApp).create();
        diag.setTitle(strTitle);
        diag.setMessage(strText);
        // Tapping OK is the only way this screen finishes after a save attempt.
        diag.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.offlinephoto_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        diag.show();
    }

    /**
     * Information alert whose OK button only closes the dialog.
     */
    private void promptAlertMsg(String strTitle, String strText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
        builder.setTitle(strTitle);
        builder.setMessage(strText);
        builder.setIcon(R.drawable.info);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.show();
    }
}
