/* Stand-in for ijkplayer's timed text (see IMediaPlayer): the text of one subtitle. */
package tv.danmaku.ijk.media.player;

public final class IjkTimedText {
    private final String text;

    public IjkTimedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
