/*
 * Thread that performs one blocking step on an HttpURLConnection and publishes the outcome in
 * public fields, starting itself from its constructor. With runFirst true, it connects and records
 * the response code. Otherwise it reads the body and, when there are exactly four lines, splits
 * them into result, egInitState, egMgrInitState and the needMgrRestart flag. done is set on each
 * path so that a poller such as checkForTimeout knows when the fields are final.
 */
package com.eg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class EgCheckManagerThread extends Thread {  
	private HttpURLConnection con ;
	public boolean done = false;
	public int code = 0;
	public boolean runFirst = false;
	public String result = "";
	public String egInitState = "";
	public String egMgrInitState = "";
	public boolean needMgrRestart = false;
	

   public EgCheckManagerThread(HttpURLConnection con) {
      super();
      this.con = con;
      this.runFirst = true;	
	  // start() runs inside the constructor, so con and runFirst must be assigned before it.
	  start();
   }

   public EgCheckManagerThread(HttpURLConnection con,boolean runFirst)
    {
      super();
      this.con = con;
      this.runFirst = runFirst;
      start();
    }
        
   public void run(){
		 if(this.runFirst) {
			 try {	
      		  con.connect();
      		  code = con.getResponseCode();
      		  done = true;  	      	      	  
      	  } catch (Exception e) {
      		  // Any connect or read failure reports code 0.
      		  code = 0;		  
      		  done = true;
              e.printStackTrace();
      	  }
      	  
      	 return; 
		 }
		 
		 
		 if(!this.runFirst) {

		String str = null;
		String str1 = null;
		BufferedReader br = null;
		InputStream out = null;
		try {
		out  = con.getInputStream();
		
			br = new BufferedReader(new InputStreamReader(out));
						
			ArrayList al = new ArrayList();
			if(br != null) {
				str = br.readLine();				
				al.add(str);
				while ((str1 = br.readLine()) != null) {
					al.add(str1);
				}
			}
			// For example, the lines "OK", "a", "b", "restart=true" set needMgrRestart to true.
			// Any other line count keeps only the first line in result, which is null for an empty
			// body.
			if(al != null && al.size() == 4) {
				result = (String)al.get(0);
				egInitState = (String)al.get(1);
				egMgrInitState = (String)al.get(2);
				
				str1 = (String)al.get(3);
				
				if(str1 != null && str1.indexOf("=") > -1) {
					// The flag takes the text after the first '='. A fourth line without '='
					// leaves it false.
					this.needMgrRestart = str1.substring(str1.indexOf("=")+1).equalsIgnoreCase("true");
				}				
			}else {
				result = str;
			}
			if(br != null) try {br.close();} catch(Exception err) {}
			br = null;
			
			this.done = true;
		return;
	    }
		catch (Exception e){
		  e.printStackTrace();
		  try {
		  	if(br != null) br.close();
		  }catch(IOException ioerr){
		  }
		  done = true;
		  // A read failure sets result to null after done is set.
		  result = null;
		  return;
		}

	 } 
   }
}
