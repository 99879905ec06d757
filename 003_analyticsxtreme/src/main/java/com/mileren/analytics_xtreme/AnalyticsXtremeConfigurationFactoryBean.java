/*
 * Spring factory bean that turns bean properties into an AnalyticsXtremeConfiguration. Each setter
 * forwards its value to one shared builder. The first getObject call builds the configuration and
 * caches it, so setters called after that change only the builder and not the returned object.
 */
package com.mileren.analytics_xtreme;

import java.util.Collection;
import java.util.function.Consumer;

import org.springframework.beans.factory.FactoryBean;

public class AnalyticsXtremeConfigurationFactoryBean implements FactoryBean<AnalyticsXtremeConfiguration> {
    private final AnalyticsXtremeConfiguration.Builder builder = new AnalyticsXtremeConfiguration.Builder();
    private AnalyticsXtremeConfiguration instance;

    @Override
    public AnalyticsXtremeConfiguration getObject() throws Exception {
        // A failed build leaves instance null, so the next call tries again with the builder's
        // current values.
        if (this.instance == null)
            this.instance = this.builder.build();
        return this.instance;
    }

    @Override
    public Class<?> getObjectType() {
        return AnalyticsXtremeConfiguration.class;
    }

    @Override
    public boolean isSingleton() {
        // Spring therefore keeps and reuses the one cached configuration.
        return true;
    }

    public void setPolicies(Collection<DataLifecyclePolicy> policies) {
        this.builder.policies(policies);
    }

    public void setVerbose(boolean verbose) {
        this.builder.verbose(verbose);
    }

    public void setColdStart(boolean coldStart) {
        this.builder.coldStart(coldStart);
    }

    public void setListener(Consumer<QueryExecutionReport> listener) {
        this.builder.listener(listener);
    }
}
