/*
 * Stands in for the FaktoryClient class of the faktory_worker Java client library
 * (me.carlosribeiro.faktory_worker), which no Maven registry serves. Only what the project calls:
 * pushing one job to a Faktory server, over the server's line protocol (HI / HELLO / PUSH / END).
 */
package me.carlosribeiro.faktory_worker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Pushes jobs to the Faktory server at a URL such as tcp://127.0.0.1:7419. Each push opens its own
 * connection, authenticates when the server asks for a password, sends the job and closes.
 * Failures are thrown as unchecked exceptions.
 */
public class FaktoryClient {

    private static final int DEFAULT_PORT = 7419;
    private static final int TIMEOUT_MS = 10000;

    private final String host;
    private final int port;
    private final String password;
    private final ObjectMapper mapper = new ObjectMapper();

    public FaktoryClient(String url, String password) {
        URI uri = URI.create(url);
        this.host = uri.getHost() == null ? "127.0.0.1" : uri.getHost();
        this.port = uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort();
        this.password = password;
    }

    public void pushJob(FaktoryJob job) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("jid", job.getJid());
        payload.put("jobtype", job.getJobType());
        payload.put("args", job.getArgs());
        payload.put("queue", "default");

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();

            String hi = readLine(in);
            if (!hi.startsWith("+HI ")) {
                throw new IOException("Unexpected greeting from Faktory: " + hi);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> hiData = mapper.readValue(hi.substring(4), Map.class);

            Map<String, Object> hello = new LinkedHashMap<String, Object>();
            hello.put("v", 2);
            if (hiData.get("s") != null) {
                int iterations = hiData.get("i") == null ? 1 : ((Number) hiData.get("i")).intValue();
                hello.put("pwdhash", passwordHash(password, (String) hiData.get("s"), iterations));
            }
            send(out, "HELLO " + mapper.writeValueAsString(hello));
            expectOk(readLine(in));

            send(out, "PUSH " + mapper.writeValueAsString(payload));
            expectOk(readLine(in));

            send(out, "END");
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not push job " + job.getJobType() + " to Faktory at " + host + ":" + port, ex);
        }
    }

    /**
     * SHA-256 of password followed by salt, hashed again iterations - 1 times, as lower-case hex.
     */
    static String passwordHash(String password, String salt, int iterations) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((password + salt).getBytes(StandardCharsets.UTF_8));
            for (int i = 1; i < iterations; i++) {
                hash = digest.digest(hash);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readLine(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line == null) {
            throw new IOException("Faktory closed the connection");
        }
        return line;
    }

    private static void expectOk(String reply) throws IOException {
        if (!reply.startsWith("+OK")) {
            throw new IOException("Faktory refused: " + reply);
        }
    }
}
