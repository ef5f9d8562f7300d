package com.renreno.emmoffline;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gathers pending transaction rows from a copy of the local database, and reads sync settings from
 * the offline config XML, falling back to field defaults where settings are missing.
 */
public class EZMaxOfflineSyncProcUtil {
    private String DB_PATH_BAK = null;
    private Context mAppContext = null;
    private Document mXmlOfflineConfig = null;
    private String mLoginUserToken = null;

    private String mDBTxServerTSFormat = null;
    private int mDBDownloadTryLimt  = 6;
    private long mPollInterval = 0; // default is 0
    private int mFileExpDays = 30;

    private ArrayList<String> mTXPollIds = null;
    private IEZMaxSyncProgressListener progressListener = null;

    /**
     * Returns null when TBL_TXTIME is missing; only the first row is read, and its format column
     * is stored in mDBTxServerTSFormat as a side effect.
     */
    private String getDBTxServerTimeStamp(SQLiteDatabase db) {
        String sRetDBServerTS = null;

        try {
            boolean bTblExist = EZMaxDBHelper.checkTableExist(db, "TBL_TXTIME");
            if ( !bTblExist )
                return sRetDBServerTS;

            String selectQuery = "SELECT * FROM TBL_TXTIME";
            Cursor cursor = db.rawQuery(selectQuery, null);
            String sServerTSTag = "TXTIMESTAMP";
            String sServerTSFmtTag = "TXTIMESTAMPFORMAT";

            if (cursor.moveToFirst()) {
                sRetDBServerTS = cursor.getString(cursor.getColumnIndex(sServerTSTag));
                mDBTxServerTSFormat = cursor.getString(cursor.getColumnIndex(sServerTSFmtTag));
            }

            cursor.close();

            // Without the cached config file there is no local time to compare, and
            // getLastTimeStampFromLocalConfigXML would throw, so the server value is returned as
            // is.
            bTblExist = EZMaxMediaUtil.bFileExistInMedia(mAppContext.getCacheDir().toString(), "offlineconfig.xml");
            if (!bTblExist)
                return sRetDBServerTS;

            if (mDBTxServerTSFormat == null || mDBTxServerTSFormat.length() == 0)
                mDBTxServerTSFormat = "MM/dd/yyyy HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(mDBTxServerTSFormat, Locale.getDefault());

            // Compare to local time, if it is latest, will use this time instead of server one.
            String sLocalTS = getLastTimeStampFromLocalConfigXML();
            if (sLocalTS != null && sLocalTS.length() > 0) {
                long lLocalTS = sdf.parse(sLocalTS).getTime();
                // An empty server value counts as 0, so any parsed local time wins over it.
                long lServerTS = 0;
                if (sRetDBServerTS != null && sRetDBServerTS.length() > 0)
                    lServerTS = sdf.parse(sRetDBServerTS).getTime();
                System.out.println("local: " + lLocalTS + ", server: " + lServerTS);
                if (lLocalTS > lServerTS) {
                    String sLogMsg = "local time grabbed: " + sLocalTS;
                    System.out.println(sLogMsg);
                    sRetDBServerTS = sLocalTS;
                }
            }
        }
        catch (Exception e) {
            String sErrMsg = String.format(mAppContext.getString(R.string.unable_get_db_timestamp), e.getMessage());
            // Parse and database errors all surface as one RuntimeException with a localized
            // message.
            throw new RuntimeException(sErrMsg);
        }

        return sRetDBServerTS;
    }

