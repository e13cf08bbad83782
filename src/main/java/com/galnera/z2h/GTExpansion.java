/*
 * Locates and mounts an app's main and patch OBB expansion files in Android/obb/<bundle id> on
 * external storage, and answers queries about them. The constructor only builds the paths.
 * mountObbFiles must run before the mount-based query, read and release methods report anything,
 * because while a mount is null they do nothing or return false or null. Each existing file gets
 * its own mount object: a file starting with a zip local header is read as an archive by
 * ZipObbMount, and any other file goes to StorageObbMount with the context and an optional
 * password. Most queries take a flag that picks the patch file (true) or the main file (false).
 */
package com.galnera.z2h;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.ZipFile;

public final class GTExpansion {

    private String _bundleIdentifier = null;
    private String _mainFileName = null;
    private String _patchFileName = null;
    /**
     * When the constructor gets a null context, this and the file fields stay null, so the path
     * getters would then throw NullPointerException.
     */
    private File obbRoot;
    private File _mainObbFile;
    private File _patchObbFile;
    private Context _context = null;
    
    private ObbMount mainMount;
    private ObbMount patchMount;


    public GTExpansion(Context context, String mainFileName, String patchFileName, String bundleIdentifier)
    {
    	Log.d( "msg", "constructor of class GTExpansion" );
        if (context == null) {
            return;
        }
        
        _mainFileName = mainFileName;
        _patchFileName = patchFileName;
        _bundleIdentifier = bundleIdentifier;
        _context = context;

        // Target directory
        obbRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + _bundleIdentifier);
        // A missing directory is only logged and construction goes on; createMount later returns
        // null for files that are absent.
        if(obbRoot.exists()) {
        	Log.d( "msg", "Obb root exists: " + obbRoot.getAbsolutePath() );
        } else {
        	Log.d( "msg", "Obb root failed to open: " + obbRoot.getAbsolutePath() );
        }
        Log.d( "msg", "ObbRoot: " + obbRoot.getAbsolutePath() );

        // Generate full names of Main and Patch file (with path)
        _mainObbFile = new File( obbRoot.getAbsolutePath() + "/" + _mainFileName );
        _patchObbFile = new File( obbRoot.getAbsolutePath() + "/" + _patchFileName );
        
        if( mainMount != null )
        	mainMount.path = _mainObbFile.getAbsolutePath();
        
        if( patchMount != null )
        	patchMount.path = _patchObbFile.getAbsolutePath();
        
