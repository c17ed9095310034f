/*
 * Wraps a stream in a BufferedInputStream that passes the byte count of each successful read or
 * skip to a list of TransferListener objects through dataRead. An optional limit set with
 * setMaxlength makes reads return -1 once that many bytes have been counted, and trims the count
 * of the read that crosses it. Both read methods add to one running count; skip does not add to
 * it.
 */
package zalderex.transfer.client.core;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Trigger an event on Read.
 */

public class TriggeredInputStream extends BufferedInputStream
{
    protected List listeners = null;
    protected boolean notification = true;

    private long maxlength = -1;
    private long bytesread = 0;

    public TriggeredInputStream(final InputStream in, final List listeners)
    {
        super(in);
        this.listeners = listeners;
    }

    public TriggeredInputStream(final InputStream in, final int size, final List listeners)
    {
        super(in, size);
        this.listeners = listeners;
    }

    public int read(final byte[] b, final int offset, final int length) throws IOException
    {
        // A limit of zero or below means no limit; once the count reaches the limit, end of stream
        // is returned without reading.
        if (this.maxlength > 0)
        {
            if (this.bytesread >= this.maxlength)
            {
                return -1;
            }
        }

        int read = super.read(b, offset, length);
        if (read == -1)
        {
            return read;
        }
        this.bytesread += read;

        if (this.maxlength > 0)
        {
            if (this.bytesread >= this.maxlength)
            {
                // Trims the returned count to what was left before this read: a limit of 100 with
                // 90 counted and 20 read gives 110 counted and 10 returned.
                read = (int) (this.maxlength - (this.bytesread - read));
            }
        }
        if (this.notification)
        {
            notifyListeners(read);
        }
        return read;
    }

    public int read() throws IOException
    {
        if (this.maxlength > 0)
        {
            if (this.bytesread >= this.maxlength)
            {
                return -1;
            }
        }

        int read = super.read();
        if (read == -1)
        {
            return read;
        }
        this.bytesread++;
        if (this.notification)
        {
            // One byte was read; listeners get the count, not the byte's value.
            notifyListeners(1);
        }
        return read;
    }

    public long skip(final long bytes) throws IOException
    {
        long skipped = super.skip(bytes);
        if (this.notification && (this.maxlength == -1))
        {
            // Skipped bytes are only reported without a length limit
            notifyListeners(skipped);
        }
        return skipped;
    }

    /**
     * Each listener must be a TransferListener; a null list means no one is notified.
     */
    protected void notifyListeners(final long size)
    {
        if (this.listeners != null)
        {
            for (final Iterator it = this.listeners.iterator(); it.hasNext();)
            {
                final TransferListener lst = (TransferListener) it.next();
                lst.dataRead(size);
            }
        }
    }


    /**
     * The running count is not reset here, so the limit is measured from the first byte read.
     */
    public void setMaxlength(final long maxlength)
    {
        this.maxlength = maxlength;
    }
}
