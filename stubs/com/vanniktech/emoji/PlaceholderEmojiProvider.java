/*
 * The emoji provider the customised emoji library's app installed: emoji 0.5.1 ships none, and no
 * registry serves the fork's art. A few categories of real emoji code points, each drawn with its
 * category's placeholder image (drawables emoji_people, emoji_nature, emoji_food, emoji_symbols).
 * Install once where the app starts: EmojiManager.install(new PlaceholderEmojiProvider(context)).
 */
package com.vanniktech.emoji;

import android.content.Context;

import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

public final class PlaceholderEmojiProvider implements EmojiProvider {
	private final EmojiCategory[] categories;

	public PlaceholderEmojiProvider(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		categories = new EmojiCategory[] {
			category(app, "emoji_people", range(0x1F600, 0x1F64F)),
			category(app, "emoji_nature", range(0x1F330, 0x1F343)),
			category(app, "emoji_food", range(0x1F345, 0x1F37F)),
			category(app, "emoji_symbols", new int[] {0x2764, 0x2714, 0x2716, 0x2733, 0x2747, 0x2753, 0x2757, 0x2B50, 0x2B55}),
		};
	}

	@Override
	public EmojiCategory[] getCategories() {
		return categories;
	}

	private static int[] range(int first, int last) {
		int[] out = new int[last - first + 1];
		for (int i = 0; i < out.length; i++) out[i] = first + i;
		return out;
	}

	private static EmojiCategory category(Context context, String iconName, int[] codePoints) {
		final int icon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
		final Emoji[] emojis = new Emoji[codePoints.length];
		for (int i = 0; i < codePoints.length; i++) {
			emojis[i] = new Emoji(codePoints[i], icon);
		}
		return new EmojiCategory() {
			@Override
			public Emoji[] getEmojis() {
				return emojis;
			}

			@Override
			public int getIcon() {
				return icon;
			}
		};
	}
}
