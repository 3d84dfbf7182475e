/*
 * Stand-in for the file chooser library's DirAdapter (not served by Maven Central): MergerActivity
 * only declares a field of this type, so it has no members.
 */
package com.obsez.android.lib.filechooser.tool;

public class DirAdapter {
}
