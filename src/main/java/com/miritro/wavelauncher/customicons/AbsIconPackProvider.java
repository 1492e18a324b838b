/*
 * Base type that icon source classes extend in place of implementing IIconPackProvider directly.
 */
package com.miritro.wavelauncher.customicons;

public abstract class AbsIconPackProvider implements IIconPackProvider {
}
