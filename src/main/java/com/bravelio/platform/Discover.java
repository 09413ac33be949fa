/*
 * Stored by BtClassic as the active discovery request, which it only tests for null.
 */
package com.bravelio.platform;

//=======================================================================================

class Discover {
    public int filtersNotUsedYet;
}
