/*
 * Keeps one lazily created instance that holds a MaxMind DB reader, which loads the .mmdb file at
 * RumConstants.GEO_MMDB_FILE fully into memory, and turns IP addresses into a flat list of
 * location strings. clearAndUpdate closes any current reader and opens a new one, and
 * getGeoLocDetails reads through it. uploadMMDBFile stores an uploaded file gzip-compressed in a
 * temp folder and unpacks it, either directly or through unZipUploadedFile and decompressGzip.
 * moveMMDBFile then closes the reader, replaces the target file, and notifies TrackerTask. The
 * reader field, mmdbReadyToRead and the upload status fields are instance state that all of these
 * methods share.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.maxmind.db.Reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GeoLocationDetails {
	
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a reference
	 * before the constructor has finished.
	 */
	private static volatile GeoLocationDetails geoObj = null;
	private final static String UNKNOWN_STRING = "Unknown";	
	private final static String HYPHEN_STRING = "-";
	private final static String ZERO_STRING = "0.0";
	private static final ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Set to 1 at the start of uploadMMDBFile and back to 0 at its end, whatever the outcome, so
	 * callers can see that an upload is in progress.
	 */
	private int mmdbFileUploadStatus = 0;
	private String mmdbFileUploadingIp = "";
	private Reader mmdbReader = null;
	private File file = null;
	/**
	 * Becomes true only after a Reader has been opened; clearMMDBReader and a failed open set it
	 * back to false.
	 */
	private boolean mmdbReadyToRead = false;
	Logger logger;
	
	/**
	 * Opens the database at construction, so the first getInstance call pays the full load time.
	 */
	private GeoLocationDetails()
	{
		logger = LogbackUtils.getLogger("rum-collector-init");
		clearAndUpdate();
	}
	
	/**
	 * Closes the current reader first, which normally leaves mmdbReader null and the flag false,
	 * so the inner checks pass and the file is reopened. If close throws, mmdbReader stays set and
	 * only the "Already readed" message is logged.
	 */
	public void clearAndUpdate() {
		clearMMDBReader();
		try
		{
			if(!mmdbReadyToRead)
			{
				if(mmdbReader == null)
				{
					logger.info("Stating to read MaxMind DB !!!");
					long start = System.currentTimeMillis();
					file = new File(RumConstants.GEO_MMDB_FILE);
					// A missing file is only logged, and the reader stays null, so lookups return
					// an empty list until a later reload finds the file.
					if(file.exists())
					{
						// MEMORY mode reads the whole file into memory, so lookups no longer
						// depend on the file on disk after this point.
						mmdbReader = new Reader(file, Reader.FileMode.MEMORY);
						mmdbReadyToRead = true;
						long end = System.currentTimeMillis();
						logger.info("Initialized MaxMind DB Successfully with FileMode.MEMORY mode. Time taken :"+(end - start)+" ms");
					}
					else
					{
						logger.info("GeoLite2-City.mmdb file is not exist");
					}
				}
				else
				{
					logger.info("GeoLite2-City.mmdb file is Already readed ");
				}
			}
		}
		catch (Exception e)
		{
			// After a failed open the reader may be null, and getGeoLocDetails then returns an
			// empty list.
			mmdbReadyToRead = false;
			logger.error("Exception occured while reading the "+file+" file : ", e);
		}
	}
	
	public static String getCredentials()
	{
		String credentials = null;
		
		credentials = "<CREDENTIALS_PLACEHOLDER>";
		
		return credentials;
	}
	
	public int getMmdbFileUploadStatus() {
		return mmdbFileUploadStatus;
	}
	
	public String getMmdbFileUploadingIp() {
		return mmdbFileUploadingIp;
	}

	/**
	 * Double-checked locking: the unsynchronized null check skips the lock once the instance
	 * exists, and the second check inside the lock stops two threads from both constructing it.
	 */
	public static GeoLocationDetails getInstance()
	{
		if(geoObj == null)
		{
			synchronized (GeoLocationDetails.class)
			{
				if(geoObj == null)
				{
					geoObj = new GeoLocationDetails();
				}
			}
		}
		return geoObj;
	}

	/**
	 * On success, returns six strings in this order: country name (or continent name when the
	 * record has no country), ISO code ("-" when absent, "Unknown" in the continent case), first
	 * subdivision, city, latitude and longitude. Missing parts become "Unknown" or "0.0". The list
	 * is empty when there is no reader, no record, or the lookup throws. For example, a record
	 * with only a continent gives [continent, "Unknown", "Unknown", "Unknown", "0.0", "0.0"].
	 */
	public ArrayList<String> getGeoLocDetails(String currentIp) {

		ArrayList<String> result = new ArrayList<String>();
		JsonNode node = null;
		try
		{
			logger.debug("mmdbReadyToRead : "+mmdbReadyToRead);
			// While a reload is in progress, waits up to 3 × 200 ms = 600 ms for a reader to
			// appear, then goes on either way.
			if(!mmdbReadyToRead)
			{
				//Waiting for updating
				for(int pCount=0; pCount<3; pCount++)
				{
					if(mmdbReader == null)
					{
						logger.debug("MaxMind DB is updating, waiting for sometime for the IP :"+currentIp);
						Thread.sleep(200);
					}
					else
					{
						break;
					}
				}
			}
			if(mmdbReader != null)
			{
				// For a literal IP this only parses the text; a host name would go through DNS
				// resolution first.
				InetAddress ip = InetAddress.getByName(currentIp);
				// Returns the record decoded as a map, or null when the address is not in the
				// database. In that case node stays null and the empty list is returned.
				HashMap ipMap = (HashMap) mmdbReader.get(ip, Map.class);
				if(ipMap != null)
				{
					// Converted to a JsonNode tree so that nested keys such as country.names.en
					// can be walked with null-returning get calls.
					node = objectMapper.convertValue(ipMap, JsonNode.class);
				}
				logger.debug("Successfully data retrived from MMDB for the IP : "+currentIp);
			}
		}
		catch(Exception e)
		{
			logger.error("Exception occured while getting the details from MMDB for the IP ("+currentIp+") " , e);
		}
		try
		{
			if(node != null)
			{
				JsonNode jsNode = node.get("country");
				if(jsNode != null)
				{
					JsonNode jsNode1 = jsNode.get("names");
					JsonNode jsNode2 = jsNode.get("iso_code");
					if(jsNode1 != null)
					{
						JsonNode jsNode3 = jsNode1.get("en");
						if(jsNode3 != null)
						{
							String country = jsNode3.toString();
							// toString on a text node gives the JSON form with quotes, so the
							// substring strips the first and last character: "\"France\"" becomes
							// France.
							result.add(country.substring(1, country.length()-1));
						}
						else
						{
							result.add(UNKNOWN_STRING);
						}
					}
					else
					{
						result.add(UNKNOWN_STRING);
					}
					if(jsNode2 != null)
					{
						String iso_code = jsNode2.toString();
						result.add(iso_code.substring(1, iso_code.length()-1));
					}
					else
					{
						result.add(HYPHEN_STRING);
					}
				}
				else
				{
					// Without a country, the continent name takes the first slot, and the second
					// slot is filled with "Unknown" rather than "-".
					jsNode = node.get("continent");
					if(jsNode != null)
					{
						JsonNode jsNode1 = jsNode.get("names");
						if(jsNode1 != null)
						{
							JsonNode jsNode2 = jsNode1.get("en");
							if(jsNode2 != null)
							{
								String continent = jsNode2.toString();
								result.add(continent.substring(1,continent.length()-1));
							}
							else
							{
								result.add(UNKNOWN_STRING);
							}
						}
						else
						{
							result.add(UNKNOWN_STRING);
						}
						result.add(UNKNOWN_STRING);
					}
					else
					{
						result.add(UNKNOWN_STRING);
						result.add(UNKNOWN_STRING);
					}
				}
				jsNode = node.get("subdivisions");
				if(jsNode != null)
				{
					// Only the first subdivision is used. If the array is empty, get(0) returns
					// null and the next call throws; the catch below then returns only the entries
					// added so far.
					JsonNode jsNode1 = jsNode.get(0).get("names");
					if(jsNode1 != null)
					{
						JsonNode jsNode2 = jsNode1.get("en");
						if(jsNode2 != null)
						{
							String state = jsNode2.toString();
							result.add(state.substring(1,state.length()-1));
						}
						else
						{
							result.add(UNKNOWN_STRING);
						}
					}
					else
					{
						result.add(UNKNOWN_STRING);
					}
				}
				else
				{
					result.add(UNKNOWN_STRING);
				}
				jsNode = node.get("city");
				if(jsNode != null)
				{
					JsonNode jsNode1 = jsNode.get("names");
					if(jsNode1 != null)
					{
						JsonNode jsNode2 = jsNode1.get("en");
						if(jsNode2 != null)
						{
							String city = jsNode2.toString();
							result.add(city.substring(1,city.length()-1));
						}
						else
						{
							result.add(UNKNOWN_STRING);
						}
					}
					else
					{
						result.add(UNKNOWN_STRING);
					}
				}
				else
				{
					result.add(UNKNOWN_STRING);
				}
				jsNode = node.get("location");
				if(jsNode != null)
				{
					JsonNode jsNode1 = jsNode.get("latitude");
					JsonNode jsNode2 = jsNode.get("longitude");
					if(jsNode1 != null)
					{
						// Numeric nodes print without quotes, so latitude and longitude are added
						// without stripping.
						result.add(jsNode1.toString());
					}
					else
					{
						result.add(ZERO_STRING);
					}
					if(jsNode2 != null)
					{
						result.add(jsNode2.toString());
					}
					else
					{
						result.add(ZERO_STRING);
					}
				}
				else
				{
					result.add(ZERO_STRING);
					result.add(ZERO_STRING);
				}
			}
		}
		catch(Exception e)
		{
			// An exception here leaves a partly filled list, which is still returned.
			logger.error("Exception occured for the IP ("+currentIp+") ", e);
		}
		
		return result;
	}
	
	/**
	 * Returns 1 when the new database file is in place, -2 when the zip path found no .mmdb entry
	 * or could not be unpacked, and -1 otherwise. For example, a header without filename=" makes
	 * the second substring get an end index of -1; that throws and is caught below, so the result
	 * is -1.
	 */
	public int uploadMMDBFile(String fileUploadingIp, String contentDisposition, InputStream uploadedInputStream) {
		mmdbFileUploadStatus = 1;
		mmdbFileUploadingIp = fileUploadingIp;
		String uploadedFileLocation = null;
		String uploadedFileName = null;
		GZIPOutputStream gzos = null;
		FileOutputStream fos = null;
		int retVal = -1;
		boolean result = false;
		String baseLocation = LogbackUtils.EG_LOG_HOME + File.separator + "temp" + File.separator; 
		try {
			// Adds 10, the length of filename=", to skip that text. For example, form-data;
			// name="file"; filename="GeoLite2-City.mmdb" gives GeoLite2-City.mmdb once the next
			// line cuts at the closing quote.
			uploadedFileName = contentDisposition.substring(contentDisposition.indexOf("filename=\"")+10);
			uploadedFileName = uploadedFileName.substring(0, uploadedFileName.indexOf("\""));
			// getName drops any directory part of the sent name, so the file is written directly
			// inside baseLocation.
			uploadedFileName = new File(uploadedFileName).getName();
			//Create the tmp dir if it doesnot exist
			File tmp = new File(baseLocation);
			if(!tmp.exists()) {
			tmp.mkdir();
			}
			tmp = null;
			// save it
			fos = new FileOutputStream(new File(baseLocation+File.separator+uploadedFileName));
			//Saving the uploaded file as GZIP stream
			gzos = new GZIPOutputStream(fos);
			uploadedFileLocation = baseLocation+uploadedFileName;
			int read = 0;
			byte[] bytes = new byte[1024];
			try
			{	
				while ((read = uploadedInputStream.read(bytes)) != -1) {
					gzos.write(bytes, 0, read);
				}
				// Set only after the whole input stream has been copied. A read error leaves a
				// partial temp file and result false, so nothing is moved.
				result = true;	
				logger.info("Successfully saved mmdb or zip file {} on the folder {} " , uploadedFileName, baseLocation);
			} catch (Exception e) {
				logger.warn("Exception occured while uploading MaxMindDB from the Remote Host "+fileUploadingIp,e);
			}
			finally
			{
				try
				{
					// The GZIP stream is closed before the file stream so that its trailer is
					// written into the file.
					if(gzos != null)
					gzos.close();
				}catch(Exception e)
				{
					
				}
				try
				{
					if(fos != null)
					fos.close();
				}
				catch (Exception e) {
				}
				try {
					if (uploadedInputStream != null) {
						uploadedInputStream.close();
					}
				}catch (Exception e) {
				}
			}
		} catch (Exception e) {
			logger.warn("Exception occured while uploading MaxMindDB from the Remote Host  "+fileUploadingIp, e);
		}
		if(result) {
			String updatedParamName = null;
			String oldParamName = RumConstants.GEO_MMDB_FILE;
			//if uploaded filename is .zip.
			if (uploadedFileName.indexOf(".zip") > -1) {
				updatedParamName = unZipUploadedFile(uploadedFileLocation, baseLocation, uploadedFileName);
				
				if (updatedParamName != null) {				
					retVal = moveMMDBFile(updatedParamName, oldParamName, false);
				} else {
					// -2 marks a zip upload that gave no extracted .mmdb file.
					retVal = -2;
				}
			} else {
				retVal = moveMMDBFile(uploadedFileLocation, oldParamName, true);
			}
		}
		
		if(retVal == 1)
		{
			logger.info("Successfully updated the GeoLite2-City.mmdb file from the Remote Host : " + fileUploadingIp);
		}
		
		mmdbFileUploadStatus = 0;
		mmdbFileUploadingIp = "";
		
		return retVal;
	}

	/**
	 * Copies source over targetFile, gunzipping on the way when isGzipped is set, and returns 1
	 * after a completed copy or -1 otherwise. The reader is closed before the old target is
	 * deleted. The source is removed only after a successful copy.
	 */
	private int moveMMDBFile(String sourceFile, String targetFile, boolean isGzipped) {
		int retVal = -1;
		boolean isCopied = false;
		FileInputStream fin = null;
		FileOutputStream fout = null;
		GZIPInputStream ginput = null;
		logger.info("Copying MaxMindDB form {} to {} ", sourceFile, targetFile);
		try {
			File source = new File(sourceFile);
			File target = new File(targetFile);
			
			if(target.exists())
			{
				// Until the next reload, lookups find a null reader, wait briefly and then return
				// an empty list.
				clearMMDBReader();
				if (target.delete()) {
					logger.info("Existing MaxMindDB file deleted successfully from "+ targetFile);
				}
			}
			byte[] buffer = new byte[1024];
			int length = 0;
			
			try
			{
				if (isGzipped) {
					ginput = new GZIPInputStream(new FileInputStream(source));
					fout = new FileOutputStream(target);
					while ((length = ginput.read(buffer)) > 0) {
						fout.write(buffer, 0, length);
					}
					isCopied = true;
					logger.info("Successfully copied MaxMindDB file from {} to {} ", sourceFile, targetFile);
				} else {
					fin = new FileInputStream(source);
					fout = new FileOutputStream(target);
					while ((length = fin.read(buffer)) > 0) {
						fout.write(buffer, 0, length);
					}
					isCopied = true;
					logger.info("Successfully copied MaxMindDB file from {} to {} ", sourceFile, targetFile);
				}
			} catch (Exception e) {
				logger.warn("Exception occured while copying MaxMindDB from {} to {} due to {} ",sourceFile, targetFile,e);
			}
			finally
			{
				try
				{
					if(fin != null)
						fin.close();
				}catch(Exception e)
				{
					
				}
				try
				{
					if(ginput != null)
						ginput.close();
				}
				catch (Exception e) {
				}
				try {
					if(fout != null)
						fout.close();
				}catch (Exception e) {
				}
			}
			buffer = null;
			// Deleting only after a completed copy means a failed copy keeps the uploaded source
			// on disk.
			if (isCopied && source.exists()) {
				boolean res = source.delete();
				logger.debug("Is MaxMindDB deleted from {} ? {}", sourceFile, res);
			}
			try
			{
				// Stores the target's current last-modified time under RumConstants.MMDB in
				// TrackerTask, then calls TrackerTask.geoMaxMindUpdater. Errors here are swallowed
				// and do not change the return value.
				if(isCopied)
				{
					long latestFileLastModifiedTime = TrackerTask.getLastModifiedTime(TrackerTask.trackingFilePath.get(RumConstants.MMDB));				
					TrackerTask.trackingFileLastModTime.put(RumConstants.MMDB, latestFileLastModifiedTime);
					TrackerTask.geoMaxMindUpdater();
				}
			}catch(Exception e)
			{
			}
			if(isCopied)
				retVal = 1;
		} catch (Exception e) {
			logger.warn("Exception occured while moving MaxMindDB from {} to {} due to {} ",sourceFile, targetFile,e);
		}
		return retVal;
	}
	
	/**
	 * Clears the flag before closing, so getGeoLocDetails goes into its wait loop instead of using
	 * a reader that is being closed. If close throws, the reader reference is kept and only the
	 * flag is cleared.
	 */
	private void clearMMDBReader() {
		try {
			if (mmdbReader != null) {
				logger.info("Closing existing MMDB file reference !!!!");
				mmdbReadyToRead = false;
				mmdbReader.close();			
				mmdbReader = null;
				System.gc();
			}
			if (file != null) {
				try {
					file = null;
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			logger.warn("Exception while closing existing maxmind reader ", e);
			mmdbReadyToRead = false;
		}
	}
	
	/**
	 * Gunzips the stored upload into destOutput + "decompress.zip". It then scans the zip entries
	 * and extracts the first one whose name contains ".mmdb" into destOutput under its base name,
	 * and returns that file's absolute path, or null if none was extracted. Both the stored upload
	 * and the intermediate zip are deleted afterwards, whatever the outcome.
	 */
	private String unZipUploadedFile(String inputZip, String destOutput, String fName) {
		String zipedFileInfo = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		ZipInputStream zis = null;
		byte[] buffer = new byte[1024];

		try {
			String zipFileName = destOutput + "decompress.zip";
			File inputFile = new File(inputZip);
			File zipFile = new File(zipFileName);
			boolean isDecompressed = decompressGzip(inputFile, zipFileName, fName);
			if (isDecompressed) {
				fis = new FileInputStream(zipFile);
				zis = new ZipInputStream(fis);
				ZipEntry ze = zis.getNextEntry();

				try {
					while (ze != null) {
						String path = ze.getName();
						if (path.indexOf(".mmdb") > -1) {
							// getName flattens the entry path, so an entry such as
							// dir/GeoLite2-City.mmdb lands directly in destOutput.
							File newFile = new File(destOutput + File.separator + new File(path).getName());
							logger.info("Unzipping to " + newFile.getAbsolutePath());
							// the entry is written straight into the destination folder
							new File(newFile.getParent()).mkdirs();
							fos = new FileOutputStream(newFile);

							int len;
							while ((len = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
							}
							fos.close();
							// close this ZipEntry
							zis.closeEntry();
							zipedFileInfo = newFile.getAbsolutePath();
							// Stops after the first matching entry; later .mmdb entries are
							// ignored.
							break;
						} else {
							ze = zis.getNextEntry();
						}
					}

				} catch (Exception e) {
					logger.warn("Exception while unzipping file from the uploaded ZIP {} due to {} ", fName, e);
				}
				finally
				{
					try
					{
						zis.closeEntry();
					}
					catch(Exception e)
					{
						//Catch IO Exception
					}
					try
					{
						zis.close();
					}catch(Exception e)
					{
						//Catch IO Exception
					}
					try
					{
						fis.close();
					}catch(Exception e)
					{
						//Catch IO Exception
					}
				}
			}
			// delete decompress uploaded zip after unzipped
			try {
				if (zipFile.exists()) {
					zipFile.delete();
				}
			}catch (Exception e) {
			}
			
			try
			{
				if(inputFile.exists())
				{
					inputFile.delete();
				}
			}catch(Exception e)
			{
				
			}
		} catch (Exception e) {
			logger.warn("Exception while unzipping file from the uploaded ZIP {} due to {} ", fName, e);
		}
		return zipedFileInfo;
	}
	
	/**
	 * Returns true as soon as all three streams have opened, even if the copy loop then hits an
	 * error, which is only logged. It returns false only when opening a stream throws.
	 */
	private boolean decompressGzip(File gzipFile, String newFile, String fName) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        GZIPInputStream gzis = null;
        boolean isDecompressed = false;
        try {
            fis = new FileInputStream(gzipFile);
            gzis = new GZIPInputStream(fis);
            fos = new FileOutputStream(newFile);
            byte[] buffer = new byte[1024];
            int len;
            try {
            	while ((len = gzis.read(buffer)) != -1) {
            		fos.write(buffer, 0, len);
            	}
            }catch (Exception e) {
            	logger.warn("Exception while doing decompress uploaded Zip File {} due to {} ", fName, e);
			}
            isDecompressed = true;
        } catch (Exception ex) {
            logger.warn("Exception while decompressing uploaded Zip File {} due to {} ", fName, ex);
        }
        finally
        {
        	try {
        		if(fos != null)
        			fos.close();
        	}
        	catch (Exception e) {
			}
        	try {
        		if(gzis != null)
        			gzis.close();
        	}
        	catch (Exception e) {
			}
        	try {
        		if(fis != null)
        			fis.close();
        	}
        	catch (Exception e) {
			}
        }
        return isDecompressed;
    }
}
