package com.renreno.ezmaxmap;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.esri.arcgisruntime.data.VectorTileCache;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that controls downloading maps
 * 
 *
 */
public class MapDownloadService {

	// The map view to edit
	MapView mapView;
	// The context in which this operation is run
	Context context;
	
	public MapDownloadService(MapView mapView, Context context)
	{
		this.mapView = mapView;
		this.context = context;
	}
	
	/**
	 * Downloads a specific map section
	 * 
	 * @param siteid Id of the site
	 * @param blockid Id of the block
	 */
	public void downloadMapSection(String siteid, String blockid) 
	{
		Log.e("LOAD", "getting section");
		new DownloadFileTask(siteid, blockid).execute();
	}
	
	/**
	 * An asynchronous task to download files. 
	 * siteid and blockid are used to uniquely identify which map file needs 
	 * downloading. These are necessary for sending to EZMaxMobile
	 *
	 */
	class DownloadFileTask extends AsyncTask<Void, Integer, String>
	{
		
		String siteid, blockid;
		
		public DownloadFileTask(String siteid, String blockid)
		{
			this.siteid = siteid;
			this.blockid = blockid;
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			File tpkDir = new File(Environment.getExternalStorageDirectory()+"/EMM Folders/TPKs");
			File zip = new File(tpkDir, siteid+"-"+blockid+".zip");
			try
			{
				// The map file must stay inside the TPKs folder
				if (!zip.getCanonicalPath().startsWith(tpkDir.getCanonicalPath() + File.separator))
				{
					Log.e("LOAD", "Map file is outside of the target dir: " + siteid + "-" + blockid);
					return "";
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return "";
			}
			try 
			{
				// First create the JSON object for passing parameters to EZMaxMobile
				JSONObject json = new JSONObject();
				json.put("blockid", blockid);
				json.put("siteid", siteid);
				
				// Create this URL for accessing the service
				String surl = "http://203.0.113.10/ezmaxmobile540/map/downloadmaptpk.action?"
			                +"jsonParam="
			                +URLEncoder.encode(json.toString(), "UTF-8");
				// Add the token for authentication
				String token = "YOUR_TOKEN";
				String authUrl = surl + "&token="+token;
				URL url;
				URLConnection connection;
				Log.e("URL", surl);
				url = new URL(authUrl);
				connection = url.openConnection();
				connection.connect();

				// Download the file
				InputStream input = new BufferedInputStream(url.openStream());

				FileUtils.copyInputStreamToFile(input, zip);
				input.close();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				return "";
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			return EZMaxMappingUtilities.unzipSingleFile(zip);
		}
		
		@Override
		protected void onPostExecute(String zipFilePath) 
		{
			if (zipFilePath == null || zipFilePath.isEmpty())
			{
				return;
			}
			VectorTileCache vtc = new VectorTileCache(zipFilePath);
			ArcGISVectorTiledLayer vectorTiledLayer = new ArcGISVectorTiledLayer(vtc);
			vectorTiledLayer.addDoneLoadingListener(() -> {
				if (vectorTiledLayer.getLoadStatus() == LoadStatus.LOADED)
				{
					Envelope env = vectorTiledLayer.getFullExtent();
					
					// Draw a rectangle around the map to signal that it has downloaded 
					Graphic rectangle = new Graphic();
					rectangle.setGeometry(env);
					rectangle.setSymbol(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.RED, 2));
					GraphicsOverlay rectOverlay = new GraphicsOverlay();
					mapView.getGraphicsOverlays().add(rectOverlay);
					rectOverlay.getGraphics().add(rectangle);
				}
				else
				{
					Log.e("LOAD", ""+vectorTiledLayer.getLoadStatus());
					Log.e("LOAD", ""+vectorTiledLayer.getLoadError());
				}

			});
			mapView.getMap().getOperationalLayers().add(vectorTiledLayer);
		}
	}

}
