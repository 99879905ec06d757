/*
 * Stand-in for a Kubernetes API server (no Kubernetes here): it serves, over plain HTTP on this
 * machine, the calls the REST server makes through client-java: list and read the StatefulSets
 * of a namespace, patch one with a JSON patch (add, replace, remove), and list pods by label
 * selector. A patch raises the StatefulSet's generation; then, as a controller would, the
 * observed generation catches up and the pods are replaced one at a time until all replicas are
 * updated and ready. Its one node has the labels kubernetes.io/os=linux and
 * kubernetes.io/hostname=standin-node: a pod whose nodeSelector asks for anything else cannot be
 * scheduled (PodScheduled False) and the rollout stops there. A pod whose image is not named
 * app (app:1, app:2, ...) is scheduled but never becomes ready, as when its image cannot be
 * pulled, and the rollout stops there too.
 *
 * Start it with the port, the kubeconfig file to write for clients, and StatefulSets as
 * NAME:REPLICAS: standins.KubernetesApiServer 8001 target/kubeconfig space:2
 */
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves StatefulSet and pod JSON from an in-memory map, every request under one lock on the
 * server. handle dispatches on the path's segment count and segments. patch applies JSON Patch
 * operations to a deep copy and merges it back only if all succeed. withStatus and pods then
 * derive rollout progress from the time since the last patch, counted in 300 ms steps. The
 * constructor starts the server, so writeKubeconfig can run right after it, and addStatefulSet
 * must run before clients read.
 */
public class KubernetesApiServer {

    private static final long STEP_MILLIS = 300;
    private static final Map<String, String> NODE_LABELS = Map.of("kubernetes.io/os", "linux", "kubernetes.io/hostname", "standin-node");

    private final HttpServer server;
    private final Map<String, StatefulSet> statefulSets = new ConcurrentHashMap<>();

    private static class StatefulSet {
        final JsonObject object;
        long patchedAt;
        long observedGeneration = 1;

        StatefulSet(JsonObject object) {
            this.object = object;
        }
    }

    public KubernetesApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Writes a kubeconfig whose current context is this server.
     */
    public void writeKubeconfig(Path file) throws IOException {
        String url = "http://localhost:" + getPort();
        // The server never checks the token, so it takes any credentials, where a real API server
        // rejects tokens it does not know.
        Files.writeString(file, "apiVersion: v1\nkind: Config\ncurrent-context: standin\nclusters:\n- name: standin\n  cluster:\n"
                + "    server: " + url + "\ncontexts:\n- name: standin\n  context:\n    cluster: standin\n    user: standin\n"
                + "users:\n- name: standin\n  user:\n    token: standin\n");
    }

    /**
     * Adds a StatefulSet whose pods carry the label selectorId=NAME and run the image app:1.
     */
    public void addStatefulSet(String name, int replicas) {
        JsonObject set = JsonParser.parseString("{\"apiVersion\":\"apps/v1\",\"kind\":\"StatefulSet\","
                + "\"metadata\":{\"name\":\"" + name + "\",\"generation\":1},"
                + "\"spec\":{\"replicas\":" + replicas + ",\"serviceName\":\"" + name + "\","
                + "\"selector\":{\"matchLabels\":{\"selectorId\":\"" + name + "\"}},"
                + "\"template\":{\"metadata\":{\"labels\":{\"selectorId\":\"" + name + "\"}},"
                + "\"spec\":{\"nodeSelector\":{\"kubernetes.io/os\":\"linux\"},\"containers\":[{\"name\":\"" + name + "\",\"image\":\"app:1\"}]}}},"
                + "\"status\":{}}").getAsJsonObject();
        statefulSets.put(name, new StatefulSet(set));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        JsonElement reply;
        synchronized (this) {
            // The namespace segment is never checked, so every namespace lists every StatefulSet,
            // where a real API server lists only those of the named namespace.
            if (path.length == 7 && path[1].equals("apis") && path[6].equals("statefulsets") && method.equals("GET")) {
                JsonArray items = new JsonArray();
                statefulSets.values().forEach(set -> items.add(withStatus(set)));
                reply = list("StatefulSetList", "apps/v1", items);
            } else if (path.length == 8 && path[6].equals("statefulsets") && statefulSets.containsKey(path[7])) {
                StatefulSet set = statefulSets.get(path[7]);
                if (method.equals("PATCH")) {
                    try (InputStream in = exchange.getRequestBody()) {
                        patch(set, JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray());
                    } catch (RuntimeException e) {
                        send(exchange, 422, status(422, "Invalid patch: " + e.getMessage()));
                        return;
                    }
                }
                reply = withStatus(set);
            } else if (path.length == 6 && path[1].equals("api") && path[5].equals("pods") && method.equals("GET")) {
                reply = list("PodList", "v1", pods(exchange.getRequestURI().getRawQuery()));
            } else {
                send(exchange, 404, status(404, "the server could not find the requested resource " + exchange.getRequestURI().getPath()));
                return;
            }
        }
        send(exchange, 200, reply);
    }

