package com.priraro.hummingbird.model.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Keeps the list of languages parsed from the xml.
 *
 * In the xml the 'languages' element holds a list of 'lang' elements,
 * each of which is stored as one entry of the languages list.
 */
@Root(name = "languages", strict = false)
public class Languages {

  /**
   * With no lang elements the field stays null, not empty; strict = false lets unknown elements
   * pass.
   */
  @ElementList(entry = "lang", inline = true, required = false)
  private List<String> languages;

  public List<String> getListOfLanguages() {
    return languages;
  }

}
