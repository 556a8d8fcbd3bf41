package app.subtitle;

import android.text.Layout;

import com.google.android.exoplayer2.text.Cue;

/** Represents a cue in a subtitle file. */
final class SubtitleCue implements Comparable<SubtitleCue> {

    /** ExoPlayer's Cue is final, so the cue is held rather than extended. */
    public final Cue cue;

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
        this.cue = new Cue(text, textAlignment, line, lineType, lineAnchor, position, positionAnchor, size, windowColorSet, windowColor);
        this.zIndex = zIndex;
    }

    @Override
    public int compareTo(SubtitleCue other) {
        // Orders cues by descending zIndex, e.g. 5 before 2. It compares the values instead of
        // subtracting them, so extreme values cannot overflow.
        return (other.zIndex < zIndex) ? -1 : ((other.zIndex > zIndex) ? 1 : 0);
    }
}