    private void patch(StatefulSet set, JsonArray operations) {
        JsonObject object = set.object.deepCopy();
        for (JsonElement element : operations) {
            JsonObject operation = element.getAsJsonObject();
            String[] pointer = operation.get("path").getAsString().substring(1).split("/");
            JsonElement parent = object;
            for (int i = 0; i < pointer.length - 1; i++) {
                parent = parent.isJsonArray() ? parent.getAsJsonArray().get(Integer.parseInt(pointer[i])) : parent.getAsJsonObject().get(unescape(pointer[i]));
            }
            String last = unescape(pointer[pointer.length - 1]);
            String op = operation.get("op").getAsString();
            if (op.equals("remove")) {
                parent.getAsJsonObject().remove(last);
            } else if (op.equals("add") || op.equals("replace")) {
                JsonElement value = operation.get("value");
                if (parent.isJsonArray()) {
                    // An add at an array index overwrites the element there, where JSON Patch
                    // inserts before it and shifts the rest; the index "-" for appending is not
                    // understood.
                    parent.getAsJsonArray().set(Integer.parseInt(last), value);
                } else if (op.equals("replace") && !parent.getAsJsonObject().has(last)) {
                    throw new IllegalArgumentException("nothing to replace at " + operation.get("path").getAsString());
                } else {
                    parent.getAsJsonObject().add(last, value);
                }
            } else {
                // move, copy and test, which JSON Patch also defines, are refused here with 422.
                throw new IllegalArgumentException("unsupported op " + op);
            }
        }
        // The generation rises on every patch, even one that changes only metadata, where a real
        // API server raises it only when the spec changes.
        object.getAsJsonObject("metadata").addProperty("generation", generation(set) + 1);
        for (String key : object.keySet()) {
            set.object.add(key, object.get(key));
        }
        set.patchedAt = System.currentTimeMillis();
    }

    private static String unescape(String token) {
        return token.replace("~1", "/").replace("~0", "~");
    }

    private static long generation(StatefulSet set) {
        return set.object.getAsJsonObject("metadata").get("generation").getAsLong();
    }

    private static int replicas(StatefulSet set) {
        return set.object.getAsJsonObject("spec").get("replicas").getAsInt();
    }

    private static boolean schedulable(StatefulSet set) {
        JsonObject selector = set.object.getAsJsonObject("spec").getAsJsonObject("template").getAsJsonObject("spec").getAsJsonObject("nodeSelector");
        return selector == null || selector.entrySet().stream().allMatch(e -> e.getValue().getAsString().equals(NODE_LABELS.get(e.getKey())));
    }

    private static boolean startable(StatefulSet set) {
        JsonArray containers = set.object.getAsJsonObject("spec").getAsJsonObject("template").getAsJsonObject("spec").getAsJsonArray("containers");
        for (JsonElement container : containers) {
            if (!container.getAsJsonObject().get("image").getAsString().startsWith("app:")) {
                return false;
            }
        }
        return true;
    }

