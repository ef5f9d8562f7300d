/*
 * Helpers for images, files, zip archives and offline HTML pages, all static and sharing only the
 * application Context held in mContext, which supplies error strings and preferences. Image URIs
 * are resolved to disk paths through a MediaStore query, and plain files are written, read, copied
 * and deleted by path. Attachments pass through unzipToTmp into a sibling EMMTEMPDOC folder, then
 * copyToTargetLocation and deleteRecursive, while the resource and database unzippers extract in
 * place and check each entry with isWithinDirectory. insertEMMDataToHtmlFile reads a page, expands
 * emm:include tags, rewrites tilde-prefixed src and href values, injects a data script into the
 * head and writes the page back. Most failures surface as a RuntimeException carrying only the
 * underlying message.
 */
package com.renreno.ezmobileutil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.renreno.ezmaxandroid.EZMaxApplication;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxnfc.NfcUtils;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class EZMaxMediaUtil {

    /**
     * Read once when the class loads; every method that builds a localized error message or reads
     * preferences depends on it.
     */
    public static Context mContext = EZMaxApplication.getContext();
    
    

    /** returns null if file is not found **/
    public static File getFileFromImageUri(Uri uri, Activity activity)
    {
            // Three columns are requested, but only the DATA column, the file's path on disk,
            // shapes the result; a missing column makes getColumnIndexOrThrow throw out of this
            // method instead of returning null.
            String [] proj={MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor cursor = activity.getContentResolver().query( uri, proj,  null, null, null);

            try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int orientation_ColumnIndex = cursor.
                    getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
            // A query with no rows falls through to the null return after the finally block has
            // closed the cursor.
            if (cursor.moveToFirst()) {
                String orientation = cursor.getString(orientation_ColumnIndex);
                return new File(cursor.getString(column_index));
            } 
            } finally {
                    if(cursor!=null)
                            cursor.close();
            }
            return null;
    }
    
    public static String getLocalPathFromImageUri(Uri uri, Activity activity)
    {
            String finalPath = null;
            Cursor cursor = null;
            // Every failure in this block, including the missing-path one thrown inside it, lands
            // in the catch below and is rethrown with a composed message.
            try {
                String [] proj={MediaStore.Images.Media.DATA};
                cursor = activity.getContentResolver().query( uri, proj,  null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst())
                    finalPath = cursor.getString(column_index);
                // Covers both an empty result set and a row whose DATA value is null or empty.
                if(finalPath==null||finalPath.length()==0)
                    throw new RuntimeException(mContext.getString(R.string.runtime_cannot_find_the_path_of_this_file));
            } 
            catch(Exception e)
            {
                // Produces the message as error title, " - ", the cause's text (or a generic
                // access message when that text is empty), then the advice to choose another file.
                String message = e.getMessage();
                if(message==null||message.length()==0)
                    message = mContext.getString(R.string.runtime_cannot_access_physical_location);
                throw new RuntimeException(mContext.getString(R.string.error_title_error) + " - " + message + mContext.getString(R.string.runtime_please_choose_another_file));
            }
            finally {
                if(cursor!=null)
                    cursor.close();
            }
            return finalPath;
    }
    
    /**
     * Writes the bitmap as a JPEG to the target path and returns the
     * resulting File, or null if writing failed.
     */
    public static File getConvertedFileFromBmp(Bitmap bitmap, String targetFilePath)
    {
    	File fout = null;
    	try 
    	{
    		// createNewFile only ensures the file exists; the FileOutputStream below truncates any
    		// existing content, so an old file is fully replaced.
    		File outFile = new File(targetFilePath);
    		if(!outFile.exists())
    			outFile.createNewFile();
    		
    		ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        // The whole JPEG, at quality 100, is held in memory before anything is written to
	        // disk.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	        byte[] byteArray = stream.toByteArray();
    		
	        FileOutputStream fos = new FileOutputStream(outFile);
    		try {
    			fos.write(byteArray);
    		} finally {
    			fos.close();
    		}
    		fout = outFile;
    	}
    	catch(FileNotFoundException e) 
    	{
    		e.printStackTrace();
    	} 
    	catch(IOException e) 
    	{
    		e.printStackTrace();
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}
    	return fout;
    }
    
    /**Writes the input string into the directory. Directory is created
     * if does not exist*/
    public static boolean writeInputStringToStorage(String inputString, String outDir, String fileName)
    {
        try 
        {
            // An empty directory is rejected up front because it would otherwise resolve to a path
            // rooted at "/".
            if (outDir == null || outDir.length() == 0)
                throw new RuntimeException(mContext.getString(R.string.runtime_error_no_storage_dir) + fileName);
            
            File fileDir = new File(outDir);
            if(!fileDir.exists())
            {
                // mkdirs creates every missing parent, so a deep directory like a/b/c works in one
                // call.
                if(!fileDir.mkdirs())
                    throw new RuntimeException(String.format(mContext.getString(R.string.runtime_error_directory_cannot_be_created), outDir));
            }
            String params = outDir + "/" + fileName;

            File file = new File(params);                
            if(!file.exists()) 
            {
                if(!file.createNewFile())
                throw new RuntimeException(String.format(mContext.getString(R.string.runtime_error_file_cannot_be_created), fileName));
            }
            // Append is false, so existing content is replaced; getBytes uses the platform default
            // charset.
            FileOutputStream fileOutput = new FileOutputStream(file, false);
            fileOutput.write(inputString.getBytes());
            fileOutput.close();
            return true;
        } 
        catch(Exception e) 
        {
            // The method returns true or throws, never false; every error is rewrapped with the
            // exception title prefix.
            throw new RuntimeException(mContext.getString(R.string.runtime_exception_title) + e.getMessage());
        }
    }
    
    public static boolean writeInputStringToStorage(String inputString, String filePath)
    {
        try 
        {
            // Unlike the overload above, no parent directories are created, so the containing
            // folder must already exist.
            File file = new File(filePath);                
            if(!file.exists()) 
            {
                if(!file.createNewFile())
                throw new RuntimeException(String.format(mContext.getString(R.string.runtime_error_file_cannot_be_created), filePath));
            }
            // The finally block closes the stream even when the write fails; the error then
            // reaches the catch below.
            FileOutputStream fileOutput = new FileOutputStream(file, false);
            try {
                fileOutput.write(inputString.getBytes());
            } finally {
                fileOutput.close();
            }
            return true;
        } 
        catch(Exception e) 
        {
            throw new RuntimeException(mContext.getString(R.string.error_title_error) + e.getMessage());
        }
    }
    
    /**Writes the input stream into the directory. Directory is created
     * if does not exist*/
    public static boolean writeInputStreamToStorage(InputStream inputStream, String outDir, String fileName)
    {
        try 
        {
            // Same directory and file preparation as the string overload; the difference is that
            // bytes come from a stream.
            if (outDir == null || outDir.length() == 0)
                throw new RuntimeException(mContext.getString(R.string.runtime_error_no_storage_dir) + fileName);
            
            File fileDir = new File(outDir);
            if(!fileDir.exists())
            {
                if(!fileDir.mkdirs())
                    throw new RuntimeException(String.format(mContext.getString(R.string.runtime_error_directory_cannot_be_created), outDir));
            }
            String params = outDir + "/" + fileName;

            File file = new File(params);                
            if(!file.exists()) 
            {
                if(!file.createNewFile())
                throw new RuntimeException(String.format(mContext.getString(R.string.runtime_error_file_cannot_be_created), fileName));
            }
            FileOutputStream fileOutput = new FileOutputStream(file, false);
            // Copies in 1024-byte chunks until read returns 0 or -1.
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            while( (bufferLength = inputStream.read(buffer)) > 0 )
                fileOutput.write(buffer, 0, bufferLength);
            fileOutput.close();
            // The caller's stream is closed here on success; on failure it is left for the caller
            // to close.
            inputStream.close();
            return true;
        } 
        catch (Exception e) 
        {
            throw new RuntimeException("Exception: " + e.getMessage());
        }
    }

    /**Reads the contents of a file in the given directory as a string*/
    public static String readStringFromFileStorage(String inputDir, String fileName)
    {
        try 
        {
            // The checks separate a missing directory from a missing file so each gets its own
            // message, but the catch below keeps only the message text.
            if (inputDir == null || inputDir.length() == 0)
                throw new RuntimeException(mContext.getString(R.string.runtime_error_no_storage_dir) + fileName);
            
            File fileDir = new File(inputDir);
            if(fileDir.exists())
            {
                String params = inputDir + "/" + fileName;

                File f = new File(params);  
                if(f.exists())
                {
                    InputStream input = new BufferedInputStream(new FileInputStream(f)); 
                    // Reading is delegated to EZMaxHttpUtil.convertStreamToString; the stream is
                    // closed here only once that call returns.
                    String retString = EZMaxHttpUtil.convertStreamToString(input);
                    input.close();
                    return retString;
                }
                else
                    throw new RuntimeException(String.format(mContext.getString(R.string.runtime_error_file_doesnot_exist), params));
            }
            else
            {
                throw new RuntimeException(String.format(mContext.getString(R.string.runtime_error_file_folder_doesnot_exist), inputDir));
            }
        } 
        catch (Exception e) 
        {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    public static boolean bFileExistInMedia(String basePath, String filePath)
    {
        // A leading slash decides whether one is added: base "/sdcard/emm" with "js/a.js" gives
        // "/sdcard/emm/js/a.js", and with "/js/a.js" gives the same path without doubling the
        // separator.
        try
        {
            //we need to distinguish between absolute and relative files
            if(filePath.startsWith("/"))
                filePath = basePath + filePath;
            else
                filePath = basePath + "/" + filePath;
            
            File file = new File(filePath);
            if(file.exists())
                return true;
            else
                return false;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    public static boolean bCopyFile(String pathFrom, String pathTo)
    {
    	try
    	{
	    	// Returns true or throws; a missing source becomes a RuntimeException with the
	    	// localized source-missing message.
	    	File inFile  = new File(pathFrom);
	    	File outFile = new File(pathTo);
	
	    	if(!inFile.exists())
	    	    throw new RuntimeException(mContext.getString(R.string.runtime_copy_file_failed_source_missing));
	    	
	    	// The existing target is deleted first, and the copy then writes a fresh file at that
	    	// path.
	    	if(outFile.exists())
	    	    outFile.delete();
	    	
	        InputStream source = new FileInputStream(inFile); 
	        FileOutputStream dest = null;
	        try {
	            BufferedInputStream input = new BufferedInputStream(source);
	            dest = new FileOutputStream(outFile); 
	            BufferedOutputStream output = new BufferedOutputStream(dest);
	            // An 8192-byte buffer is copied until read returns 0 or -1; the buffered wrappers
	            // are closed first so pending bytes flush before the raw streams close in finally.
	            byte[] buff = new byte[8192];
	            int length = 0;
	            while ((length = input.read(buff)) > 0 )
	                output.write(buff, 0, length);
	            input.close();
	            output.close();
	        } finally {
	            if (dest != null)
	                dest.close();
	            source.close();
	        }
	        return true;
    	}
    	catch(Exception e)
    	{
    	    throw new RuntimeException(e.getMessage());
    	}
    }
    public static boolean bDeleteFile(String filePath)
    {
    	try
    	{
	    	// Returns false both when the file does not exist and when File.delete fails, so
	    	// callers cannot tell those cases apart.
	    	File file  = new File(filePath);
	    	if(file.exists())
	    	    return file.delete();
	    	else
	    	    return false;
    	}
    	catch(Exception e)
    	{
    	    throw new RuntimeException(e.getMessage());
    	}
    }
    public static void unzipEMMRes( String srcFile, String destinationPath, String zippedFolderName ) throws IOException 
    {  
        // Extracts a resource zip, removing zippedFolderName from each entry path so its contents
        // land directly under destinationPath.
        int BUFFER = 8192; 
        BufferedOutputStream dest = null; 
        System.out.print(destinationPath + "\n");
        
        try
        {
            File destDir = new File(destinationPath);
            //Destination folder location under Android file system
            if(!destDir.isDirectory()){
            	destDir.mkdirs();
            }
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream( new FileInputStream(srcFile), BUFFER));
            try {
            ZipEntry ze = null;  
            while ((ze = zin.getNextEntry()) != null) 
            { 
                String filenames = ze.getName();
                //remove the extracted zip folder name from the file path
                filenames = filenames.replace("\\", File.separator).replace(zippedFolderName, "");
                
                // Dropping the trailing separator makes a directory entry look like a file name;
                // the top folder entry itself, such as "res/", becomes empty and is skipped by the
                // next check.
                if(filenames.endsWith(File.separator)){
                	filenames = filenames.substring(0, filenames.lastIndexOf(File.separator));
                }
                
                if (filenames == null || filenames.length() == 0)
                	continue;
                
                if(filenames.startsWith(File.separator)){
                	filenames = destinationPath + filenames;
                } else {
                	filenames = destinationPath + File.separator + filenames;
                }
                File file = new File(filenames);
                // Canonical paths are compared, so an entry name using ".." to climb out of the
                // destination aborts the whole extraction with a SecurityException, wrapped by the
                // catch below.
                if (!isWithinDirectory(destDir, file))
                    throw new SecurityException("Zip entry is outside of the target directory: " + ze.getName());
            	System.out.println("file unzip : "+ file.getAbsoluteFile());

                // A path that already exists as a directory is not written over; delete removes it
                // only when empty, and the entry is skipped.
                if ( file.isDirectory() ) 
                {
                    // the target is an existing directory, so it is not extracted
                	System.out.println("File is Directory - "+ file.getAbsoluteFile());
                    file.delete();
                    continue;
                }
                
                // Parents are created per entry, so a file entry works even when its directory
                // entry is missing or comes later.
                File parentDir = new File(file.getParent());
                parentDir.mkdirs();
                FileOutputStream fos = new FileOutputStream(file, false);
                dest = new BufferedOutputStream(fos); 
                int count;
                byte [] data = new byte[BUFFER]; 
                while ( (count = zin.read(data, 0, BUFFER)) > 0 )
                    dest.write(data, 0, count);
                dest.close();
                // Zero-length results are deleted, which also removes the empty file a new
                // directory entry produces above, letting a later entry create that path as a real
                // directory.
                if(file.length() == 0){
                	file.delete();
                }
            } 
            zin.closeEntry();
            } finally {
                if (dest != null)
                    dest.close();
                zin.close();
            }
        }   
        catch(Exception e) 
        {      
            throw new RuntimeException(e.getMessage());
        } 
    }

    public static File unzipEMMDb( String inputZip, String destinationPath ) throws IOException 
    {  
        // Extracts a zip with no prefix stripping and returns the File of the last entry
        // processed, or null when the archive has no entries.
        int BUFFER = 8192; 
        BufferedOutputStream dest = null;
        System.out.print(destinationPath + "\n");
        File file = null;
        
        try
        {
            File destDir = new File(destinationPath);
            //Destination folder location under Android file system
            if(!destDir.isDirectory()){
            	destDir.mkdirs();
            }
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream( new FileInputStream(inputZip), BUFFER));
            try {
            ZipEntry ze = null;  
            while ((ze = zin.getNextEntry()) != null) 
            { 
                String filename = ze.getName();
                filename = filename.replace("\\", File.separator);
                
                if(filename.endsWith(File.separator)){
                	filename = filename.substring(0, filename.lastIndexOf(File.separator));
                }
                
                // Unlike unzipEMMRes, empty names are not skipped, and an existing directory at
                // the target is not handled specially.
                file = new File(destinationPath + File.separator + filename);
                if (!isWithinDirectory(destDir, file))
                    throw new SecurityException("Zip entry is outside of the target directory: " + ze.getName());
            	System.out.println("file unzip : "+ file.getAbsoluteFile());
            	
                File parentDir = new File(file.getParent());
                parentDir.mkdirs();
                FileOutputStream fos = new FileOutputStream(file, false);
                dest = new BufferedOutputStream(fos); 
                int count;
                byte [] data = new byte[BUFFER]; 
                while ( (count = zin.read(data, 0, BUFFER)) > 0 )
                    dest.write(data, 0, count);
                dest.close();
                // The returned File is still the last entry even if this step deleted it for being
                // empty.
                if(file.length() == 0){
                	file.delete();
                } 
            }
            zin.closeEntry();
            } finally {
                if (dest != null)
                    dest.close();
                zin.close();
            }
            return file;
        }   
        catch(Exception e) 
        {      
            throw new RuntimeException(e.getMessage());
        } 
    }

    
    public static void unzipAttachment( String srcFile, String destinationPath ) throws IOException 
    {  
    	// unzipToTmp writes into the EMMTEMPDOC twin of destinationPath, not destinationPath
    	// itself, and logs its failures without throwing.
    	unzipToTmp(srcFile, destinationPath);
    	File tmpFile = new File(destinationPath);
    	// Every "EMMDOC" in the path is replaced, so ".../EMMDOC/123" maps to
    	// ".../EMMTEMPDOC/123", matching the folder unzipToTmp used.
    	String tmpDestinationPath = destinationPath.replace("EMMDOC", "EMMTEMPDOC");
    	destinationPath = tmpDestinationPath;
    	File tmpDir = new File(destinationPath);
    	if (!tmpDir.exists()){
    		tmpDir.mkdir();
    	}
    	// An empty temporary folder, as after a logged extraction failure, becomes an IOException
    	// here.
    	String[] tmpFiles = tmpDir.list() == null ? new String[] {} : tmpDir.list(); 
    	if (tmpFiles.length == 0)
    		throw new IOException("No files extracted from " + srcFile);
    	// Only the first name listed is moved, and File.list gives no order guarantee; it is moved
    	// onto destinationPath itself, so for a zip holding "doc.pdf" the file ends up named
    	// ".../EMMDOC/123".
    	File srcFile1 = new File(destinationPath+File.separator+tmpFiles[0]);
	    copyToTargetLocation(srcFile1,tmpFile);
	    // The temporary folder and any entries beyond the first are removed after the move.
	    deleteRecursive(tmpDir);
    
    }
    
    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before comparing.
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator makes "/data/out" reject "/data/outside/x" while accepting
        // "/data/out/x"; the directory itself also counts as inside.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Children are removed first because File.delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
            	deleteRecursive(child);

        fileOrDirectory.delete();
    }
    
    public static void unzipToTmp( String srcFile, String destinationPath )
    { 
		try {    	
			// Extraction targets the EMMTEMPDOC twin of the given path, the same one
			// unzipAttachment later reads from.
			String tmpDestinationPath = destinationPath.replace("EMMDOC", "EMMTEMPDOC");
			destinationPath = tmpDestinationPath;
			
			File f = new File(destinationPath);
			if (!f.exists()) {
				// mkdir creates only the last level, so the parent of the temporary folder must
				// already exist.
				f.mkdir();
			}
		    
		    String destinationname = f.getCanonicalPath();
		    FileInputStream finstream = new FileInputStream(srcFile);
			ZipInputStream zin = new ZipInputStream(finstream);
			// Entry bytes are read through bin, which wraps zin; each entry's read loop ends when
			// the zip stream reports the end of that entry.
			BufferedInputStream bin = new BufferedInputStream(zin);
			try {
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) 
			{
			    File zipEntryName = new File (destinationname + File.separator + ze.getName());
			    //check the path of the dir to ensure no file is trying to get outside the path of that destinaion folder
			    String canonicalizedDestinationDir = zipEntryName.getCanonicalPath();
			    // A traversing entry throws, which the outer catch only logs, so extraction stops
			    // with earlier entries already written.
			    if (!isWithinDirectory(f, zipEntryName)) { 
            		throw new SecurityException("Traversal Directory Path Not Allowed");
        		}
			    if (ze.isDirectory()) 
			    {
			        // Directory entries are created with a single-level mkdir, so they rely on
			        // their parent existing already.
			        if (!zipEntryName.isDirectory())
			        {
			            //make directory for all the files in the folder
			        	zipEntryName.mkdir();
			        }
			    } 
			    else 
			    {
				    FileOutputStream foutstream = new FileOutputStream(zipEntryName);
				    try {
				    BufferedOutputStream bout = new BufferedOutputStream(foutstream);
				    byte[] buffer = new byte[8192];
				    int location;
				    while ((location = bin.read(buffer)) != -1) 
				    {
				        bout.write(buffer, 0, location);
				    }
				    // closeEntry is called after each file entry; getNextEntry also advances past
				    // any unread data.
				    zin.closeEntry();
				    bout.close();
				    } finally {
				    foutstream.close();
				    }
			    }
			}
			finstream.close();
			zin.close();
			bin.close();
			} finally {
				bin.close();
			}
		} catch (Exception e) {
			Log.d("Sqlite Attachment Download", e.toString());
		}
    } 
    
    public static void copyToTargetLocation( File source, File target){
		 
		 try{
			 // Directories are walked by name, mapping source/x to target/x; files are moved with
			 // renameTo, so the source is gone afterwards.
			 if (source.isDirectory()) 
			 {
			   // A null listing counts as empty; an empty source directory creates nothing at the
			   // target.
			   String [] files = (source.list() == null) ? new String [] {} : source.list(); 
			   for (int o=0; o < files.length; o++) {
			     File srcFile = new File(source, files[o]);
			     File destFile = new File(target, files[o]);
			     copyToTargetLocation(srcFile, destFile);
			   }
			 } else {
			  File destFileParent = target.getParentFile();
			  // if parent directory doesn't exist then create it
			  if(destFileParent != null && !destFileParent.exists() && !destFileParent.mkdirs())
			  {
			      throw  new IOException(mContext.getString(R.string.runtime_cannot_create_directory) + destFileParent.getAbsolutePath());
			  }
			  // renameTo reports failure only through its boolean, turned into an IOException here
			  // and then a RuntimeException below.
			  if (!source.renameTo(target))
			      throw new IOException("Cannot move " + source.getAbsolutePath() + " to " + target.getAbsolutePath());
			 }
		 } catch(Exception e){
				Log.d("Sqlite Attachment Download", e.toString());
				throw new RuntimeException(e.getMessage());
		 }
	  }
    
    private static String getProcessedContentsWithEMMIncludes(File f, String htmlContents)
    {
        try
        {
            // Matches self-closing tags like <emm:include value="part.js"/> with single or double
            // quotes and captures the relative path.
            Pattern patternJsDirect = Pattern.compile("<emm:include\\svalue=['\"](.*?)['\"]\\s*\\/>");
            Matcher matcherJsDirect = patternJsDirect.matcher(htmlContents);
            while( matcherJsDirect.find() )
            {
                String relJsPath = matcherJsDirect.group(1).trim();
                if (relJsPath == null || relJsPath.length() == 0)
                    continue;
                
                // Include paths resolve against the folder of the file being processed, so nested
                // includes are relative to the included file.
                File includeFile = new File(f.getParentFile(), relJsPath);
                // A missing or empty include file leaves its tag untouched, and the search
                // continues after it.
                if(includeFile.exists())
                {
                    InputStream inputStreamJs = new BufferedInputStream(new FileInputStream( includeFile ));
                    String jsContents = EZMaxHttpUtil.convertStreamToString(inputStreamJs);
                    inputStreamJs.close();
                    if (jsContents != null && jsContents.length() > 0)
                    {
                        // Files ending in .js are wrapped in a script tag and .css in a style tag,
                        // both inlined; any other file is inserted as markup after its own
                        // includes are expanded.
                        if(relJsPath.toLowerCase().endsWith(".js"))
                            jsContents = "<script type=\"text/javascript\">" + jsContents + "</script>";
                        else if(relJsPath.toLowerCase().endsWith(".css"))
                            jsContents = "<style type=\"text/css\">" + jsContents + "</style>";
                        else 
                        {
                            if(jsContents.contains("emm:include"))
                                jsContents = getProcessedContentsWithEMMIncludes(includeFile, jsContents);
                        }
                        htmlContents = htmlContents.substring(0, matcherJsDirect.start()) + jsContents + htmlContents.substring(matcherJsDirect.end());
                        // Replacing text shifts every later offset, so a fresh matcher is built
                        // and the search restarts from the start of the new string.
                        matcherJsDirect = patternJsDirect.matcher(htmlContents);
                    }
                }
            }
            return htmlContents;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }    

    private static String getProcessedContentsWithHREF(String _emmOfflineFolderHref, String htmlContents)
    {
        try
        {
            // One trailing slash is removed so the tilde replacement does not produce a doubled
            // slash.
            if(_emmOfflineFolderHref.endsWith("/"))
                _emmOfflineFolderHref = _emmOfflineFolderHref.substring(0, _emmOfflineFolderHref.length()-1);
            Pattern patternTildaForHREF = Pattern.compile("<[script|link].*?[src|href]=['\"](~.*?)['\"]");
            Matcher matcherTildaForHREF = patternTildaForHREF.matcher(htmlContents);
            while( matcherTildaForHREF.find() )
            {
                String relFolderPath = matcherTildaForHREF.group(1).trim();
                if (relFolderPath == null || relFolderPath.length() == 0)
                    continue;
                // Inside the captured value, each tilde becomes the folder: with folder
                // "/sdcard/emm/", src="~/js/a.js" becomes src="/sdcard/emm/js/a.js".
                String replacementStr = matcherTildaForHREF.group().replace(matcherTildaForHREF.group(1), matcherTildaForHREF.group(1).replace("~", _emmOfflineFolderHref));
                // String.replace rewrites every identical copy of the matched text, not only the
                // current match.
                htmlContents = htmlContents.replace(matcherTildaForHREF.group(), replacementStr);
            }
            return htmlContents;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static boolean insertEMMDataToHtmlFile(String _emmOfflineFolder, String relHTMLPath, String strUserInfo, int TxnCount)
    {
        // Uses empty JSON objects for user data and pagination and no bounce URL.
        return insertEMMDataToHtmlFile(_emmOfflineFolder, relHTMLPath, strUserInfo, "{}", "{}", TxnCount, null);
    }

    public static boolean insertEMMDataToHtmlFile(String _emmOfflineFolder, String relHTMLPath, String strUserInfo, String strUserData, String strPagination, int TxnCount, String strBounceURL)
    {
        Log.d("OfflineCallTest", "insertEMMDataToHtmlFile() was called");
    	try
    	{
    		boolean OperationCompleted = false;
    		String targetEHTMFilePath;
            // The same join rule as bFileExistInMedia: a leading slash on the relative path means
            // no separator is added.
            if(relHTMLPath.startsWith("/"))
                targetEHTMFilePath = _emmOfflineFolder + relHTMLPath;
            else
                targetEHTMFilePath = _emmOfflineFolder + "/" + relHTMLPath;
            
            // Query strings are dropped so the file name is usable: "pages/a.ehtm?id=5" becomes
            // folder + "/pages/a.ehtm".
            if(targetEHTMFilePath.contains("?"))
                targetEHTMFilePath = targetEHTMFilePath.substring(0, targetEHTMFilePath.indexOf("?")); //trim any params
    		String htmlContents;
            File f = new File(targetEHTMFilePath);
    		// When the page file is absent nothing is written and false is returned.
    		if(f.exists())
    		{
                //Step 1) Read the entire file into a variable
                InputStream inputStream = new BufferedInputStream(new FileInputStream( f ));
                htmlContents = EZMaxHttpUtil.convertStreamToString(inputStream);
                inputStream.close();
                // Includes are expanded before tilde rewriting, so references inside included
                // markup are rewritten too.
                htmlContents = getProcessedContentsWithEMMIncludes(f, htmlContents);
                htmlContents = getProcessedContentsWithHREF(_emmOfflineFolder, htmlContents);

                Document htmlDoc = Jsoup.parse(htmlContents);
    			Element headElement = htmlDoc.select("head").first();
                if(headElement!= null)
                {
                    // The first existing EMMDATASRC script is removed, so a page rewritten earlier
                    // by this method gets its data block replaced instead of duplicated.
                    Element scriptElement = htmlDoc.select("script[id=EMMDATASRC]").first();
                    if(scriptElement != null)
                        scriptElement.remove();
                }
                else
                    throw new RuntimeException(mContext.getString(R.string.runtime_no_head_section_found));//there is no head

                int iDocRequest = 0;
                // Reduced to a 0 or 1 flag: 1 when EZMaxDBHelper reports any pending document
                // requests.
                if(EZMaxDBHelper.getEMMDocRequestCount() > 0){
                	iDocRequest = 1;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Stored as a string and pasted into the script unquoted, so it must be a valid
                // JavaScript number; it defaults to "0".
                String userTXErrorCount = prefs.getString("TXErrorCount", "0"); 
                Log.d("TXErrorCount", userTXErrorCount);
    			
                // The NFC availability result is concatenated straight into JavaScript, and
                // emm.deviceSettings is updated in place if present or created otherwise.
                String typeScript = "var deviceType = 'ANDROID'; var nfcStatus ="+ NfcUtils.checkNfcAvailability(mContext) 
                	+";if (emm.deviceSettings) {emm.deviceSettings.type = deviceType; emm.deviceSettings.nfcEnabled = nfcStatus;} else {emm.deviceSettings = { type : deviceType, nfcEnabled : nfcStatus };}";
                
                
                // strUserInfo, strUserData and strPagination are inserted verbatim as JavaScript
                // expressions, so each must already be valid JSON or script; emm.query exposes
                // them through getter functions.
                String scriptDataSource = "<script id=\"EMMDATASRC\" type=\"text/javascript\">"
                		+ "emm = emm||{};"
                		+ typeScript
                        + "emm.query = ("
                        + "function(){"
                        + "var EMM_USERINFO = " + strUserInfo + ";\n"
                        + "var EMM_USERDATA = " + strUserData + ";\n"
                        + "var EMM_PAGINATION = " + strPagination + ";\n"
                        + "var EMM_USERTXCOUNT = " + String.valueOf(TxnCount) + ";\n"
                        + "var EMM_USERDOCREQUEST" + " = " + String.valueOf(iDocRequest) + ";\n"
                        + "var EMM_USERTXERRORCOUNT = " + userTXErrorCount + ";\n"
                        + "var EMM_MAPDOCURL" + " = '" + Environment.getExternalStorageDirectory() + "/EMM Folders/offlinemapdoc" + "';\n"
                        + "var EMM_QUERYIDS" + " = Object.keys(EMM_USERDATA);\n"
                        + "function getQueryResult(/*String*/ queryId){ var obj = EMM_USERDATA[queryId]||null;\n"
                            + " if (obj!=null){ obj.getPagination = function(){ return EMM_PAGINATION[queryId]||null;}} return obj;}\n"
                        + "function getUserInfo(){return EMM_USERINFO||null;}\n"
                        + "function getUserTxnCount(){return EMM_USERTXCOUNT;}\n"
                        + "function getUserDocRequest() { return EMM_USERDOCREQUEST || null;}\n"
                        + "function getUserTxnErrorCount() { return EMM_USERTXERRORCOUNT;}\n"
                        + "function getQueryIds() { return EMM_QUERYIDS;}\n"
                        + "function getMapDocUrl() { return EMM_MAPDOCURL;}\n"
                        + "return {"
                        + "getQueryResult: getQueryResult,"
                        + "getUserInfo: getUserInfo,"
                        + "getUserTxnCount: getUserTxnCount, "
                        + "getUserDocRequest" + " : getUserDocRequest, "
                        + "getUserTxnErrorCount" + " : getUserTxnErrorCount, "
                        + "getQueryIds" + " : getQueryIds, "
                        + "getMapDocUrl" + " : getMapDocUrl}"
                        + "})();\n";
                if (strBounceURL != null && strBounceURL.length() > 0)
                {
                    // escape the URL so it stays inside the JavaScript string literal
                    String safeBounceURL = strBounceURL.replace("\\", "\\\\").replace("\"", "\\\"").replace("</", "<\\/");
                    // Fires a jQuery event carrying the URL, so the page must have jQuery loaded
                    // for this line to run.
                    scriptDataSource += "$.event.trigger({type:\"emm.offline.bounce\", bounceUrl:\"" + safeBounceURL + "\"});";
                }

                scriptDataSource += "if (!emm.map) emm.map = {};";
                // Exposes the same user data a second time as map pin data through emm.map.pin.
                scriptDataSource += "emm.map.pin = (function(){var EMM_MAP_JSON = " + strUserData + "; return {getPinData: function(){return EMM_MAP_JSON;}}})();";
                scriptDataSource += "</script>";

                // Jsoup parses the appended HTML into the head, and the serialized document
                // overwrites the original page file.
                headElement.append(scriptDataSource);
                htmlContents = htmlDoc.toString();
                OperationCompleted = writeInputStringToStorage(htmlContents, targetEHTMFilePath);
    		}
    		return OperationCompleted;
    	}
    	catch(Exception e)
    	{
    		throw new RuntimeException(e.getMessage());
    	}
    }
}
