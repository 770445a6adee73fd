/*
 * Settings reset request, completed by the first reply chunk without any parsing.
 */
package com.zennoria.divememory.legacy.bluetooth.protocol;

public class ResetSettings extends Command
{
    @Override
    public byte getCode() { return RESET_SETTINGS; }

    @Override
    public boolean receive() { return true; }
}
