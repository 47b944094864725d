package welredex.redirector;

import java.net.Socket;
import java.net.URLConnection;

/*
    Class used to hold an aliased HTTP connection and its socket. 
 */
public class ConnInfo {
    String alias;
    URLConnection urlConn;
    Socket socket;
    ConnInfo() { }
}
