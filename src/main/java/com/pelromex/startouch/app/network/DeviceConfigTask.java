/*
 * AsyncTask that sends one raw HTTP POST to a device's /config endpoint over a plain socket on
 * port 80 and reports the outcome to a StatusCallback. doInBackground takes the device host and a
 * mode; mode "client" sends a JSON body pointing the device at the configured server IP and UDP
 * port, while any other mode sends an empty body. The start of the device's reply is searched for
 * "200 OK" and turned into a result code, which onPostExecute maps to a callback on the UI thread.
 */
package com.pelromex.startouch.app.network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.g.StatusCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class DeviceConfigTask extends AsyncTask<String, Void, Integer> {
	String host;
    int port = 80;
	private StatusCallback listener = null;
	private String request;
	private String mode;
	/**
	 * Text of the last exception caught in doInBackground; stays "" after a normal exchange.
	 */
	String lastError = "";

	
	public DeviceConfigTask(StatusCallback callback) {
		listener = callback;	
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		// params must hold host then mode; fewer entries throw here, outside the try block, so no
		// -1 result is produced.
		host = params[0];
		mode = params[1];
		
	    String serverIp = StarTouchApplication.getInstance().getString(R.string.server_ip);
	    int udpPort = StarTouchApplication.getInstance().getResources().getInteger(R.integer.udp_port);

	    String body = "";
        String contentType = "application/x-www-form-urlencoded";
        
        if (mode.equalsIgnoreCase("client")) {
        	body = "{" +
        			 "\"client_set\":[{" +
        			            "\"ip\":\"" + serverIp + "\"," +
        			            "\"port\":" + udpPort + "," +
        			            "\"protocol\":\"UDP\"," +
        			            "\"local_port\":80" + 
        			       "},{" + 
        			           "\"protocol\":\"\"," +
        			           "\"ip\":\"\"" +
        			        "},{" + 
        	                   "\"protocol\":\"\"," +
        	                   "\"ip\":\"\"" +
        	                "},{" + 
        	                   "\"protocol\":\"\"," +
        	                   "\"ip\":\"\"" + 
        	            "}]" + 
        			"}";
        	
        	contentType = "application/json; charset=utf-8";
        }

		WifiManager wm = (WifiManager) StarTouchApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		int rawIp=wm.getConnectionInfo().getIpAddress();
        String currentIp = String.format("%d.%d.%d.%d",
    	        (rawIp & 0xff),
    	        (rawIp >> 8 & 0xff),
    	        (rawIp >> 16 & 0xff),
    	        (rawIp >> 24 & 0xff));

       String extraReturn = "";	        

       // The CRLF is appended after body.length() has been taken for Content-Length, so it is not
       // counted; an empty body leaves the request ending at the blank line after the headers.
       if (!body.isEmpty()) {
	        	extraReturn = "\r\n";
	   }
	
       Log.d("format", "POST /config?command=%s HTTP/1.1\r\n" +
      		 "User-Agent: LuaSocket 2.0.2\r\n" +
      		 "Content-Length: %d\r\n" +
      		 "Content-Type: %s\r\n" +
      		 "Host: %s\r\n" +
      		 "\r\n" +
      		 "%s");
       
       // Example for mode "restore": the request line is POST /config?command=restore HTTP/1.1,
       // with Content-Length 0 and the form content type.
       request = String.format("POST /config?command=%s HTTP/1.1\r\n" +
       		 "User-Agent: LuaSocket 2.0.2\r\n" +
       		 "Content-Length: %d\r\n" +
       		 "Content-Type: %s\r\n" +
       		 "Host: %s\r\n" +
       		 "\r\n" +
       		 "%s",
       		 mode, 
       		 body.length(), 
       		 contentType, 
       		 currentIp, 
       		 body + extraReturn);
		
		Log.d("DeviceConfig", "set module " + host + ":" + port + " [" + request + "]");
		
	    Socket socket = null;
	    // Stays 0 when a reply is read but mode is neither client nor restore.
	    Integer result = 0;
		
		try {
		    socket = new Socket(host, port);
		    // A device that never answers ends the task with -1 instead of blocking it.
		    socket.setSoTimeout(10000);
		    
			Log.d("configDev-" + host, "[" + request + "]");
			
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            
            out.write(request.getBytes());
    		out.flush();
    
    		// Reads up to 59 bytes, enough to hold the status line, or until the device closes the
    		// connection after a shorter reply.
    		byte[] responseBytes = new byte[59];
    		int bytesRead = 0;
    
    		while (bytesRead < responseBytes.length) {
    			Log.d("DeviceConfigSocketTask", "to read response");
    			
    			int count = in.read(responseBytes, bytesRead, responseBytes.length - bytesRead);
    			// At end of stream read returns -1, and the reply so far is all there is.
    			if (count < 0) {
    				break;
    			}
    			bytesRead += count;
    		}
    		
    		String response = new String(responseBytes, 0, bytesRead);
    		
    		Log.d("configDevice-" + host, "response: [" + response + "]");
    		
    		out.close();
    		in.close();

    		// Codes: 1 client succeeded, 2 restore succeeded, 3 client failed, 4 restore failed;
    		// -1 comes from the catch blocks below.
    		if (response.contains("200 OK")) {
    			if (mode.equalsIgnoreCase("client")) {
    				result = 1;
    			}
    			else if (mode.equalsIgnoreCase("restore")) {
    				result = 2;
    			}
    		}
    		else {
    			if (mode.equalsIgnoreCase("client")) {
    				result = 3;
    			}
    			else if (mode.equalsIgnoreCase("restore")) {
    				result = 4;
    			}
    		}
    						
            out.close();
            in.close();
        } catch (UnknownHostException e) {
        	Log.e("configDev", "", e);
        	lastError = "UnknownHostException: " + e.toString();
            result = -1;
        } catch (IOException e) {
        	Log.e("configDev", "", e);
        	lastError = "IOException: " + e.toString();
        	result = -1;
        } catch (Exception e) {
        	Log.e("configDev", "", e);
        	lastError = "IOException: " + e.toString();
        	result = -1;
        
    	} finally {
            // Closing the socket here also covers paths where an exception skipped the stream
            // closes above.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
		
		return result;
	}

	/**
	 * Results map to callbacks as shown: 1 calls onDeviceAdded, 2 calls onDeviceRestored, and every
	 * other value calls onCommandFailed.
	 */
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		// With a null callback the exchange still runs but nothing is reported.
		if (listener == null) {
			return;
		}
		
		if (result == 3) {
			Log.d("device-add", "failed ");

			listener.onCommandFailed(host);
		}
		else if (result == 1) {
			Log.d("device-add", "success ");
			
			listener.onDeviceAdded(host);
		}
		else if (result == 4) {
			Log.d("device-remove", "failed ");

			listener.onCommandFailed(host);
		}
		else if (result == 2) {
			Log.d("device-remove", "success ");
			
			listener.onDeviceRestored(host);
		}
		else {
			Log.d("device-operate " + result, "failed ");

			listener.onCommandFailed(host);
		}
	}
}
