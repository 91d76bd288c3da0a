package org.quatabex.builder;

/**
 * Common superclass of the builders; it holds no state of its own.
 */
public abstract class BaseBuilder {
}
