/*
 * Keeps two Lucene indexes and the SQL databases in step with the objects the persistence engine
 * holds, and answers queries against them. Setters supply the engine, accessor, databases and
 * document creator. The first write or search opens both Lucene indexes, and shutdown closes them
 * so the next call reopens them. Each write builds documents with createDocument and updates head
 * (keyed by the URI without revision) and history (keyed by the URI with revision). It then
 * commits both indexes, refreshes their searchers and mirrors the change into IDb. Attachment text
 * arrives later from tasks on an AsyncIndexers. Baseline searches keep, for each object, only its
 * newest version up to the revision.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IDb;
import com.cydevia.subterra.index.IIndexStringConvertor;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.IObjectIndex;
import com.cydevia.subterra.index.ISparseList;
import com.cydevia.subterra.index.IndexException;
import com.cydevia.subterra.index.QueryIndexException;
import com.cydevia.subterra.index.ext.AbstractDocumentCreator;
import com.cydevia.subterra.index.ext.DefaultStringValuesConvertor;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The object index. Two Lucene indexes under "&lt;work dir&gt;/index" answer the queries of the
 * query language (Lucene's classic syntax): "head" holds one document per current object, "history"
 * one per version (its URI with revision, field REV) and one marker (DELETED) per removal. Each key
 * and custom field of an object is a full-text field of the same name (lower-cased words); the
 * fields SUBTERRA_URI, _INDEX (the prototype and the indexes the document creator names),
 * HAS_VALUE (the names of the fields with a value) and REV match exactly; "project.id" holds the
 * context name; a query without field searches all values and the text of the attachments. The
 * same changes are written to the head and history SQL databases through IDb, which answer the
 * SQL searches.
 */
public class ObjectIndex implements IObjectIndex
{
    private static final Logger log = Logger.getLogger(ObjectIndex.class);

    /**
     * Stored in every document; a head document stores the URI without revision, a history
     * document or removal marker the URI with revision, and every update or delete finds its
     * document by this term.
     */
    public static final String FIELD_URI = "SUBTERRA_URI";
    /**
     * Shared by all history documents of one object, so a baseline search can collect every
     * version and removal of that object.
     */
    public static final String FIELD_URI_NO_REVISION = "URI_NOREV";
    public static final String FIELD_INDEX = "_INDEX";
    public static final String FIELD_HAS_VALUE = "HAS_VALUE";
    public static final String FIELD_REVISION = "REV";
    public static final String FIELD_DELETED = "DELETED";
    /**
     * Default field of the query parser, so a word without a field prefix searches all values and
     * the attachment text together.
     */
    public static final String FIELD_FULLTEXT = "_fulltext";
    public static final String FIELD_PROJECT_ID = "project.id";
    /**
     * Prefix of the doc-values fields that sorting reads; they are kept apart from the text fields
     * of the same key.
     */
    private static final String SORT_PREFIX = "sort_";
    private static final String KEY_REVISION = "revision";
    private static final String KEY_LOCATION = "location";

    /**
     * Only used when the indexes live on disk; with a null work directory it still points below
     * ".".
     */
    @NotNull
    private final File indexDir;
    @Nullable
    private IPersistenceEngine engine;
    @Nullable
    private IObjectAccessor accessor;
    @Nullable
    private IDb db;
    @Nullable
    private AbstractDocumentCreator documentCreator;
    @NotNull
    private IIndexStringConvertor convertor = new DefaultStringValuesConvertor();

    @NotNull
    private final Analyzer analyzer;
    /**
     * The writers and searchers stay null until open succeeds; shutdown resets the writers, which
     * makes the next open build all four again.
     */
    private IndexWriter headWriter;
    private IndexWriter historyWriter;
    private SearcherManager headSearcher;
    private SearcherManager historySearcher;
    /**
     * Created by open only when the databases were set by then, so setDb has to come before the
     * first write.
     */
    private DBHistoryCreator historyCreator;
    private AttachmentIndexer attachmentIndexer;
    @NotNull
    private final AsyncIndexers asyncIndexers = new AsyncIndexers();

    /**
     * @param workDirectory the directory the Lucene indexes go to (below "index"); null keeps them in
     *            memory
     */
    public ObjectIndex(@Nullable String workDirectory)
    {
        // With no work directory the path is never used, because directory() builds in-memory
        // stores instead.
        this.indexDir = new File(workDirectory != null ? workDirectory : ".", "index");
        this.inMemory = workDirectory == null;
        Map<String, Analyzer> exact = new HashMap<>();
        for (String field : new String[] { FIELD_URI, FIELD_URI_NO_REVISION, FIELD_INDEX, FIELD_HAS_VALUE, FIELD_REVISION, FIELD_DELETED })
        {
            exact.put(field, new KeywordAnalyzer());
        }
        // Exact fields get a KeywordAnalyzer so query terms on them stay whole and match the
        // untokenised StringField values. All other fields use StandardAnalyzer with an empty
        // stop-word set, so short common words stay searchable.
        this.analyzer = new PerFieldAnalyzerWrapper(new StandardAnalyzer(CharArraySet.EMPTY_SET), exact);
    }

