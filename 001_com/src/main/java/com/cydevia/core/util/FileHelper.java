package com.cydevia.core.util;

import com.cydevia.core.util.locks.FileLock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

/**
 * File helpers: safe saving through a temporary file, backups, reading and updating a file under
 * its lock file, and plain reading, writing and deleting.
 */
public final class FileHelper
{
    private FileHelper()
    {
    }

    /**
     * Writes the new content of a file to the file it is given.
     */
    public interface ISafeSaver
    {
        void save(File file) throws IOException;
    }

    /**
     * Builds a value from the content of a file; a missing file reads as an empty stream.
     */
    public interface IReader<T>
    {
        T read(InputStream in) throws IOException;
    }

    /**
     * Writes the new content of a file from the value read before.
     */
    public interface IWriter<T>
    {
        /**
         * @return true to replace the file with what was written, false to leave it as it is
         */
        boolean write(OutputStream out, T value) throws IOException;
    }

    /**
     * Same as {@link #safeSave(File, ISafeSaver, boolean)} without a backup.
     */
    public static void safeSave(@NotNull File file, @NotNull ISafeSaver saver) throws IOException
    {
        safeSave(file, saver, false);
    }

    /**
     * Lets the saver write into a new temporary file in the file's folder and then renames it to
     * file (atomically where the file system allows). If the saver fails, the temporary file is
     * removed and file keeps its old content. With backup, the old content is first copied to
     * file + ".bak". The new file gets the permissions of the one it replaces.
     */
    public static void safeSave(@NotNull File file, @NotNull ISafeSaver saver, boolean backup) throws IOException
    {
        File target = file.getAbsoluteFile();
        File dir = target.getParentFile();
        Files.createDirectories(dir.toPath());
        File temp = File.createTempFile("." + target.getName() + ".", ".tmp", dir);
        boolean saved = false;
        try
        {
            saver.save(temp);
            if (target.exists())
            {
                copyPermissions(target.toPath(), temp.toPath());
                if (backup)
                {
                    Files.copy(target.toPath(), new File(target.getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            try
            {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (AtomicMoveNotSupportedException e)
            {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            saved = true;
        }
        finally
        {
            if (!saved)
            {
                Files.deleteIfExists(temp.toPath());
            }
        }
    }

    private static void copyPermissions(@NotNull Path from, @NotNull Path to) throws IOException
    {
        try
        {
            Files.setPosixFilePermissions(to, Files.getPosixFilePermissions(from));
        }
        catch (UnsupportedOperationException e)
        {
            // not a POSIX file system: the new file keeps default permissions
        }
    }

    /**
     * Renames the file to its name + "." + suffix, replacing an older backup of that name.
     */
    public static void backupFile(@NotNull File file, @NotNull String suffix) throws IOException
    {
        Files.move(file.toPath(), new File(file.getPath() + "." + suffix).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Reads the file with the reader while holding the file's lock (file + ".lock", see
     * {@link FileLock}), so no {@link #updateWithLock} runs at the same time.
     */
    public static <T> T readWithLock(@NotNull final File file, @NotNull final IReader<T> reader) throws IOException
    {
        return withLock(file, new RunnableWEx<T>()
        {
            @Override
            public T runWEx() throws Exception
            {
                return read(file, reader);
            }
        });
    }

    /**
     * Reads the file and writes it anew as one step under the file's lock: the writer gets what the
     * reader built and, when it returns true, its output replaces the file through
     * {@link #safeSave(File, ISafeSaver, boolean)}.
     *
     * @param createIfMissing whether a missing file counts as empty (and is created); otherwise it
     *            fails with FileNotFoundException
     * @param backup whether the old content is kept in file + ".bak"
     */
    public static <T> void updateWithLock(@NotNull final File file, @NotNull final IReader<T> reader, @NotNull final IWriter<T> writer,
            final boolean createIfMissing, final boolean backup) throws IOException
    {
        withLock(file, new RunnableWEx<Void>()
        {
            @Override
            public Void runWEx() throws Exception
            {
                if (!createIfMissing && !file.exists())
                {
                    throw new FileNotFoundException(file.getPath());
                }
                T value = read(file, reader);
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (writer.write(out, value))
                {
                    safeSave(file, new ISafeSaver()
                    {
                        @Override
                        public void save(File temp) throws IOException
                        {
                            Files.write(temp.toPath(), out.toByteArray());
                        }
                    }, backup);
                }
                return null;
            }
        });
    }

    private static <T> T read(@NotNull File file, @NotNull IReader<T> reader) throws IOException
    {
        if (!file.exists())
        {
            return reader.read(new ByteArrayInputStream(new byte[0]));
        }
        try (InputStream in = Files.newInputStream(file.toPath()))
        {
            return reader.read(in);
        }
    }

    private static <T> T withLock(@NotNull File file, @NotNull RunnableWEx<T> task) throws IOException
    {
        try
        {
            return FileLock.runWith(new File(file.getPath() + ".lock"), task);
        }
        catch (IOException | RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Writes the rest of the stream to the file, replacing its content, and closes the stream.
     */
    public static void copyStreamToFile(@NotNull InputStream in, @NotNull File file) throws IOException
    {
        FileUtils.copyInputStreamToFile(in, file);
    }

    /**
     * The content of the file read as UTF-8.
     */
    @NotNull
    public static String readToString(@NotNull File file) throws IOException
    {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Replaces the content of the file by the text as UTF-8, creating its folder when needed.
     */
    public static void writeString(@NotNull File file, @NotNull String text) throws IOException
    {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    /**
     * Deletes the file or the folder with all its content; a missing file is no error.
     */
    public static void delete(@NotNull File file) throws IOException
    {
        if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS))
        {
            FileUtils.forceDelete(file);
        }
    }

    /**
     * Size in bytes of the volume holding the file.
     */
    public static long getCapacity(@NotNull File file)
    {
        return file.getTotalSpace();
    }

    /**
     * Bytes still available to this program on the volume holding the file.
     */
    public static long getFreeSpace(@NotNull File file)
    {
        return file.getUsableSpace();
    }

    /**
     * The path of file relative to base, with '/' separators, e.g. "job1/log.txt".
     */
    @NotNull
    public static String getRelativeFilePath(@NotNull File base, @NotNull File file)
    {
        Path basePath = base.getAbsoluteFile().toPath().normalize();
        Path filePath = file.getAbsoluteFile().toPath().normalize();
        return basePath.relativize(filePath).toString().replace(File.separatorChar, '/');
    }
}
