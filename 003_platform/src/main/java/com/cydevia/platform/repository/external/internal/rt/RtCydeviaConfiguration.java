/*
 * Declares the object tree that XStream reads from and writes to the resource-traceability XML.
 * The root holds a list of categories. Each category holds repository configurations, schedulers
 * and file parsers, and each repository configuration holds its own schedulers and file parsers
 * plus branches and paths. The annotations fix the element names, put the scalar fields into XML
 * attributes and leave lists as nested child elements. The classes carry no logic: every getter
 * returns the field itself, so a list or map obtained from a getter is the live one and editing it
 * changes the configuration.
 */
package com.cydevia.platform.repository.external.internal.rt;

import com.cydevia.core.util.xml.XstreamSingleElementMapConverter;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Root element of the tree. Its alias is also registered directly on the XStream instance in
 * RtDataHandler, because that instance processes annotations only for the nested classes.
 */
@XStreamAlias("resource-traceability")
public class RtCydeviaConfiguration {

    /**
     * Serialized under the element name Categories with a capital C, unlike the lowercase names of
     * the other list elements, so the XML must match that spelling exactly.
     */
    @XStreamAlias("Categories")
    private @NotNull List<Category> categories = new ArrayList<>();

    public @NotNull List<Category> getCategories() {
        return categories;
    }

    public void setCategories(@NotNull List<Category> categories) {
        this.categories = categories;
    }

    /**
     * Groups repositories with the schedulers and file parsers declared at category level. The id
     * and name fields are written as attributes of the category element.
     */
    @XStreamAlias("category")
    public static class Category {

        @XStreamAsAttribute
        private @NotNull String id = "";
        @XStreamAsAttribute
        private @NotNull String name = "";
        @XStreamAlias("repositories")
        private @NotNull List<RepositoryConfiguration> repositories = new ArrayList<>();
        @XStreamAlias("schedulers")
        private @NotNull List<Scheduler> schedulers = new ArrayList<>();
        @XStreamAlias("fileParsers")
        private @NotNull List<FileParser> fileParsers = new ArrayList<>();

        public @NotNull String getId() {
            return id;
        }

        public void setId(@NotNull String id) {
            this.id = id;
        }

        public @NotNull String getName() {
            return name;
        }

        public void setName(@NotNull String name) {
            this.name = name;
        }

        public @NotNull List<RepositoryConfiguration> getRepositories() {
            return repositories;
        }

        public void setRepositories(@NotNull List<RepositoryConfiguration> repositories) {
            this.repositories = repositories;
        }

        public @NotNull List<Scheduler> getSchedulers() {
            return schedulers;
        }

        public void setSchedulers(@NotNull List<Scheduler> schedulers) {
            this.schedulers = schedulers;
        }

        public @NotNull List<FileParser> getFileParsers() {
            return fileParsers;
        }

        public void setFileParsers(@NotNull List<FileParser> fileParsers) {
            this.fileParsers = fileParsers;
        }
    }

    /**
     * One repository entry inside a category, with id and repository as attributes and four nested
     * lists. Its schedulers and file parsers use the same element classes as those at category
     * level.
     */
    @XStreamAlias("repositoryConfiguration")
    public static class RepositoryConfiguration {
        @XStreamAsAttribute
        private @NotNull String id = "";
        @XStreamAsAttribute
        private @NotNull String repository = "";
        @XStreamAlias("schedulers")
        private @NotNull List<Scheduler> schedulers = new ArrayList<>();
        @XStreamAlias("branches")
        private @NotNull List<Branch> branches = new ArrayList<>();
        @XStreamAlias("paths")
        private @NotNull List<Path> paths = new ArrayList<>();
        @XStreamAlias("fileParsers")
        private @NotNull List<FileParser> fileParsers = new ArrayList<>();

        public @NotNull String getId() {
            return id;
        }

        public void setId(@NotNull String id) {
            this.id = id;
        }

        public @NotNull String getRepository() {
            return repository;
        }

        public void setRepository(@NotNull String repository) {
            this.repository = repository;
        }

        public @NotNull List<Scheduler> getSchedulers() {
            return schedulers;
        }

        public void setSchedulers(@NotNull List<Scheduler> schedulers) {
            this.schedulers = schedulers;
        }

        public @NotNull List<Branch> getBranches() {
            return branches;
        }

        public void setBranches(@NotNull List<Branch> branches) {
            this.branches = branches;
        }

        public @NotNull List<Path> getPaths() {
            return paths;
        }

        public void setPaths(@NotNull List<Path> paths) {
            this.paths = paths;
        }

        public @NotNull List<FileParser> getFileParsers() {
            return fileParsers;
        }

        public void setFileParsers(@NotNull List<FileParser> fileParsers) {
            this.fileParsers = fileParsers;
        }
    }

    /**
     * Holds one cron attribute as a raw string. Nothing in these classes parses or checks it, so a
     * malformed expression passes through unchanged.
     */
    @XStreamAlias("scheduler")
    public static class Scheduler {
        @XStreamAsAttribute
        private @NotNull String cron = "";

        public @NotNull String getCron() {
            return cron;
        }

        public void setCron(@NotNull String cron) {
            this.cron = cron;
        }
    }

    @XStreamAlias("branch")
    public static class Branch {

        @XStreamAsAttribute
        private @NotNull String id = "";
        @XStreamAsAttribute
        private @NotNull String path = "";

        public @NotNull String getId() {
            return id;
        }

        public void setId(@NotNull String id) {
            this.id = id;
        }

        public @NotNull String getPath() {
            return path;
        }

        /**
         * Stores the argument in the path field. The parameter name differs from the field, but
         * both refer to the same path attribute.
         */
        public void setPath(@NotNull String subPath) {
            this.path = subPath;
        }
    }

    /**
     * Wraps a single dir attribute. A repository configuration lists one such element per entry in
     * its paths list.
     */
    @XStreamAlias("path")
    public static class Path {
        @XStreamAsAttribute
        private @NotNull String dir = "";

        public @NotNull String getDir() {
            return dir;
        }

        public void setDir(@NotNull String dir) {
            this.dir = dir;
        }
    }

    /**
     * A file parser entry with id, name and extensions as attributes. The extensions value stays
     * one string and is not split into separate values here.
     */
    @XStreamAlias("fileParser")
    public static class FileParser {

        @XStreamAsAttribute
        private @NotNull String id = "";
        @XStreamAsAttribute
        private @NotNull String name = "";
        @XStreamAsAttribute
        private @NotNull String extensions = "";

        /**
         * Key-value settings for the parser, read and written by XstreamSingleElementMapConverter
         * instead of XStream's default map format. RtDataHandler also registers the same converter
         * on its XStream instance.
         */
        @XStreamConverter(XstreamSingleElementMapConverter.class)
        private @NotNull Map<String, String> properties = new HashMap<>();

        public @NotNull String getId() {
            return id;
        }

        public void setId(@NotNull String id) {
            this.id = id;
        }

        public @NotNull String getName() {
            return name;
        }

        public void setName(@NotNull String name) {
            this.name = name;
        }

        public @NotNull String getExtensions() {
            return extensions;
        }

        public void setExtensions(@NotNull String extensions) {
            this.extensions = extensions;
        }

        public @NotNull Map<String, String> getProperties() {
            return properties;
        }

        public void setProperties(@NotNull Map<String, String> properties) {
            this.properties = properties;
        }
    }
}
