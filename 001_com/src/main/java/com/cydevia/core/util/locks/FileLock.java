package com.cydevia.core.util.locks;

import com.cydevia.core.util.RunnableWEx;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

/**
 * Lock held through a lock file, excluding other threads of this process and other processes
 * that lock the same file. The lock is reentrant for the thread holding it.
 */
public final class FileLock
{
    /**
     * Threads of this process queue here first: the operating system lock belongs to the whole
     * process and cannot be taken twice by it.
     */
    private static final ConcurrentMap<String, ReentrantLock> localLocks = new ConcurrentHashMap<String, ReentrantLock>();

    private FileLock()
    {
    }

    /**
     * Runs the task while holding the lock of lockFile and returns its result. The file (and its
     * folder) is created when missing and is left in place afterwards. Exceptions of the task
     * pass through.
     */
    public static <T> T runWith(@NotNull File lockFile, @NotNull RunnableWEx<T> task) throws Exception
    {
        File file = lockFile.getCanonicalFile();
        ReentrantLock localLock = localLocks.computeIfAbsent(file.getPath(), key -> new ReentrantLock());
        localLock.lock();
        try
        {
            if (localLock.getHoldCount() > 1)
            {
                return task.runWEx();
            }
            File parent = file.getParentFile();
            if (parent != null)
            {
                parent.mkdirs();
            }
            try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                    java.nio.channels.FileLock systemLock = channel.lock())
            {
                return task.runWEx();
            }
        }
        finally
        {
            localLock.unlock();
        }
    }
}