    private final boolean inMemory;

    public void setPersistenceEngine(@NotNull IPersistenceEngine engine)
    {
        this.engine = engine;
    }

    public void setObjectAccessor(@NotNull IObjectAccessor accessor)
    {
        this.accessor = accessor;
    }

    /**
     * Sets the SQL databases the index fills; without them SQL searches fail.
     */
    public void setDb(@Nullable IDb db)
    {
        this.db = db;
    }

    public void setDocumentCreator(@Nullable AbstractDocumentCreator documentCreator)
    {
        this.documentCreator = documentCreator;
    }

    public void setStringConvertor(@NotNull IIndexStringConvertor convertor)
    {
        this.convertor = convertor;
    }

    /**
     * Splits the list into parts of at most the given size, in order.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    public static <T> List<T>[] splitList(@NotNull List<T> list, int size)
    {
        // Rounds up: 250 items with size 100 give (250 + 99) / 100 = 3 parts of 100, 100 and 50.
        // An empty list gives no parts, and a size of 0 throws ArithmeticException.
        int parts = (list.size() + size - 1) / size;
        List<T>[] result = (List<T>[]) Array.newInstance(List.class, parts);
        for (int i = 0; i < parts; i++)
        {
            // Each part is copied so it does not depend on the source list afterwards.
            result[i] = new ArrayList<>(list.subList(i * size, Math.min(list.size(), (i + 1) * size)));
        }
        return result;
    }

    // ------------------------------------------------------------------ opening

    private synchronized void open() throws IndexException
    {
        // Lazy and idempotent; every public write and search calls this first, and the method lock
        // keeps two threads from opening twice.
        if (headWriter != null)
        {
            return;
        }
        try
        {
            headWriter = new IndexWriter(directory("head"), new IndexWriterConfig(analyzer));
            historyWriter = new IndexWriter(directory("history"), new IndexWriterConfig(analyzer));
            headSearcher = new SearcherManager(headWriter, null);
            historySearcher = new SearcherManager(historyWriter, null);
        }
        catch (IOException e)
        {
            // Whichever of the four objects were created before the failure are closed and all are
            // reset. The early return above then does not see a half-open index, and the next call
            // retries from the start.
            StreamUtils.safeClose(headSearcher);
            StreamUtils.safeClose(historySearcher);
            StreamUtils.safeClose(historyWriter);
            StreamUtils.safeClose(headWriter);
            headSearcher = null;
            historySearcher = null;
            historyWriter = null;
            headWriter = null;
            throw new IndexException("Cannot open the index in " + indexDir, e);
        }
        // Throws IllegalStateException when no engine was set; the attachment reader needs the
        // engine's file storage.
        IPersistenceEngine pe = getEngine();
        attachmentIndexer = new AttachmentIndexer(pe.getFileStorage());
        if (db != null)
        {
            historyCreator = new DBHistoryCreator(db, pe);
        }
    }

    @NotNull
    private Directory directory(@NotNull String name) throws IOException
    {
        if (inMemory)
        {
            // A fresh store on each call, so in memory everything indexed is lost once the index
            // is shut down and reopened.
            return new ByteBuffersDirectory();
        }
        File dir = new File(indexDir, name);
        // Creates the head or history folder on first use; FSDirectory needs an existing folder to
        // lock and write into.
        dir.mkdirs();
        return FSDirectory.open(dir.toPath());
    }

    @NotNull
    private IPersistenceEngine getEngine()
    {
        if (engine == null)
        {
            throw new IllegalStateException("The object index has no persistence engine");
        }
        return engine;
    }

    @NotNull
    private IObjectResolver getResolver()
    {
        return getEngine().getObjectResolver();
    }

    @NotNull
    private IDb getDb()
    {
        if (db == null)
        {
            throw new IllegalStateException("The object index has no SQL database");
        }
        return db;
    }

    /**
     * Closes the Lucene indexes.
     */
    public synchronized void shutdown()
    {
        try
        {
            if (headWriter != null)
            {
                // The searchers are closed before their writers, since each SearcherManager was
                // opened on its writer.
                headSearcher.close();
                historySearcher.close();
                headWriter.close();
                historyWriter.close();
            }
        }
        catch (IOException e)
        {
            log.error("Cannot close the index", e);
        }
        finally
        {
            // Reset even when closing failed, so the next open builds new writers rather than
            // reusing closed ones.
            headWriter = null;
            historyWriter = null;
        }
    }

