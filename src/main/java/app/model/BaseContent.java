package app.model;

/**
 * Common superclass of the stored contents: articles and adverts.
 */
public abstract class BaseContent {
}
