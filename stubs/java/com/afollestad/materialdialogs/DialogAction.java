// Stand-in for material-dialogs 0.9's DialogAction (com.afollestad.materialdialogs): the button a
// SingleButtonCallback was called for.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
