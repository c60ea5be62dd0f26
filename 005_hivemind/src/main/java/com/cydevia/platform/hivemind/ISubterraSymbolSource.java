/*
 * HiveMind symbol source whose symbols callers can add by name.
 */
package com.cydevia.platform.hivemind;

import org.apache.hivemind.SymbolSource;

public interface ISubterraSymbolSource extends SymbolSource {
    public void addSymbol(String name, String value);
}
