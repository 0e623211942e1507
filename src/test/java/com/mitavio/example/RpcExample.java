/*
 * Runnable wiring example. It writes a mapping of Greeter to GreeterImpl for project "demo" and
 * points the mapping-folder system property at it. It then starts Jetty on a free loopback port
 * with the RPC servlet and the session listener, calls greet through a client proxy and prints the
 * result. The server is stopped in the finally block even when the call fails.
 */
package com.mitavio.example;

import com.mitavio.httprpc2.HttpRPC2;
import com.mitavio.httprpc2.server.HttpServerSessionListener;
import com.mitavio.httprpc2.server.HttpServletTool;
import com.mitavio.util.PropertyTool;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Properties;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;

/**
 * How to wire the library: a web app whose servlet hands each POST to HttpServletTool, and a
 * client calling a mapped service through HttpRPC2.
 */
public class RpcExample {

    public interface Greeter {
        String greet(String name);
    }

    public static class GreeterImpl implements Greeter {
        @Override
        public String greet(String name) {
            return "Hello, " + name + "!";
        }
    }

    public static class RpcServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // "demo" must match the project name used for the mapping file and for the system
            // property key in main, or no service is found.
            HttpServletTool.processRequest(req, resp, "demo", getServletContext());
        }
    }

    public static void main(String[] args) throws Exception {
        // the service mapping of project "demo": interface name to implementation class name
        Properties mapping = new Properties();
        mapping.setProperty(Greeter.class.getName(), GreeterImpl.class.getName());
        File folder = new File("target/example");
        PropertyTool.saveProperty(mapping, folder, "demo", "httprpc-mapping.xml");
        // Must be set before the first call, because each project's mapping is read once and then
        // kept.
        System.setProperty(HttpRPC2.HTTP_RPC_MAPPING_FODLER_KEY_PREFIX + "demo", folder.getAbsolutePath());

        // Port 0 lets the OS choose a free port; the real port is read back through
        // server.getURI().
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // SESSIONS turns on HTTP session support, without which the registered session listener
        // would see no sessions.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(RpcServlet.class, "/rpc");
        context.addEventListener(new HttpServerSessionListener());
        server.setHandler(context);
        server.start();
        try {
            // The URL path must match the servlet mapping "/rpc" added above.
            URL url = new URL("http://127.0.0.1:" + server.getURI().getPort() + "/rpc");
            Greeter greeter = HttpRPC2.getService(Greeter.class, url);
            System.out.println(greeter.greet("world"));
        } finally {
            server.stop();
        }
    }
}
