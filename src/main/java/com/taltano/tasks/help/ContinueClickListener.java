package com.taltano.tasks.help;

import android.content.DialogInterface;

/**
 * Continue on the quick-add help: closes the help.
 */
class ContinueClickListener implements DialogInterface.OnClickListener {

    private final QuickAddHelp help;

    ContinueClickListener(QuickAddHelp help) {
        this.help = help;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        help.dismiss();
    }
}
