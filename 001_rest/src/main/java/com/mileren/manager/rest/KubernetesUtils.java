/*
 * Wraps a Kubernetes API client as a lazily created singleton whose operations are all scoped to
 * the namespace of the pod it runs in. The clients and namespace are static fields filled once by
 * initInstance, so getInstance must succeed before any instance method is used. Stateful sets are
 * listed, read and patched through the apps API, and pods are listed by label through the core
 * API.
 */
package com.mileren.manager.rest;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.util.Config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubernetesUtils {

    /**
     * Volatile is needed for the double-checked locking in getInstance, so a thread that sees a
     * non-null instance also sees the clients and namespace set before it was published.
     */
    private static volatile KubernetesUtils kubeUtils;
    private static AppsV1Api appsApi;
    private static CoreV1Api coreApi;
    private static String nameSpace;
    private static Logger logger = LoggerFactory.getLogger(KubernetesUtils.class.getName());

    private KubernetesUtils() {
    }

    /**
     * Double-checked lazy creation; the instance is published only after initInstance has set the
     * clients, so if initInstance throws the next call tries again.
     */
    public static KubernetesUtils getInstance() throws IOException {
        if (kubeUtils == null) {
            synchronized (KubernetesUtils.class) {
                if (kubeUtils == null) {
                    initInstance();
                    kubeUtils = new KubernetesUtils();
                }
            }
        }
        return kubeUtils;
    }

    private static void initInstance() throws IOException {
        // Sets the process-wide default client from the environment; the no-argument API
        // constructors on the next lines pick it up, so this must come first.
        Configuration.setDefaultApiClient(Config.defaultClient());
        appsApi = new AppsV1Api();
        coreApi = new CoreV1Api();
        try {
            // Only the first line of the service-account namespace file is read; outside a pod the
            // file is missing, and the exception is logged and rethrown so getInstance fails.
            BufferedReader reader = new BufferedReader(new FileReader("/var/run/secrets/kubernetes.io/serviceaccount/namespace"));
            nameSpace = reader.readLine();
            reader.close();
        } catch (FileNotFoundException e) {
            logger.error("Failed to find the file with error:" + e.getMessage());
            throw e;
        } catch (IOException e) {
            logger.error("Failed with error:" + e.getMessage());
            throw e;
        }
    }

    public boolean existsStatefulSet(String statefulSetName) throws Exception {
        try {
            // Lists every stateful set in the namespace and matches the name in memory; an API
            // failure is wrapped in a plain Exception with the original as cause.
            List<V1StatefulSet> statefulSetList = appsApi.listNamespacedStatefulSet(nameSpace, "pretty", false, null, null, null, null, null, null, false).getItems();
            return statefulSetList.stream().anyMatch(item -> item.getMetadata().getName().equals(statefulSetName));
        } catch (ApiException e) {
            logger.error("Failed to read statefulSet [" + statefulSetName + "] with error" + e.getMessage());
            throw new Exception("Unable to perform operation on Kubernetes, error was "+e.getMessage(),e);
        }
    }

    public V1StatefulSet getStatefulSet(String statefulSetName) throws ApiException {
        // Unlike existsStatefulSet, an API failure here reaches the caller as an unwrapped
        // ApiException.
        return appsApi.readNamespacedStatefulSet(statefulSetName, nameSpace, "pretty", null, null);
    }

    public V1StatefulSet patchStatefulSet (String statefulSetName, V1Patch patch) throws ApiException{
        return appsApi.patchNamespacedStatefulSet(statefulSetName, nameSpace, patch, "pretty", null, null, null);
    }

    public V1PodList getPodsBySelectorLabel(String selectorLabel) throws ApiException {
        // The argument is used as a label selector, for example "selectorId=web".
        return coreApi.listNamespacedPod(nameSpace, "pretty", false, null, null, selectorLabel, null, null, null, false);
    }
}
