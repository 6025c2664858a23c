/*
 * Checks whether the RUM collector web application answers over HTTP or HTTPS and, if not,
 * launches its start script. main builds the checker from an installation root passed as the first
 * argument. checkCollector reads host, port, ssl flag and OS name from lib/eGRUMLog.properties
 * under that root and polls the Welcome.jsp URL built from them. A reply other than 200, or three
 * attempts that end in exceptions, sets needcollectorRestart. startcollector then runs
 * bin/start_collector.bat through executeProgram, but only for a Windows OS name.
 */
package com.eg;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

public class EgCheckRUMCollector
{
    /**
     * Connection settings from the properties file; they keep these empty defaults when the file
     * cannot be loaded, and become null when a key is absent.
     */
    private String host = "";
    private String port = "";
    private String ssl = "";
    private String egurkhaPath = "";
    private String s_urlString = null;
    private boolean needcollectorRestart = false;
    private boolean isSSL = false;
    
    HttpURLConnection url_connection = null;
    String os = "";
    /**
     * flag starts true and nothing in this class clears it, so the first response read ends the
     * loop; the disconnect-and-retry branch is reached only if it is false.
     */
    boolean flag = true;
    
    InputStream inputStream;
    
    EgCheckRUMCollector(String path)
    {
        egurkhaPath = path;
    }
    
    public static void main(String args[])
    {
        // args[0] is required; with no arguments the array access throws before any check runs.
        EgCheckRUMCollector egCeckCollector = new EgCheckRUMCollector(args[0]);
        
        egCeckCollector.checkCollector();
    }
    
