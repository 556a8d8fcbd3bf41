package com.priraro.hummingbird.utils;

import java.util.Calendar;

import json.Exposed;
import json.FieldName;

 public class Highlight {

  @Exposed
  @FieldName("_id")
  int rowId;
  @Exposed
  @FieldName("articleId")
  String articleId;
  @Exposed
  @FieldName("highlightId")
  String highlightId;
  @Exposed
  @FieldName("color")
  String color;
  @Exposed
  @FieldName("highlightedText")
  String highlightedText;
  @Exposed
  @FieldName("selectionStart")
  int selectionStart;
  @Exposed
  @FieldName("selectionEnd")
  int selectionEnd;
  @Exposed
  @FieldName("paragraphPosition")
  String paragraphPosition;
  /**
   * This is stored as a formatted string, set only by the constructor, and has no setter.
   */
  @Exposed
  @FieldName("highlightDate")
  String highlightDate;
  @Exposed
  @FieldName("language")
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
   * The argument order differs from the field order, and several ints sit next to each other, so a
   * swap still compiles. The date is formatted once here from cal.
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
    this.highlightDate = AppUtils.formatIsoDateTime(cal);
  }


}
