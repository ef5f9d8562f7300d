/*
 * Lets the user pick several images, and videos when the login allows them, then copies each one
 * into an app folder. Two parallel lists keep each copy and its display name at the same index.
 * The upload button sends every file either to the server on a background task or into the offline
 * document table. The screen then ends through an alert whose OK finishes it. The file picker
 * opens as soon as the screen starts, and the screen closes if that first pick returns nothing.
 */
package com.renreno.ezmaxmultiattach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxBackgroundSync;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Attaches several files at once. The user picks files, gives one name and one description for
 * them, and they are either uploaded to "uploadUrl" (with owner "wonum"), or, when "isoffline" is
 * set, saved as offline documents with the jsonParam of uploadUrl's query. Online it returns
 * RESULT_OK once the uploads were tried; offline it returns RESULT_OK with "jsCallBack" and
 * "jsonSaveResultArray" (one insert result per file).
 */
public class AttachFilesActivity extends Activity implements View.OnClickListener {

    /**
     * Identifies the picker's answer in onActivityResult.
     */
    private static final int PICK_FILES_REQUEST_CODE = 100;
    /**
     * Document type used offline when jsonParam has no "doctype".
     */
    private static final String EMM_OFFLINE_IMG_TYPE_NAME = "OFFLNIMG";
    /**
     * Width in pixels above which an image is scaled down before upload.
     */
    private static final int MAX_ALLOWED_SIZE = 1024;

    /**
     * Target of the online upload. Offline, only its query is used, to read jsonParam and
     * jsCallBack.
     */
    private String mUploadUrl;
    /**
     * Owner id sent with each uploaded file.
     */
    private String mWonum;
    private boolean mIsOffline;

    private EditText mTxBxDocName;
    private EditText mTxBxDocDesc;
    private Button mAdd;
    private Button mUpload;
    private Button mCancel;

    /** Local copies of the picked files, in the order they were picked. */
    private final ArrayList<File> mFiles = new ArrayList<File>();
    /**
     * Display names shown in the list and sent as upload file names. Entry i belongs to mFiles
     * entry i.
     */
    private final ArrayList<String> mFileNames = new ArrayList<String>();
    /**
     * Backed by mFileNames, so after adding names the list must be told with notifyDataSetChanged.
     */
    private ArrayAdapter<String> mAdapter;
    private EZMaxOfflineSyncProcUtil mSyncUtil;

