/*
 * Settings request whose receive completes on the first reply chunk without reading any bytes.
 */
package com.zennoria.divememory.legacy.bluetooth.protocol;

public class GetSettingsCommand extends Command
{
    @Override
    public byte getCode() { return GET_SETTINGS; }

    @Override
    public void initialize() {}

    @Override
    public boolean receive() { return true; }
}
