/*
 * Holds a fixed, ordered table from "[name]" codes to drawable ids and turns text into spans. The
 * comment and reply builders colour the nicknames, and showEmojiText then swaps each known code
 * for a bitmap scaled to the TextView's text size before it sets the text. getAllEmojis builds its
 * list of Emoji objects from the same table.
 */
package com.tb.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.yahlj.yiyao.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emoji table and the helpers that show "[name]" codes in text as emoji images.
 */
public class EmojiUtil {
    private static final int NICKNAME_COLOR = 0xFF576B95;
    /**
     * Matches a bracketed run with no bracket inside it, so in "[[微笑]" only "[微笑]" matches.
     */
    private static final Pattern EMOJI_CODE = Pattern.compile("\\[[^\\[\\]]+\\]");
    /**
     * A LinkedHashMap keeps insertion order, so getAllEmojis returns the emojis in the order of
     * the put calls below.
     */
    private static final Map<String, Integer> EMOJIS = new LinkedHashMap<>();

    static {
        EMOJIS.put("[微笑]", R.drawable.emoji_smile);
        EMOJIS.put("[大笑]", R.drawable.emoji_laugh);
        EMOJIS.put("[流泪]", R.drawable.emoji_cry);
        EMOJIS.put("[发怒]", R.drawable.emoji_angry);
        EMOJIS.put("[害羞]", R.drawable.emoji_shy);
        EMOJIS.put("[惊讶]", R.drawable.emoji_surprise);
        EMOJIS.put("[爱心]", R.drawable.emoji_heart);
        EMOJIS.put("[强]", R.drawable.emoji_good);
        EMOJIS.put("[再见]", R.drawable.emoji_bye);
    }

    public static ArrayList<Emoji> getAllEmojis() {
        ArrayList<Emoji> emojis = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : EMOJIS.entrySet()) {
            Emoji emoji = new Emoji();
            emoji.setContent(entry.getKey());
            emoji.setImageRes(entry.getValue());
            emojis.add(emoji);
        }
        return emojis;
    }

    /**
     * Decodes the full resource and then scales it to exactly reqWidth by reqHeight, so the aspect
     * ratio is not kept.
     */
    public static Bitmap decodeBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
     * 0.5 = 5 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** "nickname：content" with the nickname coloured. */
    public static SpannableStringBuilder buildCommentText(String nickname, String content) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        appendNickname(text, nickname);
        return text.append("：").append(content);
    }

    /** "nickname回复toNickname：content" with both nicknames coloured. */
    public static SpannableStringBuilder buildReplyText(String nickname, String toNickname, String content) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        appendNickname(text, nickname);
        text.append("回复");
        appendNickname(text, toNickname);
        return text.append("：").append(content);
    }

    /**
     * EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text appended later. In
     * buildReplyText("A", "B", "x") the result "A回复B：x" has coloured spans over offsets 0 to 1 and
     * 3 to 4.
     */
    private static void appendNickname(SpannableStringBuilder text, String nickname) {
        int start = text.length();
        text.append(nickname);
        text.setSpan(new ForegroundColorSpan(NICKNAME_COLOR), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Replaces every known "[name]" in text by its emoji image, sized to the text, and shows it. */
    public static void showEmojiText(TextView textView, SpannableStringBuilder text, Context context) throws IOException {
        // getTextSize is in pixels, so each emoji becomes a square as tall as the text. Codes
        // missing from the table stay as plain text.
        int size = (int) textView.getTextSize();
        Matcher matcher = EMOJI_CODE.matcher(text);
        while (matcher.find()) {
            Integer resId = EMOJIS.get(matcher.group());
            if (resId != null) {
                Bitmap bitmap = decodeBitmap(context.getResources(), resId, size, size);
                // setSpan adds markup without changing any characters, so the matcher's positions
                // stay valid while it keeps scanning the same builder.
                text.setSpan(new ImageSpan(context, bitmap), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(text);
    }

    public static void displayText(TextView textView, String text, Context context) throws IOException {
        showEmojiText(textView, new SpannableStringBuilder(text), context);
    }
}
