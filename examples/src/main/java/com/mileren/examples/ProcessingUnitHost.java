package com.mileren.examples;

import com.mileren.cluster.activeelection.SpaceMode;
import com.mileren.server.space.suspend.SuspendType;
import org.openspaces.core.cluster.ClusterInfo;
import org.openspaces.core.space.status.SpaceStatusChanged;
import org.openspaces.core.space.status.SpaceStatusChangedEvent;
import org.openspaces.pu.container.ProcessingUnitContainerContext;
import org.openspaces.pu.container.ProcessingUnitContainerContextAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import java.lang.reflect.Method;

/**
 * The host's part of a processing unit, as its container plays it: builds the Spring context
 * from the unit's XML, hands each bean the container context before the bean is initialized, and
 * tells the beans of the space instance's status changes.
 */
public class ProcessingUnitHost {

    private final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext();
    private final ProcessingUnitContainerContext containerContext;

    public ProcessingUnitHost(String xml, ClusterInfo clusterInfo) {
        containerContext = new ProcessingUnitContainerContext(clusterInfo);
        context.setConfigLocation(xml);
        context.addBeanFactoryPostProcessor(factory -> factory.addBeanPostProcessor(new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                if (bean instanceof ProcessingUnitContainerContextAware) {
                    ((ProcessingUnitContainerContextAware) bean).setProcessingUnitContainerContext(containerContext);
                }
                return bean;
            }
        }));
        context.refresh();
    }

    public ClassPathXmlApplicationContext getContext() {
        return context;
    }

    public ProcessingUnitContainerContext getContainerContext() {
        return containerContext;
    }

    /**
     * Calls every bean method marked @SpaceStatusChanged with the new status.
     */
    public void spaceStatusChanged(SpaceMode mode, SuspendType suspendType) throws Exception {
        SpaceStatusChangedEvent event = new SpaceStatusChangedEvent(mode, suspendType);
        for (String name : context.getBeanDefinitionNames()) {
            Object bean = context.getBean(name);
            for (Method method : bean.getClass().getMethods()) {
                if (method.isAnnotationPresent(SpaceStatusChanged.class)) {
                    method.invoke(bean, event);
                }
            }
        }
    }

    public void close() {
        context.close();
    }
}
