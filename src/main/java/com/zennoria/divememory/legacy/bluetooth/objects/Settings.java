/*
 * Declares Settings as an empty class with no fields or methods.
 */
package com.zennoria.divememory.legacy.bluetooth.objects;

public class Settings 
{
}