    /**
     * Throws if the cached config file is missing; an empty file gives null. The time is an
     * attribute of the root element.
     */
    private String getLastTimeStampFromLocalConfigXML() {
        String sLastTimeStamp = null;

        try {
            boolean bTblExist = EZMaxMediaUtil.bFileExistInMedia(mAppContext.getCacheDir().toString(), "offlineconfig.xml");
            if (!bTblExist)
                throw new RuntimeException(mAppContext.getString(R.string.previous_syncing_info_not_exist));

            String sLastSyncTxTime = EZMaxMediaUtil.readStringFromFileStorage(mAppContext.getCacheDir().toString(),
                    "offlineconfig.xml");
            if (sLastSyncTxTime != null && sLastSyncTxTime.length() > 0) {
                Document lastSyncTxTimeDoc = EZMaxXMLUtil.getXMLDocfromString(sLastSyncTxTime);
                Element ndOfflineConfig = lastSyncTxTimeDoc.getDocumentElement();
                String sTimeAttrName = mAppContext.getString(R.string.offline_config_synctime_attr_name);
                sLastTimeStamp = EZMaxXMLUtil.getAttributeValue(ndOfflineConfig, sTimeAttrName);
            }
        }
        catch (Exception e) {
            String sErrMsg = String.format(mAppContext.getString(R.string.unable_get_last_sync_time), e.getMessage());
            throw new RuntimeException(sErrMsg);
        }

        return sLastTimeStamp;
    }

    /**
     * A missing downloads node or an unparsable trylimit, including an absent one, keeps the
     * default of 6; only failures outside the parse are rethrown.
     */
    private int getNumDownloadTryLimit(Document xmlOfflineConfig) {
        int nRetNumDowntryLimit = mDBDownloadTryLimt;

        try {
            // get download tag
            String sDownloadXPath = "//" + mAppContext.getString(R.string.offline_config_tx_settings_tag_name) + "/"
                    + mAppContext.getString(R.string.offline_config_downloads_tag_name);
            Node ndDownloads = EZMaxXMLUtil.getXmlNodeFromDocbyXPath(xmlOfflineConfig, sDownloadXPath);
            if (ndDownloads == null)
                return nRetNumDowntryLimit;

            // get downloads/trylimit attribute
            String sDownLoadTryLimit = EZMaxXMLUtil.getAttributeValue(ndDownloads, "trylimit");

            // parse
            try {
                nRetNumDowntryLimit = Integer.parseInt(sDownLoadTryLimit);
            }
            catch (Exception e) {
                // Don't do anything here, just use default settings.
            }
        }
        catch (Exception e) {
            String sErrMsg = String.format(mAppContext.getString(R.string.unable_get_download_try_limit), e.getMessage());
            throw new RuntimeException(sErrMsg);
        }

        return nRetNumDowntryLimit;
    }

    /**
     * Same fallback rule as the try limit, with a default of 0.
     */
    private long getPollInterval(Document xmlOfflineConfig) {
        long lRetPollIntervalLimit = mPollInterval;

        try {
            // get download tag
            String sDownloadXPath = "//" + mAppContext.getString(R.string.offline_config_tx_settings_tag_name) + "/"
                    + mAppContext.getString(R.string.offline_config_downloads_tag_name);
            Node ndDownloads = EZMaxXMLUtil.getXmlNodeFromDocbyXPath(xmlOfflineConfig, sDownloadXPath);
            if (ndDownloads == null)
                return lRetPollIntervalLimit;

            // get downloads/pollinterval attribute
            String sPollIntervalLimit = EZMaxXMLUtil.getAttributeValue(ndDownloads, "pollinterval");

            // parse
            try {
                lRetPollIntervalLimit = Long.parseLong(sPollIntervalLimit);
            }
            catch (Exception e) {
                // Don't do anything here, just use default settings.
            }
        }
        catch (Exception e) {
            String sErrMsg = String.format(mAppContext.getString(R.string.unable_get_poll_interval), e.getMessage());
            throw new RuntimeException(sErrMsg);
        }

        return lRetPollIntervalLimit;
    }

