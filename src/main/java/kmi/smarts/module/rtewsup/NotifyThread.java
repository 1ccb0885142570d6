package kmi.smarts.module.rtewsup;

/**
 * Thread that can be asked to terminate and that can wait, for a given time, until it is
 * notified or terminated.
 */
public class NotifyThread extends Thread
{
    /** Guards the flags below; waited on by waitForNotify. */
    protected final Object notifySyncObj = new Object();
    protected boolean terminatedFlag = false;
    /** Set by notifyThread and cleared when waitForNotify returns. */
    protected boolean notifiedFlag = false;

    public NotifyThread(String nameStr)
    {
        super(nameStr);
    }

    /**
     * Requests that this thread terminate; wakes it if it is waiting in waitForNotify.
     */
    public void terminate()
    {
        synchronized(notifySyncObj)
        {
            terminatedFlag = true;
            // notifyAll wakes every thread waiting on the object, not just one.
            notifySyncObj.notifyAll();
        }
    }

    /**
     * Returns true if terminate has been called.
     */
    public boolean isTerminated()
    {
        synchronized(notifySyncObj)
        {
            return terminatedFlag;
        }
    }

    /**
     * Wakes this thread if it is waiting in waitForNotify; if it is not, its next wait
     * returns at once.
     */
    public void notifyThread()
    {
        synchronized(notifySyncObj)
        {
            notifiedFlag = true;
            notifySyncObj.notifyAll();
        }
    }

    /**
     * Waits until notified, terminated or the given time has passed.
     * @param waitMS maximum time to wait, in milliseconds.
     */
    public void waitForNotify(long waitMS)
    {
        synchronized(notifySyncObj)
        {
            // The deadline is fixed once, so a spurious or unrelated wakeup resumes with only the
            // remaining time.
            long endTimeMS = System.currentTimeMillis() + waitMS;
            long remainMS;
            while(!notifiedFlag && !terminatedFlag &&
                            (remainMS = endTimeMS - System.currentTimeMillis()) > 0)
            {
                try
                {
                    notifySyncObj.wait(remainMS);
                }
                catch(InterruptedException ex)
                {
                    // An interrupt ends the wait early.
                    break;
                }
            }
            // Cleared even after a timeout or termination, so each notify is used up by a single
            // wait.
            notifiedFlag = false;
        }
    }

} // end of NotifyThread.java
