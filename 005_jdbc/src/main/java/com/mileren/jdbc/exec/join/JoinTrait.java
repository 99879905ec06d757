package com.mileren.jdbc.exec.join;

/**
 * What a join condition allows the join task to do.
 */
public enum JoinTrait {
    /** The condition is equalities joined by AND, so rows can be matched by their key values. */
    EQUALITY_CONJUNCTION,
    /** The sides are joined on their routing fields, so matching rows live in the same partition. */
    COLLOCATED_JOIN
}
