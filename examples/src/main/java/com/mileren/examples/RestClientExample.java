/*
 * Drives a REST server over HTTP. It finds the first host, asks for a container, reads the first
 * listed container's JVM statistics, deploys example-space unless the server already knows it, and
 * lists the space's instances. send builds every request, get parses a response body as JSON, and
 * await polls the server's request resource until a submitted change ends. Gson maps the JSON onto
 * the client model classes.
 */
package com.mileren.examples;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mileren.rest.client.java.model.JvmStatistics;
import com.mileren.rest.client.java.model.SpaceInstance;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Reads the REST server's JSON into the REST client model classes: starts a container and deploys
 * a space through the server, then reads the container's JVM statistics and the space's instances.
 * The server's base URL is the first argument (http://localhost:8090 unless given).
 */
public class RestClientExample {

    /**
     * One client is shared by every request.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String baseUrl;

    public static void main(String[] args) throws Exception {
        // Set first, since send builds each URL from it.
        baseUrl = args.length > 0 ? args[0] : "http://localhost:8090";
        Gson gson = new Gson();

        // Takes the name of the first host the server lists.
        String host = get("/hosts").getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString();
        // Creating a container is answered with a request id, which await polls until the work
        // ends.
        await(send("POST", "/containers", "{\"host\":\"" + host + "\"}"));
        JsonElement containers = get("/containers");
        // This is the first container in the list, not necessarily the one just created.
        String containerId = containers.getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        JvmStatistics statistics = gson.fromJson(get("/containers/" + containerId + "/statistics/jvm"), JvmStatistics.class);
        System.out.println("JVM statistics of container " + containerId + ":\n" + statistics);

        // A 404 means the server does not know the space, so it is deployed; on a rerun the
        // deployment is skipped.
        if (send("GET", "/spaces/example-space", "").statusCode() == 404) {
            await(send("POST", "/spaces?name=example-space", ""));
        }
        SpaceInstance[] instances = gson.fromJson(get("/spaces/example-space/instances"), SpaceInstance[].class);
        for (SpaceInstance instance : instances) {
            System.out.println(instance);
        }
    }

    /**
     * The method is chosen by name with a string body, so GET and POST share this path; an empty
     * body still goes out with a JSON content type.
     */
    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static JsonElement get(String path) throws Exception {
        // The body is parsed whatever the status code.
        return JsonParser.parseString(send("GET", path, "").body());
    }

    /** Waits for the request the call submitted to end. */
    private static void await(HttpResponse<String> submitted) throws Exception {
        // Only 202 counts as accepted; its body is the request id polled below.
        if (submitted.statusCode() != 202) {
            throw new IllegalStateException("The server refused the call: " + submitted.body());
        }
        String status;
        // Polls every 100 ms for as long as the status reads running, with no time limit.
        while ((status = get("/requests/" + submitted.body()).getAsJsonObject().get("status").getAsString()).equals("running")) {
            Thread.sleep(100);
        }
        // Any final status other than completed is raised together with the request id.
        if (!status.equals("completed")) {
            throw new IllegalStateException("Request " + submitted.body() + " " + status);
        }
    }
}
