package welredex.redirector;

/**
 * This class is a structure that holds all the information for an HTTP Server
 * entry in the redirector configuration file
 */
public class ConfigNode {

    String _route_id;        // Route id
    String _route_url;        // Route URL
    boolean _server_up;
    String _alias;          // Alias of the connection used by redirector 
    public ConfigNode(String route_id, String route_url, boolean server_up, String alias) {
        _route_id = route_id;
        _route_url = route_url;
        _server_up = server_up;
        _alias = alias;
    }

    public String getRouteId() {
        return _route_id;
    }

    public String getRouteURL() {
        return _route_url;
    }

    public synchronized boolean isServerUp() {
        return _server_up;
    }

    public synchronized void setServerUp(boolean server_up) {
        _server_up = server_up;
    }

    public String getAlias() {
        return(_alias);
    }
    
}
