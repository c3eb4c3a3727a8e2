// Loopback replacement of the REST service and the signalling server for runs and tests: starts
// both with the stub TLS certificate, by default on one port (the library's one host setting).
package stubs.server;

import javax.net.ssl.SSLContext;

/** Both stub servers: started on one shared TLS port, or (separate) on two. */
public final class Servers {
    public final RestServer rest;
    public final SignalingServer signaling;

    private Servers(RestServer rest, SignalingServer signaling) {
        this.rest = rest;
        this.signaling = signaling;
    }

    // start(port) with the port from SignalingServer.PORT_PROPERTY (default 0).
    public static Servers start() throws Exception {
        return start(Integer.getInteger(SignalingServer.PORT_PROPERTY, 0));
    }

    // One port for https:// and wss:// (0 = free port): the signalling server's Grizzly listener
    // also serves the REST endpoints.
    public static Servers start(int port) throws Exception {
        SSLContext ssl = Tls.serverContext();
        RestServer rest = new RestServer(0, null);
        SignalingServer signaling = new SignalingServer(port, ssl).setHttpHandler(rest.handler());
        rest.start();
        try {
            signaling.start();
        } catch (Exception e) {
            rest.stop();
            throw e;
        }
        rest.setSharedPort(signaling.getPort());
        return new Servers(rest, signaling);
    }

    // REST on its own HttpsServer; only useful when the two URLs may differ (e.g. REST-only tests).
    public static Servers startSeparate(int restPort, int signalingPort) throws Exception {
        SSLContext ssl = Tls.serverContext();
        RestServer rest = new RestServer(restPort, ssl).start();
        SignalingServer signaling = new SignalingServer(signalingPort, ssl);
        try {
            signaling.start();
        } catch (Exception e) {
            rest.stop();
            throw e;
        }
        return new Servers(rest, signaling);
    }

    // The LiveConfig host for the shared port: "127.0.0.1:port".
    public String host() {
        return "127.0.0.1:" + signaling.getPort();
    }

    public void stop() {
        rest.stop();
        signaling.stop();
    }

    // args: [port] (shared, default 0) or --separate [restPort [signallingPort]]; then signalling
    // settings key=value (see ServerSettings.apply). Seeds RestServer.seedDefaults; prints the REST
    // port, the signalling port, the host value and the client JVM flags, one a line.
    public static void main(String[] args) throws Exception {
        boolean separate = args.length > 0 && args[0].equals("--separate");
        int i = separate ? 1 : 0;
        int restPort = i < args.length && args[i].matches("\\d+") ? Integer.parseInt(args[i++]) : 0;
        int sigPort = separate && i < args.length && args[i].matches("\\d+") ? Integer.parseInt(args[i++]) : 0;
        Servers s = separate ? startSeparate(restPort, sigPort) : start(restPort);
        for (; i < args.length; i++) {
            s.signaling.settings().apply(args[i]);
        }
        s.rest.seedDefaults(s.signaling.settings().farEndName);
        System.out.println(s.rest.getPort());
        System.out.println(s.signaling.getPort());
        System.out.println("host=" + s.host());
        Tls.jvmFlags().forEach(System.out::println);
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
