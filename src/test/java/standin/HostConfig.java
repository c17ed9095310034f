package standin;

import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * The stand-in host's settings for a test: HTTP on a free port, binders on a free known port
 * (StartCheck copies it into LWFacade, which services and caches use to call back).
 */
public class HostConfig {

	public static Properties load() throws Exception {
		Properties config = new Properties();
		InputStream in = ContentServer.class.getResourceAsStream("/ecs_config.properties");
		config.load(in);
		in.close();
		config.setProperty("HttpServerAddress", "127.0.0.1:0");
		ServerSocket free = new ServerSocket(0);
		config.setProperty("IntradocServerPort", String.valueOf(free.getLocalPort()));
		free.close();
		return config;
	}
}
