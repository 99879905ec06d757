/*
 * Stand-in for a Spark standalone master (no Spark here): it answers the REST submission protocol
 * (create, status, kill under /v1/submissions) on this machine and keeps each submission's state
 * as a master reports it. A submitted driver first fetches its jar from appResource (SUBMITTED);
 * it is RUNNING once the jar arrived, FINISHED after the run time, KILLED when killed, and ERROR
 * when the jar cannot be fetched. Start it with the port and the run time in milliseconds:
 * standins.SparkMaster 6066 5000.
 */
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers the create, status and kill calls of a standalone master's REST submission protocol and
 * keeps each driver's state in memory only. No program is ever run here: RUNNING only means the
 * jar URL answered with HTTP 200, and FINISHED only means the set run time has passed since then.
 */
public class SparkMaster {

    private final HttpServer server;
    private final long runMillis;
    private final Map<String, Driver> drivers = new ConcurrentHashMap<>();
    private final AtomicInteger submissions = new AtomicInteger();
    private final HttpClient client = HttpClient.newHttpClient();
    private final Gson gson = new Gson();

    private static class Driver {
        volatile Long runningSince;
        volatile String error;
        volatile boolean killed;
    }

    public SparkMaster(int port, long runMillis) throws IOException {
        this.runMillis = runMillis;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/submissions/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String action = path.length > 3 ? path[3] : "";
        String id = path.length > 4 ? path[4] : null;
        JsonObject reply = new JsonObject();
        switch (action) {
            case "create":
                JsonObject request;
                try (InputStream in = exchange.getRequestBody()) {
                    request = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                }
                reply.addProperty("action", "CreateSubmissionResponse");
                if (request == null || !request.has("appResource") || !request.has("mainClass")) {
                    reply.addProperty("success", false);
                    reply.addProperty("message", "A submission needs appResource and mainClass");
                    break;
                }
                // Ids here are a plain counter padded to five digits, whereas a real master puts
                // the submission time ahead of its counter.
                id = String.format("driver-%05d", submissions.incrementAndGet());
                Driver driver = new Driver();
                drivers.put(id, driver);
                fetch(driver, request.get("appResource").getAsString());
                reply.addProperty("submissionId", id);
                reply.addProperty("success", true);
                reply.addProperty("message", "Driver successfully submitted as " + id);
                break;
            case "status":
                reply.addProperty("action", "SubmissionStatusResponse");
                status(reply, id);
                break;
            case "kill":
                reply.addProperty("action", "KillSubmissionResponse");
                Driver killed = id == null ? null : drivers.get(id);
                if (killed != null && state(killed).matches("SUBMITTED|RUNNING")) {
                    killed.killed = true;
                }
                reply.addProperty("submissionId", id);
                reply.addProperty("success", killed != null && killed.killed);
                reply.addProperty("message", killed == null ? "Driver " + id + " not found" : "Kill request for " + id + " submitted");
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        // These replies have no serverSparkVersion field, which a real master's REST server sets
        // on every response it sends.
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Fetches the driver's jar in the background, as a worker would before running it. */
    private void fetch(Driver driver, String jarUrl) {
        client.sendAsync(HttpRequest.newBuilder(URI.create(jarUrl)).build(), HttpResponse.BodyHandlers.ofByteArray())
                .whenComplete((response, failure) -> {
                    if (failure == null && response.statusCode() == 200) {
                        driver.runningSince = System.currentTimeMillis();
                    } else {
                        driver.error = "Cannot fetch " + jarUrl + ": " + (failure != null ? failure : "HTTP " + response.statusCode());
                    }
                });
    }

    private String state(Driver driver) {
        if (driver.killed) {
            return "KILLED";
        }
        if (driver.error != null) {
            return "ERROR";
        }
        if (driver.runningSince == null) {
            return "SUBMITTED";
        }
        return System.currentTimeMillis() - driver.runningSince >= runMillis ? "FINISHED" : "RUNNING";
    }

    private void status(JsonObject reply, String id) {
        Driver driver = id == null ? null : drivers.get(id);
        reply.addProperty("submissionId", id);
        reply.addProperty("success", driver != null);
        if (driver == null) {
            reply.addProperty("message", "Driver " + id + " not found");
            return;
        }
        String state = state(driver);
        reply.addProperty("driverState", state);
        if (driver.runningSince != null) {
            reply.addProperty("workerId", "worker-" + server.getAddress().getHostString());
            reply.addProperty("workerHostPort", server.getAddress().getHostString() + ":" + getPort());
        }
        if (driver.error != null) {
            reply.addProperty("message", driver.error);
        }
    }

    public static void main(String[] args) throws IOException {
        SparkMaster master = new SparkMaster(args.length > 0 ? Integer.parseInt(args[0]) : 6066,
                args.length > 1 ? Long.parseLong(args[1]) : 5000);
        System.out.println("Spark master stand-in answers at http://localhost:" + master.getPort());
    }
}
