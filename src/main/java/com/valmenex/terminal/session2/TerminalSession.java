/*
 * Connects a TerminalTransport to a TerminalDisplay screen in both directions. Incoming bytes
 * reach onData, are decoded with the session charset, and are queued in outputQueue. A parser
 * thread joins the queued chunks and feeds them to the TerminalParser, then tells the display that
 * the cursor moved. Outgoing text, chars, keys and key bindings are encoded and written to the
 * transport, but only while it is connected. The parser thread is started once, by open or by the
 * first data chunk, and close stops it and waits for it. When the transport reports it is ready,
 * the session requests command output and stores its non-empty lines, last line first.
 */
package com.valmenex.terminal.session2;

import android.text.TextUtils;

import com.valmenex.terminal.KeyBinding;
import com.valmenex.terminal.KeyBinding.OtherKey;
import com.valmenex.terminal.KeyMapper;
import com.valmenex.terminal.TerminalCallback;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.buffer.TerminalParser;
import com.valmenex.terminal.logging.ExceptionReporter;
import com.valmenex.terminal.screen.BitmapRenderer.RenderTarget;
import com.valmenex.terminal.screen.ScreenFactory;
import com.valmenex.terminal.screen.TerminalCallbacks;
import com.valmenex.terminal.screen.TerminalDisplay;
import com.valmenex.terminal.session.Session2;
import com.valmenex.terminal.sessiontype.SessionType;
import com.valmenex.terminal.transport.base.events.listeners.DataCallback;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.transport.base.types.TransportType;
import com.valmenex.terminal.transport.ssh.shell.ExecTask;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public final class TerminalSession extends Session2<TerminalTransport>
{
    private TerminalDisplay emulator;
    private TerminalTransport transport4;
    
    /**
     * Null until onReady's output callback sets it, so getHistory can return null.
     */
    private List<String> lines;

    /**
     * Only the parser thread feeds this in the code shown.
     */
    private TerminalParser keyHandler;

    /**
     * Stored at construction and sent to the transport along with the screen's rows and columns in
     * pump.
     */
    private int width;
    private int height;
    // -1 until a terminal screen sets the font size; lists of sessions then use the settings' size.
    private int scrollback = -1;

    /**
     * Used both to encode outgoing text and to decode incoming bytes; changing it makes onData
     * build a new decoder on the next chunk.
     */
    private String charsetName = "UTF-8";

    // Decoder used by onData, with the bytes of an incomplete character kept for the next chunk.
    private CharsetDecoder decoder;
    /**
     * Name of the charset the current decoder was built for, compared with charsetName to detect a
     * change.
     */
    private String decoderCharset;
    /**
     * Bytes left undecoded from the previous chunk, read from its current position; reset to empty
     * whenever the decoder is rebuilt.
     */
    private ByteBuffer pendingBytes;
    
    private OutputParser parser = new OutputParser();
	
    /**
     * A Thread can be started only once, so open and onData check for the NEW state under a lock
     * on this object.
     */
    private Thread parserThread = new Thread(parser);
    /**
     * Shared between the transport's data callback, which adds chunks, and the parser thread,
     * which drains them. All access is under this object's monitor, and it carries wait/notify in
     * both directions.
     */
    private final Queue<String> outputQueue = new LinkedList<String>();
    
    class OutputParser implements Runnable {

    	/**
    	 * Cleared by close on another thread; volatile so the loop sees the change.
    	 */
    	public volatile boolean running = true;
    	
    	/**
    	 * Used only by the parser thread, so the queue lock is held just long enough to copy
    	 * chunks across.
    	 */
    	private Queue<String> pending = new LinkedList<String>();
    	
    	@Override
    	public void run() {
    		Thread.currentThread().setName("ParserThread");
    		while(running) {
    			String buffer = "";
    			synchronized (outputQueue){
    				// There is a single check, not a loop: a wakeup with nothing queued, such as
    				// close's notify, falls through and feeds an empty string.
    				if (outputQueue.isEmpty() && running)
    					try {
    						outputQueue.wait();
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    				pending.addAll(outputQueue);
    				outputQueue.clear();
    				// Wakes an onData caller that blocked after the queue reached 50 chunks.
    				outputQueue.notify();
    			}
    			// Chunks are joined and fed in one call, for example "ab" and "c" become "abc"; if
    			// running is cleared partway, the rest stays in pending.
    			while(!pending.isEmpty() && running)
    				buffer += pending.poll();
    			// Parsing runs outside the lock, so onData can keep queueing meanwhile.
    			keyHandler.feed(buffer);
    			emulator.notifyCursorMoved();
    		}
    	}
    }

    public TerminalSession(int rows, int columns, int width, int height, TerminalTransport transport3)
    {
        super(SessionType.Terminal, transport3);
        initialize(rows, columns, width, height, transport3);
    }

    /**
     * By this point field initializers have run, so emulatorListener and transportListener are
     * non-null. The screen must exist before the TerminalParser is built on it.
     */
    private void initialize(int rows, int columns, int width, int height, TerminalTransport transport3)
    {
        this.width = width;
        this.height = height;

        emulator = ScreenFactory.createScreen(transport3.getEmulation().getValue(), rows, columns);
        emulator.setCallback(emulatorListener);
        this.transport4 = transport3;
        this.transport4.setListener(transportListener);

        this.keyHandler = new TerminalParser(emulator);
    }
    
    @Override
    protected void open() {
    	// Locking on parserThread, which onData also locks, prevents a second start, which would
    	// throw IllegalThreadStateException.
    	synchronized (parserThread) {
    		if (parserThread.getState() == Thread.State.NEW)
    			parserThread.start();
    	}
    }
    
    @Override
    protected boolean pump() throws Exception
    {
        // Pushes the screen's current rows and columns, plus the stored width and height, to the
        // transport.
        transport4.resize(emulator.getRows(), emulator.getColumns(), this.width, this.height);
        return true;
    }
    
    @Override
    protected void onFailure(Exception e)
    {
        getLog().info(e.getMessage());
        notifyError(e);
    }

    @Override
    protected void prepare() throws Exception
    {

    }

    @Override
    protected void close() throws Exception
    {
        // After the join the thread is TERMINATED, so the NEW checks in open and onData will not
        // start it again.
        emulator.setRenderMode(RenderTarget.SMALL_PREVIEW);
        parser.running = false;
        synchronized (outputQueue){
        	// Wakes the parser if it is waiting on an empty queue, so it can see running is false
        	// and exit.
        	outputQueue.notify();
        }
        try {
			parserThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    public TransportType getTransportType() {
        return transport4.getSource();
    }
    
    public void sendSshMessage(ExecTask.OutputCallback callback) {
        if (transport4.isConnected()) {
            try {
                // IO and JSch failures are only printed, so the caller gets no signal; nothing is
                // sent while disconnected.
                transport4.sendSshMessage(callback);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSchException e) {
                e.printStackTrace();
            }
        }
    }
    
    public List<String> getHistory() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }
    
    public void write(String text) {
        if (transport4.isConnected()) {
            try {
                // Text is encoded with charsetName; an unknown charset is reported via
                // ExceptionReporter and the text is dropped.
                transport4.write(text.getBytes(charsetName));
            } catch (UnsupportedEncodingException e) {
                ExceptionReporter.getDefaultInstance().getCallback().logException(e);
                e.printStackTrace();
            }
        }
    }

    public void sendByte(byte data) {
        if (transport4.isConnected()) {
            // The byte is sent as is, with no charset encoding.
            transport4.write(new byte[] { data });
        }
    }

    public void sendChar(char keyChar) {
        if (transport4.isConnected()) {
            String keyString = new String(new char[] { keyChar });
            try {
                transport4.write(keyString.getBytes(charsetName));
            } catch (UnsupportedEncodingException e) {
                ExceptionReporter.getDefaultInstance().getCallback().logException(e);
                e.printStackTrace();
            }
        }
    }

    public void sendCharWithModifiers(char keyChar, boolean controlKey, boolean altKey) {
        if (controlKey) {
            // The control mapping is applied before the ESC prefix, so control plus alt on 'c'
            // sends 27 and then the mapped control char.
            keyChar = KeyMapper.getControlChar(keyChar);
        }
        if (altKey) {
            // Alt is sent as an ESC (27) prefix, for example Alt+x sends 27 then 'x'.
            sendChar((char) 27);
        }
        sendChar(keyChar);
    }

    public void sendKey(TerminalKey keyHandler) {
        if (transport4.isConnected()) {
            char[] seq = KeyMapper.getSequence(keyHandler);

            // A null sequence means KeyMapper has no mapping, and nothing is written.
            if (seq != null) {
                // Encoded with the platform default charset, not charsetName.
                byte[] bytes = new String(seq).getBytes();
                transport4.write(bytes);
            }
        }
    }

    public void sendKeyBinding(KeyBinding binding) {
        // Bindings of any other type send nothing; the control entries go through
        // sendCharWithModifiers with control set.
        if (binding.parseBoundText() == KeyBinding.KeyType.Terminal_Key) {
            sendKey(binding.getTerminalKey());
        } else if (binding.parseBoundText() == KeyBinding.KeyType.Other_Key) {
            OtherKey otherKey = binding.getOtherKey();
            if (otherKey == OtherKey.Tab) {
                sendChar('\t');
            } else if (otherKey == OtherKey.Colon) {
                sendChar(':');
            } else if (otherKey == OtherKey.Dot) {
                sendChar('.');
            } else if (otherKey == OtherKey.Slash) {
                sendChar('/');
            } else if (otherKey == OtherKey.Space) {
                sendChar(' ');
            } else if (otherKey == OtherKey.Dollar) {
                sendChar('$');
            } else if (otherKey == OtherKey.Minus) {
                sendChar('-');
            } else if (otherKey == OtherKey.Question) {
                sendChar('?');
            } else if (otherKey == OtherKey.CtrlC) {
                sendCharWithModifiers('c', true, false);
            } else if (otherKey == OtherKey.CtrlL) {
                sendCharWithModifiers('l', true, false);
            } else if (otherKey == OtherKey.CtrlX) {
                sendCharWithModifiers('x', true, false);
            } else if (otherKey == OtherKey.CtrlZ) {
                sendCharWithModifiers('z', true, false);
            }
        }
    }

    private DataCallback transportListener = new DataCallback() {
        
        @Override
        public void onClose()
        {
        	android.util.Log.d("TerminalSession", "onDisconnected()");
            notifyDisconnected();
        }

        @Override
        public void onData( final byte[] data, final int length)
        {
        	// Starts the parser on the first chunk if open has not run yet.
        	synchronized (parserThread) {
        		if (parserThread.getState() == Thread.State.NEW)
        			parserThread.start();
        	}

			String incoming = "";
			try {
				// A chunk that cannot be decoded is dropped. An incomplete trailing character is
				// kept and decoded with the next chunk.
				if (decoder == null || !charsetName.equals(decoderCharset)) {
					decoder = Charset.forName(charsetName).newDecoder()
							.onMalformedInput(CodingErrorAction.REPLACE)
							.onUnmappableCharacter(CodingErrorAction.REPLACE);
					decoderCharset = charsetName;
					pendingBytes = ByteBuffer.allocate(0);
				}
				// Leftover bytes come first. For example, if a two-byte UTF-8 character is split
				// across chunks, its first byte is carried over and decoded together with the
				// second.
				ByteBuffer in = ByteBuffer.allocate(pendingBytes.remaining() + length);
				in.put(pendingBytes);
				in.put(data, 0, length);
				in.flip();
				// Sized so the whole input fits in one decode call; UTF-8's maxCharsPerByte is
				// 1.0, so 10 bytes give room for 11 chars.
				CharBuffer out = CharBuffer.allocate((int) (in.remaining() * decoder.maxCharsPerByte()) + 1);
				// With endOfInput false, an incomplete trailing sequence stays unread in 'in'
				// rather than being replaced.
				decoder.decode(in, out, false);
				out.flip();
				// What remains unread in 'in' after decode becomes the leftover for the next
				// chunk.
				pendingBytes = in;
				incoming = out.toString();
			}
			catch (Exception e1) {
				// If Charset.forName fails, decoderCharset stays unchanged, so the next chunk
				// tries to build the decoder again.
				e1.printStackTrace();
				return;
			}
			synchronized (outputQueue){
				outputQueue.add(incoming);
				outputQueue.notify();
				// Block the reader while the parser catches up
				try {
					// The limit counts chunks, not bytes. The wait ends when the parser drains the
					// queue and notifies, or when close notifies.
					if (outputQueue.size()>=50)
						outputQueue.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
        }

        @Override
        public void onReady()
        {
            // Keep the non-empty output lines, last line first
            sendSshMessage(new ExecTask.OutputCallback()
            {
                @Override
                public void onOutput(String content)
                {
                    // Empty output leaves any earlier lines in place. For example, "a\r\n\r\n b "
                    // splits into "a", "" and " b ", giving the list b, a.
                    if (!TextUtils.isEmpty(content))
                    {
                        String[] array = content.split("\\r?\\n");
                        List<String> allLines = new ArrayList<String>(array.length);
                        for (int i = array.length - 1; i >= 0; i--)
                        {
                            String line = array[i].trim();
                            if (!TextUtils.isEmpty(line))
                            {
                                allLines.add(line);
                            }
                        }
                        setLines(allLines);
                    }
                }
            });

            // Called whether or not the request was sent; sendSshMessage does nothing while
            // disconnected.
            notifyReady();
        }

		@Override
		public void onOpen()
		{
			notifyConnected();
		}

		@Override
		public void onError(Exception error)
		{
			getLog().info(error.getMessage());
			notifyError(error);
		}
    };

    public final TerminalDisplay getDisplay()
    {
        return emulator;
    }

    public void setCharsetName(String charsetName)
    {
        this.charsetName = charsetName;
    }

	public int getFontSize()
	{
		// Returns the value stored by setScrollback, or -1 if it was never called.
		return scrollback;
	}

	public void setScrollback(int scrollback)
	{
		this.scrollback = scrollback;
	}

	public void setTitle(String title)
	{
		emulator.setTitle(title);
	}

	/**
	 * Lines the main screen keeps, scrollback included.
	 */
	public void setHistorySize(int historySize)
	{
		// Applies to whichever buffer is active at the time of the call.
		emulator.getActiveBuffer().setBufferLimit(historySize);
	}

	public boolean isOsKnown()
	{
		return transport4.getKind() != OsType.Unknown;
	}

	public final TerminalType getTerminalType()
	{
		return transport4.getEmulation();
	}
	
	public OsType getOsType()
	{
		return transport4.getKind();
	}

	public boolean resize( int rows, int columns, int width, int height ) {
		// Returns true only when the row or column count changes. A change in width or height
		// alone, such as 24x80 to 24x80 with a new width, sends nothing and returns false.
		if( transport4 != null ) {
			int oldRows = this.emulator.getRows();
			int oldColumns = this.emulator.getColumns();
			if ((oldRows != rows) || (oldColumns != columns)) {
				this.emulator.resize(rows, columns);
				transport4.resize(rows, columns, width, height);
				return true;
			}
		}

		return false;
	}
	
	private TerminalCallback emulatorListener = new TerminalCallback()
    {
        @Override
        public void onOutput(byte[] data)
        {
            // Bytes produced by the screen are written without the connected check the send
            // methods use.
            transport4.write(data);
        }

        @Override
        public void onResize(int cols, int rows)
        {
            // Resizes are forwarded only after setCallbacks has supplied a listener.
            if (listener != null)
            {
                listener.onResize(cols, rows);
            }
        }
    };
    private TerminalCallbacks listener;

	public void setCallbacks(TerminalCallbacks listener) {
		this.listener = listener;
		// The same object is also set on the display, so it receives the display's own events as
		// well as the resizes relayed above.
		this.emulator.setListener(this.listener);
	}

}