    /**
     * Reads the text of the first matching element. Unlike the try limit, non-numeric or empty
     * text is not ignored: it ends in a RuntimeException.
     */
    private int getFileExpDays(Document xmlOfflineConfig) {
        int nRet = mFileExpDays;

        try {
            String sATTACH_DELETEXPath = "//" + mAppContext.getString(R.string.offline_config_tx_settings_tag_name)
                    + "/"
                    + mAppContext.getString(R.string.offline_config_downloads_tag_name)
                    + "/"
                    + mAppContext.getString(R.string.offline_config_attachment_download_tag_name)
                    + "/"
                    + mAppContext.getString(R.string.offline_config_attachment_exp_days_tag_name);

            NodeList ndlExpDays = EZMaxXMLUtil.getXmlNodeListFromDocbyXPath(mXmlOfflineConfig, sATTACH_DELETEXPath);
            if ( ndlExpDays != null && ndlExpDays.getLength() > 0 ) {
                Node nd = ndlExpDays.item(0);
                nd = nd.getFirstChild();
                String sExpDays = nd.getNodeValue();
                nRet = Integer.parseInt(sExpDays);
            }
        }
        catch (Exception e) {
            String sErrMsg = String.format(mAppContext.getString(R.string.unable_get_file_delete_time), e.getMessage());
            throw new RuntimeException(sErrMsg);
        }

        return nRet;
    }

