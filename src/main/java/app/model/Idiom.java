package app.model;

/**
 * One idiom of an article, as idioms_table stores it: the article folder, the idiom id, its
 * translation and its explanation.
 */
public class Idiom {

    private String artId;
    private String idiomId;
    private String translation;
    private String explanation;

    public Idiom(String artId, String idiomId, String translation, String explanation) {
        this.artId = artId;
        this.idiomId = idiomId;
        this.translation = translation;
        this.explanation = explanation;
    }

    public String getArtId() {
        return artId;
    }

    public String getIdiomId() {
        return idiomId;
    }

    public String getTranslation() {
        return translation;
    }

    public String getExplanation() {
        return explanation;
    }

    /**
     * The text shown for the idiom, which is its explanation.
     */
    public String getText() {
        return explanation;
    }
}
