package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EZMaxOfflineSyncActivity extends Activity implements View.OnClickListener {
    private SQLiteDatabase emmSqliteDb;
    private String mEZMaxMobileSvrURL = "";
    private String mLoginUserToken = null;
    private class ExecuteSyncTask extends AsyncTask< Void, String, Boolean>{
        private void populateSelectionTables( Document doc, List<String> selectionTables ) {
            try {
                if ( selectionTables == null || selectionTables.size() == 0 ) {
                    return;
                }

                Element element = null;

                //get the tag names of the selection definitions
                final String rootTag = getString( R.string.offline_config_selection_defs_tag_name );
                final String selectionTag = getString( R.string.offline_config_selection_tag_name );

                //publish progress
                String msg = getString( R.string.offlinesync_populating_selection_tables );
                publishProgressAndWriteLog( msg, null );

                //loop through each selection table and insert its data into
                //its respective table
                for ( int num = 0; num < selectionTables.size(); num++ ) {
                    int pageNum = 1;
                    int totalRows = 0;
                    int totalPages = 1;

                    //now parse its xml for use below
                    String selectionName = String.valueOf( selectionTables.get( num ) );
                    String xpathStr = "//" + rootTag + "/" +  selectionTag + "[@name='" + selectionName + "']";
                    element = (Element)EZMaxXMLUtil.getXmlNodeFromDocbyXPath(doc, xpathStr );

                    //init action
                    String initActionXpthStr = "//" + rootTag + "/" +  selectionTag + "[@name='" + selectionName + "']" + "/" + "INIT_ACTION";
                    Node initActionNode = EZMaxXMLUtil.getXmlNodeFromDocbyXPath(doc, initActionXpthStr );
                    String initAction = "";
                    if ( initActionNode != null ) {
                        initAction = initActionNode.getFirstChild().getNodeValue();
                        //make sure it is not empty
                        if ( initAction == "" ) {
                            continue;
                        }
                    } else {
                        continue;
                    }

                    //publish progress
                    msg = String.format( getString(  R.string.offlinesync_populating_table ),
                            selectionName );
                    publishProgressAndWriteLog( msg, null );

                    //keep on fetching records if necessary; loop based on page number
                    while ( true ) {
                        if ( pageNum > totalPages ) {
                            break;
                        }

                        //build up the url
                        String url = mEZMaxMobileSvrURL + "/" + initAction + "?";
                        url += "token=" + URLEncoder.encode( mLoginUserToken, "UTF-8" );

                        //append pagination
                        url += "&pagination.currentPageNum=" + URLEncoder.encode( String.valueOf( pageNum ), "UTF-8" );

                        if ( totalRows != 0 ) {
                            url += "&pagination.total=" + URLEncoder.encode( String.valueOf( totalRows ), "UTF-8" );
                        }

                        //increment page number
                        pageNum++;

                        //call http get method and parse JSON
                        JSONObject jObj = EZMaxHttpUtil.getJSONService( url );

                        if ( jObj != null && jObj.has( "errMsg" ) ) {
                            //throw runtime exception with the error message received
                            String errMsg = jObj.getString( "errMsg" );
                            throw new RuntimeException(String.format( getString( R.string.runtime_error_from_server ), errMsg) );
                        }

                        if ( jObj == null || !jObj.has( selectionName ) ) {
                            String warningMsg = String.format( getString( R.string.offlinesync_warning_no_record_returned ), selectionName );
                            publishProgressAndWriteLog( warningMsg, null );
                            continue;
                        }

                        //fetch data json array
                        JSONArray dataJSONArray =
                                jObj.getJSONArray( selectionName );

                        try {
                            //set totalPages and totalRows
                            if ( jObj.has( "PAGINATION") ) {
                                JSONObject paginationObj =
                                        jObj.getJSONObject( "PAGINATION" );
                                totalPages = paginationObj.getInt( "totalPageNum" );
                                if ( totalPages == 1 ) {
                                    totalRows = dataJSONArray.length();
                                } else {
                                    if ( !paginationObj.isNull( "total" ) ) {
                                        totalRows = paginationObj.getInt( "total" );
                                    }
                                }
                            }else {
                                totalRows = dataJSONArray.length();
                            }

                            msg = String.format( getString( R.string.offlinesync_selection_table_data_received ), selectionName );
                            publishProgressAndWriteLog( msg, null );

                            //loop through each row in the data json array and insert it into db
                            String insertSQL;
                            String columnStr = "";
                            String valueStr = "";
                            JSONObject jsonObj;
                            Node colNode = null;
                            NodeList colList;

                            //use this string to keep track of the description for this table row
                            String recordDesc = "";

                            if ( totalPages > 1 ) {
                                msg = String.format( getString( R.string.offlinesync_inserting_rows ),
                                        Integer.toString( dataJSONArray.length() ),
                                        Integer.toString( pageNum - 1 ), Integer.toString( totalPages ) );
                            } else {
                                msg = String.format( getString( R.string.offlinesyc_inserting_row ), Integer.toString( dataJSONArray.length() ) );
                            }

                            //decide 'log all records inserted' vs. 'log selected records inserted'
                            boolean logAllRecords = false;
                            if ( totalRows <= 50 ) {
                                logAllRecords = true;
                            }

                            publishProgressAndWriteLog( msg, null );

                            String tableName = selectionName;

                            //start transaction
                            emmSqliteDb.beginTransaction();

                            try {
                                for ( int idx = 0; idx < dataJSONArray.length(); idx++ ) {
                                    //build up the this row
                                    columnStr = "";
                                    valueStr = "";
                                    recordDesc = "";

                                    //init the insertSQL
                                    insertSQL = "INSERT INTO " + tableName;

                                    //loop through the columns defined in the xml
                                    jsonObj = dataJSONArray.getJSONObject( idx );
                                    colList = element.getElementsByTagName( "COLUMN" );

                                    for ( int i = 0; i < colList.getLength(); i++ ) {
                                        colNode = colList.item( i );

                                        //fetch displaykey
                                        String displaykey = EZMaxXMLUtil.getAttributeValue( colNode, "displaykey" );

                                        String colName =
                                                colNode.getFirstChild().getNodeValue();

                                        if ( !jsonObj.has(colName) ) {
                                            //skip this one
                                            continue;
                                        }

                                        //now check this json obj
                                        int colListLen = colList.getLength();

                                        if ( i != ( colListLen - 1 ) ) {
                                            //append col name to columnStr
                                            columnStr += colName + ", ";
                                            if ( jsonObj.isNull( colName ) ) {
                                                valueStr += "null, ";
                                            } else {
                                                valueStr += "'" +
                                                        jsonObj.getString(colName).replace("'", "''") + "', ";
                                            }
                                        } else {
                                            //append col name to columnStr; no comma at the end
                                            columnStr += colName;

                                            //handle null values
                                            if ( jsonObj.isNull( colName ) ) {
                                                valueStr += "null";
                                            } else {
                                                valueStr += "'" +
                                                        jsonObj.getString(colName).replace("'", "''") + "'";
                                            }
                                        }

                                        if ( displaykey.equalsIgnoreCase("Y") ) {
                                            recordDesc = jsonObj.getString( colName );
                                        }
                                    }

                                    if ( columnStr.endsWith( ", " ) ) {
                                        columnStr = columnStr.substring( 0, columnStr.length() - 2 );
                                    }

                                    if ( valueStr.endsWith( ", " ) ) {
                                        valueStr = valueStr.substring( 0, valueStr.length() - 2 );
                                    }

                                    //check; insert record if it is not empty; continue otherwise
                                    if ( columnStr.equalsIgnoreCase("") ) {
                                        continue;
                                    }

                                    insertSQL += " (" + columnStr + ") VALUES (" + valueStr + ")";
                                    emmSqliteDb.execSQL( insertSQL );

                                    //after successful insert
                                    //log all records
                                    if ( logAllRecords ) {
                                        if ( !recordDesc.equalsIgnoreCase("") ) {
                                            msg = String.format( getString( R.string.offlinesync_inserted_new_row ), recordDesc, recordDesc );
                                        } else {
                                            msg = String.format( getString( R.string.offlinesync_inserted_new_row_into ), selectionName );
                                        }
                                        publishProgressAndWriteLog( msg, null );
                                    } else {
                                        //log every 10 percent, ie, 10, 20, 30 etc...
                                        int updPct = (int)( dataJSONArray.length() / 10 );
                                        if ( updPct > 0 && ( ( idx + 1 ) % updPct ) == 0 ) {
                                            msg = String.format( getString( R.string.offlinesync_inserted_rows_into ),
                                                    Integer.toString( idx + 1 ), Integer.valueOf( dataJSONArray.length() ), selectionName );
                                            publishProgressAndWriteLog( msg, null );
                                        }
                                    }
                                }

                                emmSqliteDb.setTransactionSuccessful();
                            } catch (Exception ie) {
                                //log exception; the rows of this page are not committed
                                String errorMsg = getString(R.string.error_title_error) + ": " + ie.getMessage();
                                publishProgressAndWriteLog(errorMsg, null);
                            } finally {
                                //finish transaction
                                emmSqliteDb.endTransaction();
                            }

                            //publish progress
                            if ( totalPages > 1 ) {
                                msg = String.format( getString( R.string.offlinesync_finished_inserting_rows ),
                                        Integer.toString( dataJSONArray.length() ),
                                        Integer.toString( pageNum - 1 ), Integer.toString( totalPages ) );
                            } else {
                                msg = String.format( getString( R.string.offlinesync_data_populated_with ), selectionName, Integer.valueOf( dataJSONArray.length() ) );
                            }
                            publishProgressAndWriteLog( msg, null );
                        } catch ( Exception ie ) {
                            //log exception, but continue with the rest of the work
                            String errorMsg = getString(R.string.error_title_error) + ": " + ie.getMessage();
                            publishProgressAndWriteLog(errorMsg, null);
                        }
                    }
                }
            } catch ( Exception ie ) {
                String errMsg = String.format( getString( R.string.runtime_selection_table_populating_exception ), ie.getMessage() );
                throw new RuntimeException( errMsg );
            } catch ( Throwable undeclared ) {
                //rethrow errors unchanged
                throw rethrow$( undeclared );
            }
        }

    }
}