    // Builds {"TRANSACTIONS":[ [{..row..}, ..], .. ]} from the backup database;
    // TRANSACTIONS is an empty array if building fails
    public JSONObject getTXJsonObj() {
        JSONObject upData = new JSONObject();

        // refresh the backup database
       EZMaxMediaUtil.bDeleteFile(DB_PATH_BAK);
       boolean bSuccess = EZMaxMediaUtil.bCopyFile(EZMaxDBHelper.DB_PATH, DB_PATH_BAK);

        // show in log
        String temp = "Backup DB is " + bSuccess;
        Log.d("Sqlite Sync Backup", temp);

        SQLiteDatabase dbLoca = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        SQLiteDatabase dbLocaBK = SQLiteDatabase.openDatabase(DB_PATH_BAK, null, SQLiteDatabase.OPEN_READWRITE);

        EZMaxDBHelper localdb = new EZMaxDBHelper(mAppContext);

        try {
            // Default batch size comes from resources
            int nBatchSize = 1; // default size is 1 which means no batch processing
            String sTxDefaultBatchSize = mAppContext.getString(R.string.offline_config_tx_default_batch_size);
            if (sTxDefaultBatchSize != null && sTxDefaultBatchSize.length() > 0)
                nBatchSize = Integer.parseInt(sTxDefaultBatchSize);

            String sBatchSizeXPath = mAppContext.getString(R.string.offline_config_tx_settings_tag_name);
            String sWSName = null;
            NodeList ndlTxSettings = mXmlOfflineConfig.getElementsByTagName(sBatchSizeXPath);
            if ( ndlTxSettings.getLength() > 0 ) {
                Element elTxSettings = (Element)ndlTxSettings.item(0);

                NodeList ndlBatchSizes = elTxSettings.getElementsByTagName(mAppContext.getString(R.string.offline_config_tx_service_tag_name));
                // A configured service overrides the resource batch size with 1, and its text
                // content becomes the service name.
                if ( ndlBatchSizes.getLength() > 0 ) {
                    // A configured service forces a batch size of 1
                    Node ndServer = ndlBatchSizes.item(0);
                    String sServerName = "1";
                    nBatchSize = Integer.parseInt(sServerName);

                    // Get service name
                    Node ndService = ndServer.getFirstChild();
                    String sServiceName = ndService.getNodeValue();
                    sWSName = sServiceName;
                }
            }

            // Fall back to the default service name
            if (sWSName == null || sWSName.length() == 0)
                sWSName = mAppContext.getString(R.string.offline_config_tx_wsaction_call_name);

            // 1. get transaction entity
            // 2. loop transaction entity to build each transaction group
            String sGetTXWithEntity = "SELECT DISTINCT transentityname, transentityid, min(_id) AS transseq FROM TBL_TRANS "
                    + "WHERE usertoken = ? "
                    + "GROUP BY transentityname, transentityid ORDER BY min(_id)";

            Cursor csrTXDBWthEntity = dbLocaBK.rawQuery(sGetTXWithEntity, new String[] { String.valueOf(mLoginUserToken) });
            int nTXGroup = csrTXDBWthEntity.getCount();
            int nTXLoopTimes = 0;
            // Ceiling division: 4 groups with batch size 3 give 4/3=1, then 4 > 3 adds one, for 2
            // batches. With a batch size of 0 or less the count stays 0, then becomes 1 if any
            // group exists, and that single pass takes every group because the break below needs
            // nBatchSize > 0.
            if (nBatchSize > 0)
                nTXLoopTimes = nTXGroup / nBatchSize; // 4/3=1
            if (nTXGroup > (nBatchSize * nTXLoopTimes))
                nTXLoopTimes++;

            JSONArray txWithEntity = new JSONArray();
            JSONArray upSyncTransaction = new JSONArray();

            // Reset on every call; holds the _id of each row placed in the JSON, in the same
            // order.
            mTXPollIds = new ArrayList<String>();

            for (int n = 1; n <= nTXLoopTimes; n++) {
                // Stop if the sync has to be cancelled
                if (getNeedKilled()) {
                    String temp2 = "Killed";
                    Log.d("Sqlite Sync isKilled", temp2);
                    break;
                }

                // First group position of batch n, e.g. batch size 3, n=2 starts at position 3.
                int nIndex = (n - 1) * nBatchSize + 0;
                // Progress is reported only when batches hold more than one group.
                if (nBatchSize > 1 && progressListener != null) {
                    String sProgress = String.format(mAppContext.getString(R.string.offlinesync_processing_transaction_group), Integer.toString(n), Integer.toString(nTXLoopTimes));
                    progressListener.onProgressUpdate(sProgress);
                }

                int nIndexInLoop = 0;
                // moveToPosition returns false past the last group, which ends the final, possibly
                // short, batch.
                while (csrTXDBWthEntity.moveToPosition(nIndex)) {
                    String sEntityname = csrTXDBWthEntity.getString(csrTXDBWthEntity
                            .getColumnIndex("transentityname"));
                    String sEntityid = csrTXDBWthEntity.getString(csrTXDBWthEntity
                            .getColumnIndex("transentityid"));

                    String sGetTXDB = "SELECT * FROM TBL_TRANS " + "WHERE usertoken = ?"
                            + " AND transentityname = ? " + "AND transentityid = ?"
                            + " ORDER BY _id";

                    Cursor csrTXDBWthEntityDet = dbLocaBK.rawQuery(sGetTXDB, new String[] {
                            String.valueOf(mLoginUserToken), String.valueOf(sEntityname), String.valueOf(sEntityid) });

                    // A group with no rows is stepped over without counting toward the batch.
                    if (csrTXDBWthEntityDet.getCount() == 0) {
                        csrTXDBWthEntityDet.close();
                        nIndex++;
                        continue;
                    }

                    // !!!DON'T CHANGE ORDER CURSOR CHANGES============================================
                    // build JSON
                    while (csrTXDBWthEntityDet.moveToNext()) {
                        JSONObject txJson = new JSONObject(); // for every record
                        for (int iRet = 0; iRet < csrTXDBWthEntityDet.getColumnCount(); iRet++)
                            txJson.put(csrTXDBWthEntityDet.getColumnName(iRet),
                                    csrTXDBWthEntityDet.getString(iRet));

                        txWithEntity.put(txJson);

                        String temp4 = csrTXDBWthEntityDet.getString(csrTXDBWthEntityDet.getColumnIndex("_id"));
                        mTXPollIds.add(temp4);
                    }

                    csrTXDBWthEntityDet.close();
                    // !!!DON'T CHANGE CURSOR CHANGES============================================

                    // Stop when the batch is full
                    if (nBatchSize > 0 && nIndexInLoop >= nBatchSize - 1) // < NOT <=
                        break;

                    nIndexInLoop++;
                    nIndex++;
                } // while

                upSyncTransaction.put(txWithEntity);
            } // batch TX for

            upData.put("TRANSACTIONS", upSyncTransaction);
        }catch (Exception e){
            e.printStackTrace();
            JSONArray blankJSONArray = new JSONArray();
            try{
                // On any failure TRANSACTIONS is replaced by an empty array, while mTXPollIds
                // keeps whatever ids were gathered before the failure.
                upData.put("TRANSACTIONS", blankJSONArray);
            } catch (JSONException je){
                je.printStackTrace();
            }
            return upData;
        }

        return upData;
    }

}
