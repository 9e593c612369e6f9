/*
 * Stand-in for the UserVoice Android SDK's entry point (com.uservoice.uservoicesdk.UserVoice),
 * which no registry serves: the portal, forum and contact form open as web pages of the
 * configured site in whatever app views URLs.
 */
package com.uservoice.uservoicesdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class UserVoice {

    public static void init(Config config, Context context) {
        Session.getInstance().setConfig(config);
    }

    public static void launchUserVoice(Context context) {
        Config config = Session.getInstance().getConfig(context);
        // Only the forum and knowledge-base flags choose the page here, whereas the SDK's own
        // portal screen also honors the contact and post-idea flags.
        open(context, config.shouldShowKnowledgeBase() && !config.shouldShowForum() ? "/knowledgebase" : "/");
    }

    public static void launchForum(Context context) {
        open(context, "/forums/" + Session.getInstance().getConfig(context).getForumId());
    }

    public static void launchContactUs(Context context) {
        open(context, "/contact");
    }

    private static void open(Context context, String path) {
        String url = "https://" + Session.getInstance().getConfig(context).getSite() + path;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("UserVoice", "No app opens " + url);
        }
    }
}
