package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;

/**
 * The stand-in host's settings for a test: HTTP on a free port, binders on a free known port
 * (StartCheck copies it into LWFacade, which services and caches use to call back); a test's
 * look at its binder port and its store.
 */
public class HostConfig {

	/** The settings of ecs_config.properties with those ports, and a new store under dir. */
	public static Properties load(File dir) throws Exception {
		Properties config = new Properties();
		InputStream in = ContentServer.class.getResourceAsStream("/ecs_config.properties");
		config.load(in);
		in.close();
		config.setProperty("HttpServerAddress", "127.0.0.1:0");
		ServerSocket free = new ServerSocket(0);
		config.setProperty("IntradocServerPort", String.valueOf(free.getLocalPort()));
		free.close();
		config.setProperty("VaultDir", new File(dir, "vault-" + System.nanoTime()).getPath());
		return config;
	}

	/** Sends the form to the host's binder port and reads the reply form. */
	public static HdaForm exchange(HdaForm form, int port) throws Exception {
		Socket socket = form.send("127.0.0.1", port);
		try {
			return HdaForm.read(new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")));
		} finally {
			socket.close();
		}
	}

	/** The metadata of every stored revision, keyed dDocName~revision. */
	public static Map<String, Properties> store(ContentServer server) {
		return server.store;
	}
}
