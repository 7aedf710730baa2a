/*
 * Starts one MariaDB server for the whole test run and returns a JDBC connect string for its ritdb
 * database. The first call sets up a data directory in a new temp directory, starts the server on
 * a free local port with grant tables skipped, waits until the port accepts connections, and
 * creates the database with the command-line client over the server's unix socket. The string is
 * cached, so later calls return it without starting anything.
 */
package ti;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Test helper: a private MariaDB server (Debian mariadb-server) on a free port for the whole run,
 * standing in for an Oracle server; its connect string sets sql_mode=ORACLE.
 */
public class TestMariaDb
{
	private static String _connect;

	public static synchronized String connect() throws Exception
	{
		// Together with synchronized, this makes sure only the first caller starts a server.
		if(_connect != null) return _connect;
		File home = Files.createTempDirectory("mariadb").toFile();
		String data = new File(home, "data").getPath();
		String socket = new File(home, "sock").getPath();
		int port;
		try(ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + data, "--user=root", "--skip-test-db")
				.redirectErrorStream(true).redirectOutput(new File(home, "install.log")).start().waitFor();
		Process server = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + data, "--port=" + port, "--bind-address=127.0.0.1",
				"--socket=" + socket, "--user=root", "--skip-grant-tables", "--pid-file=" + new File(home, "pid")).redirectErrorStream(true)
				.redirectOutput(new File(home, "server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Tries up to 151 times, 100 ms apart, so about 15 seconds, then rethrows the last connect
		// failure.
		for(int i = 0; ; i++)
		{
			try(Socket s = new Socket("127.0.0.1", port)) { break; }
			catch(Exception e) { if(i > 150) throw e; Thread.sleep(100); }
		}
		new ProcessBuilder("mariadb", "--socket=" + socket, "-e", "create database ritdb").start().waitFor();
		// sessionVariables applies sql_mode=ORACLE to every connection opened with this string.
		_connect = "jdbc:mariadb://127.0.0.1:" + port + "/ritdb?sessionVariables=sql_mode=ORACLE";
		return _connect;
	}
}
