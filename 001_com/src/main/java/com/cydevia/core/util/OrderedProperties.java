package com.cydevia.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Properties in the java.util.Properties file format that keep the order of the file and the
 * comments written before each entry, so a file can be loaded, changed and stored again with its
 * layout intact.
 */
public class OrderedProperties
{
    /**
     * The encoding of the file, as for java.util.Properties: characters outside it are written as
     * \\uXXXX escapes.
     */
    public static final String ENCODING = "ISO-8859-1";

    private final List<Entry> entries = new ArrayList<Entry>();
    /**
     * Comment lines after the last entry.
     */
    private final List<String> trailingComments = new ArrayList<String>();

    @Nullable
    public String getProperty(@NotNull String key)
    {
        Entry entry = find(key);
        return entry != null ? entry.value : null;
    }

    @Nullable
    public String get(@NotNull Object key)
    {
        return key instanceof String ? getProperty((String) key) : null;
    }

    /**
     * Replaces the value of an existing key in place, or adds the key at the end.
     */
    public void setProperty(@NotNull String key, @NotNull String value)
    {
        setProperty(key, value, null, null);
    }

    /**
     * Replaces the value of an existing key in place. A new key is inserted right after
     * afterKey, or at the end when afterKey is null or absent. A non-null comment (one or more
     * lines) is written before the entry.
     */
    public void setProperty(@NotNull String key, @NotNull String value, @Nullable String comment, @Nullable String afterKey)
    {
        Entry entry = find(key);
        if (entry == null)
        {
            entry = new Entry(key, value);
            Entry after = afterKey != null ? find(afterKey) : null;
            entries.add(after != null ? entries.indexOf(after) + 1 : entries.size(), entry);
        }
        entry.value = value;
        if (comment != null)
        {
            entry.comments.clear();
            for (String line : comment.split("\\r?\\n"))
            {
                entry.comments.add(line.startsWith("#") || line.startsWith("!") ? line : "# " + line);
            }
        }
    }

    /**
     * Gives the entry of oldKey the name newKey, keeping its place, value and comments. An entry
     * already named newKey is removed.
     */
    public void renameProperty(@NotNull String oldKey, @NotNull String newKey)
    {
        Entry entry = find(oldKey);
        if (entry == null || oldKey.equals(newKey))
        {
            return;
        }
        Entry existing = find(newKey);
        if (existing != null)
        {
            entries.remove(existing);
        }
        entry.key = newKey;
    }

    /**
     * The entries in file order. Values can be changed through the entries.
     */
    @NotNull
    public Set<Map.Entry<String, String>> entrySet()
    {
        return new AbstractSet<Map.Entry<String, String>>()
        {
            @Override
            public Iterator<Map.Entry<String, String>> iterator()
            {
                final Iterator<Entry> iterator = entries.iterator();
                return new Iterator<Map.Entry<String, String>>()
                {
                    @Override
                    public boolean hasNext()
                    {
                        return iterator.hasNext();
                    }

                    @Override
                    public Map.Entry<String, String> next()
                    {
                        return iterator.next();
                    }
                };
            }

            @Override
            public int size()
            {
                return entries.size();
            }
        };
    }

    /**
     * Adds the entries of the stream (read as {@link #ENCODING}) with their comments. A key that
     * occurs twice keeps its first place and its last value.
     */
    public void load(@NotNull InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, ENCODING));
        List<String> comments = new ArrayList<String>();
        String line;
        while ((line = reader.readLine()) != null)
        {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!"))
            {
                comments.add(line);
                continue;
            }
            StringBuilder logical = new StringBuilder(line);
            while (endsWithContinuation(line) && (line = reader.readLine()) != null)
            {
                logical.append('\n').append(line);
            }
            // The JDK parser resolves separators, escapes and continuations of the one entry.
            Properties single = new Properties();
            single.load(new StringReader(logical.toString()));
            for (String key : single.stringPropertyNames())
            {
                Entry entry = find(key);
                if (entry == null)
                {
                    entry = new Entry(key, single.getProperty(key));
                    entries.add(entry);
                }
                entry.value = single.getProperty(key);
                entry.comments.addAll(comments);
            }
            comments.clear();
        }
        trailingComments.addAll(comments);
    }

    /**
     * Writes the entries with their comments in order, preceded by the header as a comment when
     * it is not null. The stream is flushed, not closed.
     */
    public void store(@NotNull OutputStream out, @Nullable String header) throws IOException
    {
        Writer writer = new OutputStreamWriter(out, ENCODING);
        String newLine = System.lineSeparator();
        if (header != null)
        {
            for (String line : header.split("\\r?\\n"))
            {
                writer.write("#" + line + newLine);
            }
        }
        for (Entry entry : entries)
        {
            for (String comment : entry.comments)
            {
                writer.write(comment + newLine);
            }
            writer.write(escape(entry.key, true) + "=" + escape(entry.value, false) + newLine);
        }
        for (String comment : trailingComments)
        {
            writer.write(comment + newLine);
        }
        writer.flush();
    }

    @Nullable
    private Entry find(@NotNull String key)
    {
        for (Entry entry : entries)
        {
            if (entry.key.equals(key))
            {
                return entry;
            }
        }
        return null;
    }

    private static boolean endsWithContinuation(@NotNull String line)
    {
        int backslashes = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--)
        {
            backslashes++;
        }
        return backslashes % 2 == 1;
    }

    /**
     * Escapes as java.util.Properties does: spaces in keys and a leading space in values,
     * separators, comment characters, control characters and anything outside printable ASCII.
     */
    @NotNull
    private static String escape(@NotNull String s, boolean key)
    {
        StringBuilder result = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case ' ':
                    result.append(key || i == 0 ? "\\ " : " ");
                    break;
                case '\t':
                    result.append("\\t");
                    break;
                case '\n':
                    result.append("\\n");
                    break;
                case '\r':
                    result.append("\\r");
                    break;
                case '\f':
                    result.append("\\f");
                    break;
                case '\\':
                case '=':
                case ':':
                case '#':
                case '!':
                    result.append('\\').append(c);
                    break;
                default:
                    if (c < 0x20 || c > 0x7e)
                    {
                        result.append(String.format("\\u%04X", (int) c));
                    }
                    else
                    {
                        result.append(c);
                    }
            }
        }
        return result.toString();
    }

    private static final class Entry implements Map.Entry<String, String>
    {
        @NotNull
        private String key;
        @NotNull
        private String value;
        @NotNull
        private final List<String> comments = new ArrayList<String>();

        Entry(@NotNull String key, @NotNull String value)
        {
            this.key = key;
            this.value = value;
        }

        @Override
        public String getKey()
        {
            return key;
        }

        @Override
        public String getValue()
        {
            return value;
        }

        @Override
        public String setValue(String newValue)
        {
            String old = value;
            value = newValue;
            return old;
        }
    }
}
