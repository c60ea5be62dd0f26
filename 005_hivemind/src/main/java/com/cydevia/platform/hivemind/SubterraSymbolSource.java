/*
 * Holds symbol values in a plain map that HiveMind queries by name.
 */
package com.cydevia.platform.hivemind;

import java.util.HashMap;
import java.util.Map;

public class SubterraSymbolSource implements ISubterraSymbolSource {
    private Map name2value = new HashMap(); 
    
    public String valueForSymbol(String name) {
        // Returns null for a name never added; adding a name again replaces its value.
        return (String)name2value.get(name);
    }

    @Override
    public void addSymbol(String name, String value) {
        name2value.put(name, value);
    }
}
