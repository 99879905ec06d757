/*
 * Stand-in for the hook by which the processing-unit container hands a bean its context, before the
 * bean is initialized (served by no registry).
 */
package org.openspaces.pu.container;

public interface ProcessingUnitContainerContextAware {

    void setProcessingUnitContainerContext(ProcessingUnitContainerContext processingUnitContainerContext);
}
