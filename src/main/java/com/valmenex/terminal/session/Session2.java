package com.valmenex.terminal.session;

import android.os.Handler;
import android.util.Log;

import com.valmenex.terminal.logging.ExceptionReporter;
import com.valmenex.terminal.session.listener.SessionListener;
import com.valmenex.terminal.sessiontype.SessionType;
import com.valmenex.terminal.transport.base.AbstractTransport;
import com.valmenex.terminal.transport.base.TransportLog;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class for a session running over a transport
 */
public abstract class Session2<T extends AbstractTransport> {

    /**
     * Log tag shared by every session subclass.
     */
    private static final String TAG = "Session";

    private Thread thread;
    private Runnable worker;
    private T transport;
    private SessionType type;
    private SessionListener listener;
    private Date startDate, endDate;

    /**
     * Posts listener events to the thread that called start()
     */
    private Handler handler;

    /**
     * Constructor
     *
     * @param type Session type
     * @param transport Transport
     */
    protected Session2(final SessionType type, final T transport) {
        if (transport == null) {
            throw new IllegalArgumentException("Transport may not be null!");
        }
        // The transport's category must equal the session type, so a terminal session cannot be
        // built over a file-system transport.
        if (transport.getCategory() != type) {
            throw new IllegalArgumentException("Type of transport is incompatible!");
        }

        this.type = type;
        this.transport = transport;
        worker = new Worker();
        // The worker thread is created once per session. Java threads cannot be restarted, so
        // calling start() again after this thread has run throws IllegalThreadStateException.
        thread = new Thread(worker);
    }

    /**
     * Starts session
     *
     * @return <code>False</code> if the transport is already connected
     */
    public final boolean start() {
        // The handler binds to the calling thread's looper, so start() must be called on a thread
        // that has one. It is created before the connected check, so listener events still have a
        // target when start() returns false.
        handler = new Handler();

        if (transport.isConnected()) {
            return false;
        }

        // open() runs on the caller's thread before the worker exists, so subclasses can set up
        // state the worker will read.
        open();
        thread.start();

        return true;
    }

    /**
     * Stops current session
     *
     * @throws Exception if stopping fails
     */
    public final void stop() throws Exception {
        if (transport != null) {
            prepare();
            transport.stop();
            close();
            // The end date is set only after prepare, transport stop and close all succeed. If any
            // of them throws, endDate keeps its previous value.
            endDate = currentTime();
        }
    }

    /**
     * Get session start date
     *
     * @return start date
     */
    public final Date getStartTime() {
        return startDate;
    }

    /**
     * Get session end date
     *
     * @return end date
     */
    public final Date getEndTime() {
        return endDate;
    }

    /**
     * Is current session connected
     *
     * @return <code>True</code> if connected
     */
    public final boolean isConnected() {
        return transport.isConnected();
    }

    /**
     * Get session type
     *
     * @return session type
     */
    public SessionType getSessionType() {
        return type;
    }

    /**
     * Sets sessions listener
     *
     * @param listener listener for session events
     */
    public final void setListener(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * The notify methods post to the handler created in start(). Calling one before start() throws
     * NullPointerException. The listener is read when the posted runnable runs, not when it is
     * posted.
     */
    protected void notifyConnected() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnected();
                }
            }
        });
    }

    protected void notifyDisconnected() {
        Log.d(TAG, "notifyOnDisconnect()");
        handler.post(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "notifyOnDisconnect() run");
                if (listener != null) {
                    Log.d(TAG, "notifyOnDisconnect() after check");
                    listener.onDisconnected();
                }
            }
        });
    }

    protected void notifyError(final Exception exception) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(exception);
                }
            }
        });
    }

    protected void notifyReady() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onReady();
                }
            }
        });
    }

    /** Called in start() before the worker thread starts */
    protected abstract void open();

    /**
     * Called in stop() before the transport stops
     *
     * @throws Exception
     */
    protected abstract void prepare() throws Exception;

    /** Called in stop() after the transport stops */
    protected abstract void close() throws Exception;

    /**
     * Runs on the worker thread after the transport has started
     *
     * @throws Exception
     */
    protected abstract boolean pump() throws Exception;

    /**
     * Receives any exception from transport.start() or pump() after it has been reported. It runs
     * on the worker thread, not the handler's thread.
     */
    protected abstract void onFailure(Exception e);

    private Date currentTime() {
        return Calendar.getInstance().getTime();
    }

    public TransportLog getLog()
    {
        return transport.getLog();
    }

    public T getTransport() {
        return transport;
    }

    /**
     * Main worker
     */
    private class Worker implements Runnable {
        @Override
        public void run() {
            try {
                // The start date is taken on the worker thread just before the transport starts,
                // so it can still be null right after start() returns.
                startDate = Session2.this.currentTime();

                transport.start();
                // The session's main loop runs here. The boolean result is ignored, and the thread
                // ends when pump() returns.
                pump();
            } catch (Exception e) {
                ExceptionReporter.getDefaultInstance().getCallback().logException(e);
                e.printStackTrace();
                onFailure(e);
            }
        }
    }
}
