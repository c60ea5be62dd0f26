/*
 * Checks three behaviours of FileHelper: safeSave hands the saver a separate file and replaces the
 * target only when the saver succeeds, keeping a backup; a failed save leaves the old content and
 * no stray file; and readWithLock waits while updateWithLock holds the file. Each test works in
 * its own temporary folder, so counting the folder's entries reveals leftovers.
 */
package com.cydevia.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHelperTest
{
    @TempDir
    Path dir;

    /**
     * Decodes the whole stream as UTF-8 text; the locked read and the update both use it, so they
     * see the same string.
     */
    private static final FileHelper.IReader<String> TEXT_READER = new FileHelper.IReader<String>()
    {
        @Override
        public String read(InputStream in) throws IOException
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    };

    @Test
    void failingSaveKeepsOldContent() throws IOException
    {
        File file = dir.resolve("data.txt").toFile();
        FileHelper.writeString(file, "old");

        // The saver writes partial content and then fails, so the exception must reach the caller
        // and the half-written data must not replace the file.
        assertThrows(IOException.class, () -> FileHelper.safeSave(file, new FileHelper.ISafeSaver()
        {
            @Override
            public void save(File target) throws IOException
            {
                FileHelper.writeString(target, "half written");
                throw new IOException("disk full");
            }
        }, true));

        assertEquals("old", FileHelper.readToString(file));
        // The folder held only data.txt before the save, so one entry means the temporary target
        // was removed.
        assertEquals(1, dir.toFile().list().length, "no temporary file may be left behind");
    }

    @Test
    void goodSaveReplacesContentAndKeepsBackup() throws IOException
    {
        File file = dir.resolve("data.txt").toFile();
        FileHelper.writeString(file, "old");

        FileHelper.safeSave(file, new FileHelper.ISafeSaver()
        {
            @Override
            public void save(File target) throws IOException
            {
                // Writing to some other file is what lets the old content survive until the save
                // completes.
                assertFalse(target.equals(file.getAbsoluteFile()), "the saver must write elsewhere");
                FileHelper.writeString(target, "new");
            }
        }, true);

        assertEquals("new", FileHelper.readToString(file));
        // With the last argument true the previous content is kept beside the file under the .bak
        // suffix.
        assertEquals("old", FileHelper.readToString(new File(file.getPath() + ".bak")));
    }

    @Test
    void readWaitsForUpdateHoldingTheLock() throws Exception
    {
        File file = dir.resolve("accounts.txt").toFile();
        FileHelper.writeString(file, "old");
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Two threads are needed because the update blocks inside its writer while the read must
        // run on the other.
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try
        {
            Future<?> update = threads.submit(() -> {
                FileHelper.updateWithLock(file, TEXT_READER, new FileHelper.IWriter<String>()
                {
                    @Override
                    public boolean write(OutputStream out, String value) throws IOException
                    {
                        // Signals that the update has read the old value and is writing while it
                        // holds the lock, then waits for the main thread.
                        writing.countDown();
                        try
                        {
                            release.await();
                        }
                        catch (InterruptedException e)
                        {
                            throw new IOException(e);
                        }
                        out.write((value + "+new").getBytes(StandardCharsets.UTF_8));
                        return true;
                    }
                }, true, false);
                return null;
            });
            assertTrue(writing.await(10, TimeUnit.SECONDS));

            Future<String> read = threads.submit(() -> FileHelper.readWithLock(file, TEXT_READER));
            // Gives a read that is not blocked time to finish; on a slow machine the read may
            // simply not have started, which still leaves it not done.
            Thread.sleep(300);
            assertFalse(read.isDone(), "a read must wait while an update holds the lock");

            release.countDown();
            update.get(10, TimeUnit.SECONDS);
            // The read returns "old+new", so it ran after the update wrote, not on the old
            // content.
            assertEquals("old+new", read.get(10, TimeUnit.SECONDS));
        }
        finally
        {
            // A second countDown is harmless and frees the update thread if an assertion failed
            // before the release, so shutdownNow can end the pool.
            release.countDown();
            threads.shutdownNow();
        }
    }
}
