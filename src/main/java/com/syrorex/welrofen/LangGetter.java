/*
 * Looks up a Language by name through AppContentRegistry.lang.
 */
package com.syrorex.welrofen;

class LangGetter {
    AppContentRegistry.Language apply(String name) { return AppContentRegistry.lang(name); }
}
