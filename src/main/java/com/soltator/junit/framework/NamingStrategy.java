/*
 * Called from the SetuppableTest constructor to give that test a unique name.
 */
package com.soltator.junit.framework;

import junit.framework.Test;

public interface NamingStrategy {
    public String forTest(Test test);
}
