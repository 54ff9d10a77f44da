/*
 * Sends an email whose address, subject and body all come from string resources, read through the
 * application context and passed to IntentHelper.sendEmail with the caller's context.
 */
package com.lanvelin.idalailamp3offline;

import android.content.Context;
import android.content.res.Resources;

public class Email_1595170527_3fe6d73e41 {

    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();

        IntentHelper.sendEmail(context,
                resources.getString(R.string.Email_1595170527_3fe6d73e41_address),
                resources.getString(R.string.Email_1595170527_3fe6d73e41_subject),
                resources.getString(R.string.Email_1595170527_3fe6d73e41_text));
    }

}