        Log.d( "msg", "MainFilename: " + _mainObbFile.getAbsolutePath() );
        Log.d( "msg", "PatchFilename: " + _patchObbFile.getAbsolutePath() );
    }
    
    private ObbMount createMount(String name, File path, boolean allowPatchEntries, String pass)
    {
    	// An empty password is turned into null, so StorageObbMount sees empty and absent alike.
    	if( pass != null && pass.length() == 0 )
    	{
    		pass = null;
    	}
    	
    	if( !path.exists() )
    	{
    		Log.d( "msg", "Not mounting:" + path.getAbsolutePath() + " doesn't exist" );
    		return null;
    	}

    	if( isZipFile(path) )
    	{
    		Log.d( "msg", "Mounting " + path.getAbsolutePath() + " as zip file" );
    		return new ZipObbMount(name, path, allowPatchEntries);
        } 
    	else
    	{
    		Log.d( "msg", "Mounting " + path.getAbsolutePath() + " via StorageManager" );
    		return new StorageObbMount(name, path, allowPatchEntries, _context, pass);
        }
    }
    
    /**
     * Unlike the constructor, this appends the name straight to Android/obb with no bundle-id
     * folder, e.g. "x.obb" gives <external storage>/Android/obb/x.obb.
     */
    public static String obbPathFor(String filename) 
    {
    	return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + filename;
    }
    
    private static boolean isZipFile(File path) 
    {
        try ( RandomAccessFile raf = new RandomAccessFile(path, "r") )
        {
        	raf.seek( 0 );
        	int bigEndian = raf.readInt();
        	// Byte-swaps the big-endian read so it can be compared with the little-endian zip
        	// signature: a file starting 50 4B 03 04 reads as 0x504B0304 and swaps to 0x04034B50,
        	// which equals ZipFile.LOCSIG. The unsigned shifts stop the top byte from spreading
        	// its sign, and + acts as | because the bytes never overlap.
        	int leNum = ((bigEndian&0xff)<<24) + ((bigEndian&0xff00)<<8) + ((bigEndian&0xff0000)>>>8) + (bigEndian>>>24);
        	// zip local file header signature, read little-endian
        	return leNum == ZipFile.LOCSIG;
        } 
        catch( Exception e )
        {
            // A file shorter than four bytes makes readInt throw, so it counts as not zip and goes
            // to StorageObbMount.
            Log.d( "msg", "Caught unexpected exception " + e.getMessage() );
            return false;
        }

    }
  
    public final boolean mountObbFiles()
    {
    	// main file is not mandatory (but recommended), patch file is mandatory
    	mainMount = createMount( _mainFileName, _mainObbFile, false,
    			GTConfig.GenerateHashString('S', 'M', 'O', 'K') );
    	patchMount = createMount( _patchFileName, _patchObbFile, true, null );
    	// Success means only that the patch mount was created; a missing main file does not fail
    	// this call.
    	return patchMount != null;
    }


    // get length of main *or* patch expansion file
    public final int getObbFileLength(boolean isPatchFile)
    {
    	// determine size of OBB files
    	int expansionLength = 0;
    	if(isPatchFile) 
        { // patch expansion
            if (!_patchObbFile.exists()) { // patch file doesn't exists
                return expansionLength;
            }
            // Valid only for files below 2^31 bytes, since the long length is narrowed to int; a
            // missing file gives 0.
            expansionLength = (int)_patchObbFile.length();
        } 
        else 
        { // main expansion
            if (!_mainObbFile.exists()) { // main file doesn't exists
                return expansionLength;
            }
            expansionLength = (int)_mainObbFile.length();
        }
        return expansionLength;
    }

    public final boolean isObbLoaded(boolean isPatchFile)
    {
    	if (!isPatchFile && mainMount != null) { // MAIN file
    		return mainMount.isAvailable();
    	}
    	if (isPatchFile && patchMount != null) { // PATCH file
    		return patchMount.isAvailable();
    	}
    	
    	return false;
    }
    
    /**
     * A file with no mount reports no error, so a false result alone does not mean the file is
     * usable.
     */
    public final boolean hasObbError(boolean isPatchFile)
    {
    	if (!isPatchFile && mainMount != null) { // MAIN file
    		return mainMount.hasError;
    	}
    	if (isPatchFile && patchMount != null) { // PATCH file
    		return patchMount.hasError;
    	}
    	
    	return false;
    }
    
    public final String getObbRootPath() {
    	return obbRoot.getAbsolutePath();
    }
    
    public final boolean isObbReady(boolean isPatchFile)
    {
    	if (!isPatchFile && mainMount != null) { // MAIN file
            if( mainMount.isAvailable() ) {
            	return true;
            } 
        }
    	if (isPatchFile && patchMount != null) { // PATCH file
            if( patchMount.isAvailable() ) {
            	return true;
            } 
        }
    	
    	return false;
    }
    
    /**
     * Here the flag selects the main file when true, the reverse of the other methods'
     * isPatchFile.
     */
    public final boolean isObbMounted(boolean isMainFile)
    {
    	if( isMainFile ) {
    		if( mainMount != null ) {
        		return mainMount.isMounted;
        	}
    	}
        if (!isMainFile && patchMount != null) {
        	return patchMount.isMounted;
        }
    	
    	return false;
    }
    
    /**
     * Returns the file path under obbRoot, not any path from the mount, and returns null until the
     * patch mount exists.
     */
    public final String getMountedPatchPath()
    {
    	if( patchMount != null ) { // PATCH file
    		return _patchObbFile.getAbsolutePath();
    	}
    	return null;
    }
    
    // loads a whole file and returns the bytes
    public final byte[] readObbBytes(String keyName, boolean isPatchFile) {
    	
    	if (isPatchFile && patchMount != null)
    		return patchMount.readEntry(keyName);
    	
    	if (!isPatchFile && mainMount != null)
    		return mainMount.readEntry(keyName);
    	
    	return null;
    }
    
    public final boolean hasObbEntry(String entryKey, boolean isPatchFile) {
    	
    	if (isPatchFile && patchMount != null)
    		return patchMount.hasEntry(entryKey);
    	
    	if (!isPatchFile && mainMount != null)
    		return mainMount.hasEntry(entryKey);
    	
    	return false;
    }
    
    public final void resetObbFiles()
    {
    	// resetObbFiles passes false to unmount where releaseObbFiles passes true; neither clears
    	// the mount fields, so later queries still reach the old mounts.
    	if (mainMount != null) {
    		mainMount.unmount(false);
    	}
    	if (patchMount != null) {
        	patchMount.unmount(false);
        }
    }
    
    public final void releaseObbFiles()
    {
    	if (mainMount != null) {
    		mainMount.unmount(true);
    	}
    	if (patchMount != null) {
        	patchMount.unmount(true);
        }
    }
    
    public final String getMainObbPath(){
    	Log.d( "msg", "Returning " + _mainObbFile.getAbsolutePath() );
    	return _mainObbFile.getAbsolutePath();
    }
    
    public final String getPatchObbPath(){
    	Log.d( "msg", "Returning " + _patchObbFile.getAbsolutePath() );
    	return _patchObbFile.getAbsolutePath();
    }
}
