package com.cydevia.core.util.types;

import com.cydevia.core.util.EscapeChars;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text value that is either plain text or HTML, with conversions between the two. Type and
 * content never change; the value may carry cached rendered forms of its content.
 */
public final class Text implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String TYPE_PLAIN = "text/plain";
    public static final String TYPE_HTML = "text/html";

    private static final Pattern LINE_BREAK_TAG = Pattern.compile("(?i)<br\\s*/?>|</p\\s*>|</div\\s*>|</li\\s*>|</tr\\s*>|</h[1-6]\\s*>");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    @NotNull
    private final String type;
    @NotNull
    private final String content;
    /**
     * Rendered forms of the content cached by renderers. They are not part of the value and are
     * reset when something the rendering depends on changes.
     */
    @Nullable
    private transient volatile String transformedContent;
    @Nullable
    private transient volatile String transformedContent2;

    public Text(@NotNull String type, @NotNull String content)
    {
        this.type = type;
        this.content = content;
    }

    @NotNull
    public static Text plain(@NotNull String content)
    {
        return new Text(TYPE_PLAIN, content);
    }

    @NotNull
    public static Text html(@NotNull String content)
    {
        return new Text(TYPE_HTML, content);
    }

    @NotNull
    public String getType()
    {
        return type;
    }

    @NotNull
    public String getContent()
    {
        return content;
    }

    public void setTransformedContent(@Nullable String transformedContent)
    {
        this.transformedContent = transformedContent;
    }

    public void setTransformedContent2(@Nullable String transformedContent2)
    {
        this.transformedContent2 = transformedContent2;
    }

    public boolean isHTML()
    {
        return TYPE_HTML.equals(type);
    }

    /**
     * Plain text stays as it is. HTML loses its tags, line breaking tags become line breaks and
     * character entities are decoded.
     */
    @NotNull
    public Text convertToPlainText()
    {
        if (!isHTML())
        {
            return this;
        }
        String s = LINE_BREAK_TAG.matcher(content.replaceAll("[\\r\\n]+", " ")).replaceAll("\n");
        s = TAG.matcher(s).replaceAll("");
        Matcher m = ENTITY.matcher(s);
        StringBuilder result = new StringBuilder();
        while (m.find())
        {
            m.appendReplacement(result, Matcher.quoteReplacement(decodeEntity(m.group(1), m.group())));
        }
        m.appendTail(result);
        return plain(result.toString());
    }

    /**
     * HTML stays as it is. Plain text has its markup characters escaped and its line breaks turned
     * into &lt;br/&gt;.
     */
    @NotNull
    public Text convertToHTML()
    {
        if (isHTML())
        {
            return this;
        }
        return html(EscapeChars.forHTMLTag(content).replace("\r", "").replace("\n", "<br/>"));
    }

    @NotNull
    private static String decodeEntity(@NotNull String name, @NotNull String whole)
    {
        try
        {
            if (name.startsWith("#x") || name.startsWith("#X"))
            {
                return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            }
            if (name.startsWith("#"))
            {
                return new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
        }
        catch (IllegalArgumentException e)
        {
            // not a valid code point: kept as written
            return whole;
        }
        switch (name)
        {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return " ";
            default:
                return whole;
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof Text))
        {
            return false;
        }
        Text other = (Text) obj;
        return type.equals(other.type) && content.equals(other.content);
    }

    @Override
    public int hashCode()
    {
        return type.hashCode() * 31 + content.hashCode();
    }

    @Override
    public String toString()
    {
        return content;
    }
}
