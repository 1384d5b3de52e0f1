package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * An exclusive lock on a file, taken through a companion ".lock" file in the same folder.
 */
public class FileLock {
    private final File lockFile;
    private RandomAccessFile raf;
    private java.nio.channels.FileLock lock;

    public FileLock(String dir, String name) {
        this.lockFile = new File(dir, name + ".lock");
    }

    public synchronized void obtain() throws IOException {
        raf = new RandomAccessFile(lockFile, "rw");
        FileChannel channel = raf.getChannel();
        lock = channel.lock();
    }

    public synchronized void release() {
        try {
            if (lock != null)
                lock.release();
            if (raf != null)
                raf.close();
        } catch (IOException e) {
            // the lock goes with the channel
        } finally {
            lock = null;
            raf = null;
        }
    }
}
