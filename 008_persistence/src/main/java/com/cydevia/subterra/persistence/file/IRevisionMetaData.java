package com.cydevia.subterra.persistence.file;

import java.util.Date;

/**
 * Meta data of one revision as the file storage hands it out: its name, author, description and date.
 */
public interface IRevisionMetaData
{
    String getName();

    String getAuthor();

    String getDescription();

    Date getDate();
}
