/*
 * Builds the help screen: a list of four support entries and a footer of share buttons. onAttach
 * initializes the UserVoice SDK before the view is built. onCreateView fills the list, maps click
 * positions in order to FAQ, contact, forum and changelog, and reports the screen and each click
 * to AnalyticsTracker under the title string. The footer's single listener picks a URL by view id
 * and opens it with an ACTION_VIEW intent.
 */
package com.server.auditor.ssh.client.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.base.LayoutUtils;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.Session;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.ArrayList;
import java.util.List;

public class SupportFragment extends Fragment implements TitleIconProvider {
    /**
     * This string is the analytics screen name and event category; the visible title comes from
     * getTitleRes.
     */
    private String title = "Help & Feedback";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AnalyticsTracker.getInstance().sendScreen(title);
        View view = inflater.inflate(R.layout.support_activity, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listViewSupportItems);
        // The footer is added as not selectable, so it never fires the item click listener, and
        // click positions 0 to 3 map only to the list entries.
        listView.addFooterView(createFooterView(), null, false);

        // The list order must match the switch cases below; the same strings serve as analytics
        // labels, looked up by position.
        final List<String> items = new ArrayList<>();
        items.add(getString(R.string.faq));
        items.add(getString(R.string.contact_support));
        items.add(getString(R.string.user_voice));
        items.add(getString(R.string.changelog));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AnalyticsTracker.getInstance().sendEvent(title, "Item Clicked", items.get(position), 0L);

                switch (position) {
                    case 0:
                        // The same shared UserVoice session config is toggled before each launch
                        // so the FAQ shows only the knowledge base. The forum case later turns
                        // these flags the other way.
                        Session.getInstance().getConfig(getActivity()).setShowKnowledgeBase(true);
                        Session.getInstance().getConfig(getActivity()).setShowForum(false);
                        Session.getInstance().getConfig(getActivity()).setShowPostIdea(false);
                        UserVoice.launchUserVoice(getActivity());
                        break;

                    case 1:
                        UserVoice.launchContactUs(getActivity());
                        break;

                    case 2:
                        // Sets the forum id again and shows only the forum, undoing the FAQ case's
                        // flags.
                        Session.getInstance().getConfig(getActivity()).setForumId(243650);
                        Session.getInstance().getConfig(getActivity()).setShowForum(true);
                        Session.getInstance().getConfig(getActivity()).setShowKnowledgeBase(false);
                        Session.getInstance().getConfig(getActivity()).setShowPostIdea(false);
                        UserVoice.launchForum(getActivity());
                        break;
                    case 3:
                        // The changelog string resource is rendered from HTML in a cancelable
                        // dialog that also closes on an outside touch.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.changelog);
                        builder.setCancelable(true);
                        builder.setMessage(Html.fromHtml(getString(R.string.changelog_changes)));
                        builder.setPositiveButton(R.string.ok, null);
                        Dialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        break;
                    default:
                        break;
                }

            }
        });

        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
        LayoutUtils.applyFadeInAnimation(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // onAttach runs before onCreateView, so UserVoice is initialized before any list item can
        // launch it. A fresh Config is built on each attach.
        configureUserVoice(context);
    }

    private void configureUserVoice(Context context) {
        Config config = new Config("sshapp.uservoice.example");
        // Contact-us and post-idea are off in the base config; the list cases change the session
        // config, not this object.
        config.setShowContactUs(false);
        config.setForumId(243650);
        config.setShowPostIdea(false);
        UserVoice.init(config, context);
    }

    private View createFooterView() {
        // Uses getActivity(), so this runs only while the fragment is attached, which holds inside
        // onCreateView.
        final View footerView = getActivity().getLayoutInflater().inflate(R.layout.footer_support, null);
        ImageView facebookButton = (ImageView) footerView.findViewById(R.id.ImageButtonFacebook);
        ImageView twitterButton = (ImageView) footerView.findViewById(R.id.ImageButtonTwitter);
        ImageView gplusButton = (ImageView) footerView.findViewById(R.id.ImageButtonGPlus);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This default URL is kept only when the clicked view's id matches none of the
                // three buttons.
                String url = "https://sshapp.example";
                switch (v.getId()) {
                    case R.id.ImageButtonFacebook:
                        AnalyticsTracker.getInstance().sendEvent(title, "Share Item Clicked", "Facebook", 0L);
                        url = "https://www.facebook.com/sharer/sharer.php?u=http%3A%2F%2Fsshapp.example%2F";
                        break;

                    case R.id.ImageButtonTwitter:
                        AnalyticsTracker.getInstance().sendEvent(title, "Share Item Clicked", "Twitter", 0L);
                        url = "https://twitter.com/intent/tweet?text=%40SshAppHQ+Telnet+and+SSH+Client+" +
                                "specially+designed+for+mobile+devices%21+SshApp&url=http%3A%2F%2Fsshapp.example%2F";
                        break;

                    case R.id.ImageButtonGPlus:
                        AnalyticsTracker.getInstance().sendEvent(title, "Share Item Clicked", "Google+", 0L);
                        url = "https://plus.google.com/share?url=http%3A%2F%2Fsshapp.example%2F";
                        break;

                    default:
                        AnalyticsTracker.getInstance().sendEvent(title, "Share Item Clicked", "https://sshapp.example", 0L);
                        break;
                }
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // Each case sets its URL before this shared intent is built, so adding a button
                // only needs a new case and a listener registration.
                startActivity(i);

            }
        };

        facebookButton.setOnClickListener(listener);
        twitterButton.setOnClickListener(listener);
        gplusButton.setOnClickListener(listener);

        return footerView;
    }

    @Override
    public int getTitleRes() { return R.string.support_and_feedback; }

    @Override
    public int getIconRes() { return R.drawable.menu_support; }
}
