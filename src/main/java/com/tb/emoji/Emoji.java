package com.tb.emoji;

import java.io.Serializable;

/**
 * One emoji: its text code "[name]" and its drawable. Recent emojis are stored serialized, so
 * two emojis with the same text are equal.
 */
public class Emoji implements Serializable {
    private static final long serialVersionUID = 1L;

    private String content;
    private int imageRes;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Emoji)) {
            return false;
        }
        String other = ((Emoji) o).content;
        return content == null ? other == null : content.equals(other);
    }

    @Override
    public int hashCode() {
        return content == null ? 0 : content.hashCode();
    }
}
