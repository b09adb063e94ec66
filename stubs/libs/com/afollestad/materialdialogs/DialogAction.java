// Stand-in for material-dialogs 0.9.x (com.afollestad.materialdialogs): the real one is built on the old support library (android.support.*), which this build (androidx, no jetifier) doesn't have.
package com.afollestad.materialdialogs;

/**
 * Which button was pressed.
 */
public enum DialogAction { POSITIVE }
