/*
 * Logbook reset request; the first reply chunk completes it without any parsing.
 */
package com.zennoria.divememory.legacy.bluetooth.protocol;

public class ResetLogbook extends Command
{
    @Override
    public byte getCode() { return RESET_LOGBOOK; }

    @Override
    public boolean receive() { return true; }
}
