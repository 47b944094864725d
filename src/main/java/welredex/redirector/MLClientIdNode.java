package welredex.redirector;

import java.util.Date;

public class MLClientIdNode {

	String _address_port;   // remote port and host address of ML Client
	long _in_time;          // Time client was created in seconds 
	public MLClientIdNode(String address_port, long in_time) {
		 _address_port = address_port;
		 _in_time = in_time;
	}

	public String getAddressPort() {
            return _address_port;
	}

        public long getInTime() {
            return _in_time;
	}

        // Set the time to now, in seconds  
        public void updateInTime() {
            _in_time = (new Date().getTime())/1000;
	}

}
