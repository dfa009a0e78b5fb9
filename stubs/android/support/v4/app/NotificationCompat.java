/*
 * Stand-in for support-v4's NotificationCompat: support-v4 r7 lacks PRIORITY_MAX and the Builder's
 * setUsesChronometer, setPriority and build, and no registry here serves a later release. This
 * class replaces r7's (nothing else in r7 refers to it); it carries only the members the project
 * calls, and android.app.Notification.Builder does the work.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

@SuppressWarnings("deprecation")
public class NotificationCompat {

	public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;

	/**
	 * Passes straight to the platform builder, which needs API 16 for build, setPriority and
	 * setUsesChronometer; support-v4's builder runs on older releases.
	 */
	public static class Builder {

		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setWhen(long when) {
			builder.setWhen(when);
			return this;
		}

		public Builder setUsesChronometer(boolean usesChronometer) {
			builder.setUsesChronometer(usesChronometer);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			builder.setTicker(tickerText);
			return this;
		}

		public Builder setSound(Uri sound, int streamType) {
			builder.setSound(sound, streamType);
			return this;
		}

		public Builder setVibrate(long[] pattern) {
			builder.setVibrate(pattern);
			return this;
		}

		public Builder setLights(int argb, int onMs, int offMs) {
			builder.setLights(argb, onMs, offMs);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
			builder.setOnlyAlertOnce(onlyAlertOnce);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setPriority(int priority) {
			builder.setPriority(priority);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
