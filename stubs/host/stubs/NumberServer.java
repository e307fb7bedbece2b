/*
 * Stand-in for the app's number server, which cannot be had here: plain JDK, started by tests in
 * their own JVM on a free port of this machine, which the JVM's proxy settings point the app's
 * hosts at. It serves HTTPS only: it answers CONNECT and then speaks TLS as server.example and
 * contacts-service.example (stubs/host/server.p12).
 * PUT /NC/v1/number_save keeps a number (its leading '+' dropped) with its fields;
 * POST /NC/v1/delete removes a kept number whose key matches. Both answer {"error":...} in JSON.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class NumberServer {
    /** The kept numbers, each with the form fields it was saved with. */
    public final Map<String, Map<String, String>> numbers = new ConcurrentHashMap<String, Map<String, String>>();
    public final AtomicInteger requests = new AtomicInteger();
    private final ServerSocket serverSocket;
    private final SSLContext tls;

    public NumberServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream("stubs/host/server.p12");
        keys.load(in, password);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    }
                } catch (IOException closed) {
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    private void serve(Socket socket) {
        try {
            String head = readHead(socket.getInputStream());
            if (!head.startsWith("CONNECT ")) {
                socket.close(); // only HTTPS is served
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
            secure.setUseClientMode(false);
            socket = secure;
            head = readHead(socket.getInputStream());
            String[] requestLine = head.split(" ");
            int length = 0;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            }
            byte[] body = new byte[length];
            for (int n = 0; n < length; ) n += socket.getInputStream().read(body, n, length - n);
            String answer = answer(requestLine[0], requestLine[1], form(new String(body, "UTF-8")));
            byte[] bytes = answer.getBytes("UTF-8");
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(bytes);
            out.flush();
            socket.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Reads up to the blank line, byte by byte, so nothing after it is swallowed. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            head.append((char) c);
            if (head.indexOf("\r\n\r\n", head.length() - 4) >= 0) break;
        }
        return head.toString();
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private String answer(String method, String target, Map<String, String> fields) {
        requests.incrementAndGet();
        String num = fields.get("num");
        if (num == null || num.isEmpty()) return "{\"error\":true,\"message\":\"num missing\"}";
        num = num.startsWith("+") ? num.substring(1) : num;
        if (method.equals("PUT") && target.endsWith("/NC/v1/number_save")) {
            numbers.put(num, fields);
            return "{\"error\":false}";
        }
        Map<String, String> kept = numbers.get(num);
        if (method.equals("POST") && target.endsWith("/NC/v1/delete") && kept != null
                && kept.get("key") != null && kept.get("key").equals(fields.get("key"))) {
            numbers.remove(num);
            return "{\"error\":false}";
        }
        return "{\"error\":true,\"message\":\"no such number\"}";
    }

    public void stop() throws IOException {
        serverSocket.close();
    }
}
