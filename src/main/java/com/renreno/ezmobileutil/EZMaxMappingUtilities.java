/*
 * Helpers for ArcGIS Runtime maps: date parsing, padding an extent, and converting between map
 * scale and zoom level.
 */
package com.renreno.ezmobileutil;

import com.esri.arcgisruntime.geometry.Envelope;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EZMaxMappingUtilities {

	static final double initScale=70.5310735;

	/**
	 * Expects MM/dd/yyyy HH:mm:ss text; returns null when it cannot be parsed.
	 */
	public static Date getDateFromString(String strDate){
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		try {
			return format.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	public static Envelope getPaddedEnvelope(Envelope envelope){
		 
		// Each side grows by a third of the extent, so a width of 30 becomes 50.
		double deltax = Math.abs(envelope.getXMax()-envelope.getXMin())/3;
		double deltay = Math.abs(envelope.getYMax()-envelope.getYMin())/3;
		
		Envelope _envelope = new Envelope(envelope.getXMax()+deltax,envelope.getYMax()+deltay,envelope.getXMin()-deltax,envelope.getYMin()-deltay,envelope.getSpatialReference());
	return _envelope;
	}

	public static int getLevelFromScale(double scale){	
		// Level is 23 minus log2 of scale over initScale, truncated; initScale*4 gives 21, and
		// getScaleFromLevel(21) returns initScale*4.
		int level = (int) (23 - (Math.log(scale / initScale) / Math.log(2))); 
		return level;
	}  
	
	public static double getScaleFromLevel(int level){
		double scale = initScale*(Math.pow(2, (23-level)));	
		return scale;
	} 
}
