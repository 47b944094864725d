/*
 * Reads a line-oriented `KEY=value` redirector configuration file and keeps the parsed settings
 * for later getter calls. `readFile` builds two fresh lists of `ConfigNode` entries, one for IAWS
 * lines and one for ML lines, and overwrites the scalar settings when their keys appear. Any
 * setting not present in the file keeps the default set on its field. `readFile` must run before
 * `getIAWSTable` or `getMLTable`, because both lists are only created there. `generateAlias` gives
 * each list entry a random numeric alias.
 */
package welredex.redirector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class for reading the redirector configuration file.
 */

public class ConfigFileReader {
    private static final String IAWS_NAME = "IAWS";

    /**
     * Only stores the path and log; the file is not opened until `readFile` is called.
     */
    public ConfigFileReader(String inFile, ServletLog log) {
       _inFile = inFile;
       _log = log; 
    }

    private void logMsg(String msg) {
        // Every message from this class is sent at level 1, so it is dropped only when
        // `ServletLog`'s configured level is 0.
        _log.log(msg, 1);
    }
    /**
      * Generate a numeric alias string (1 to 9999) for a redirector connection.
     */
    public String generateAlias() {
         int alias_val = 0;
         // Rejecting multiples of 10000 keeps the remainder from being 0, so the result is always
         // in 1..9999; for example, 123456 becomes "3456".
         while( (alias_val <= 0) || (alias_val % 10000 == 0) ) { // Alias must be positive, non-zero and at most 4 digits. 
             alias_val = _random.nextInt();
         }
         return(Integer.toString(alias_val % 10000));
    }


    public boolean readFile() {
        String oneLine = null;        
        String key = "", value = "";
        BufferedReader in = null;
        StringTokenizer st; 
        try {
            in = new BufferedReader(new FileReader(_inFile));
            // New lists on each call, so a second read replaces the entries of the first rather
            // than appending to them.
            _iAWS_table = new Vector();
            _ML_table = new Vector();
            while ( (oneLine = in.readLine()) != null) {
                // Process only non-comment lines containing a known key. 
                if(oneLine != null && oneLine != "" && !oneLine.equals("")
                    && oneLine.length() != 0 && oneLine.charAt(0) != '#' &&
                    (      oneLine.toUpperCase().indexOf(IAWS_NAME) != -1 
                        || oneLine.toUpperCase().indexOf("ML")  != -1
                        || oneLine.toUpperCase().indexOf("REDIRECTOR_HOST") != -1
                        || oneLine.toUpperCase().indexOf("REDIRECTOR_PORT") != -1
                        || oneLine.toUpperCase().indexOf("ADMIN_USERID") != -1
                        || oneLine.toUpperCase().indexOf("ADMIN_PASSWORD") != -1
                        || oneLine.toUpperCase().indexOf("ML_CLIENT_TIMEOUT") != -1
                        || oneLine.toUpperCase().indexOf("LOG_LEVEL") != -1
                        || oneLine.toUpperCase().indexOf("SLEEP") != -1))  {
                    // Process the token lines. 
                    if(oneLine.toUpperCase().indexOf("SLEEP") != -1) {
                        // SLEEP is tested first, so any accepted line containing SLEEP anywhere is
                        // handled here. The first `=`-delimited token is the key and the second is
                        // the value, so a value containing `=` is cut at it: for example, `A=b=c`
                        // yields "b".
                        st = new StringTokenizer(oneLine,  "=");
                        if(st.hasMoreTokens()) {
                           st.nextToken(); 
                           // A line with a key but nothing after `=` throws here; the outer catch
                           // then ends the whole read with false, and later lines are skipped.
                           String skey = st.nextToken().trim();
                           try { 
                               _sleep = new Long(skey).longValue();
                               // For example, `SLEEP = 45` gives 45000; an unparsable value only
                               // logs and keeps the previous value.
                               _sleep = _sleep * 1000;  // Convert from seconds into milliseconds.
                           } catch(Exception e) {
                               logMsg("ConfigFileReader() bad SLEEP long format: " + skey + " " + e);
                           }
                        }
                        continue;
                    } else if(oneLine.toUpperCase().indexOf("REDIRECTOR_HOST") != -1) {
                        st = new StringTokenizer(oneLine,  "=");
                        if(st.hasMoreTokens()) {
                           st.nextToken(); 
                           _redirector_host = st.nextToken().trim();
                        }
                        continue;
                    }  
                    else if(oneLine.toUpperCase().indexOf("REDIRECTOR_PORT") != -1) {
                        st = new StringTokenizer(oneLine,  "=");
                        if(st.hasMoreTokens()) {
                           st.nextToken(); 
                           String skey = st.nextToken().trim();
                           try { 
                               // A bad number only logs; the port keeps its earlier value, 80 by
                               // default.
                               _redirector_port = (new Integer(skey)).intValue();
                           } catch(Exception e) {
                               logMsg("ConfigFileReader() bad REDIRECTOR_PORT int format: " + skey + " " + e);
                           }
                        }
                        continue;
                    }
                    else if(oneLine.toUpperCase().indexOf("ADMIN_USERID") != -1) {
                        st = new StringTokenizer(oneLine,  "=");
                        if(st.hasMoreTokens()) {
                           st.nextToken(); 
                           _admin_userid = st.nextToken().trim();
                        }
                        continue;
                    }
                    else if(oneLine.toUpperCase().indexOf("ADMIN_PASSWORD") != -1) {
                        st = new StringTokenizer(oneLine,  "=");
                        if(st.hasMoreTokens()) {
                           st.nextToken(); 
                           _admin_password = st.nextToken().trim();
                        }
                        continue;
                    }
                    else if(oneLine.toUpperCase().indexOf("ML_CLIENT_TIMEOUT") != -1) {
                        st = new StringTokenizer(oneLine,  "=");
                        if(st.hasMoreTokens()) {
                           st.nextToken(); 
                           String skey = st.nextToken().trim();
                           try { 
                               _ml_client_timeout = (new Integer(skey)).intValue();
                           } catch(Exception e) {
                               logMsg("ConfigFileReader() bad ML_CLIENT_TIMEOUT int format: " + skey + " " + e);
                           }
                        }
                        continue;
                    }
                    else if (oneLine.toUpperCase().indexOf(IAWS_NAME) != -1 || oneLine.toUpperCase().indexOf("ML")  != -1){

                        st = new StringTokenizer(oneLine, "=");
                        if (st.hasMoreTokens()) {
                            key = st.nextToken().trim(); 
                            value = st.nextToken().trim();
                        }
                    }
                    else if (oneLine.toUpperCase().indexOf("LOG_LEVEL") != -1) 
                    {
                        st = new StringTokenizer(oneLine, "=");
                        if (st.hasMoreTokens()) {
                            st.nextToken();
                            String skey = st.nextToken().trim(); 
                            try {
                                _logLevel = (new Integer(skey)).intValue();
                            } catch(Exception e) {
                                logMsg("ConfigFileReader() bad LOG_LEVEL int format: " + skey + " " + e);
                            }
                        }
                        continue;
                    } 
                    else {      
                        continue;
                    }
                    if (key != null && value != null) {
                        // The key is compared case-insensitively: `iaws = host1` goes to the IAWS
                        // list, and any other matched key, for example `ML2 = host2`, goes to the
                        // ML list.
                        if (key.toUpperCase() == "IAWS" || key.toUpperCase().equals("IAWS") ) {
                            logMsg("ConfigFileReader: adding: " + value);
                            // Each entry gets its own random alias, so two entries can receive the
                            // same alias.
                            _iAWS_table.add(new ConfigNode(key, value, true, generateAlias()));
                        }
                        else { 
                            logMsg("ConfigFileReader: adding: " + value);
                            _ML_table.add(new ConfigNode(key, value, true, generateAlias()));
                        }
                    }
                }
            }
            in.close();
            return true;
        } catch(IOException ie) {
            logMsg("ConfigFileReader().readFile: IOError! " + ie);
            return false;
        } catch(Exception e) {
            logMsg("ConfigFileReader().readFile: Error! " + e);
            return false;
        }

    }

