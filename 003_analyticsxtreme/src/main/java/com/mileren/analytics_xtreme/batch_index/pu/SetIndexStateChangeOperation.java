/*
 * Server-side change that records the state of one index in an entry's "initialization_status" map
 * property, replacing any earlier state for that index name.
 */
package com.mileren.analytics_xtreme.batch_index.pu;

import com.mileren.analytics_xtreme.batch_index.IndexState;
import com.mileren.client.CustomChangeOperation;
import com.mileren.server.MutableServerEntry;

import java.util.Map;

public class SetIndexStateChangeOperation extends CustomChangeOperation {
    private String indexName;
    private IndexState indexState;

    public SetIndexStateChangeOperation(String indexName, IndexState indexState) {
        this.indexName = indexName;
        this.indexState = indexState;
    }

    @Override
    public Object change(MutableServerEntry entry) {
      // The map is read from the stored entry and updated in place, so the property must already
      // hold a map. The operation always reports true.
      Map<String,IndexState> initializationStatus = entry.getPropertyValue
              ("initialization_status");
      initializationStatus.put(indexName, indexState);
      return true;
    }

    @Override
    public String getName() {
        return "setInitialized";
    }
}
