/*
 * Starts the Netty HTTP server that receives dumps for remote analysis, with
 * AnalysisPipelineFactory setting up each connection's pipeline. The listen port comes from a
 * "port" command-line argument, else from the agent configuration, else 8080. main returns right
 * after bind, and serving continues on the executors' threads.
 */
package eu.evmevex.agent;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class AnalysisServer {
    private static final int DEFAULT_PORT = 8080;

    public static void main(String[] args) {

        final int port = resolvePort(args);

        System.out.println("Evmevex analysis server started on port " + port);
        ServerBootstrap bootstrap = new ServerBootstrap(
                new NioServerSocketChannelFactory(
                        Executors.newCachedThreadPool(),
                        Executors.newCachedThreadPool()));

        bootstrap.setPipelineFactory(new AnalysisPipelineFactory());

        bootstrap.bind(new InetSocketAddress(port));
    }

    private static int resolvePort(String[] args) {
        // -1 means unset at each step: first no valid argument, then no configured port.
        int port = parsePortArg(args);

        if (port == -1) {
            port = Agent.getInstance().getConfiguration().getRemoteAnalysisPort();
            if (port == -1) {
                port = DEFAULT_PORT;
                System.out.println("No listen port specified. Using default listen port.");
            }
        }

        return port;
    }

    private static int parsePortArg(String[] args) {
        int port = -1;
        int arg = 0;
        // The loop stops one short of the end because a matching argument needs a following value;
        // for example {"--port", "9000"} gives 9000, while {"--port", "0"} or {"--port", "x"}
        // prints a warning and gives -1. Only the first argument containing "port" is tried.
        for(;arg < args.length -1; ++arg) {
            if(args[arg].contains("port")) {
                try {
                    port = Integer.parseInt(args[arg + 1]);
                    if(port < 1 || port > 65535) {
                        port = -1;
                        throw new IllegalArgumentException();
                    }
                } catch (Exception ex) {
                    System.out.println("Invalid listen port value.");
                }
                break;
            }
        }
        return port;
    }
}
