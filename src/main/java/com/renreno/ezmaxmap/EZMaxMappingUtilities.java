package com.renreno.ezmaxmap;

import android.os.Environment;

import com.esri.arcgisruntime.geometry.Envelope;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class for holding misc mapping utility methods
 *
 */
public class EZMaxMappingUtilities 
{
	
	/**
	 * The reference scale corresponding to zoom level 23
	 */
	static final double initScale = 70.5310735;
	
	/**
	 * Convenience method to parse string in format MM/dd/yyyy HH:mm:ss
	 * into a date object
	 * 
	 * @param dateString
	 * @return a date representing the string, or null if it cannot be parsed
	 */
	public static Date getDateFromString(String dateString)
	{
		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		try 
		{
			date = format.parse(dateString);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Calculates the zoom level for a specific map scale
	 * 
	 * @param scale A map scale
	 * @return An int representing the corresponding zoom level
	 */
	public static int getLevelFromScale(double scale) 
	{
		return (int) (23 - Math.log(scale/initScale)/Math.log(2));
	}
	
	/**
	 * Calculates the map scale for a specific zoom level
	 * 
	 * @param zoom An int representing the zoom level
	 * @return The corresponding map scale
	 */
	public static double getScaleFromLevel(int zoom)
	{
		return initScale*Math.pow(2, 23-zoom);
	}
	
	/**
	 * Sometimes needed to make sure that the user returns the whole envelope in 
	 * view when zooming back to it
	 * 
	 * @param oldEnv The envelope customer would like to be able to view
	 * @return A padded envelope
	 */
	public static Envelope getPaddedEnvelope(Envelope oldEnv)
	{
		double xAdd = Math.abs(oldEnv.getXMax()-oldEnv.getXMin())/3;
		double yAdd = Math.abs(oldEnv.getYMax()-oldEnv.getYMin())/3;
		return new Envelope(oldEnv.getXMax()+xAdd, oldEnv.getYMax()+yAdd, oldEnv.getXMin()-xAdd, oldEnv.getYMin()-yAdd, oldEnv.getSpatialReference());
	}
	
	/**
	 * Used in extracting zip files. Rejects entries that would resolve
	 * outside of the destination directory
	 * 
	 * @param destinationDir
	 * @param zipEntry
	 * 
	 * @return Corrected File object for unzipping
	 * @throws IOException
	 */
	public static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());

        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }

        return destFile;
    }
	
	/**
	 * Unzips a single file that should be in a zip folder and returns the path to 
	 * that file. Saves this file to EMM Folders/TPKs and deletes the zip file afterwards
	 * 
	 * @param zipFile A zip file
	 * @return The path of the file in the zip file
	 */
	public static String unzipSingleFile(File zipFile)
	{
		String filePath = "";
		String zipFilePath = zipFile.getAbsolutePath();
    	String destDirectory = Environment.getExternalStorageDirectory()+"/EMM Folders/TPKs";
    	File destDir = new File(destDirectory);
    	byte[] buffer = new byte[1024];
    	ZipInputStream zis = null;
    	FileOutputStream fos = null;
		try 
		{
			zis = new ZipInputStream(new FileInputStream(zipFilePath));
			ZipEntry ze = zis.getNextEntry();
	        while (ze != null) 
	        {
	        	File newFile = newFile(destDir, ze);
	        	filePath = newFile.getAbsolutePath();
	            fos = new FileOutputStream(newFile);
	            int len;
	            while ((len = zis.read(buffer)) > 0) {
	            	fos.write(buffer, 0, len);
	            }
	            fos.close();
	            ze = zis.getNextEntry();
	        }
	        zis.closeEntry();
	    	zis.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			return "";
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return "";
		}
		finally
		{
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(zis);
		}
    	// Delete the zip file again
    	zipFile.delete();
    	return filePath;
	}

}
