/*
 * FileProvider subclass that exposes its authority string for building content URIs.
 */
package com.lorledex.vkdrive.logic;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {

    public static final String AUTHORITY =
            "com.lorledex.vkdrive.logic.GenericFileProvider";

}
