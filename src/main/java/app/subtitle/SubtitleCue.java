package app.subtitle;

import android.text.Layout;

import app.text.Cue;

/** Represents a cue in a subtitle file. */
final class SubtitleCue extends Cue implements Comparable<SubtitleCue> {

    /**
     * Ordering priority; cues with a higher value sort first.
     */
    public final int zIndex;

    public SubtitleCue(
            CharSequence text,
            Layout.Alignment textAlignment,
            float line,
            int lineType,
            int lineAnchor,
            float position,
            int positionAnchor,
            float size,
            boolean windowColorSet,
            int windowColor,
            int zIndex) {
        super(text, textAlignment, line, lineType, lineAnchor, position, positionAnchor, size, windowColorSet, windowColor);
        this.zIndex = zIndex;
    }

    @Override
    public int compareTo(SubtitleCue other) {
        // Orders cues by descending zIndex, e.g. 5 before 2. It compares the values instead of
        // subtracting them, so extreme values cannot overflow.
        return (other.zIndex < zIndex) ? -1 : ((other.zIndex > zIndex) ? 1 : 0);
    }
}
