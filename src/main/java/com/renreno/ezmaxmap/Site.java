package com.renreno.ezmaxmap;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that describes key data like site id and list of blocks within
 * that site
 */
public class Site 
{
	// id of site
	private String siteId;
	// name of site
	private String displayName;
	// timestamp of the site data
	private Date timestamp;
	// envelope values of this site
	private double xmax, xmin, ymax, ymin;
	// The zoom level of the site
	private int zoom;
	// Reference url of the site; not set from the JSON
	private String refUrl;
	
	// The envelope object used by ESRI
	private Envelope env;
	
	// The blocks that are part of this site
	private ArrayList<SiteBlock> blocks;
	
	
	public Site(JSONObject obj, SpatialReference ref)
	{
		try 
		{
			// First get all the relevant info for the site
			displayName = obj.getString("displayName");
			siteId = obj.getString("siteid");
			timestamp = EZMaxMappingUtilities.getDateFromString(obj.getString("timestamp"));
			xmax = obj.getDouble("xmax");
			xmin = obj.getDouble("xmin");
			ymax = obj.getDouble("ymax");
			ymin = obj.getDouble("ymin");
			zoom = obj.getInt("zoom");
			
			// Get the array of blocks of this site
			JSONArray bArray = obj.getJSONArray("siteBlocks");
			
			env = new Envelope(xmin, ymin, xmax, ymax, ref);
			
			blocks = new ArrayList<SiteBlock>();
			// Iterate through the array and put them in their own JSONObjects to
			// be turned into SiteBlocks
			for (int i = 0; i<bArray.length(); i++)
			{
				blocks.add(new SiteBlock(bArray.getJSONObject(i), ref));
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
			throw new IllegalArgumentException("Invalid site JSON", e);
		}
	}
	
	/**
	 * Returns name of Site
	 * 
	 * @return
	 */
	public String getDisplayName()
	{
		return this.displayName;
	}
	
	/**
	 * Returns an id that uniquely identifies site
	 * 
	 * @return
	 */
	public String getSiteId() 
	{
		return this.siteId;
	}

	/**
	 * Returns the timestamp of the site data
	 * 
	 * @return
	 */
	public Date getTimestamp() 
	{
		return this.timestamp;
	}

	/**
	 * Returns max x of map
	 * 
	 * @return
	 */
	public double getXmax() 
	{
		return this.xmax;
	}

	/**
	 * Returns min x of map
	 * 
	 * @return
	 */
	public double getXmin() 
	{
		return this.xmin;
	}

	/**
	 * Returns max y of map
	 * 
	 * @return
	 */
	public double getYmax() 
	{
		return this.ymax;
	}

	/**
	 * Returns min y of map
	 * 
	 * @return
	 */
	public double getYmin() 
	{
		return this.ymin;
	}
	
	/**
	 * Returns zoom value
	 * 
	 * @return
	 */
	public int getZoom()
	{
		return this.zoom;
	}

	/**
	 * Returns the reference url of the site
	 * 
	 * @return
	 */
	public String getRefUrl()
	{
		return refUrl;
	}
	
	/**
	 * Returns ArcGIS Envelope 
	 * 
	 * @return
	 */
	public Envelope getEnv()
	{
		return this.env;
	}
	
	/**
	 * Gets the relevant blocks within this site
	 * 
	 * @return
	 */
	public ArrayList<SiteBlock> getBlocks()
	{
		return blocks;
	}
	
	@Override
	public String toString()
	{
		return siteId+", "+displayName+", "+env;
	}
}