    // ------------------------------------------------------------------ documents

    @NotNull
    private Document createDocument(@NotNull IDataObject dao, @NotNull SubterraURI uri, @Nullable String attachmentText)
    {
        // The URI may carry a revision; it decides which document this is, while the prototype and
        // the custom indexes come from the object id.
        IObjectId id = getResolver().getObjectIdForSubterraURI(uri);
        Document doc = new Document();
        doc.add(new StringField(FIELD_URI, uri.toString(), Field.Store.YES));
        SubterraURI noRevision = DBHelper.removeRevision(getResolver(), uri);
        doc.add(new StringField(FIELD_URI_NO_REVISION, noRevision.toString(), Field.Store.YES));
        String prototype = id.getLocalId().getPrototypeName();
        Set<String> indexes = new LinkedHashSet<>();
        indexes.add(prototype);
        Map<String, List<String>> fields = new LinkedHashMap<>();
        if (documentCreator != null)
        {
            // The document creator may file the object under more indexes than its prototype. The
            // fields it produces for each index are merged, so a key produced for two indexes gets
            // the values of both.
            indexes.addAll(Arrays.asList(documentCreator.getIndicesForObject(noRevision)));
            for (String index : indexes)
            {
                for (Map.Entry<String, List<String>> e : documentCreator.createDocument(dao, index).entrySet())
                {
                    fields.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(e.getValue());
                }
            }
        }
        else
        {
            for (String key : dao.getKeySet())
            {
                // Without a creator, each key and then each custom key is turned into strings by
                // the convertor. A custom key with the same name as a key replaces that key's
                // values.
                fields.put(key, new ArrayList<>(Arrays.asList(convertor.toIndexStrings(dao.getValue(key), null))));
            }
            for (String key : dao.getCustomKeySet())
            {
                fields.put(key, new ArrayList<>(Arrays.asList(convertor.toIndexStrings(dao.getCustomValue(key), null))));
            }
        }
        // The location and revision values never become searchable fields; the revision is indexed
        // only as the exact REV field of history documents.
        fields.remove(KEY_LOCATION);
        fields.remove(KEY_REVISION);
        // Lets every document be found by "id" even when neither the creator nor the object
        // supplies one, using the object name of the id.
        if (!fields.containsKey("id"))
        {
            fields.put("id", Collections.singletonList(id.getLocalId().getObjectName()));
        }
        if (!fields.containsKey(FIELD_PROJECT_ID) && id.getContextId() != null && id.getContextId().getContextName() != null)
        {
            fields.put(FIELD_PROJECT_ID, Collections.singletonList(id.getContextId().getContextName()));
        }
        for (String index : indexes)
        {
            doc.add(new StringField(FIELD_INDEX, index, Field.Store.NO));
        }
        StringBuilder all = new StringBuilder();
        for (Map.Entry<String, List<String>> e : fields.entrySet())
        {
            List<String> values = e.getValue();
            // Empty fields add neither HAS_VALUE nor a sort value. Keys that clash with the exact
            // fields are skipped, so an object key named REV cannot make a document match a
            // revision filter.
            if (values.isEmpty() || isReserved(e.getKey()))
            {
                continue;
            }
            doc.add(new StringField(FIELD_HAS_VALUE, e.getKey(), Field.Store.NO));
            for (String value : values)
            {
                doc.add(new TextField(e.getKey(), value, Field.Store.NO));
                all.append(value).append('\n');
            }
            // Doc values take one value per field and document, so sorting uses the first value
            // only, lower-cased so that order ignores case.
            doc.add(new SortedDocValuesField(SORT_PREFIX + e.getKey(), new BytesRef(values.get(0).toLowerCase(Locale.ROOT))));
        }
        if (attachmentText != null)
        {
            all.append(attachmentText);
        }
        // Every value once per line, followed by the attachment text when given, in one text
        // field.
        doc.add(new TextField(FIELD_FULLTEXT, all.toString(), Field.Store.NO));
        return doc;
    }

    private static boolean isReserved(@NotNull String field)
    {
        return FIELD_URI.equals(field) || FIELD_URI_NO_REVISION.equals(field) || FIELD_INDEX.equals(field) || FIELD_HAS_VALUE.equals(field)
                || FIELD_REVISION.equals(field) || FIELD_DELETED.equals(field) || FIELD_FULLTEXT.equals(field);
    }

