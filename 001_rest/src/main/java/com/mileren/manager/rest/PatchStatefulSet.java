/*
 * Serializes a list of patch operations to JSON when constructed, then applies it to a stateful
 * set and tracks the rollout. Tracking has two phases: it first waits for the status's observed
 * generation to change, then polls replica counts until every replica is ready and updated. While
 * the rollout is unfinished, each poll also checks the set's pods for scheduling failures, so an
 * unschedulable pod ends the wait early. All cluster access goes through the shared
 * KubernetesUtils instance obtained in the constructor.
 */
package com.mileren.manager.rest;

import com.mileren.manager.rest.model.PatchJsonRequest;
import com.google.gson.Gson;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.openapi.models.V1StatefulSetStatus;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies a JSON patch to a stateful set and blocks until the rollout finishes; call returns null
 * on success and throws on a scheduling failure, an API error, or a rollout that does not finish
 * within the setting com.gs.manager.kubernetes.rollout-timeout (milliseconds, 10 minutes unless set).
 */
public class PatchStatefulSet implements Callable<String> {

    private KubernetesUtils kubeUtils;
    private String statefulSetName;
    private String patchRequest;
    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * The whole list is serialized once into a JSON array; the constructor fails with IOException
     * when the Kubernetes client cannot be set up.
     */
    public PatchStatefulSet(String statefulSetName, List<PatchJsonRequest> patchJsonRequests) throws IOException {
        this.statefulSetName = statefulSetName;
        Gson gson = new Gson();
        this.patchRequest = gson.toJson(patchJsonRequests);
        this.kubeUtils = KubernetesUtils.getInstance();
    }

    @Override
    public String call() throws Exception{
        try {

            V1Patch patch = new V1Patch(this.patchRequest);
            V1StatefulSet statefulSet = kubeUtils.getStatefulSet(this.statefulSetName);
            V1StatefulSetStatus patchedStStatus;
            // The generation is captured before patching so the loop below can tell when the
            // controller has picked up the new spec.
            Long observedGenerationBeforePatch = statefulSet.getStatus().getObservedGeneration();
            kubeUtils.patchStatefulSet(this.statefulSetName, patch);
            //Waiting up to 1 min to check if the statefulset had been updated (observed generation will change)
            long end = System.currentTimeMillis() + 60000;
            while (end > System.currentTimeMillis()) {
                patchedStStatus = kubeUtils.getStatefulSet(this.statefulSetName).getStatus();
                Long observedGenerationAfterPatch = patchedStStatus.getObservedGeneration();
                // Boxed Long values are compared with equals, since == would compare references.
                if (observedGenerationAfterPatch.equals(observedGenerationBeforePatch)) {
                    Thread.sleep(1000);
                    continue;
                } else {
                    // Once the generation moves, this loop runs until all replicas are ready and
                    // updated, a pod fails scheduling, or the rollout timeout passes.
                    long rolloutEnd = System.currentTimeMillis() + Long.getLong("com.gs.manager.kubernetes.rollout-timeout", 600000);
                    while (rolloutEnd > System.currentTimeMillis()) {
                        patchedStStatus = kubeUtils.getStatefulSet(this.statefulSetName).getStatus();
                        Integer replicas = patchedStStatus.getReplicas();
                        Integer readyReplicas = patchedStStatus.getReadyReplicas();
                        Integer updatedReplicas = patchedStStatus.getUpdatedReplicas();
                        // For example, replicas 3 with 3 ready but only 2 updated is not finished,
                        // so polling continues.
                        boolean isPatchFinished = replicas.equals(readyReplicas) && replicas.equals(updatedReplicas);
                        if (!isPatchFinished) {
                            // Checking scheduling on every unfinished poll throws as soon as a pod
                            // cannot be placed, instead of waiting out the rollout timeout.
                            assertPodsInValidState();
                            Thread.sleep(2000);
                        } else {
                            logger.info("Patch completed successfully");
                            return null;
                        }
                    }
                    throw new Exception("Rollout of statefulSet [" + this.statefulSetName + "] did not finish in time");
                }
            }
            // Reached when the generation did not change within the minute: no rollout was seen,
            // pods are checked once, and null is returned as success.
            assertPodsInValidState();
            return null;

        } catch (ApiException e) {
            // Only ApiException is wrapped here; scheduling, timeout and interruption exceptions
            // propagate unchanged.
            throw new Exception("Unable to perform operation on Kubernetes, error was "+e.getMessage(),e);
        }
    }

    private void assertPodsInValidState() throws Exception {
        // Only pods that carry the label selectorId with the stateful set's name are inspected.
        String selectorLabel = "selectorId=" + this.statefulSetName;
        List<V1Pod> pods = kubeUtils.getPodsBySelectorLabel(selectorLabel).getItems();
        for (V1Pod pod : pods) {
            List<V1PodCondition> podConditions = pod.getStatus().getConditions();
            for (V1PodCondition podCondition : podConditions) {
                // A PodScheduled condition with status "False" means the scheduler could not place
                // the pod; the first such pod found throws with the condition's message.
                if (podCondition.getType().equals("PodScheduled") && podCondition.getStatus().equals("False")) {
                    String errorMsg = "Scheduling error for pod [" + pod.getMetadata().getName() + "], " + podCondition.getMessage();
                    logger.error(errorMsg);
                    throw new Exception(errorMsg);
                }
            }
        }
    }
}
