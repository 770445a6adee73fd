/*
 * Settings write whose receive reports completion on the first reply chunk without reading data.
 */
package com.zennoria.divememory.legacy.bluetooth.protocol;

public class SetSettingsCommand extends Command
{
    @Override
    public byte getCode() { return SET_SETTINGS; }

    @Override
    public void initialize() {}

    @Override
    public boolean receive() { return true; }
}
