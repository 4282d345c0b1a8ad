/*
 * One named palette, where primary is a colour string such as #424242.
 */
package com.lanmetra.thechurchapp.dataObjects;

public class ColorPalette {
    public String primary;

    public ColorPalette(String primary) { this.primary = primary; }
}
