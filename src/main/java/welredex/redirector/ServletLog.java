/*
 * Static, process-wide logging that forwards to a servlet's context log when a message's level is
 * within the configured level.
 */
package welredex.redirector;

import javax.servlet.GenericServlet;

public class ServletLog {
    
          /**
           * Must be set before any message passes the filter in `log`, or `_gs` is null.
           */
          public static void setGenericServlet(GenericServlet gs) {
                                _gs = gs;
                                }

          public static synchronized void log(String msg, int logLevel) {
                                // Level 0 turns logging off; otherwise, for example, with level 1
                                // configured a level-2 message is dropped.
                                if( _configLogLevel == 0  || logLevel > _configLogLevel) {
                                     return;
                                   }
                                 _gs.getServletContext().log("*** "+ msg);
                   }

         public static void setLogLevel(int logLevel) {
                                 _configLogLevel = logLevel;
                   }

         private static GenericServlet _gs; 
         private static int _configLogLevel = 1;  // Default logging turned on
}
