package com.renreno.ezmaxmap;

import android.graphics.Color;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that stores info about a block of a site
 *
 */
public class SiteBlock 
{
	// Id unique to this block
	private String blockId;
	// Net file size of block
	private double fileSize;
	// The envelope values
	private double xmax, xmin, ymax, ymin;
	// Reference url of the block; not set from the JSON
	private String refUrl;
	
	// The envelope object used in ESRI Runtime
	private Envelope env;
	// A polyline graphic that draws a box around this block
	private Graphic graphic;
	// A polygon graphic for the area where this block can be touched
	private Graphic touchArea;
	
	public SiteBlock(JSONObject blockObject, SpatialReference ref)
	{
		try 
		{
			// First we read the necessary info from the JSON
			this.blockId = blockObject.getString("blockid");
			this.fileSize = blockObject.optDouble("fileSize");
			this.xmax = blockObject.getDouble("xmax");
			this.xmin = blockObject.getDouble("xmin");
			this.ymax = blockObject.getDouble("ymax");
			this.ymin = blockObject.getDouble("ymin");
			
			// Then create the envelope and graphic for the map
			env = new Envelope(xmin, ymin, xmax, ymax, ref);
			graphic = new Graphic();
			graphic.setGeometry(env);
			// Make the graphic black
			graphic.setSymbol(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.BLACK, 2));
			
			touchArea = new Graphic();
			touchArea.setGeometry(env);
			
			// Color of polygon
			SimpleFillSymbol polygonSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID,
			            0x40FFFF00, null);
			touchArea.setSymbol(polygonSymbol);
			
			// Put it in attributes
			Map<String, Object> attr = touchArea.getAttributes();
			attr.put("blockid", blockId);
			
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * An id unique to this block
	 * 
	 * @return
	 */
	public String getBlockId()
	{
		return this.blockId;
	}
	
	/**
	 * Size of file
	 * 
	 * @return
	 */
	public double getFileSize()
	{
		return this.fileSize;
	}
	/**
	 * The max x value
	 * 
	 * @return
	 */
	public double getXmax() 
	{
		return this.xmax;
	}

	/**
	 * The min x value
	 * 
	 * @return
	 */
	public double getXmin() 
	{
		return this.xmin;
	}

	/**
	 * The max y value
	 * 
	 * @return
	 */
	public double getYmax() 
	{
		return this.ymax;
	}

	/**
	 * The min y value
	 * 
	 * @return
	 */
	public double getYmin() 
	{
		return this.ymin;
	}

	/**
	 * The reference URL of this block
	 * 
	 * @return
	 */
	public String getRefUrl()
	{
		return this.refUrl;
	}
	

	public Envelope getEnv() 
	{
		return this.env;
	}
	
	/**
	 * Returns the graphic for the block, which is a black 
	 * rectangle that fits its bounds
	 * 
	 * @return
	 */
	public Graphic getGraphic()
	{
		return this.graphic;
	}
	
	/**
	 * Returns a polygon that defines the area in which this 
	 * block can be selected
	 * 
	 * @return
	 */
	public Graphic getTouchArea()
	{
		return this.touchArea;
	}
	
	@Override
	public String toString()
	{
		return blockId+", "+env;
	}
}
