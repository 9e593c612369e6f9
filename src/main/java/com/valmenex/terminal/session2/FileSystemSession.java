/*
 * Exposes a FileSystemTransport as a FileSystem-type session. The constructor routes the
 * transport's open, close and error events to the session's connected, disconnected and error
 * notifications. Each public file operation passes its arguments straight to one transport method
 * and returns that method's result unchanged, so all file state lives in the transport. The
 * lifecycle hooks are empty, and pump returns true without touching the transport.
 */
package com.valmenex.terminal.session2;

import com.valmenex.terminal.session.Session2;
import com.valmenex.terminal.sessiontype.SessionType;
import com.valmenex.terminal.transport.base.events.listeners.ConnectionCallback;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.FileSystemTransport;
import com.valmenex.terminal.transport.base.types.SortOrder;
import com.jcraft.jsch.SftpProgressMonitor;

import java.util.List;

public final class FileSystemSession extends Session2<FileSystemTransport>
{
	private long position;
	
	private FileSystemTransport transport3;
	private ConnectionCallback listener;
	
	public FileSystemSession(FileSystemTransport file)
	{
		super(SessionType.FileSystem, file);
		// The listener is stored in a field as well as set on the transport, so the session holds
		// a reference to the callback it registered.
		listener = new ConnectionCallback()
		{
			
			@Override
			public void onOpen()
			{
				notifyConnected();
			}
			
			@Override
			public void onClose()
			{
				notifyDisconnected();
			}
			
			@Override
			public void onError(Exception error)
			{
				notifyError(error);
			}
		};
		
		transport3 = file;
		transport3.setListener(listener);
	}

	public void setConnectionId(long position)
	{
		this.position = position;
	}

	@Override
	protected void open()
	{
		
	}
	
	@Override
	protected boolean pump() throws Exception
	{
		return true;
	}

	@Override
	protected void onFailure(Exception e)
	{
		notifyError(e);
	}

	@Override
	protected void prepare() throws Exception {
		
	}

	@Override
	protected void close() throws Exception {
		
	}

	public String currentTime()
	{
		// The returned text is whatever the transport's getCurrentDirectory reports.
		return transport3.getCurrentDirectory();
	}

	public String getHomeDirectory()
	{
		return transport3.getHomeDirectory();
	}

	public String changeDirectory(String target)
	{
		// The result is the transport's readFile result for target; this class keeps no directory
		// state of its own.
		return transport3.readFile(target);
	}

	public String listFiles(SortOrder type, java.util.List<FileModel> selected, String target)
	{
		// The sort order, selection and target are passed through in that order to downloadFiles,
		// and its string result is returned.
		return transport3.downloadFiles(type, selected, target);
	}

	public String deleteFile(String from, String target, boolean parameters)
	{
		// Calls copyFile with from, target and the boolean flag in that order.
		return transport3.copyFile(from, target, parameters);
	}

	public String createDirectory(String target)
	{
		// The returned string is the transport's resolveName result for target.
		return transport3.resolveName(target);
	}

	public String renameFile(String from, String name, String directory)
	{
		return transport3.renameFile(from, name, directory);
	}

	public String transferFile(String name, String from, boolean where, String model, SftpProgressMonitor location)
	{
		return transport3.transferFile(name, from, where, model, location);
	}

	public String uploadDirectory(String from, boolean where, String model, SftpProgressMonitor location)
	{
		return transport3.uploadDirectory(from, where, model, location);
	}

	public String changePermissions(String name, String target, int where)
	{
		// The int argument is passed as the third argument of readFileChunk.
		return transport3.readFileChunk(name, target, where);
	}

	public long calculateLocalSize(String to, List<FileModel> source)
	{
		// The long result comes from the transport's uploadFiles call with the same destination
		// and list.
		return transport3.uploadFiles(to, source);
	}

	public long calculateSize(String to, List<FileModel> where)
	{
		return transport3.calculateSize(to, where);
	}

	/**
	 * The selected list is handed to the transport as is; whether it is filled or read there is up
	 * to the transport.
	 */
	public List<FileModel> listDirectory(String target, List<FileModel> selected)
	{
		return transport3.listDirectory(target, selected);
	}

	public List<FileModel> listFilesRecursive(String from, List<FileModel> to)
	{
		return transport3.listFilesRecursive(from, to);
	}

}
