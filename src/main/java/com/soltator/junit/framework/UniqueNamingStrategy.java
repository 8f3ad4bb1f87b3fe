package com.soltator.junit.framework;

import java.util.LinkedHashMap;
import java.util.Map;

import junit.framework.Test;

/** Generates a name for a test which is unique 
 * <p>
 * Usage:
 * <pre>
 *   public class MyStrategy implements NamingStrategy {
 *       UniqueNamingStrategy strat = new UniqueNamingStrategy() { };
 *       public String forTest(Test t) { return strat.forTest(t); }
 *   }
 * </pre>
 */
public class UniqueNamingStrategy implements NamingStrategy  {
    Map<String,String> uniqueNames = new LinkedHashMap<String,String>();
    Map<String,Integer> commonNames = new LinkedHashMap<String,Integer>();
    
    /** Clients should call to get a test name, reusing previously generated ones if necessary */
    @Override
    public String forTest(Test t) {
        return forHashCodeAndName(t.hashCode(), TestConvenienceUtils.getName(t));
    }
    
    /** Internal method, exposed for testing.
     * <p>
     * If given the same hashcode and name, will return the same unique name. Otherwise uses the (non-unique)
     * name given and munges it to get something unique. It does this by adding a suffix such as "-2"
     * to names which are already used.
     */
    public String forHashCodeAndName(int code, String name) {
        // The key pairs the hash code with the name, so two different tests that share a name get
        // separate entries. For example, "foo" gives "foo" and a second distinct "foo" gives
        // "foo-2".
        String key = ""+code+":"+name;
        String value = uniqueNames.get(key);
        if (value != null) 
            return value;
        
        Integer count;
        // Reading and incrementing the per-name count happen under one lock, so each caller gets
        // its own count value.
        synchronized (this) {
            count = commonNames.get(name);
            if (count == null) 
                count = 0;
            count = count + 1;
            commonNames.put(name, count);
        }
        String uniqueName = name;
        // The first use of a name stays bare; later uses get the suffix "-2", "-3" and so on.
        if (count > 1) 
            uniqueName += "-"+count;
        uniqueNames.put(key, uniqueName);
        return uniqueName;
    }
}
