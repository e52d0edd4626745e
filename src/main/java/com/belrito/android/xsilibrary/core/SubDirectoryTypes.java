package com.belrito.android.xsilibrary.core;

/**
 * The Xsi directories.
 */
public enum SubDirectoryTypes {
    ENTERPRISE, GROUP, PERSONAL
}
