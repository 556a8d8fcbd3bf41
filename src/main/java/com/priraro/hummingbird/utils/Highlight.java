/*
 * Gson-mapped record of one text highlight in an article: its character range, color, paragraph
 * position, language and highlighted text. Every field is marked @Expose, so all ten survive a
 * Gson instance that excludes unexposed fields. JSON names equal the field names except rowId,
 * which maps to "_id". The constructor stamps highlightDate from a Calendar, and setters let
 * color, range and text change later while id, article, paragraph, language and date stay fixed.
 */
package com.priraro.hummingbird.utils;

import java.util.Calendar;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

 public class Highlight {

  /**
   * Row identifier, read and written under the JSON name "_id".
   */
  @Expose
  @SerializedName("_id")
  int rowId;
  @Expose
  @SerializedName("articleId")
  String articleId;
  @Expose
  @SerializedName("highlightId")
  String highlightId;
  @Expose
  @SerializedName("color")
  String color;
  @Expose
  @SerializedName("highlightedText")
  String highlightedText;
  @Expose
  @SerializedName("selectionStart")
  int selectionStart;
  @Expose
  @SerializedName("selectionEnd")
  int selectionEnd;
  @Expose
  @SerializedName("paragraphPosition")
  String paragraphPosition;
  @Expose
  @SerializedName("highlightDate")
  String highlightDate;
  @Expose
  @SerializedName("language")
  int language;

  public String getArticleId() {
    return articleId;
  }

  public String getColor() {
    return color;
  }

  public String getHighlightDate() {
    return highlightDate;
  }

  public String getHighlightId() {
    return highlightId;
  }

  public int getLanguage() {
    return language;
  }

  public int getSelectionEnd() {
    return selectionEnd;
  }

  public int getSelectionStart() {
    return selectionStart;
  }

  public String getParagraphPosition() {
    return paragraphPosition;
  }

  public String getHighlightedText() { return highlightedText; }

  public int getRowId() { return rowId; }

  public void setColor(String color){
    this.color = color;
  }

  public void setSelectionEnd(int selectionEnd){
    this.selectionEnd = selectionEnd;
  }

  public void setSelectionStart(int selectionStart){
    this.selectionStart = selectionStart;
  }

  public void setHighlightedText(String highlightedText){
    this.highlightedText = highlightedText;
  }

  /**
   * Parameter order differs from field order: lang comes before highlightedText, and the Calendar
   * is last.
   */
  public Highlight(int selStart, int selEnd, String color, String articleId, String highlightId, int rowId, String paralPos, int lang, String highlightedText, Calendar cal){
    this.selectionStart = selStart;
    this.selectionEnd = selEnd;
    this.color = color;
    this.articleId = articleId;
    this.highlightId = highlightId;
    this.rowId = rowId;
    this.paragraphPosition = paralPos;
    this.highlightedText = highlightedText;
    this.language = lang;
    // Stored as the string from AppUtils.formatIsoDateTime, not as the Calendar itself.
    this.highlightDate = AppUtils.formatIsoDateTime(cal);
  }


}