    @NotNull
    private static String paddedRevision(long revision)
    {
        // Nineteen digits fit any non-negative long, so string order equals numeric order: 42
        // becomes "0000000000000000042" and sorts before 100. The baseline range query depends on
        // this.
        return String.format("%019d", revision);
    }

    // ------------------------------------------------------------------ writing

    @Override
    public void addToIndex(@NotNull Collection uris) throws IndexException
    {
        // Adding differs from refreshing only in that the attachments of the objects are read and
        // indexed as well.
        refreshIndex(uris, true);
    }

    @Override
    public void refreshIndex(@NotNull Collection uris) throws IndexException
    {
        refreshIndex(uris, false);
    }

    /**
     * Indexes the objects as they are now: a head document, the head row and the version of the
     * object's last change in history; an object that cannot be read leaves the head.
     */
    @Override
    public void refreshIndex(@NotNull Collection uris, boolean includeAsyncFields) throws IndexException
    {
        refresh(toUriList(uris), includeAsyncFields, false, null);
    }

    @NotNull
    private static List<SubterraURI> toUriList(@NotNull Collection<?> uris)
    {
        List<SubterraURI> result = new ArrayList<>(uris.size());
        for (Object o : uris)
        {
            result.add((SubterraURI) o);
        }
        return result;
    }

    /**
     * Shared by every refresh and by the reindex. wholeHistory indexes all versions of each object
     * instead of only the version of its last change. A given async queue receives the attachment
     * tasks but is not run here; without one, the own queue is used and started.
     */
    private void refresh(@NotNull List<SubterraURI> uris, boolean includeAsyncFields, boolean wholeHistory, @Nullable AsyncIndexers async)
            throws IndexException
    {
        if (uris.isEmpty())
        {
            return;
        }
        open();
        IObjectResolver resolver = getResolver();
        // The accessor is expected to return objects in the order of the URIs; a missing entry, or
        // a list shorter than the URIs, counts as an object that no longer exists.
        List<IDataObject> daos = getAccessor().getObjects(new ArrayList<>(uris));
        List<IDataObject> existing = new ArrayList<>();
        List<SubterraURI> gone = new ArrayList<>();
        try
        {
            for (int i = 0; i < uris.size(); i++)
            {
                // Head documents are keyed by the URI without revision, so refreshing an object
                // through any of its versions replaces its single head document.
                SubterraURI uri = DBHelper.removeRevision(resolver, uris.get(i));
                IDataObject dao = i < daos.size() ? daos.get(i) : null;
                if (dao == null)
                {
                    headWriter.deleteDocuments(new Term(FIELD_URI, uri.toString()));
                    gone.add(uri);
                    continue;
                }
                existing.add(dao);
                // The head document is written without attachment text first; a queued task
                // rewrites it once the text is read.
                headWriter.updateDocument(new Term(FIELD_URI, uri.toString()), createDocument(dao, uri, null));
                if (includeAsyncFields)
                {
                    queueAttachments(async != null ? async : asyncIndexers, dao, uri);
                }
                if (wholeHistory)
                {
                    List<SubterraURI> history = new ArrayList<>();
                    try
                    {
                        // Lists every version of the object; during a reindex the
                        // DerivedLinkedRevisionsCache can supply a list read earlier.
                        DBHelper.collectHistory(uri, history, getEngine(), resolver, false);
                    }
                    catch (PersistenceException e)
                    {
                        log.warn("No history of " + uri, e);
                    }
                    for (SubterraURI version : history)
                    {
                        indexVersion(version);
                    }
                }
                else
                {
                    // Outside a reindex only the version named by the object's revision value is
                    // indexed. For an object with revision 17 that is its URI with revision 17,
                    // and an object without a revision value adds nothing to history.
                    Object revision = dao.getValue(KEY_REVISION);
                    if (revision != null)
                    {
                        IObjectId id = resolver.getObjectIdForSubterraURI(uri);
                        indexVersion(resolver.getSubterraURIForObjectId(id.setLocalId(id.getLocalId().setRevision(revision.toString()))));
                    }
                }
            }
            // One commit for the whole batch makes all head and history changes visible to
            // searches at once.
            commit();
        }
        catch (IOException e)
        {
            throw new IndexException("Cannot write the index", e);
        }
        if (includeAsyncFields && async == null)
        {
            // Started without waiting, so the call returns while attachments are still being read.
            asyncIndexers.run(false);
        }
        // The SQL side is written only after the Lucene commit succeeded; a failed Lucene write
        // throws above and leaves the databases untouched.
        if (db != null)
        {
            if (!existing.isEmpty())
            {
                db.persistHead(existing, false);
                if (wholeHistory)
                {
                    // A new creator per batch whose history starts after the revision the history
                    // database holds now; its thread flags let other code skip caching versions
                    // while it reads them.
                    new DBReindexHistoryCreator(db, getEngine()).writeHistory(uris, false);
                }
                else
                {
                    List<SubterraURI> versions = new ArrayList<>();
                    for (IDataObject dao : existing)
                    {
                        Object revision = dao.getValue(KEY_REVISION);
                        if (revision != null)
                        {
                            IObjectId id = resolver.getObjectIdForSubterraURI(dao.getId());
                            versions.add(resolver.getSubterraURIForObjectId(id.setLocalId(id.getLocalId().setRevision(revision.toString()))));
                        }
                    }
                    // The shared creator remembers what it wrote, so a version already written in
                    // this run is not written again.
                    historyCreator.writeVersions(versions, false);
                }
            }
            if (!gone.isEmpty())
            {
                db.deleteFromHead(gone);
            }
        }
    }

