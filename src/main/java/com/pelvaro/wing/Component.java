/*
 * Lets a part report its description, version numbers, revision, vendor and child parts, forming a
 * tree of components.
 */
package com.pelvaro.wing;

/** A part of the host program that describes itself and its child parts. */
public interface Component {

    String getComponentDescription();

    int getComponentVersionMajor();

    int getComponentVersionMinor();

    long getComponentRevision();

    String getComponentVendor();

    Component[] getChildComponents();
}
