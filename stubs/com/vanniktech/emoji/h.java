/*
 * Stands in for the customised emoji library's popup, com.vanniktech.emoji.h, which no registry
 * serves. Written from its callers (SdcNearbyMsgView and its extracted listeners), not from the
 * fork's code. The emoji panel hands on to emoji 0.5.1's EmojiPopup (an EmojiProvider must be
 * installed first: see PlaceholderEmojiProvider); the fork's extra "commands" panel is a small
 * PopupWindow here with one button per command the chat screen handles, placeholder icons
 * action_login/action_reset (desktop peer) or action_vibrate/action_find (phone peer).
 */
package com.vanniktech.emoji;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;

public final class h {
	/** Commands for a desktop peer: login page, reset password. */
	static final int[] DESKTOP_COMMANDS = {1001, 1002};
	/** Commands for a phone peer: vibrate, find (vibrate and ring). */
	static final int[] PHONE_COMMANDS = {2001, 2002};

	private final View rootView;
	private final EmojiEditText editText;
	private final boolean isDesktop;
	private final com.vanniktech.emoji.b.a commandListener;
	private EmojiPopup emojiPopup;
	private PopupWindow commandsPopup;

	h(View rootView, EmojiEditText editText, boolean isDesktop, EmojiPopup emojiPopup,
			com.vanniktech.emoji.b.a commandListener) {
		this.rootView = rootView;
		this.editText = editText;
		this.isDesktop = isDesktop;
		this.emojiPopup = emojiPopup;
		this.commandListener = commandListener;
	}

	/** Sets up the commands panel (called once, right after build). */
	public void a() {
		if (commandsPopup != null) return;
		Context context = editText.getContext();
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		panel.setGravity(Gravity.CENTER);
		panel.setBackgroundColor(Color.parseColor("#EEEEEE"));
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		panel.setPadding(pad, pad, pad, pad);
		for (final int command : isDesktop ? DESKTOP_COMMANDS : PHONE_COMMANDS) {
			panel.addView(commandButton(context, command, pad));
		}
		commandsPopup = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		commandsPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EEEEEE")));
		commandsPopup.setOutsideTouchable(false);
	}

	/** Releases both panels (onDestroy). */
	public void b() {
		g();
		commandsPopup = null;
		emojiPopup = null;
	}

	/** Shows the emoji panel. */
	public void c() {
		if (emojiPopup != null && !emojiPopup.isShowing()) {
			emojiPopup.toggle();
		}
	}

	/** Shows the commands panel at the bottom of the window. */
	public void d() {
		if (commandsPopup == null) a();
		if (!commandsPopup.isShowing()) {
			commandsPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
		}
	}

	/** Whether the emoji panel shows. */
	public boolean e() {
		return emojiPopup != null && emojiPopup.isShowing();
	}

	/** Whether the commands panel shows. */
	public boolean f() {
		return commandsPopup != null && commandsPopup.isShowing();
	}

	/** Dismisses whichever panel shows. */
	public void g() {
		if (emojiPopup != null && emojiPopup.isShowing()) {
			emojiPopup.dismiss();
		}
		if (commandsPopup != null && commandsPopup.isShowing()) {
			commandsPopup.dismiss();
		}
	}

	private View commandButton(Context context, final int command, int pad) {
		LinearLayout item = new LinearLayout(context);
		item.setOrientation(LinearLayout.VERTICAL);
		item.setGravity(Gravity.CENTER);
		item.setPadding(pad, 0, pad, 0);
		item.setClickable(true);
		ImageView icon = new ImageView(context);
		int size = 4 * pad;
		icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		int iconId = context.getResources().getIdentifier(iconName(command), "drawable", context.getPackageName());
		if (iconId != 0) icon.setImageResource(iconId);
		item.addView(icon);
		final String label = label(context, command);
		TextView text = new TextView(context);
		text.setText(label);
		text.setTextColor(Color.BLACK);
		item.addView(text);
		item.setContentDescription(label);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commandListener != null) commandListener.a(command);
			}
		});
		item.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (commandListener != null) commandListener.a(label);
				return true;
			}
		});
		return item;
	}

	static String iconName(int command) {
		switch (command) {
		case 1001: return "action_login";
		case 1002: return "action_reset";
		case 2001: return "action_vibrate";
		default: return "action_find";
		}
	}

	private static String label(Context context, int command) {
		String name = iconName(command);
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if (id != 0) return context.getString(id);
		switch (command) {
		case 1001: return "Login";
		case 1002: return "Reset password";
		case 2001: return "Vibrate";
		default: return "Find";
		}
	}

	/** Builder from the root view, as EmojiPopup.Builder, plus the commands listener. */
	public static final class a {
		private final View rootView;
		private OnSoftKeyboardCloseListener keyboardCloseListener;
		private OnEmojiPopupShownListener shownListener;
		private OnSoftKeyboardOpenListener keyboardOpenListener;
		private com.vanniktech.emoji.b.a commandListener;

		private a(View rootView) {
			this.rootView = rootView;
		}

		public static a a(View rootView) {
			return new a(rootView);
		}

		public a a(OnSoftKeyboardCloseListener listener) {
			this.keyboardCloseListener = listener;
			return this;
		}

		public a a(OnEmojiPopupShownListener listener) {
			this.shownListener = listener;
			return this;
		}

		public a a(OnSoftKeyboardOpenListener listener) {
			this.keyboardOpenListener = listener;
			return this;
		}

		public a a(com.vanniktech.emoji.b.a listener) {
			this.commandListener = listener;
			return this;
		}

		/** Builds the popup for the edit text; isDesktop picks the desktop peer's commands. */
		public h a(EmojiEditText editText, boolean isDesktop) {
			// emoji 0.5.1 needs a view whose own context is the Activity; the window's root view
			// has the decor's context, so the edit text (same window, same root) stands in for it.
			View anchor = rootView.getContext() instanceof Activity ? rootView : editText;
			EmojiPopup.Builder builder = EmojiPopup.Builder.fromRootView(anchor);
			if (keyboardCloseListener != null) {
				builder.setOnSoftKeyboardCloseListener(keyboardCloseListener);
			}
			if (shownListener != null) {
				builder.setOnEmojiPopupShownListener(shownListener);
			}
			if (keyboardOpenListener != null) {
				builder.setOnSoftKeyboardOpenListener(keyboardOpenListener);
			}
			return new h(rootView, editText, isDesktop, builder.build(editText), commandListener);
		}
	}
}
