package org.apache.calcite.avatica;

/**
 * Reads what Avatica keeps to itself about a statement.
 */
public class AvaticaStatementHelper {

    /**
     * The signature of the statement's prepared query, its SQL among it.
     */
    public static Meta.Signature getSignature(AvaticaStatement statement) {
        return statement.getSignature();
    }
}