    public void checkCollector() {
        
        System.setProperty("jsse.enableCBCProtection","false");
        
        
        // With root /opt/eg this is /opt/eg/lib/eGRUMLog.properties; a read failure is only
        // printed, so the check still runs with empty host and port, and because os stays empty no
        // start can be launched.
        String fileName = egurkhaPath + "/lib/eGRUMLog.properties";
        Properties p = new Properties();
       	InputStream stream = null;
        try
        {
            stream = new FileInputStream(fileName);
            p.load(new BufferedInputStream(stream));
            host = p.getProperty("ip");
            port = p.getProperty("port");
            ssl = p.getProperty("ssl");
            os = p.getProperty("os");
        }
        catch(IOException ioe)
        {
            System.out.println("Exception " +ioe);
        }
        finally
        {
            if(stream != null)
            {
	            try{stream.close();}
	            			catch(IOException ignore){}
            }
        }
        
        String proto = "http://";
        
        // Only the exact lowercase value y selects HTTPS; Y, yes or a missing key leave plain
        // HTTP.
        if(ssl != null && ssl.equals("y"))
        {
            proto = "https://";
            isSSL = true;
        }
        
        s_urlString = proto + host + ":" + port + "//rumcollector/Welcome.jsp";
        
        if(isSSL){
            Security.addProvider(Security.getProvider("SunJSSE"));        
            
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            
            SSLSocketFactory sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            
            try{
                MyX509TrustManager xtm = new MyX509TrustManager();
                KeyManager[] km=null;
                TrustManager[] trustAllCerts = new TrustManager[]{xtm};
                
                // The context built from MyX509TrustManager and MyHostnameVerifier becomes the
                // JVM-wide default for HttpsURLConnection, so the connection opened in the loop
                // uses it; if any step throws, the check stops without polling or starting
                // anything.
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(km, trustAllCerts, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier( new MyHostnameVerifier() );
            }catch(Exception e){
                e.printStackTrace();
                return;
            }
        }
        
        URL url = null;
        int contactCount = 0;
        
        System.out.println("INFO EgCheckcollectorConnecting to "+ s_urlString);
       	
        // Each pass adds exactly one to contactCount, either in the inner try or in the outer
        // catch, so the loop ends after at most three failed passes unless a response is read
        // first.
        while (true)
        {
            try{
                url = new URL(s_urlString);
                
                try{
                    
                    contactCount += 1;
                    
                    url_connection = (HttpURLConnection)url.openConnection();
                    
                    url_connection.setUseCaches(false);
                    url_connection.setDefaultUseCaches(false);
                    url_connection.setRequestMethod("GET");
                    url_connection.setDoOutput(true); 
                    
                    // Opening and closing the output stream sends an empty body and already
                    // connects, so the explicit connect() below has no further effect.
                    PrintWriter out = new PrintWriter(url_connection.getOutputStream());
                    out.close();
                    
                    System.out.println("INFO EgCheckcollector Started HTTP connection thread");
                    
                    url_connection.connect();
                    System.out.println("INFO EgCheckcollector After starting HTTP connection thread");
                                 
                    int responseCode = url_connection.getResponseCode();
                    
                    if (flag) {
                        System.out.println("INFO EgCheckcollector Code is " + responseCode);
	                    // Any reply other than 200, including redirects and server errors, counts
	                    // as the collector not running; a 200 ends the check with nothing started.
	                    if(responseCode != 200)
	                    {
	                        needcollectorRestart = true;
	                        
	                        break;
	                    }
	                    else
	                    {
	                        needcollectorRestart = false;
	                        return;
	                    }
                    }
                    else{
                        url_connection.disconnect();                        
                    }
                    
                }
                catch(Exception e){
                    url_connection.disconnect();
                    
                    System.out.println("connection failed:-)" + e);
                }
            }
            catch(Exception e){
                System.out.println("connection failed:-)");
                contactCount += 1; // no URL could be made: counted as a failed contact
            }
            
            // Example: three passes that throw give counts 1, 2 and 3, and the third forces a
            // start.
            if(contactCount == 3)
            {
                needcollectorRestart = true;
                break;
            }
        }
        
        if(needcollectorRestart)
        {
            System.out.println("collector starting initialised");
            
            startcollector();
        }
    }
    
    /**
     * Returns silently when the OS name is null or empty; for any name without one of the three
     * Windows spellings, started stays false and only the failure message is printed.
     */
    private void startcollector()
    {
        if(os == null || os.equals(""))
        {
            return;
        }
        
        System.out.println("collector is not Running.");
        System.out.println("Starting the collector. Please wait ......");

        boolean started = false;
        
        if(os.indexOf("WINDOWS") != -1 || os.indexOf("Windows") != -1 || os.indexOf("windows") != -1)
        {
            started = startcollectorOnWindowsFromSixDotZero();
        }
        
        if(started)
        {
            System.out.println("Collector got Started ");
        }
        else
        {
            System.out.println("Failed to start the Collector ");
        }
        
        return;
    }
    
    /**
     * Success means reading the script's standard output to its end; the exit status is not read,
     * and a failed launch or a read error returns false.
     */
    private boolean startcollectorOnWindowsFromSixDotZero()
    {
        
        String programName = egurkhaPath + "/bin/start_collector.bat";
        
        BufferedReader reader = executeProgram(programName);
        
        if (reader != null)
        {
            try
            {
                String buffer = null;
                
                // drain the program's output until it ends
                while ((buffer = reader.readLine()) != null)
                {    
                    
                }
            }
            catch (Exception e)
            {
                System.out.println("EgCheckcollector: " +(e.toString()));
                return false;
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                        reader = null;
                    }
                    catch (Exception ignore)
                    {
                        reader = null;
                    }
                    finally
                    {
                        reader = null;
                    }
                }
            }
        }
        else
        {
            System.out.println("EgCheckcollector:executeProgram returned null");
            return false;
        }
        
        return true;
    }
    
    /**
     * Starts the program with Runtime.exec and returns a reader over its standard output, or null
     * after printing the stack trace when launching throws; the caller must close the reader.
     */
    private static BufferedReader executeProgram(String p_programName)
    {
        Runtime rt = Runtime.getRuntime();
        
        BufferedReader reader = null;
        
        try
        {	
            Process p = rt.exec(p_programName);
            
            if (p == null)
            {
                reader = null;
                
                return reader;
            }
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            
            return reader;
        }
        catch(Exception e)
        {
            e.printStackTrace(System.out);
            
            reader = null;
            
            return reader;
        }
    }
    
}
