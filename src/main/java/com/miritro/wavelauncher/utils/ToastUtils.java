/*
 * Shows a toast whose custom layout holds a message and an icon.
 */
package com.miritro.wavelauncher.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miritro.wavelauncher.R;

public class ToastUtils {

	public static void show(final Context context, final String msg, final int drawable, final int gravity, final boolean longToast){
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the toast receives the view directly through setView.
		final View layout = inflater.inflate(R.layout.toast_with_icon, null);
		
		final TextView textView = (TextView) layout.findViewById(R.id.toast_message);
		textView.setText(msg);
		
		final ImageView imageView = (ImageView) layout.findViewById(R.id.toast_image);
		imageView.setImageResource(drawable);
		
		final Toast toast = new Toast(context);
		// The gravity comes from the caller, with zero x and y offsets.
		toast.setGravity(gravity, 0, 0);
		toast.setView(layout);
		toast.setDuration(longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Resolves the string resource and hands off to the String overload.
	 */
	public static void show(final Context context, final int msgId, final int drawable, final int gravity, final boolean longToast){
		show(context, context.getString(msgId), drawable, gravity, longToast);
	}
	
}
