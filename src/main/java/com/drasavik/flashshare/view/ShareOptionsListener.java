/*
 * Turns the share menu's numeric option into a sharing route on the owning SildeActivity. Option 3
 * opens the QR code screen. Option 2 sends the app package over Bluetooth. Option 1 opens an SMS
 * composer, or falls back to the activity's own share. Option 4 posts a Facebook link through the
 * activity's share dialog, and option 5 calls the activity's share directly. Any other value does
 * nothing.
 */
package com.drasavik.flashshare.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.drasavik.flashshare.R;
import com.drasavik.flashshare.util.AppUtils;
import com.drasavik.flashshare.view.shard.QrCodeShardActivity;
import com.drasavik.flashshare.view.shard.ShareOptionListener;

import java.io.File;

final class ShareOptionsListener implements ShareOptionListener {

    final SildeActivity activity;

    ShareOptionsListener(SildeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onOptionSelected(int option) {
        if (option == 3) {
            Intent intent = new Intent(activity, QrCodeShardActivity.class);
            activity.startActivity(intent);
        } else if (option == 2) {
            // The same path feeds both the direct Bluetooth intent and the chooser fallback below.
            String path = AppUtils.getShareApkPath();
            // The send first goes straight to the system Bluetooth app's OPP launcher. If starting
            // it throws, for example because that component is absent, the catch offers the same
            // file through a chooser.
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setClassName("com.android.bluetooth",
                        "com.android.bluetooth.opp.BluetoothOppLauncherActivity");
                i.setType("application/zip");
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                activity.startActivity(i);

            } catch (Exception e) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("application/zip");
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                activity.startActivity(Intent.createChooser(i, "选择蓝牙客户端"));
            }
        } else if (option == 1) {
            // PHONE_TYPE_NONE means the device has no telephony radio, so no SMS can be sent and
            // the generic app share is used instead.
            boolean noPhone = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                    .getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
            if (noPhone) {
                activity.shareApp();
            } else {
                // A bare smsto: URI leaves the recipient for the user to pick, while sms_body
                // prefills the message text.
                Uri uri = Uri.parse("smsto:");
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra("sms_body", activity.getResources().getString(R.string.str_sms_share_text));
                activity.startActivity(intent);
            }
        } else if (option == 4) {
            ShareLinkContent content;
            // When canShow is false, nothing happens for this option and no fallback share runs.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                content = new ShareLinkContent.Builder()
                        .setContentTitle(activity.getResources().getString(R.string.facebook_share_title))
                        .setContentDescription(activity.getResources().getString(R.string.facebook_share_description))
                        .setImageUrl(Uri.parse(activity.getResources().getString(R.string.facebook_share_image_url)))
                        .setContentUrl(Uri.parse(activity.getResources().getString(R.string.facebook_share_content_url)))

                        .build();
                // This relies on the activity's shareDialog having been created before the option
                // is chosen.
                activity.shareDialog.show(content);
            }
        } else if (option == 5) {
            activity.shareApp();
        }
    }
}
