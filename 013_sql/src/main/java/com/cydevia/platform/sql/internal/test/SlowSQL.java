/*
 * Builds a single-column VARCHAR result set holding 10000 rows and then blocks the calling thread
 * for one second before returning it.
 */
package com.cydevia.platform.sql.internal.test;

import com.cydevia.subterra.base.SubterraURI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * Non instantiable class providing a deliberately slow SQL result for testing.
 */
public class SlowSQL
{

    private SlowSQL()
    {
    }

    public static ResultSet perform(Connection conn) throws SQLException, InterruptedException
    {
        SimpleResultSet r = createResultSet();
        // For a connection whose URL starts with "jdbc:columnlist:", the empty result with just
        // its column is returned at once, without rows or delay.
        if (!conn.getMetaData().getURL().startsWith("jdbc:columnlist:"))
        {
            for (int i = 0; i < 10000; i++)
            {
                r.addRow(SubterraURI.getSubterraURI("mylocator", String.valueOf(i)));
            }
            Thread.sleep(1000);
        }
        return r;
    }

    private static SimpleResultSet createResultSet()
    {
        SimpleResultSet r = new SimpleResultSet();
        // Declares C_PK as VARCHAR with precision and scale 0.
        r.addColumn("C_PK", Types.VARCHAR, 0, 0);
        return r;
    }

}
