/*
 * Supplies TerminalFragment pages to a ViewPager. Multi-session mode is decided once, at
 * construction, from SessionStorage: when on, each page shows the session id at its position in a
 * private copy of the id list; when off, there is a single page for one fixed id. instantiateItem
 * and destroyItem keep a position-to-fragment map of live pages. getItemPosition uses that map to
 * decide whether a page can stay after the list changes. addSession and removeSession edit the
 * list and call notifyDataSetChanged, which triggers that check.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class TerminalPagerAdapter extends FragmentStatePagerAdapter
{
	private int singleSessionId;
	
	private Context context;
	
	private boolean multiSessionsEnabled;
	
	private List<Integer> sessionIds = new ArrayList<>();

	private SparseArray<TerminalFragment> fragments = new SparseArray<>();

	@Override
	public Fragment getItem(int position)
	{
		return createTerminalFragment(position);
	}

	public TerminalPagerAdapter(FragmentManager fm, Context context, List<Integer> sessionIds, int singleSessionId)
	{
		super(fm);
		this.context = context;
		this.multiSessionsEnabled = SessionStorage.getInstance().isSyncEnabled();
		this.singleSessionId = singleSessionId;
		
		// Copied, so later changes to the caller's list do not alter the pages.
		this.sessionIds.addAll(sessionIds);
	}

	public TerminalFragment createTerminalFragment(int position)
	{
		AppLogger.info("TerminalAdapter", String.format("getItem [%d]", position));
		// Positions index sessionIds only in multi-session mode; otherwise every position yields
		// the single id.
		return multiSessionsEnabled ? TerminalFragment.newInstance(sessionIds.get(position)): TerminalFragment.newInstance(singleSessionId);
	}
	
	@Override
	public int getCount()
	{
		return multiSessionsEnabled ? sessionIds.size() : 1;
	}

	@Override
	public int getItemPosition(Object object)
	{
		AppLogger.debug("TerminalAdapter", "getItemPosition() called with: " + "object = [" + object + "]");

		// -1 and -2 are PagerAdapter's POSITION_UNCHANGED and POSITION_NONE. A fragment keeps its
		// page only when its id's index in sessionIds equals the position it was instantiated at.
		// Example: ids [5,7,9]; after removing position 0 the list is [7,9]. The fragment for 7
		// was cached at 1 but now sits at 0, so it gets POSITION_NONE and is rebuilt.
		if (object instanceof TerminalFragment) {
			TerminalFragment tf = (TerminalFragment) object;
			int sessionId = tf.getSessionId();
			int position = sessionIds.indexOf(sessionId);
			if (position == fragments.keyAt(fragments.indexOfValue(tf)))
			{
				AppLogger.verbose("TerminalAdapter", "getItemPosition() returns POSITION_UNCHANGED");
				return -1;
			}
		}

		AppLogger.verbose("TerminalAdapter", "getItemPosition() returns POSITION_NONE");
		return -2;
	}
	
	public TerminalFragment getCachedFragment(int position)
	{
		// Returns null for a position that has no live fragment.
		return fragments != null ? fragments.get(position) : null;
	}

	public void addSession(int sessionId)
	{
		AppLogger.info("TerminalAdapter", "addTerminalFragment() called with: " + "sessionId = [" + sessionId + "]");
		// Appends at the end, so existing positions do not shift and their fragments keep
		// POSITION_UNCHANGED.
		sessionIds.add(sessionIds.size(), sessionId);
		notifyDataSetChanged();
	}

	public void removeSession(int position)
	{
		AppLogger.info("TerminalAdapter", "removeTerminalFragmentWithNotify() called with: " + "position = [" + position + "]");
		// The int argument removes by index, not by session id value.
		sessionIds.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		AppLogger.debug("TerminalAdapter", "instantiateItem() called with: " +
				"container = [" + container + "], position = [" + position + "]");
		TerminalFragment tf = (TerminalFragment) super.instantiateItem(container, position);
		// Recorded after the superclass has created or restored the fragment, so the map matches
		// what the pager actually holds.
		fragments.put(position, tf);
		return tf;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		AppLogger.debug("TerminalAdapter", "destroyItem() called with: " +
				"container = [" + container + "], position = [" + position + "], object = [" + object + "]");
		// Dropped before the superclass destroys the page, so getCachedFragment no longer returns
		// it.
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	public int getSingleSessionId()
	{
		return singleSessionId;
	}
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		// Uses the same position-to-id rule as createTerminalFragment.
		int sessionId = multiSessionsEnabled ? sessionIds.get(position) : singleSessionId;
		
		List<UsedHost> connections = SessionManager.getInstance().getUsedHosts();
		
		String hostname = "";
		for(UsedHost usedHost : connections) {
			if (usedHost.getItemId() == sessionId) {
				// A stored host title is preferred. Without one, a local connection gets the local
				// alias string and any other connection gets its URI authority. If no used host
				// matches, the title is empty.
				if (usedHost.hasHostId())
				{
					HostDBModel hostDBModel = AdapterRegistry.getInstance().getHostsDBAdapter().getItemByLocalId(usedHost.getLocalId());
					if (hostDBModel != null)
					{
						hostname = hostDBModel.getTitle();
					}
				}

				URI uri = usedHost.getUri();
				if (TextUtils.isEmpty(hostname))
				{
					if (usedHost.getItem() == ConnectionType.local)
					{
						hostname = context.getString(R.string.local_alias_hint);
					}
					else
					{
						hostname = uri.getAuthority();
					}
				}
			}
		}
		
		return hostname;
	}
}
