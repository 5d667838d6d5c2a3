/*
 * Keys of ValidationParam, which stores each value under the key's ordinal.
 */
package com.oracle.glcm.patch.auto.db.product.validation;

public enum ValidationParamKey {
    CONFIG_GRAPH, OPERATION, NONROLLING_OPTION, OOP_ENABLED
}
