/*
 * Background loop that retries servers marked down in two shared tables of ConfigNode entries and
 * marks each one up once a connection to its route URL succeeds. Each cycle sleeps first, then
 * checks the iAWS table and then the ML table. Servers already up are not probed here, so marking
 * them down is left to other code. The loop ends only when an exception escapes it, such as an
 * interrupt during sleep, which is logged at level 1.
 */
package welredex.redirector;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Thread class used to ping down HTTP Servers every
 *  _sleep milliseconds.
 *  
 */


public class HttpPingThread extends Thread {

    HttpPingThread(long sleep, Vector ML_table, Vector iAWS_table, ServletLog log){
       _sleep = sleep;
       _iAWS_table = iAWS_table;
       _ML_table = ML_table;
       _log = log;
     }

    /**
     * Because the sleep comes first, the first check happens one interval after the thread starts.
     */
    public void run(){
         try {
         while(true) {
            sleep(_sleep);
            httpPing(_iAWS_table);
            httpPing(_ML_table);
         }
       } catch( Exception e) {
           _log.log("HttpPingThread Error: " + e, 1);  
       }
    }

    private void httpPing (Vector table) {
        ConfigNode node = null;
        URL url = null;
        URLConnection urlConn = null;
        for (int i=0; i < table.size(); i++) {
              try {
                  node = (ConfigNode) table.elementAt(i);
                  // Only down nodes are probed.
                  if((node.isServerUp() == false) )
                  {
                      url = new URL(addHttpProtocol(node.getRouteURL()));
                      urlConn = url.openConnection();
                      // A failed connect throws, so the node stays down and the failure is logged
                      // at level 2. The loop then moves on to the next node.
                      urlConn.connect();
                      node.setServerUp(true);
                      _log.log("HttpPingThread: server: " + node.getRouteURL() + " is UP, changing status to UP!" , 1);
                  }

              } catch(MalformedURLException me) {
                  _log.log("HttpPingThread: server: " + node.getRouteURL() + " MALFORMED URL!", 2);
              }
              catch (Exception e) {
                  _log.log("HttpPingThread: server: " + node.getRouteURL() + " still DOWN!" , 2);
              } 
        } 
 }

   public String addHttpProtocol(String routeUrl) {
        if( (routeUrl.toUpperCase()).indexOf("HTTP") != -1 ) 
           return(routeUrl);
        else {
           StringBuffer sb = new StringBuffer();
           sb.append("http://"); 
           sb.append(routeUrl); 
           return(sb.toString());
        }
   }


    /**
     * Converts seconds to milliseconds. The new interval takes effect at the next sleep.
     */
    public void setSleepSeconds(int seconds) {
        _sleep = seconds * 1000L;
    }  

    //---------------------------------------------------------------------------
    // Attributes 
    //---------------------------------------------------------------------------
      
      long _sleep;        // sleep interval in milliseconds
      Vector _iAWS_table;
      Vector _ML_table;
      ServletLog _log;
}