    /**
     * Returns the field itself, not a copy, so callers share the list that the next `readFile`
     * replaces; `null` if `readFile` has not run.
     */
    public Vector getIAWSTable() { 

        // An empty list is only logged, not treated as an error.
        if (_iAWS_table.isEmpty() == true)
        {
            logMsg("IAWS list is EMPTY!!");
        }
        return (_iAWS_table);
    }

    public Vector getMLTable() { 
        if (_ML_table.isEmpty() == true)
        {
            logMsg("_ML_table vector is EMPTY!!");
        }
        return (_ML_table);
    }

    /**
     * Already in milliseconds, converted while reading.
     */
    public long getThreadSleepMilliSec() {
       return _sleep;
     }

    public String getRedirectorHost() {
       return _redirector_host;
     }

    public int getRedirectorPort() {
       return _redirector_port;
     }

    public String getAdminUserid() {
       return _admin_userid;
     }
    
    public String getAdminPassword() {
       return _admin_password;
     }

    public int getMLClientTimeout() {
       return _ml_client_timeout;
    }
     
    public int getLogLevel() {
       return _logLevel;
    }
    
//---------------------------------------------------------------------------
// Attributes 
//---------------------------------------------------------------------------

    String _inFile = ""; 
    /**
     * `log` is static on `ServletLog`, so this instance only routes the call; its settings are the
     * global ones.
     */
    ServletLog _log;
    Vector _iAWS_table;
    Vector _ML_table;
    long _sleep = 30000; // Default sleep 30 seconds in ms
    // Random source for connection aliases.
    private Random _random = new Random(); 
    String _redirector_host = "redirector_host";// Default REDIRECTOR HostName
    int _redirector_port = 80;            // Default REDIRECTOR port number
    int _ml_client_timeout = 600;          // Default ML client timeout  
    /**
     * Default when no LOG_LEVEL line is read; this class only stores it and never passes it to
     * `ServletLog`.
     */
    int _logLevel = 1;
    String _admin_userid = "";
    String _admin_password = "";

}
