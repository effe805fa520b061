package com.apptracker.android.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.Triple;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/* AppModuleCache does these things:
 * ---Create the cache and resource folders if they do not exist
 * ---Check if resources are available
 * ---Check if the resource url changed since last time and delete cached files
 * ---Save and load (encrypted) ads in the cache
 */

@SuppressLint("NewApi") 
public class AppModuleCache {
	
	public static final String FILE_TYPE_AD = "";
	public static final String FILE_TYPE_VIDEO = "";
	
	private static File cacheDir = null;
	private static final String cacheFileTag = "";
	private static final String resourceHashKey = "";
	private static final String nameDelimiter = "";
	private static final String cacheFileSuffix = "";
	private static final String cacheFileExtension = "";
	
	public static String CLOSE_IMAGE =		"";
	public static String LOAD_IMAGE = 		"";
	public static String ZIP_NAME = 		"";
	
	public static class FileExtInfo {
		public String filename;
		public Long timestamp;
		public String filetype;
		
		public FileExtInfo(String inFileName, long inTimeStamp, String inFileType) {
			this.filename = inFileName;
			this.timestamp = inTimeStamp;
			this.filetype = inFileType;
		}
	}
	
	static Comparator<FileExtInfo> timestampComparator = new Comparator<FileExtInfo>() {

		@Override
		public int compare(FileExtInfo lhs, FileExtInfo rhs) {
			return Long.compare(lhs.timestamp, rhs.timestamp);
		}
		
	};

	
	// Encrypt/Decrypt functions 
	public static byte[] decryptData(byte[] encryptedData, byte[] encryptKey, byte[] encryptIV) {
		try {
            Cipher cipher = Cipher.getInstance(Triple.decodeString(""));

            SecretKeySpec keySpec = new SecretKeySpec(encryptKey, AppDeviceParamaters.decodeStringXor(""));

            byte[] iv = new byte[16];
            int len = encryptIV.length > iv.length ? iv.length : encryptIV.length;
            System.arraycopy(encryptIV, 0, iv, 0, len);
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, keySpec, paramSpec);
            byte[] decryptedData = cipher.doFinal(encryptedData);

            return decryptedData;
        } catch (Exception e) {
            AppLog.e("",
                    Triple.decodeString("") + e);
            return null;
        }
	}
	
	public static byte[] decryptDataWithKey(byte[] encryptedData) {
		return decryptData(encryptedData, "".getBytes(), "".getBytes());
		
	}
	
	@SuppressLint("TrulyRandom")
	public static byte[] encryptData(byte[] decryptedData, byte[] encryptKey, byte[] encryptIV) {
		try {
            Cipher cipher = Cipher.getInstance(AppDeviceParamaters.decodeStringXor(""));

            SecretKeySpec keySpec = new SecretKeySpec(encryptKey, Triple.decodeString(""));

            byte[] iv = new byte[16];
            int len = encryptIV.length > iv.length ? iv.length : encryptIV.length;
            System.arraycopy(encryptIV, 0, iv, 0, len);
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, paramSpec);
            byte[] encryptData = cipher.doFinal(decryptedData);

            return encryptData;
        } catch (Exception e) {
            AppLog.e("",
                    AppDeviceParamaters.decodeStringXor("") + e);
            return null;
        }
	}
	
	public static byte[] encryptDataWithKey(byte[] decryptedData) {
		return encryptData(decryptedData, "".getBytes(), "".getBytes());
	}
	// End Encrypt/Decrypt functions
	
	/**
	 * Deletes an ad file 
	 * @param adInFile
	 * @return true if the file is deleted
	 */
	public static boolean deleteFilesByTimeStampOfAdFile(File adInFile) {
		
		boolean bDeleted = false;
		if(adInFile.delete()){
			bDeleted = true;
		}
		return bDeleted;
	}
		
	/**
	 * This function only checks if filename has correct extension or not. 
	 * Use this function only when you are looping through files as it does not make any call to OS
	 * @param f
	 * @return true if the file matches standard app file extension
	 */
	static boolean isAdFile(File f) {
		boolean retVal = false;
		if(f.getName().endsWith(cacheFileSuffix)) retVal = true;
		return retVal;
	}
	
    /**
     * Check if the close and load images are present in the resource folder.
     * Creates the cache folders if they are missing.
     * @return true if both images are available
     */
	public static boolean isResourceAvailable() {
		boolean retVal = false;
		if(cacheDir != null) {
			AppModuleCache.createCacheFolders(cacheDir);
			File close = new File(cacheDir.getAbsolutePath() + "" + Triple.decodeString("")+ CLOSE_IMAGE);
			File load = new File(cacheDir.getAbsolutePath() + "" + AppDeviceParamaters.decodeStringXor("") + LOAD_IMAGE);
			if(close.exists() && load.exists()) {
				retVal = true;
			}
		}
		return retVal;
	}
	
	public static boolean isResourceUrlUpdated(Context context, String currentURL) {
		boolean retVal = false;
		if(currentURL!= null && !"".equals(currentURL)) {
			String hashOfCurrenURL = AppEncryption.sha1(currentURL.getBytes());
			String lastKnownHash = getResourceUrlHash(context);
			if(!hashOfCurrenURL.equals(lastKnownHash)) {
				retVal = true;
			}
		}
		
		return retVal;
	}
    /**
     * 
     * @return returns the complete path of mobile apps resource from the clients
     * point of view. Does not check if the file/folder exists or not
     */
	public static String getResourceFolder() {
		return cacheDir.getAbsolutePath() + "";
	}
	
	
	/**
	 * Check cache and find an ad that is valid and available.
	 * Sets the time stamp and the cache flag of the returned ad.
	 * @return the ad, or null if none is available
	 */
	public static AppAd getAvailableAdFromCache(String offerId) {
		AppAd selectedAd = null;
		
		if(cacheDir != null) {
		String cacheFolderName = getCacheRoot();
		File cacheFolder = new File(cacheFolderName);
		String[] listOfCachedFiles = cacheFolder.list();
		if(listOfCachedFiles == null || listOfCachedFiles.length ==0)
			return selectedAd;
		ArrayList<FileExtInfo> filenamesSorted = new ArrayList<FileExtInfo>();
		for(String name : listOfCachedFiles) {
			String[] fileNamePieces = name.split(nameDelimiter);
			if(fileNamePieces != null && fileNamePieces.length == 3 && fileNamePieces[2].equals(cacheFileExtension)) {
				if(!fileNamePieces[0].equals(offerId))
					continue;
				long tsCacheFile = parseWithDefault(fileNamePieces[1], 0);
				filenamesSorted.add(new FileExtInfo(name, tsCacheFile, ""));
			}
		}
		if(filenamesSorted.size()==0) {
			return selectedAd;
		}
		Collections.sort(filenamesSorted,timestampComparator);
		
		long now = System.currentTimeMillis();
		for(FileExtInfo fei : filenamesSorted) {
			
			File cacheFile = new File(cacheFolder, fei.filename);
			if(cacheFile.isFile()) {
				if(AppModuleCache.isAdFile(cacheFile)) {
					long ts = ( now - cacheFile.lastModified()) / 1000;
					AppAd ad = loadEncryptedAd(cacheFile);
					if(ad == null) {
						cacheFile.delete();
						continue;
					}
					if(ts > ad.getCacheExpiry() ) {
						// Ad has expired
						cacheFile.delete();
						continue;
					}else {
						if(ad.isVideo()) {
							if(!AppModuleCache.isVideoDownloaded(ad)) {
								cacheFile.delete();
								continue;
							}
						}
					}
					
					selectedAd = ad;
					selectedAd.setTimeStamp(fei.timestamp);
					selectedAd.setCache(0);
					return selectedAd;
				}
			}
		}
		return selectedAd;
		
		} else {
			return null;
		}
	}
	
	/**
	 * 
	 * @param file , file where to save the ad
	 * @param ad , The ad object to save
	 * @return true if file could be saved successfully
	 */
	boolean saveAd(File file, AppAd ad) {
		boolean retVal = false;
		
		try (FileOutputStream fos = new FileOutputStream(file)) {
			ObjectOutputStream in = new ObjectOutputStream(fos) ;
		    in.writeObject(ad) ;
		    in.close();
		    retVal = true;
		} catch (Exception e) {
		}

		return retVal;
	}
	/**
	 * Loads an unencrypted ad from a file
	 * @param file
	 * @return the ad, or null if it could not be read
	 */
	AppAd loadAd(File file) {
		AppAd ad = null;
		FileInputStream fis;
		
		try {
			fis = new FileInputStream(file);
		} catch  (FileNotFoundException e) {
			return ad;
		}
		ObjectInputStream out = null;
		try {
			out = new ObjectInputStream(fis);
			ad = (AppAd) out.readObject(); 
        } catch  (StreamCorruptedException e) {
        	ad = null;
        }  catch  (OptionalDataException e) {
        	ad = null;
        } catch (ClassNotFoundException e) {
        	ad = null;
		} catch (IOException e) {
			ad = null;
		} finally {
			try {
				if(out != null) {
					out.close();
				} else {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
		return ad;
	}
	
   /**
    * Loads and decrypts an ad from a file
    * @param file
    * @return the ad, or null if it could not be read
    */
   static AppAd loadEncryptedAd(File file) {
    	AppAd ad = null;
		byte[] data = new byte[(int) file.length()];
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			AppLog.e("",
                    Triple.decodeString("") + e);
			return ad;
		}
		try {
			dis.readFully(data);
			dis.close();
		} catch (IOException e) {
			AppLog.e("",
                    AppDeviceParamaters.decodeStringXor("") + e);
			try {
				dis.close();
			} catch (IOException e2) {
			}
			return ad;
		}
		
		byte[] decryptedBytes;
		
		try {
			decryptedBytes = decryptDataWithKey(data);
		} catch(Exception e) {
			AppLog.e("",
                    Triple.decodeString("") + e);
			// the file could not be decrypted, delete it
			deleteFilesByTimeStampOfAdFile(file);
			return ad;
		}
		
		if(decryptedBytes != null) {
			ObjectInputStream in = null;
			InputStream encryptedIS = new ByteArrayInputStream(decryptedBytes);
			try{
				in = new ObjectInputStream(encryptedIS) ;
	            ad = (AppAd) in.readObject() ; 
	        } catch ( ClassNotFoundException e ) {
	            AppLog.e("",
                        AppDeviceParamaters.decodeStringXor("") + e);
	            deleteFilesByTimeStampOfAdFile(file);
	        } catch ( IOException e) {
	            AppLog.e("",
                        AppDeviceParamaters.decodeStringXor("") + e);
	            deleteFilesByTimeStampOfAdFile(file);
	        }finally {
	        	try {
					if (in != null)
						in.close();
				} catch (IOException e) {
					AppLog.e("",
                            Triple.decodeString("") + e);
				}
	        }
		} else {
			AppLog.e("",AppDeviceParamaters.decodeStringXor(""));
		}
		return ad;
    }
	  
    /**
     * Encrypts an ad and saves it to a file
     * @param file
     * @param ad
     * @return true if the file could be saved successfully
     */
    static boolean saveEncryptedAd(File file, AppAd ad) {
    	boolean retVal = false;
    	
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	ObjectOutputStream oos = null;
    	try {
			oos = new ObjectOutputStream(out);
			oos.writeObject(ad);
			oos.close();
		}  catch (Exception e) {
			AppLog.e("",
                    Triple.decodeString("") + e);
			return retVal;
		}
		byte[] outbytes;
		
		try {
			outbytes = encryptDataWithKey(out.toByteArray());
		} catch (Exception e) {
			AppLog.e("",
                    AppDeviceParamaters.decodeStringXor("") + e);
			return retVal;
		}
    	
		if(outbytes == null) {
			AppLog.e("",Triple.decodeString(""));
		} else {
			try (FileOutputStream outStream = new FileOutputStream(file)) {
				outStream.write(outbytes);
				outStream.close();
				retVal = true;
			} catch (Exception e) {
				AppLog.e("",
                        AppDeviceParamaters.decodeStringXor("") + e);
				deleteFilesByTimeStampOfAdFile(file);
			}
		}
    	return retVal;
    }
	
    /**
     * Creates the cache folder and its sub folder if they are missing
     * @param offerDir
     */
    public static void createCacheFolders(File offerDir) {
    	
		if(!offerDir.exists()) {
			offerDir.mkdir();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && offerDir.exists()) {
				offerDir.setExecutable(true, false);
			}
		}
		
		if(offerDir.exists()) {
			 File imageFolder = new File(offerDir.getAbsolutePath() + "");
			 if(!imageFolder.exists()) {
				 imageFolder.mkdirs();
			 }
		}
	}

    public static long getTimeStampFromAdFilename(String filename) {
    	long ts = 0;
    	String[] fileNamePieces = filename.split(nameDelimiter);
        if(fileNamePieces != null && fileNamePieces.length == 3) {
        	String sts = fileNamePieces[1];
        	try {
        		ts = Long.parseLong(sts);
        	} catch(Exception e) {
        		AppLog.e("",
                        Triple.decodeString("") + e);
        	}
        } else {
        	AppLog.e("",
                    AppDeviceParamaters.decodeStringXor(""));
        }
    	return ts;
    }
    
    
    public static File getFileName(String mediaId, AppAd ad, String fileType) {
    	
    	StringBuffer sbOS = new StringBuffer();
    	
		if(AppModuleCache.FILE_TYPE_AD.equals(fileType)) {
			
			long tsAd =  ad.getTimeStamp();
			
			sbOS.append(mediaId)
				  .append(nameDelimiter)
				  .append("" + tsAd)
				  .append(cacheFileSuffix)
				  .append(fileType);
		} else if(AppModuleCache.FILE_TYPE_VIDEO.equals(fileType)) {
			
			long tsAd = System.currentTimeMillis() + ad.getMediaExpiry() * 1000L;
			
			sbOS.append(ad.getMediaId())
				  .append(nameDelimiter)
				  .append(""+ tsAd)
				  .append(cacheFileTag)
				  .append(fileType);
		}
    	String cacheFolderName = getCacheRoot();
    	return new File(cacheFolderName, sbOS.toString());
    }
    
    /** 
     * 
     * @return returns the cache root of the app
     */
    static public String getCacheRoot() {
    	
    	return cacheDir.getAbsolutePath();
    }
    
    /**
     * 
     * @param number
     * @return number with default value
     */
    static public long  parseWithDefault(final String number, final long defaultValue) {
        	
    	try {
    		return Long.parseLong(number);
    	} catch (NumberFormatException e) {
    		return defaultValue;
    	}
    	
    }
    
	public static void deleteInvalidVideos() {
		if(cacheDir != null) {
			String cacheFolderName = getCacheRoot();
			File cacheFolder = new File(cacheFolderName);
			String[] listOfCachedFiles = cacheFolder.list();
			if(listOfCachedFiles == null || listOfCachedFiles.length ==0)
				return;
			
			ArrayList<FileExtInfo> filenamesSorted = new ArrayList<FileExtInfo>();
			ArrayList<String> filenamesToDelete = new ArrayList<String>();
			
			for(String name : listOfCachedFiles) {
				String[] fileNamePieces = name.split(nameDelimiter);
				if(fileNamePieces != null && fileNamePieces.length == 3 && fileNamePieces[2].equals(cacheFileTag)) {
					long tsCacheFile = parseWithDefault(fileNamePieces[1], 0);
					if(tsCacheFile < System.currentTimeMillis()) {
						filenamesToDelete.add(name);
					} else {
						filenamesSorted.add(new FileExtInfo(name, tsCacheFile, ""));
					}
					
				}
			}
			
			Collections.sort(filenamesSorted,timestampComparator);
			if(filenamesSorted.size() > AppConstants.MAX_CACHED_VIDEO) {
				for(int i = 0; i< filenamesSorted.size()-AppConstants.MAX_CACHED_VIDEO; i++) {
					filenamesToDelete.add(filenamesSorted.get(i).filename);
				}
			}
			for(int i = 0; i<filenamesToDelete.size(); i++) {
				File toDelete = new File(cacheFolder, filenamesToDelete.get(i));
				if(toDelete.exists()){
					AppLog.d("", AppDeviceParamaters.decodeStringXor("") + toDelete.getName()+
                            Triple.decodeString(""));
					toDelete.delete();
				}
			}
			
		}
	}
    
   
    
	/**
	 * Stores the hash of the resource url
	 * @param context
	 * @param info
	 */
	public static void updateResourceHash(final Context context, final String info) {
		if(info != null && !"".equals(info) ) {
			SharedPreferences.Editor editor = context.getSharedPreferences(Triple.decodeString(""),
			    Context.MODE_PRIVATE).edit();
			editor.putString(AppDeviceParamaters.decodeStringXor(""), AppEncryption.sha1(info.getBytes()));
			editor.commit();
		}
	}
    
	/**
	 * Returns the stored hash of the resource url
	 * @param context
	 * @return the hash, or an empty string if none is stored
	 */
	public static String getResourceUrlHash(Context context) {
		
		return context.getSharedPreferences(Triple.decodeString(""),
            Context.MODE_PRIVATE).getString(AppDeviceParamaters.decodeStringXor(""), "");
		
	}
	
    /**
     * delete all contents of a directory, the directory itself is kept
     * @param fileOrDirectory
     */
    static public boolean deleteContents(File fileOrDirectory) {

    	boolean retVal = true;
    	File[] children = fileOrDirectory.listFiles();
        if (children != null)
            for (File child : children) {
                if (child.isDirectory())
    			    retVal &= deleteContents(child);

                if(!child.delete()) {
                	AppLog.d("", Triple.decodeString("") + child);
                	retVal = false;
                }
            }
        return retVal;
    }

    
    public static void init(Context ctx) {
    	cacheDir = ctx.getExternalCacheDir();
		
		if (cacheDir == null || ctx.checkCallingOrSelfPermission( AppDeviceParamaters.decodeStringXor("") ) 
	           != PackageManager.PERMISSION_GRANTED ) {
			cacheDir = ctx.getCacheDir();
		}
		File cacheFolder = new File(cacheDir + "") ;
		AppModuleCache.createCacheFolders(cacheFolder);
		cacheDir = cacheFolder;
    }
    
	/**
	 * Checks whether the video of the ad is in the cache and sets
	 * its local path if it was not set yet
	 * @param ad
	 * @return true if the video is available
	 */
	public static boolean isVideoDownloaded( AppAd ad) {
		boolean retVal = true;
		
		if(ad.getMediaLocalPath() == null) {
			String cacheRoot = AppModuleCache.getCacheRoot();
			File cacheFolder = new File(cacheRoot);
			String[] listOfCachedFiles = cacheFolder.list(new FilenameFilter() {
		        public boolean accept(File dir, String name) {
		        	String[] fileNamePieces = name.split(nameDelimiter);
		            return (fileNamePieces != null && 
		            		fileNamePieces.length == 3 &&
		            		fileNamePieces[2].equals(cacheFileTag) &&
		            		fileNamePieces[0] != null &&
		            		fileNamePieces[0].equals(ad.getMediaId())
		            		 );
		        }
		    });
			if(listOfCachedFiles == null || listOfCachedFiles.length ==0)
				return false;
			else {
				ad.setMediaLocalPath(cacheRoot + File.separatorChar + listOfCachedFiles[0]);
				retVal = true;
			}
		} else {
	    	File videoFile = new File(ad.getMediaLocalPath());
	    	if(videoFile.exists()) {
	    		String fileName = videoFile.getName();
	    		if(fileName.indexOf("" + ad.getMediaId()) == 0) {
	    		
	    		} else {
	    			retVal = false;
	    		}
	    	} else {
	    		retVal = false;
	    	}
		}

    	return retVal;
    }
    
	public static boolean unzipToPath(String zipFile, String unzipOutDir) {
		AppLog.d("",
                AppDeviceParamaters.decodeStringXor("") + zipFile + Triple.decodeString("")
                        + unzipOutDir);
		final int BUFFER = 8192;
		boolean retVal = true;
		try (FileInputStream fis = new FileInputStream(zipFile);
				ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(fis))) {
			byte data[] = new byte[BUFFER];
			String outDirPath = new File(unzipOutDir).getCanonicalPath();
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				int count;
				// write the files to the disk
				File fileToWrite = new File(unzipOutDir, entry.getName());
				// entries must stay inside the output folder
				String entryPath = fileToWrite.getCanonicalPath();
				if (!entryPath.equals(outDirPath) && !entryPath.startsWith(outDirPath + File.separator)) {
					retVal = false;
					break;
				}
				File parentFile;
				if(entry.isDirectory()) {
					parentFile = fileToWrite;
				} else {
					parentFile = fileToWrite.getParentFile();
				}
				
				if (!parentFile.isDirectory()) {
					if (!parentFile.mkdirs()) {
						retVal = false;
						break;
					}
				}


				
				if(entry.isDirectory()) {
					continue;
				}
				
				FileOutputStream fos = new FileOutputStream(fileToWrite);
				try {
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						fos.write(data, 0, count);
					}
				} finally {
					fos.close();
				}
				zis.closeEntry();

			}
			zis.close();
        } catch (IOException e) {
        	AppLog.printStackTrace("", e);
        	retVal = false;
        } catch (Exception e) {
        	AppLog.printStackTrace("", e);
        	retVal = false;
        }
		return retVal;
	}
	
	public static boolean unzipToPath(String zipPath, String zipName, String unzipOutDir) {
		return AppModuleCache.unzipToPath(zipPath+File.separator+zipName, unzipOutDir);
	}
	
	public static boolean unpackZip(String resourcesFolder, String fileName) {		 
        return unzipToPath(resourcesFolder + File.separator + fileName, resourcesFolder);	        
    } 

	/**
	 * deletes all the cached files
	 * @return true 
	 */
	public boolean deleteAllCacheFiles() {
		File cacheFolder = new File(getCacheRoot());
		File[] cacheFiles = cacheFolder.listFiles();
		for (File file : cacheFiles) {
			file.delete();
		}
		return true;
	}

	/**
	 * Deletes an ad file and the file with the same media id and time stamp
	 * @param adInFile
	 * @return false if the file name does not have three parts
	 */
	public boolean deleteFilesByAdFile(File adInFile) {
		
		boolean bDeleted = true;
		
		final String[] adInFileNamePieces = adInFile.getName().split(nameDelimiter);
		if(adInFileNamePieces != null &&
		   adInFileNamePieces.length == 3)
		{
			String mediaId = adInFileNamePieces[0];
			String timestampOfAdFile = adInFileNamePieces[1];
			StringBuffer sbuf = new StringBuffer(mediaId);
			String adFileNameWithoutExt = sbuf.append(nameDelimiter).append(timestampOfAdFile).append(nameDelimiter).toString();
	
			File videoFileFilter  = new File(adInFile.getParentFile(),adFileNameWithoutExt+cacheFileTag);
			
			if(adInFile.exists()) {
				adInFile.delete();
			}
			if(videoFileFilter.exists()) {
				videoFileFilter.delete();
			}
			
		}
		else{
			return false;
		}
		
		return bDeleted;
	}
}
