/*
 * Holds one queued characteristic operation: its kind, the characteristic's UUID string, an option
 * or write-flag value and the bytes to write.
 */
package com.bravelio.platform;

//=======================================================================================

class opQItem {
    /**
     * 1 write, 2 read, 3 characteristic options. uuid is the characteristic UUID string, opt the
     * write flags or the option, and byteData the bytes to write.
     */
    public int opQItemType;
    public String uuid;
    public int opt;
    public byte[] byteData;
}
