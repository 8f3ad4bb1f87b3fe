package com.soltator.junit.framework;

/**
 * Something with a name.
 */
public interface HasName {
    /**
     * Name used for reporting; TestConvenienceUtils.getName prefers this over other sources.
     */
    public String getName();
}
