/*
 * Reboot request; the first reply chunk completes it without being read.
 */
package com.zennoria.divememory.legacy.bluetooth.protocol;

public class RebootCommand extends Command
{
    @Override
    public byte getCode() { return REBOOT; }

    @Override
    public boolean receive() { return true; }
}
