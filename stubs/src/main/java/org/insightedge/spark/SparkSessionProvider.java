/*
 * Stand-in for the grid's Spark session provider: it hands on to a local Spark session (master
 * local[*]), shared in the JVM while any of its wrappers is open (served by no registry).
 */
package org.insightedge.spark;

import org.apache.spark.TaskContext;
import org.apache.spark.sql.SparkSession;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public class SparkSessionProvider implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final AtomicInteger OPEN = new AtomicInteger();

    public Wrapper getOrCreate() {
        OPEN.incrementAndGet();
        return new Wrapper(session("local[*]", "analytics-xtreme"));
    }

    /**
     * The JVM's Spark session, made with that master when there is none; its tables live in a
     * temporary folder of this JVM.
     */
    public static SparkSession session(String master, String appName) {
        String warehouse = System.getProperty("java.io.tmpdir") + "/spark-warehouse-" + ProcessHandle.current().pid();
        return SparkSession.builder().master(master).appName(appName).config("spark.sql.warehouse.dir", warehouse).getOrCreate();
    }

    /**
     * Whether the calling thread runs a Spark task.
     */
    public boolean hasSparkTaskContext() {
        return TaskContext.get() != null;
    }

    public static class Wrapper {
        private final SparkSession session;
        private boolean closed;

        Wrapper(SparkSession session) {
            this.session = session;
        }

        public SparkSession get() {
            return session;
        }

        /**
         * Stops the session when the last open wrapper closes.
         */
        public synchronized void close() {
            if (!closed) {
                closed = true;
                if (OPEN.decrementAndGet() == 0) {
                    session.stop();
                }
            }
        }
    }
}