    /**
     * Adds the version (a URI with revision) to the history index.
     */
    private void indexVersion(@NotNull SubterraURI version) throws IOException
    {
        // Zero stands for no revision or a revision that is not a number; such URIs name no
        // version and are skipped.
        long revision = DBHelper.getRev(getResolver(), version);
        if (revision <= 0)
        {
            return;
        }
        List<IDataObject> daos = getAccessor().getObjects(Collections.singletonList(version));
        IDataObject dao = daos.isEmpty() ? null : daos.get(0);
        if (dao == null)
        {
            return;
        }
        Document doc = createDocument(dao, version, null);
        doc.add(new StringField(FIELD_REVISION, paddedRevision(revision), Field.Store.YES));
        // Keyed by the URI with revision, so indexing the same version again replaces its document
        // rather than adding a second one.
        historyWriter.updateDocument(new Term(FIELD_URI, version.toString()), doc);
    }

    private void queueAttachments(@NotNull AsyncIndexers async, @NotNull final IDataObject dao, @NotNull final SubterraURI uri)
    {
        async.add(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs later on the AsyncIndexers thread. The writer field is read when the task
                // runs, so the task writes through whatever writer is open at that time.
                String text = attachmentIndexer.getText(dao);
                if (text.isEmpty())
                {
                    // Without attachment text the head document written synchronously is already
                    // complete.
                    return;
                }
                try
                {
                    headWriter.updateDocument(new Term(FIELD_URI, uri.toString()), createDocument(dao, uri, text));
                    // Each task commits on its own, so the attachment text of one object becomes
                    // searchable as soon as it is read.
                    commit();
                }
                catch (IOException e)
                {
                    log.error("Cannot index the attachments of " + uri, e);
                }
            }
        });
    }

    private void commit() throws IOException
    {
        headWriter.commit();
        historyWriter.commit();
        // Blocks until the searchers see the commit; without this a search right after a write
        // could still use the old readers.
        headSearcher.maybeRefreshBlocking();
        historySearcher.maybeRefreshBlocking();
    }

    /**
     * Removes the objects from the head and marks them removed in history at the revision each URI
     * carries.
     */
    @Override
    public void removeFromIndex(@NotNull Collection uris) throws IndexException
    {
        open();
        IObjectResolver resolver = getResolver();
        List<SubterraURI> removed = toUriList(uris);
        try
        {
            for (SubterraURI uri : removed)
            {
                // The head document is found by the URI without revision, whatever revision the
                // given URI carries.
                SubterraURI noRevision = DBHelper.removeRevision(resolver, uri);
                headWriter.deleteDocuments(new Term(FIELD_URI, noRevision.toString()));
                long revision = DBHelper.getRev(resolver, uri);
                // A URI without a numeric revision only leaves the head; history gets no marker
                // for it.
                if (revision > 0)
                {
                    // The marker has no _INDEX field, so searches filtered by index never return
                    // it. Baseline searches look up versions by URI_NOREV without an index filter
                    // and do see it. Its key is the same URI term a version document uses, so it
                    // replaces a version indexed at that revision.
                    Document marker = new Document();
                    marker.add(new StringField(FIELD_URI, uri.toString(), Field.Store.YES));
                    marker.add(new StringField(FIELD_URI_NO_REVISION, noRevision.toString(), Field.Store.YES));
                    marker.add(new StringField(FIELD_REVISION, paddedRevision(revision), Field.Store.YES));
                    marker.add(new StringField(FIELD_DELETED, "true", Field.Store.YES));
                    historyWriter.updateDocument(new Term(FIELD_URI, uri.toString()), marker);
                }
            }
            commit();
        }
        catch (IOException e)
        {
            throw new IndexException("Cannot write the index", e);
        }
        if (db != null && !removed.isEmpty())
        {
            db.delete(removed);
        }
    }

    @Override
    @Nullable
    public AsyncIndexers getReindexAsyncIndexers()
    {
        return asyncIndexers;
    }

    /**
     * Indexes the objects and every version of them; once done the history database takes
     * searches and the start is over.
     */
    @Override
    public void reindexHeadAndHistory(@NotNull Set<SubterraURI> uris, @Nullable AsyncIndexers async) throws IndexException
    {
        // Batches of 100 bound how many objects are read and committed at once; the set's
        // iteration order decides the batches.
        for (List<SubterraURI> part : splitList(new ArrayList<>(uris), 100))
        {
            refresh(part, true, true, async);
        }
        // History searches in the database are turned on only after every batch was written, and
        // only once.
        if (db != null && !db.isHistoryAvailable())
        {
            db.setHistoryAvailable();
        }
        StartupContext.finished();
    }

    /**
     * The objects are gone: they leave the head index and the head database.
     */
    @Override
    public void reindexHistoryDeleted(@NotNull Set<SubterraURI> uris, @Nullable AsyncIndexers async) throws IndexException
    {
        if (uris.isEmpty())
        {
            return;
        }
        // Only the head index and head database lose these objects; their history documents and
        // rows stay.
        open();
        IObjectResolver resolver = getResolver();
        List<SubterraURI> gone = new ArrayList<>();
        try
        {
            for (SubterraURI uri : uris)
            {
                SubterraURI noRevision = DBHelper.removeRevision(resolver, uri);
                headWriter.deleteDocuments(new Term(FIELD_URI, noRevision.toString()));
                gone.add(noRevision);
            }
            commit();
        }
        catch (IOException e)
        {
            throw new IndexException("Cannot write the index", e);
        }
        if (db != null)
        {
            db.deleteFromHead(gone);
        }
    }

    @NotNull
    private IObjectAccessor getAccessor()
    {
        if (accessor == null)
        {
            throw new IllegalStateException("The object index has no object accessor");
        }
        return accessor;
    }

    // ------------------------------------------------------------------ searching

    @NotNull
    private Query parse(@Nullable String query) throws QueryIndexException
    {
        // An empty query matches every document, so a search then returns the whole index named.
        if (query == null || query.trim().isEmpty())
        {
            return new MatchAllDocsQuery();
        }
        QueryParser parser = new QueryParser(FIELD_FULLTEXT, analyzer);
        parser.setAllowLeadingWildcard(true);
        // AND by default, so "open bug" needs both words; leading wildcards such as "*log" are
        // allowed.
        parser.setDefaultOperator(QueryParser.Operator.AND);
        try
        {
            return withPositivePart(parser.parse(query));
        }
        catch (ParseException | RuntimeException e)
        {
            // Failures while parsing, checked or runtime, all surface as an invalid query that
            // quotes the query.
            throw new QueryIndexException("Invalid query: " + query + ": " + e.getMessage(), e);
        }
    }

    /**
     * A boolean query made of negations alone ("NOT a:b") matches nothing in Lucene; here, as in
     * the query language, it matches everything but the negated: all documents are added as the
     * positive part, also in nested queries.
     */
    @NotNull
    private static Query withPositivePart(@NotNull Query query)
    {
        if (!(query instanceof BooleanQuery))
        {
            return query;
        }
        BooleanQuery bq = (BooleanQuery) query;
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        // The rebuilt query keeps the clauses, their occurrence and the minimum count of
        // should-clauses; only the positive part can be new.
        b.setMinimumNumberShouldMatch(bq.getMinimumNumberShouldMatch());
        boolean positive = false;
        for (BooleanClause clause : bq.clauses())
        {
            b.add(withPositivePart(clause.getQuery()), clause.getOccur());
            positive |= clause.getOccur() != BooleanClause.Occur.MUST_NOT;
        }
        if (!positive)
        {
            // For "NOT type:bug" the single clause is MUST_NOT, so match-all is added and every
            // document but bugs matches. Inside "a AND (NOT b)" the nested group gets its own
            // match-all.
            b.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return b.build();
    }

    @NotNull
    private Query inIndex(@NotNull String index, @NotNull Query query)
    {
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        // A FILTER clause limits hits to documents filed under the index without changing their
        // scores.
        b.add(new TermQuery(new Term(FIELD_INDEX, index)), BooleanClause.Occur.FILTER);
        b.add(query, BooleanClause.Occur.MUST);
        return b.build();
    }

    @Nullable
    private static Sort parseSort(@Nullable String sort)
    {
        if (sort == null || sort.trim().isEmpty())
        {
            return null;
        }
        List<SortField> fields = new ArrayList<>();
        for (String part : sort.split(","))
        {
            String[] words = part.trim().split("\\s+");
            // Skips empty entries such as the one after a trailing comma.
            if (words[0].isEmpty())
            {
                continue;
            }
            // "title desc, ~created" gives two descending keys: a word after the field name or a
            // leading tilde both reverse the order. Any other second word leaves it ascending.
            boolean reverse = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            String field = words[0];
            if (field.startsWith("~"))
            {
                reverse = true;
                field = field.substring(1);
            }
            SortField sortField = new SortField(SORT_PREFIX + field, SortField.Type.STRING, reverse);
            // Missing values count as last when ascending and first when reversed, and reversing
            // turns first into last. Objects without the field therefore end up at the end in both
            // directions.
            sortField.setMissingValue(reverse ? SortField.STRING_FIRST : SortField.STRING_LAST);
            fields.add(sortField);
        }
        return fields.isEmpty() ? null : new Sort(fields.toArray(new SortField[0]));
    }

    /**
     * @return the stored URIs of the hits from first on, at most limit (-1 for all), with the count
     *         of all hits
     */
    @NotNull
    private SparseList<SubterraURI> search(@NotNull SearcherManager manager, @NotNull Query query, @Nullable Sort sort, int first, int limit)
            throws IndexException
    {
        try
        {
            IndexSearcher searcher = manager.acquire();
            try
            {
                int total = searcher.count(query);
                // Only the hits up to first plus limit are fetched, then the first ones are
                // skipped. With first 20, limit 10 and 25 hits, n is 25 and hits 20 to 24 are
                // returned, with the total reported as 25.
                int n = limit < 0 ? total : Math.min(total, first + limit);
                List<SubterraURI> result = new ArrayList<>();
                if (n > 0)
                {
                    TopDocs top = sort != null ? searcher.search(query, n, sort) : searcher.search(query, n);
                    ScoreDoc[] hits = top.scoreDocs;
                    // A negative first counts as 0.
                    for (int i = Math.max(0, first); i < hits.length; i++)
                    {
                        result.add(SubterraURI.fromString(searcher.storedFields().document(hits[i].doc).get(FIELD_URI)));
                    }
                }
                return new SparseList<>(result, total);
            }
            finally
            {
                // Every acquired searcher is released, even after a failure, so the manager can
                // close old readers on refresh.
                manager.release(searcher);
            }
        }
        catch (IOException e)
        {
            throw new IndexException("Cannot search the index", e);
        }
    }

    @Override
    @NotNull
    public ISparseList<SubterraURI> searchIndex(@NotNull String index, @Nullable String query, @Nullable String sort)
            throws IndexException, QueryIndexException
    {
        return searchIndex(index, query, sort, 0, -1, false);
    }

    @Override
    @NotNull
    public ISparseList<SubterraURI> searchIndex(@NotNull String index, @Nullable String query, @Nullable String sort, int first, int limit,
            boolean withHistory) throws IndexException, QueryIndexException
    {
        open();
        Query q = inIndex(index, parse(query));
        if (!withHistory)
        {
            // Without history the hits are head documents, returned as URIs without revision.
            return search(headSearcher, q, parseSort(sort), first, limit);
        }
        BooleanQuery.Builder versions = new BooleanQuery.Builder();
        versions.add(q, BooleanClause.Occur.MUST);
        // History hits are versions, each a URI with revision; removal markers are excluded here
        // as well as by the index filter.
        versions.add(new TermQuery(new Term(FIELD_DELETED, "true")), BooleanClause.Occur.MUST_NOT);
        return search(historySearcher, versions.build(), parseSort(sort), first, limit);
    }

    /**
     * A version matches when it matches the query and is the newest version of its object up to
     * the revision, and the object was not removed by then.
     */
    @Override
    @NotNull
    public ISparseList<SubterraURI> searchIndexInBaseline(@NotNull String index, @Nullable String query, @Nullable String sort, int limit,
            @NotNull String revision) throws IndexException, QueryIndexException
    {
        open();
        long baseline;
        try
        {
            baseline = Long.parseLong(revision);
        }
        catch (NumberFormatException e)
        {
            // Unlike the SQL baseline search, a revision that is not a number is reported as an
            // invalid query.
            throw new QueryIndexException("Not a revision: " + revision, e);
        }
        // Open below and inclusive above: revision 10 admits every version up to and including
        // "0000000000000000010".
        Query upTo = TermRangeQuery.newStringRange(FIELD_REVISION, null, paddedRevision(baseline), true, true);
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        b.add(inIndex(index, parse(query)), BooleanClause.Occur.MUST);
        b.add(upTo, BooleanClause.Occur.FILTER);
        // All matching versions up to the baseline, in the requested order. Several versions of
        // one object can match, and the loop below keeps only the newest.
        List<SubterraURI> candidates = search(historySearcher, b.build(), parseSort(sort), 0, -1).getDataList();
        List<SubterraURI> result = new ArrayList<>();
        try
        {
            IndexSearcher searcher = historySearcher.acquire();
            try
            {
                for (SubterraURI candidate : candidates)
                {
                    SubterraURI noRevision = DBHelper.removeRevision(getResolver(), candidate);
                    BooleanQuery.Builder latest = new BooleanQuery.Builder();
                    // Every history document of the same object up to the baseline, including
                    // removal markers, whether or not it matches the query.
                    latest.add(new TermQuery(new Term(FIELD_URI_NO_REVISION, noRevision.toString())), BooleanClause.Occur.FILTER);
                    latest.add(upTo, BooleanClause.Occur.FILTER);
                    String newest = null;
                    boolean deleted = false;
                    long newestRevision = -1;
                    // TopDocs needs at least one hit requested, so an empty count still asks for
                    // one.
                    for (ScoreDoc hit : searcher.search(latest.build(), Math.max(1, searcher.count(latest.build()))).scoreDocs)
                    {
                        Document doc = searcher.storedFields().document(hit.doc);
                        long r = Long.parseLong(doc.get(FIELD_REVISION));
                        if (r > newestRevision)
                        {
                            newestRevision = r;
                            newest = doc.get(FIELD_URI);
                            deleted = doc.get(FIELD_DELETED) != null;
                        }
                    }
                    // With versions at 5 and 9 and a removal at 12, baseline 10 keeps version 9
                    // only when it matches the query, and never 5. Baseline 15 finds the marker at
                    // 12 as newest, so the object is dropped.
                    if (!deleted && candidate.toString().equals(newest))
                    {
                        result.add(candidate);
                        // The limit counts accepted versions, not candidates, and the reported
                        // total is the number returned rather than all matches.
                        if (limit >= 0 && result.size() >= limit)
                        {
                            break;
                        }
                    }
                }
            }
            finally
            {
                historySearcher.release(searcher);
            }
        }
        catch (IOException e)
        {
            throw new IndexException("Cannot search the index", e);
        }
        return new SparseList<>(result, result.size());
    }

    @Override
    public int getInstancesCount(@NotNull String index, @Nullable String query) throws IndexException, QueryIndexException
    {
        open();
        try
        {
            IndexSearcher searcher = headSearcher.acquire();
            try
            {
                // Counts head documents only, so removed objects and old versions are never
                // counted.
                return searcher.count(inIndex(index, parse(query)));
            }
            finally
            {
                headSearcher.release(searcher);
            }
        }
        catch (IOException e)
        {
            throw new IndexException("Cannot search the index", e);
        }
    }

    @Override
    @NotNull
    public List<SubterraURI> sqlSearch(@NotNull String sqlQuery)
    {
        // Both SQL searches throw IllegalStateException when no databases were set.
        return getDb().searchForURIs(sqlQuery);
    }

    @Override
    @NotNull
    public List<SubterraURI> sqlSearchInBaseline(@NotNull String sqlQuery, @NotNull String revision, boolean expandQuery)
    {
        // A revision that is not a number throws NumberFormatException here.
        return getDb().searchForURIsInBaseline(sqlQuery, Long.parseLong(revision), expandQuery);
    }

    /**
     * Indexes the object alone in memory and runs the query on it.
     */
    @Override
    public boolean satisfiesQuery(@NotNull IDataObject dataObject, @NotNull IContextId ctxId, @NotNull String query)
    {
        try
        {
            Query q = parse(query);
            SubterraURI uri = dataObject.getId();
            if (uri == null)
            {
                return false;
            }
            // The object is indexed with the same analyzer and document layout as the real head,
            // so the query behaves as it would there, though without attachment text.
            try (Directory dir = new ByteBuffersDirectory())
            {
                try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(analyzer)))
                {
                    // Closing the writer commits the document; the reader opened afterwards would
                    // not see it otherwise.
                    writer.addDocument(createDocument(dataObject, uri, null));
                }
                try (DirectoryReader reader = DirectoryReader.open(dir))
                {
                    return new IndexSearcher(reader).count(q) > 0;
                }
            }
        }
        catch (QueryIndexException | IOException e)
        {
            log.warn("Cannot evaluate the query " + query + " on " + dataObject.getId(), e);
            // A missing id, an invalid query or a failure while indexing all count as not
            // satisfying the query.
            return false;
        }
    }

    @Override
    public void refreshEnumerations(@Nullable IContextId contextId)
    {
        // Throws IllegalStateException when no databases were set.
        getDb().refreshEnumerations(contextId);
    }
}
