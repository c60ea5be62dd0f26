/*
 * Describes a job unit for presentation and configuration: a label, a description, a hidden flag
 * and a tree of parameter groups starting at getRootParameterGroup. Each group lists its
 * parameters and subgroups and links back to its parent, and each parameter carries a type plus
 * convertValue for turning an outside value into the parameter's form. The nested type interfaces
 * split parameter types into primitive, list, structure and multi-choice kinds.
 */
package com.cydevia.platform.jobs;

import java.util.List;
import java.util.Map;

public interface IJobDescriptor {
  String getLabel();

  String getDescription();

  boolean isHidden();

  IJobParameterGroup getRootParameterGroup();

  /**
   * Looks a group up by its name, while getParameter below looks a single parameter up by its id.
   */
  IJobParameterGroup getParameterGroup(String name);

  IJobParameter getParameter(String jobParameterId);

  IJobUnit getJobUnit();

  interface IJobParameter {
    IJobParameterGroup getGroup();

    String getName();

    String getLabel();

    String getDescription();

    IJobParameterType getType();

    boolean isRequired();

    boolean isActive();

    Object getDefaultValue();

    Object convertValue(Object externalValue);

  }

  interface IJobParameterGroup {
    String getName();

    String getLabel();

    String getDescription();

    List getParameters();

    List getSubgroups();

    IJobParameterGroup getParent();

    boolean isActive();

  }

  interface IJobParameterType {
    String getLabel();

    String getDescription();

    /**
     * returns Class of the parameter internal class.
     */
    Class getTypeClass();
  }

  interface IJobParameterChoiceType {
    List getChoices();

    IJobParameterChoice getChoice(String value);

    boolean isRestricted();
  }

  /**
   * Extends the list type, so a multi-choice type also inherits getItemType and createList
   * alongside its own getMultiChoices.
   */
  interface IJobParameterMultiChoiceType
      extends IJobParameterListType {
    List getMultiChoices();
  }

  interface IJobParameterChoice {
    String getName();

    String getLabel();

    String getDescription();

    Object getValue();
  }

  /**
   * A structure type builds its value from a map of named values, with getItemTypes giving the
   * type for each known key.
   */
  interface IJobParameterStructureType extends IJobParameterType {
    Map getItemTypes();

    IJobParameterType getUnknownItemType();

    Object createStructure(Map values);
  }

  interface IJobParameterListType extends IJobParameterType {
    IJobParameterType getItemType();

    Object createList(List values);
  }

  interface IJobParameterPrimitiveType extends IJobParameterType {
  }

}
