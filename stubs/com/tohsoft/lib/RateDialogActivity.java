// Stand-in for the private rate-dialog screen: a plain Activity that asks the user to rate the app
// (opens the store page with market://, web fallback) or to send feedback by e-mail, then finishes.
// It shows no ads.
package com.tohsoft.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class RateDialogActivity extends Activity {

    public static final String EXTRA_FEEDBACK = "EXTRA_FEEDBACK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String mailTo = getIntent().getStringExtra("fbMailto");
        final boolean withFeedback = getIntent().hasExtra(EXTRA_FEEDBACK);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setMessage("Enjoying the app? Please rate it.")
                .setPositiveButton("Rate", (dialog, which) -> openStorePage())
                .setNeutralButton("Later", (dialog, which) -> dialog.dismiss())
                .setOnDismissListener(dialog -> finish());
        if (withFeedback && mailTo != null) {
            builder.setNegativeButton("Feedback", (dialog, which) ->
                    FeedbackHelper.sendFeedback(this, mailTo, getApplicationInfo().loadLabel(getPackageManager()) + " feedback", ""));
        }
        builder.show();
    }

    private void openStorePage() {
        String pkg = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (Exception ignored) {
            }
        }
    }
}