    /**
     * The activity as Context, usable from listeners and from the upload task.
     */
    private final Context mApp = this;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachfilesview);

        Bundle extras = getIntent().getExtras();
        mUploadUrl = extras.getString("uploadUrl");
        mWonum = extras.getString("wonum");
        // A missing "isoffline" extra means an online upload.
        mIsOffline = extras.getBoolean("isoffline", false);
        mSyncUtil = new EZMaxOfflineSyncProcUtil(mApp);

        mTxBxDocName = (EditText) findViewById(R.id.docname);
        mTxBxDocDesc = (EditText) findViewById(R.id.docdesc);
        mAdapter = new ArrayAdapter<String>(mApp, android.R.layout.simple_list_item_1, mFileNames);
        ((ListView) findViewById(R.id.attachFileList)).setAdapter(mAdapter);

        mAdd = (Button) findViewById(R.id.buttonAdd);
        mAdd.setOnClickListener(this);
        mUpload = (Button) findViewById(R.id.buttonUpload);
        mUpload.setOnClickListener(this);
        // Offline, the same button saves instead of uploading, so only its label changes.
        if (mIsOffline)
            mUpload.setText(R.string.layout_button_save);
        mCancel = (Button) findViewById(R.id.buttonCancel);
        mCancel.setOnClickListener(this);

        // Opens the picker straight away instead of waiting for the Add button.
        pickFiles();
    }

    /** Opens the picker for one or more files: images, and videos when the login enabled them. */
    private void pickFiles() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The "videoEnabled" preference defaults to false, which means images only.
        if (PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("videoEnabled", false)) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
        } else {
            intent.setType("image/*");
        }
        // With multiple selection, several picks arrive as ClipData. A single pick may arrive only
        // through getData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.attachment_chooser_photo_gallery)),
                PICK_FILES_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Answers to any other request are ignored.
        if (requestCode != PICK_FILES_REQUEST_CODE)
            return;
        // If the user cancels the picker, nothing is added, but the empty check below still runs.
        if (resultCode == RESULT_OK && data != null) {
            try {
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++)
                        addFile(clip.getItemAt(i).getUri());
                } else if (data.getData() != null) {
                    addFile(data.getData());
                }
            } catch (Exception ex) {
                promptAlertMsg(getString(R.string.offlinephoto_image_path_error), ex.getMessage());
            }
            // The list is refreshed even after a failure, so the files that were added show up.
            mAdapter.notifyDataSetChanged();
        }
        // Nothing picked on the first pick: there is nothing to attach.
        if (mFiles.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /** Copies the picked file to the app's own folder, so it stays readable after the pick. */
    private void addFile(Uri uri) throws Exception {
        String displayName = null;
        // The provider's display name is preferred. When it is missing or empty, the Uri's last
        // path segment is used instead.
        Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                displayName = cursor.getString(0);
            cursor.close();
        }
        if (displayName == null || displayName.length() == 0)
            displayName = uri.getLastPathSegment();
        String type = getContentResolver().getType(uri);
        // A name with no dot, or only a leading dot, gets an extension from the MIME type. For
        // example, "IMG_1" of type image/jpeg becomes "IMG_1.jpg".
        if (displayName.lastIndexOf(".") <= 0 && type != null) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (ext != null)
                displayName = displayName + "." + ext;
        }

        // Every "cache" in the cache directory's path is replaced, which gives a sibling "EMM Edit
        // Pics" folder.
        File dstDir = new File(getCacheDir().toString().replace("cache", "EMM Edit Pics"));
        if (!dstDir.exists())
            dstDir.mkdirs();
        // The time in milliseconds and the current count keep names distinct. The third file
        // picked becomes "<millis>_2_photo.jpg". Replacing '/' keeps the name inside the folder.
        File dstFile = new File(dstDir, System.currentTimeMillis() + "_" + mFiles.size() + "_"
                + displayName.replace('/', '_'));

        // A null stream means the content cannot be read, which is reported as a path error.
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null)
            throw new RuntimeException(getString(R.string.runtime_cannot_find_the_path_of_this_file));
        try {
            OutputStream out = new FileOutputStream(dstFile);
            try {
                byte[] buff = new byte[8192];
                int length;
                // Copies in 8 KB chunks until read returns no more bytes.
                while ((length = in.read(buff)) > 0)
                    out.write(buff, 0, length);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // Both lists grow only after a full copy, so their indexes stay aligned.
        mFiles.add(dstFile);
        mFileNames.add(displayName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonAdd:
                pickFiles();
                break;

            case R.id.buttonUpload:
                {
                    // The checks run in this order: name, then description, then at least one
                    // file. Each failure shows an alert and leaves the screen open.
                    String docName = mTxBxDocName.getText().toString();
                    String docDesc = mTxBxDocDesc.getText().toString();
                    if (docName.length() == 0) {
                        promptAlertMsg(getString(R.string.offlinephoto_image_error), getString(R.string.photo_name_required));
                        break;
                    }
                    if (docDesc.length() == 0) {
                        promptAlertMsg(getString(R.string.offlinephoto_image_error), getString(R.string.photo_desc_required));
                        break;
                    }
                    if (mFiles.isEmpty()) {
                        promptAlertMsg(getString(R.string.offlinephoto_image_error), getString(R.string.attach_files_none_selected));
                        break;
                    }
                    // Offline saving runs right here on the UI thread. Online, the task runs on
                    // the thread pool instead of AsyncTask's shared serial executor.
                    if (mIsOffline)
                        saveOffline(docName, docDesc);
                    else
                        new ExecuteUploadFilesTask(docName, docDesc).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;

            case R.id.buttonCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * Saves every file as an offline document of the record named by jsonParam. Refused while a
     * background sync is updating, as on the other offline save screens.
     */
    private void saveOffline(String docName, String docDesc) {
        // Nothing is written while a sync is busy. The screen stays open so the user can try
        // again.
        if (EZMaxBackgroundSync.getIsUpdating() || mSyncUtil.getNeedFreezeUI()) {
            promptAlertMsg(getString(R.string.please_wait), getString(R.string.updating_offline_record_please_wait));
            return;
        }
        try {
            // jsonParam names the record the documents belong to. jsCallBack is returned untouched
            // for the caller to run.
            Map<String, String> parmMap = EZMaxHttpUtil.parseQueryParameters(mUploadUrl, "UTF-8");
            String jsParm = parmMap.get("jsonParam");
            String jsCallBack = parmMap.get("jsCallBack");
            if (jsParm == null || jsParm.length() == 0)
                throw new RuntimeException(getString(R.string.runtime_json_require_offline_photo_call));

            JSONObject json = new JSONObject(jsParm);
            String strImgTpnm = EMM_OFFLINE_IMG_TYPE_NAME;
            // Only a "doctype" key present in jsonParam replaces OFFLNIMG.
            if (json.optString("doctype", null) != null)
                strImgTpnm = json.optString("doctype");

            EZMaxDBHelper dbHelper = new EZMaxDBHelper(mApp);
            // Entry i is the insert result for mFiles entry i.
            String[] jsonSaveResultArray = new String[mFiles.size()];
            for (int i = 0; i < mFiles.size(); i++) {
                // If an insert throws, the rows already inserted stay, no result is set and the
                // screen stays open showing the error.
                jsonSaveResultArray[i] = dbHelper.insertOfflineDocToSQLDB(jsParm, docName, docDesc,
                        mFiles.get(i).getPath(), strImgTpnm, true, false);
            }

            Intent intent = new Intent();
            Bundle bd = new Bundle();
            bd.putString("jsCallBack", jsCallBack);
            bd.putStringArray("jsonSaveResultArray", jsonSaveResultArray);
            intent.putExtras(bd);
            // Set before the alert, so tapping OK finishes the screen with RESULT_OK.
            setResult(RESULT_OK, intent);

            finishAlertMsg(getString(R.string.offlinevideo_file_saved),
                    String.format(getString(R.string.attach_files_saved_successfully), mFiles.size()));
        } catch (Exception ex) {
            promptAlertMsg(getString(R.string.offlinephoto_save_error), ex.getMessage());
        }
    }

    /**
     * The task's result is the error text for the failed files, or null when every file went
     * through.
     */
    private class ExecuteUploadFilesTask extends AsyncTask<Void, String, String> {
        private final String mDocName;
        private final String mDocDesc;
        private ProgressDialog pDialog;

        ExecuteUploadFilesTask(String docName, String docDesc) {
            mDocName = docName;
            mDocDesc = docDesc;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user cannot dismiss it while the uploads
            // run.
            pDialog = ProgressDialog.show(mApp, null, getString(R.string.photo_uploading_and_waiting), true, false);
        }

        /** Uploads the files one by one; gives the failures, one line per file, or null. */
        @Override
        protected String doInBackground(Void... params) {
            // The "compressAttachment" preference defaults to true. When it is false, every file
            // is sent as copied.
            boolean compressAttachment = PreferenceManager.getDefaultSharedPreferences(mApp)
                    .getBoolean("compressAttachment", true);
            StringBuilder errors = new StringBuilder();
            for (int i = 0; i < mFiles.size(); i++) {
                File file = mFiles.get(i);
                String fileName = mFileNames.get(i);
                try {
                    File upFile = file;
                    // Images wider than 1024 are sent scaled to that width, as on the photo upload.
                    Bitmap bmp = compressAttachment ? BitmapFactory.decodeFile(file.getPath()) : null;
                    if (bmp != null && bmp.getWidth() > MAX_ALLOWED_SIZE) {
                        // Example: a 3000 by 2000 image gives a ratio of about 0.3413 and is sent
                        // at 1024 by 682.
                        float wscaleratio = (float) MAX_ALLOWED_SIZE / bmp.getWidth();
                        Bitmap newbmp = Bitmap.createScaledBitmap(bmp, MAX_ALLOWED_SIZE,
                                (int) (bmp.getHeight() * wscaleratio), false);
                        // Every scaled image is written to the same temporary path and deleted
                        // after its upload, before the next file is handled.
                        upFile = EZMaxMediaUtil.getConvertedFileFromBmp(newbmp, getCacheDir() + "/IP_Photo_Tmp.jpg");
                    }
                    // The file goes up under its display name rather than the name of the local
                    // copy.
                    String result = EZMaxHttpUtil.doMaxWOFileHttpPost(mUploadUrl, mWonum, mDocName, mDocDesc, "",
                            fileName, upFile);
                    if (upFile != file)
                        upFile.delete();
                    // No reply counts as a failure. Otherwise a non-empty "message" in the JSON
                    // reply marks the file as failed. A reply that is not JSON throws and is
                    // reported in the catch below.
                    String message = result == null
                            ? getString(R.string.attach_files_no_answer)
                            : new JSONObject(result).optString("message", "");
                    if (message.length() > 0)
                        errors.append(String.format(getString(R.string.attach_files_file_error), fileName, message)).append("\n");
                } catch (Exception e) {
                    errors.append(String.format(getString(R.string.attach_files_file_error), fileName, e.getMessage())).append("\n");
                }
                // the local copy was only made for this upload
                file.delete();
            }
            // Each failed file adds one line, such as the file name with its message.
            return errors.length() > 0 ? errors.toString() : null;
        }

        @Override
        protected void onPostExecute(String msgResult) {
            // The wait dialog is closed before either alert.
            pDialog.dismiss();
            // As on the photo upload, the caller reloads its page whether or not a file failed.
            setResult(RESULT_OK);
            // If even one file failed, only the failure lines are shown, not the count of files
            // that went through.
            if (msgResult != null && msgResult.length() > 0) {
                finishAlertMsg(getString(R.string.photo_upload_failed), msgResult);
            } else {
                finishAlertMsg(getString(R.string.photo_file_uploaded),
                        String.format(getString(R.string.attach_files_uploaded_successfully), mFiles.size()));
            }
        }
    }

    /** Information alert whose OK button only closes the dialog. */
    private void promptAlertMsg(String strTitle, String strText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
        builder.setTitle(strTitle);
        builder.setMessage(strText);
        builder.setIcon(R.drawable.info);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.show();
    }

    /** Alert whose OK button closes the screen. */
    private void finishAlertMsg(String strTitle, String strText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
        builder.setTitle(strTitle);
        builder.setMessage(strText);
        // Back cannot dismiss this alert, so OK, which finishes the screen, is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }
}
