/*
 * Builds a Jetty server with the given connectors already attached.
 */
package tw.com.valnevel.apps.ezdms.server;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;

public class ContentServer extends Server {

	public ContentServer(Connector[] connectors) {
		super();
		for (Connector con: connectors) 
			super.addConnector(con);
	}
	
}