    /**
     * How many pods run the newest template: after a patch the controller observes it, then
     * replaces one pod per step, from the highest ordinal down, stopping at a pod it cannot place
     * or start.
     */
    private static int updated(StatefulSet set) {
        if (set.patchedAt == 0) {
            return replicas(set);
        }
        long steps = (System.currentTimeMillis() - set.patchedAt) / STEP_MILLIS;
        return (int) Math.min(replicas(set), schedulable(set) && startable(set) ? steps : Math.min(steps, 1));
    }

    private JsonObject withStatus(StatefulSet set) {
        if (set.patchedAt > 0 && System.currentTimeMillis() - set.patchedAt >= STEP_MILLIS / 2) {
            set.observedGeneration = generation(set);
        }
        int replicas = replicas(set);
        int updated = updated(set);
        JsonObject status = new JsonObject();
        status.addProperty("replicas", replicas);
        status.addProperty("updatedReplicas", updated);
        status.addProperty("readyReplicas", schedulable(set) && startable(set) || set.patchedAt == 0 ? replicas : replicas - updated);
        status.addProperty("currentReplicas", replicas - updated);
        status.addProperty("observedGeneration", set.observedGeneration);
        set.object.add("status", status);
        return set.object;
    }

    private JsonArray pods(String query) {
        String selector = "";
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("labelSelector=")) {
                selector = URLDecoder.decode(parameter.substring("labelSelector=".length()), StandardCharsets.UTF_8);
            }
        }
        JsonArray pods = new JsonArray();
        for (StatefulSet set : statefulSets.values()) {
            String name = set.object.getAsJsonObject("metadata").get("name").getAsString();
            // Only an empty selector or exactly selectorId=NAME matches; any other selector,
            // including set-based ones a real server accepts, lists no pods.
            if (!selector.isEmpty() && !selector.equals("selectorId=" + name)) {
                continue;
            }
            int replicas = replicas(set);
            int updated = updated(set);
            for (int ordinal = 0; ordinal < replicas; ordinal++) {
                boolean scheduled = schedulable(set) || set.patchedAt == 0 || ordinal < replicas - updated;
                // Each pod has only a PodScheduled condition and a phase, without the spec,
                // container statuses or Ready condition a real pod reports.
                JsonObject pod = new JsonObject();
                pod.addProperty("apiVersion", "v1");
                pod.addProperty("kind", "Pod");
                JsonObject metadata = new JsonObject();
                metadata.addProperty("name", name + "-" + ordinal);
                JsonObject labels = new JsonObject();
                labels.addProperty("selectorId", name);
                metadata.add("labels", labels);
                pod.add("metadata", metadata);
                JsonObject condition = new JsonObject();
                condition.addProperty("type", "PodScheduled");
                condition.addProperty("status", scheduled ? "True" : "False");
                if (!scheduled) {
                    condition.addProperty("message", "0/1 nodes are available: 1 node(s) didn't match node selector.");
                }
                JsonArray conditions = new JsonArray();
                conditions.add(condition);
                JsonObject status = new JsonObject();
                status.addProperty("phase", scheduled ? "Running" : "Pending");
                status.add("conditions", conditions);
                pod.add("status", status);
                pods.add(pod);
            }
        }
        return pods;
    }

    private static JsonObject list(String kind, String apiVersion, JsonArray items) {
        JsonObject list = new JsonObject();
        list.addProperty("kind", kind);
        list.addProperty("apiVersion", apiVersion);
        list.add("metadata", new JsonObject());
        list.add("items", items);
        return list;
    }

    private static JsonObject status(int code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("kind", "Status");
        status.addProperty("apiVersion", "v1");
        status.addProperty("status", "Failure");
        status.addProperty("message", message);
        status.add("code", new JsonPrimitive(code));
        return status;
    }

    private static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        KubernetesApiServer server = new KubernetesApiServer(Integer.parseInt(args[0]));
        server.writeKubeconfig(Paths.get(args[1]));
        for (int i = 2; i < args.length; i++) {
            String[] set = args[i].split(":");
            server.addStatefulSet(set[0], Integer.parseInt(set[1]));
        }
        System.out.println("Kubernetes API server stand-in answers at http://localhost:" + server.getPort() + "; kubeconfig " + args[1]);
    }
}
