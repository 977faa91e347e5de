package server;

/**
 * Stand-in for the app's server (test code, not the real server): one handler per .php path.
 * The path main/x/Name.php is served by the class server.main.x.Name (see Server.handler).
 */
public interface Handler {
    Reply handle(Request request) throws Exception;
}
