/*
 * Sends a shutdown catch phrase as one ASCII line over a TCP socket to the host and port given on
 * the command line. Before sending, it looks for a properties file near the classpath entries. If
 * one is found and readable, it prefixes the phrase with the SHA-1 hex digest of that file's
 * bytes. The lookup, file reading and hashing helpers form one chain that returns null whenever no
 * usable file exists.
 */
package com.cydevia.platform.shutdown.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ShutdownServiceClient
{
	/**
	 * Read chunk size for copyStreams; larger files are read in several passes.
	 */
	private static final int BUF_LEN = 100000;

    public static void main(String[] args) throws Exception
    {
        // Arguments are positional: hostname, port, phrase; too few throw
        // ArrayIndexOutOfBoundsException and a non-numeric port throws NumberFormatException.
        String hostname = args[0];
        int port = Integer.parseInt(args[1]);
        String catchPhrase = args[2];
        
        System.out.println("hostname = " + hostname + ", port=" + port + ", catchPhrase=" + catchPhrase);
        
        String privilegeSecret = computePrivilegeSecret();
        
        // For phrase "stop" this sends "<40 hex digits>-privileged-stop"; without a privilege file
        // the phrase goes unchanged.
        if (privilegeSecret != null)
            catchPhrase = privilegeSecret + "-privileged-" + catchPhrase;
        
        Socket sock = new Socket(hostname, port);
        OutputStream os = sock.getOutputStream();
        // println appends the line separator, so the server receives the phrase as a single line.
        PrintWriter w = new PrintWriter(new OutputStreamWriter(os, "us-ascii"));
        w.println(catchPhrase);
        // Flushing first pushes the buffered text to the socket before the streams are closed.
        w.flush();
        os.close();
        w.close();
        sock.close();
    }

	private static String computePrivilegeSecret()
	{
		File f = findPrivilegeFile();
		
		// A missing, non-regular or unreadable file, like an IOException below, yields null and
		// thus an unprivileged phrase.
		if (f == null || !f.isFile() || !f.canRead())
		    return null;
		
		try
		{
			return checksum(readFileToByteArray(f));
		}
		catch (IOException e)
		{
			return null;
		}
	}

    private static byte[] readFileToByteArray(File f) throws IOException
	{
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
		copyFileToStream(f, os);
		return os.toByteArray();
	}

	private static void copyFileToStream(File srcFile, OutputStream os) throws IOException
	{
		InputStream is = null;

		try
		{
			is = new FileInputStream(srcFile);
			
			copyStreams(is, os);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					// ignore
				}
			}
			
			// The caller's output stream is closed too; a ByteArrayOutputStream still returns its
			// bytes afterwards.
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					// ignore
				}
			}
		}
	}

	private static void copyStreams(InputStream is, OutputStream os) throws IOException
	{
		byte[] buf = new byte[BUF_LEN];
		
		int len;
		
		// read returns -1 at end of stream; each pass writes only the len bytes actually read.
		while ((len = is.read(buf)) != -1)
			os.write(buf, 0, len);
	}

	private static File findPrivilegeFile()
	{
		String cp = System.getProperty("java.class.path");
		
		if (cp == null)
			return null;
		
		// Each entry is tried twice: three directories up, then its own directory. For
		// /opt/app/lib/sub/a.jar that is /opt/app, then /opt/app/lib/sub. The first match in
		// classpath order wins.
		String[] libs = cp.split(File.pathSeparator);
		
		for (String lib : libs)
		{
			File libFile = new File(lib);

			libFile = libFile.getParentFile();
			
			if (libFile != null)
				libFile = libFile.getParentFile();
			
			if (libFile != null)
				libFile = libFile.getParentFile();
			
			if (libFile != null)
			{
				File f = findPrivilegeFileInDir(libFile);
				
				if (f != null)
					return f;
			}
			
			libFile = new File(lib);
			
			if (libFile != null)
				libFile = libFile.getParentFile();
			
			if (libFile != null)
			{
				File f = findPrivilegeFileInDir(libFile);
				
				if (f != null)
					return f;
			}
		}

		return null;
    }

    private static File findPrivilegeFileInDir(File dir)
    {
// Searched in this order:
//<dir>/configuration/cydevia.properties
//<dir>/configuration/multi-instance/_controller.properties
//<dir>/../etc/cydevia.properties
//<dir>/../etc/multi-instance/_controller.properties

	    File f = new File(new File(dir, "configuration"), "cydevia.properties");
    
	    if (f.isFile())
	        return f;
    
	    f = new File(new File(new File(dir, "configuration"), "multi-instance"), "_controller.properties");
    
	    if (f.isFile())
	        return f;
    
	    // Used for the sibling etc directory; a root dir has no parent, so only the configuration
	    // paths are checked.
	    File parentDir = dir.getParentFile();

	    if (parentDir != null)
	    {
	        f = new File(new File(parentDir, "etc"), "cydevia.properties");
    
	        if (f.isFile())
	            return f;
    
	        f = new File(new File(new File(parentDir, "etc"), "multi-instance"), "_controller.properties");
    
	        if (f.isFile())
	            return f;
	    }
    
	    return null;
    }

    private static String checksum(byte[] data)
    {
        MessageDigest md;
        
        try
        {
            md = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("INTERNAL ERROR", e); // should never happen
        }
    
        // Yields 40 lowercase hex characters, since SHA-1 gives 20 bytes.
        return toHex(md.digest(data));
    }

    /**
     * Converts the data array into a string of lower-case hex digits,
     * two digits per byte.
     */
	
    private static final char[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    
    private static String toHex(byte[] data)
    {
        StringBuffer buf = new StringBuffer();
        
        for (byte b : data)
        {
            // Masking before the shift drops sign extension; for byte 0xA7, msb is 10 ('a') and
            // lsb is 7, giving "a7".
            int msb = (b & 0xf0) >> 4;
            int lsb = b & 0x0f;
            
            buf.append(hexChars[msb]);
            buf.append(hexChars[lsb]);
        }
        
        return buf.toString();
    }
}
