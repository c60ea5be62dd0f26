package com.cydevia.core.util.threads;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.NDC;
import org.jetbrains.annotations.NotNull;

/**
 * Front over log4j's nested diagnostic context that also keeps each pushed message of the thread,
 * so they can be read one by one ({@link #getAllNDCs()}); log4j only gives them joined.
 */
public final class ThreadNDC
{
    /**
     * The messages of each thread, innermost first; no entry while a thread has none.
     */
    private static final ThreadLocal<Deque<String>> messages = new ThreadLocal<>();

    private ThreadNDC()
    {
    }

    public static void push(@NotNull String message)
    {
        Deque<String> stack = messages.get();
        if (stack == null)
        {
            stack = new ArrayDeque<>();
            messages.set(stack);
        }
        stack.push(message);
        NDC.push(message);
    }

    /**
     * Removes the innermost message; with none left the thread's log4j context is released.
     */
    public static void pop()
    {
        NDC.pop();
        Deque<String> stack = messages.get();
        if (stack != null)
        {
            stack.poll();
            if (stack.isEmpty())
            {
                messages.remove();
                NDC.remove();
            }
        }
    }

    /**
     * @return the messages of the calling thread, outermost first
     */
    @NotNull
    public static List<String> getAllNDCs()
    {
        List<String> result = new ArrayList<>();
        Deque<String> stack = messages.get();
        if (stack != null)
        {
            for (Iterator<String> it = stack.descendingIterator(); it.hasNext();)
            {
                result.add(it.next());
            }
        }
        return result;
    }
}
