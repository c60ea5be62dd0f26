/*
 * Holds a license as named text fields, reads and writes it as an XML document with one child
 * element per field, and signs or verifies those fields with a key pair. Fields are kept sorted by
 * name in rawValues, and parsed integers and dates are cached in typedValues; setters keep the two
 * in step and discard the bytes of the last loaded document. While those bytes are kept, save
 * writes them back unchanged; otherwise it rebuilds the XML from the fields plus the hex-encoded
 * signature. Signing and checking both use one byte string built from the sorted fields, so
 * neither insertion order nor element order matters.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LicenseFile {
    public LicenseFile() {
        try {
            keyManager = new KeyManager();
        } catch (NoSuchAlgorithmException e) {
            // DSA is requested by the no-argument KeyManager constructor; if it is absent, that is
            // treated as an unrecoverable runtime error.
            throw new RuntimeException("INTERNAL ERROR", e);
        }
    }

    /**
     * Dates are stored as day.month.year text; the wrapper lets this single static instance be
     * shared across threads.
     */
    private final static DateFormat DATE_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("dd.MM.yyyy"));
    /**
     * Sorted by field name, which fixes the order of elements in save and of bytes in
     * computeSignedData.
     */
    private final SortedMap<String, String> rawValues = new TreeMap<String, String>();
    /**
     * A key may map to null, which is why lookups test containsKey instead of the value.
     */
    private final Map<String, Object> typedValues = new HashMap<String, Object>();
    private final KeyManager keyManager;
    private byte[] signature = null;
    
    private static final String ELEM_ROOT = "cydeviaLicenseFile";
    private static final String ELEM_LICENSE_CODE = "licenseCode";
    
    public List<String> getFieldNames() {
        return new ArrayList<String>(rawValues.keySet());
    }

    public String getFieldValue(String field) {
        return rawValues.get(field);
    }
    
    public int getFieldValueAsInteger(String field) {
        // A missing field parses to 0 and is cached as 0; text such as "12" gives 12, while text
        // that is not an integer throws.
        if (!typedValues.containsKey(field)) {
            String s = getFieldValue(field);
            int i = 0;
            if (s != null)
                try {
                    i = Integer.parseInt(s);
                } catch (Exception e) {
                    throw new RuntimeException("INTERNAL ERROR: field=" + field + ", s=" + s, e);
                }
            typedValues.put(field, i);
        }
        return (Integer)typedValues.get(field);
    }
    
    public Date getFieldValueAsDate(String field) {
        // A missing field caches null, so later calls return null without parsing again;
        // unparsable text throws.
        if (!typedValues.containsKey(field)) {
            String s = getFieldValue(field);
            Date d = null;
            if (s != null)
                try {
                    d = DATE_FORMAT.parse(s);
                } catch (Exception e) {
                    throw new RuntimeException("INTERNAL ERROR: field=" + field + ", s=" + s, e);
                }
            typedValues.put(field, d);
        }
        return (Date)typedValues.get(field);
    }

    public void setFieldValue(String field, String value) {
        // Any change drops the loaded bytes so that save rebuilds the XML, and drops the cached
        // typed value so that the next typed read parses the new text.
        forgetLoadedDocument();
        rawValues.put(field, value);
        typedValues.remove(field);
    }

    public void setFieldValueAsInteger(String field, int value) {
        forgetLoadedDocument();
        rawValues.put(field, String.valueOf(value));
        typedValues.put(field, value);
    }

    public void setFieldValueAsDate(String field, Date value) {
        forgetLoadedDocument();
        // The raw text keeps only the day, while the cache keeps the Date passed in, so the typed
        // getter returns that exact object until the field is set again.
        rawValues.put(field, DATE_FORMAT.format(value));
        typedValues.put(field, value);
    }
    
    public void clearField(@NotNull String field)
    {
        forgetLoadedDocument();
        rawValues.remove(field);
        typedValues.remove(field);
    }
    
    public void load(InputStream is) throws IOException {
        // The whole stream is read into memory before parsing, so the same bytes can be kept for
        // save.
        byte[] bytes = StreamUtils.suckStreamThenClose(is);
        
        Document doc;
        try
        {
            doc = DOMHelper.parseDocument(new ByteArrayInputStream(bytes), null);
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e) 
        {
            throw (IOException) new IOException("Unable to read license: " + e.getLocalizedMessage()).initCause(e);
        }
        load(doc);
        
        // Must follow load(doc): each field set there clears loadedDocumentBytes, so an earlier
        // assignment would be undone.
        loadedDocumentBytes = bytes;
    }
    
    private void load(Document doc) throws IOException {
        Element rootElem = doc.getDocumentElement();
        // Any other root element name is rejected before fields are read.
        if (!ELEM_ROOT.equals(rootElem.getNodeName()))
            throw new IOException("Unsupported license type");
        
        for (Node node = rootElem.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element elem = (Element)node;
            String field = elem.getNodeName();
            String value = DOMHelper.getContainedText(node);
            // The licenseCode element becomes the signature rather than a field; other element
            // names become field names, and a repeated name keeps its last value.
            if (ELEM_LICENSE_CODE.equals(field))
                signature = decodeSignature(value);
            else
                setFieldValue(field, value);
        }
        
    }
    
    /**
     * Exact bytes of the last loaded document, or null once any field changes.
     */
    private @Nullable byte[] loadedDocumentBytes;
    
    private void forgetLoadedDocument() {
        loadedDocumentBytes = null;
    }

    private byte[] decodeSignature(String signature) {
        // Two hex digits per byte: "0aff" gives length 2 and bytes 10 and -1, while an odd length
        // such as 3 returns null instead.
        byte[] retVal = new byte[signature.length()>>1];
        if ((retVal.length<<1) != signature.length())
            return null;
        for (int i=0; i<retVal.length; i++) {
            int idx = (i<<1);
            retVal[i]=(byte)Integer.parseInt(signature.substring(idx, idx+2), 16);
        }
        return retVal;
    }
    
    private String encodeSignature(byte[] signature) {
        String retVal = "";
        for (byte element : signature) {
            // Masking with 0xFF turns byte -1 into 255, written ff; byte 10 gives "a" and is
            // padded to "0a", so each byte takes two lowercase digits.
            String tStr = Long.toHexString(element & 0xFF);
            retVal += ((tStr.length()==1) ? ("0" + tStr) : tStr);
        }
        return retVal;
    }

    public void load(File f) throws IOException {
        FileInputStream is = new FileInputStream(f);
        try {
            load(is);
        } finally {
            is.close();
        }
    }
    
    public void save(OutputStream os) throws IOException {
        // Unchanged loaded content is copied back verbatim, so its exact formatting is kept; the
        // output stream is left open.
        if (loadedDocumentBytes != null)
        {
            StreamUtils.copy(new ByteArrayInputStream(loadedDocumentBytes), os);
            return;
        }
        
        try
        {
            Document doc = DOMHelper.createDocument();
            
            Element rootEl = doc.createElement(ELEM_ROOT);
            doc.appendChild(rootEl);
        
            // Fields are written in name order, and the signature element, if any, comes last.
            for (Map.Entry<String, String> entry : rawValues.entrySet())
                DOMHelper.createChildElementWithTextValue(rootEl, entry.getKey(), entry.getValue());
        
            if (signature != null)
                DOMHelper.createChildElementWithTextValue(rootEl, ELEM_LICENSE_CODE, encodeSignature(signature));
        
            DOMHelper.writeDocument(doc, os);
        }
        catch (IOException | RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    public @NotNull InputStream toInputStream() throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        save(baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }
    
    @Override public @NotNull String toString() {
        try
        {
            return StringUtils.readToString(toInputStream());
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    public void save(File f) throws IOException {
        FileOutputStream os = new FileOutputStream(f);
        try {
            save(os);
        } finally {
            os.close();
        }
    }
    
    private String prepareSignedData(String inStr) {
        // Null and empty input both give an empty string, so a null field value adds no bytes.
        if ((inStr == null) || (inStr.length() == 0)) return "";
        StringBuffer retStr = new StringBuffer();
        for(int i=0; i<inStr.length(); i++) {
            // Escapes &, <, > and the double quote as XML entities, so a"b becomes a&quot;b; all
            // other characters, the single quote included, pass through.
            if (inStr.charAt(i) == '&') retStr.append("&amp;");
            else if (inStr.charAt(i) == '<') retStr.append("&lt;");
            else if (inStr.charAt(i) == '>') retStr.append("&gt;");
            else if (inStr.charAt(i) == '"') retStr.append("&quot;");
            else retStr.append(inStr.charAt(i));
        }
        return retStr.toString();
    }

    private byte[] computeSignedData(String s) throws UnsupportedEncodingException {
        s = prepareSignedData(s);
        return s.getBytes("UTF-8");
    }

    /**
     * The pieces are joined without separators: root name, then each key and value. For example,
     * field a=x<y gives "cydeviaLicenseFileax&lt;y" in UTF-8.
     */
    private byte[] computeSignedData() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(computeSignedData(ELEM_ROOT));

        for (Map.Entry<String, String> entry : rawValues.entrySet()) {
            baos.write(computeSignedData(entry.getKey()));
            baos.write(computeSignedData(entry.getValue()));
        }

        return baos.toByteArray();   
    }
    
    /**
     * Any failure, whether in building the data or in the verifier, reports false rather than
     * throwing.
     */
    public boolean isValid(@NotNull PublicKey publicKey) {
        try {
            return keyManager.isValidSignature(signature, computeSignedData(), publicKey);
        } catch (Exception e) {
            return false;
        }
    }
    
    public void sign(@NotNull PrivateKey privateKey)
    {
        try {
            // The signed data covers only the root name and the sorted fields, never the
            // licenseCode element itself.
            signature = keyManager.getSignature(computeSignedData(), privateKey);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
